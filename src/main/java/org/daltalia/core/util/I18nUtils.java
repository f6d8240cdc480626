package org.daltalia.core.util;

import java.util.*;

import org.daltalia.runtime.i18n.I18nizableText;

public class I18nUtils
{
    public static final String ROLE = I18nUtils.class.getName();

    private static I18nUtils __instance;

    public I18nUtils()
    {
        __instance = this;
    }

    public static I18nUtils getInstance()
    {
        return __instance;
    }

    public String translate(I18nizableText text, String language)
    {
        String message = text.key();
        if (text.catalogue() != null)
        {
            message = ResourceBundle.getBundle("i18n." + text.catalogue() + ".messages", language == null ? Locale.ROOT : Locale.of(language)).getString(message);
        }
        for (Map.Entry<String, I18nizableText> parameter : text.parameters().entrySet())
        {
            message = message.replace("{" + parameter.getKey() + "}", translate(parameter.getValue(), language));
        }
        return message;
    }
}
