package org.daltalia.runtime.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of the application, read from the resource <code>config.properties</code>.
 */
public final class Config
{
    /**
     * Created eagerly, so the settings are read once, when the class loads, and a read failure
     * surfaces there.
     */
    private static final Config __INSTANCE = new Config();

    private final Properties _values = new Properties();

    private Config()
    {
        try (InputStream is = Config.class.getClassLoader().getResourceAsStream("config.properties"))
        {
            _values.load(is);
        }
        catch (IOException e)
        {
            // Wrapped because a constructor run from a static initializer cannot throw a checked
            // exception.
            throw new UncheckedIOException("Cannot read the settings", e);
        }
    }

    /**
     * Get the settings
     * @return the settings
     */
    public static Config getInstance()
    {
        return __INSTANCE;
    }

    /**
     * Get the value of a setting
     * @param name the setting name
     * @return the value, null when not set
     */
    public Object getValue(String name)
    {
        // getProperty returns only String or null, even though the declared type is Object.
        return _values.getProperty(name);
    }
}
