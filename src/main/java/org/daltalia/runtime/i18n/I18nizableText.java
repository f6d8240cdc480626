package org.daltalia.runtime.i18n;

import java.util.Map;

/**
 * A text that is either a plain label, or an i18n key of a catalogue (with its parameters) to translate.
 * @param catalogue the catalogue holding the key, null for a plain label
 * @param key the i18n key, or the text itself for a plain label
 * @param parameters the named parameters, replacing {name} in the translation
 */
public record I18nizableText(String catalogue, String key, Map<String, I18nizableText> parameters)
{
    /**
     * Create a plain (not translated) text
     * @param label the text
     */
    public I18nizableText(String label)
    {
        // A null catalogue is what marks a plain label, so isI18n() is false for it.
        this(null, label);
    }

    /**
     * Create an i18n text
     * @param catalogue the catalogue holding the key
     * @param key the i18n key
     */
    public I18nizableText(String catalogue, String key)
    {
        // Starts with an empty, immutable parameter map.
        this(catalogue, key, Map.of());
    }

    /**
     * Is this text an i18n key?
     * @return true for an i18n key, false for a plain label
     */
    public boolean isI18n()
    {
        return catalogue != null;
    }

    @Override
    public String toString()
    {
        // Gives the key, not a translation; for a plain label that is the text itself.
        return key;
    }
}
