package org.daltalia.runtime.config;

import java.util.ResourceBundle;

public final class Config
{
    public static Config getInstance()
    {
        return new Config();
    }

    public Object getValue(String name)
    {
        return ResourceBundle.getBundle("config").getString(name);
    }
}
