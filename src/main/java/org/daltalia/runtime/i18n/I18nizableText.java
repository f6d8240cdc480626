package org.daltalia.runtime.i18n;

import java.util.Map;

/**
 * A text that is either a plain label, or an i18n key of a catalogue (with its parameters) to translate.
 */
public final class I18nizableText
{
    private final String _catalogue;
    private final String _key;
    private final String _label;
    private final Map<String, I18nizableText> _parameters;

    /**
     * Create a plain (not translated) text
     * @param label the text
     */
    public I18nizableText(String label)
    {
        _catalogue = null;
        _key = null;
        _label = label;
        _parameters = Map.of();
    }

    /**
     * Create an i18n text
     * @param catalogue the catalogue holding the key
     * @param key the i18n key
     */
    public I18nizableText(String catalogue, String key)
    {
        this(catalogue, key, Map.of());
    }

    /**
     * Create an i18n text with named parameters
     * @param catalogue the catalogue holding the key
     * @param key the i18n key
     * @param parameters the parameters, replacing {name} in the translation
     */
    public I18nizableText(String catalogue, String key, Map<String, I18nizableText> parameters)
    {
        _catalogue = catalogue;
        _key = key;
        _label = null;
        _parameters = parameters;
    }

    /**
     * Is this text an i18n key?
     * @return true for an i18n key, false for a plain label
     */
    public boolean isI18n()
    {
        return _key != null;
    }

    /**
     * Get the catalogue
     * @return the catalogue, null for a plain label
     */
    public String getCatalogue()
    {
        return _catalogue;
    }

    /**
     * Get the key
     * @return the key, null for a plain label
     */
    public String getKey()
    {
        return _key;
    }

    /**
     * Get the plain label
     * @return the label, null for an i18n key
     */
    public String getLabel()
    {
        return _label;
    }

    /**
     * Get the named parameters
     * @return the parameters
     */
    public Map<String, I18nizableText> getParameters()
    {
        return _parameters;
    }

    @Override
    public String toString()
    {
        return isI18n() ? _catalogue + ":" + _key : _label;
    }
}
