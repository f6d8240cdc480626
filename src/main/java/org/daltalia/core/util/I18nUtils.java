package org.daltalia.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.thread.ThreadSafe;

/**
 * Translates {@link I18nizableText}s with the catalogues shipped as resources:
 * <code>i18n/CATALOGUE/messages_LANGUAGE.properties</code>, English being the fallback.
 */
public class I18nUtils extends AbstractLogEnabled implements Component, ThreadSafe
{
    /** Avalon role */
    public static final String ROLE = I18nUtils.class.getName();

    private static final String __DEFAULT_LANGUAGE = "en";

    /**
     * The constructor sets this field, so it stays null until the container creates the component,
     * and the last instance created wins.
     */
    private static I18nUtils __instance;

    private final Map<String, Properties> _messages = new ConcurrentHashMap<>();

    /**
     * Create the component, which becomes the shared instance
     */
    public I18nUtils()
    {
        __instance = this;
    }

    /**
     * Get the shared instance, for helpers that are not components
     * @return the instance created by the container
     */
    public static I18nUtils getInstance()
    {
        return __instance;
    }

    /**
     * Translate a text
     * @param text the text to translate
     * @param language the language, English when null or when the key is not translated in it
     * @return the translated text, a plain label as it is, or the key when no catalogue holds it
     */
    public String translate(I18nizableText text, String language)
    {
        // For a plain text, the key is the label itself. It is returned as it is, and parameters
        // are not applied.
        if (!text.isI18n())
        {
            return text.key();
        }

        String message = _getMessages(text.catalogue(), language != null ? language : __DEFAULT_LANGUAGE).getProperty(text.key());
        if (message == null)
        {
            // A key missing in the requested language falls back to English, then to the key
            // itself. A key absent from both "fr" and "en" returns the key.
            message = _getMessages(text.catalogue(), __DEFAULT_LANGUAGE).getProperty(text.key(), text.key());
        }

        for (Map.Entry<String, I18nizableText> param : text.parameters().entrySet())
        {
            // Parameters are translated recursively in the same language, and each {name} is
            // replaced. {minLength} with "8" turns "at least {minLength}" into "at least 8".
            message = message.replace("{" + param.getKey() + "}", translate(param.getValue(), language));
        }
        return message;
    }

    private Properties _getMessages(String catalogue, String language)
    {
        // Catalogues are cached per catalogue and language, and computeIfAbsent loads each at most
        // once. A missing file is cached as empty, so it is never read again.
        return _messages.computeIfAbsent(catalogue + "/" + language, k -> {
            Properties properties = new Properties();
            try (InputStream is = I18nUtils.class.getClassLoader().getResourceAsStream("i18n/" + catalogue + "/messages_" + language + ".properties"))
            {
                if (is != null)
                {
                    // The catalogue is read as UTF-8, not with the ISO-8859-1 of
                    // Properties.load(InputStream).
                    properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
                }
            }
            catch (IOException e)
            {
                // After a read failure, whatever was loaded stays cached.
                getLogger().error("Cannot read the catalogue {} for language {}", catalogue, language, e);
            }
            return properties;
        });
    }
}
