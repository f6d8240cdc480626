package org.daltalia.runtime.i18n;

import java.util.Map;

public record I18nizableText(String catalogue, String key, Map<String, I18nizableText> parameters)
{
    public I18nizableText(String label)
    {
        this(null, label);
    }

    public I18nizableText(String catalogue, String key)
    {
        this(catalogue, key, Map.of());
    }

    @Override
    public String toString()
    {
        return key;
    }
}
