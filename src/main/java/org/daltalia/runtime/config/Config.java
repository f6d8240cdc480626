package org.daltalia.runtime.config;

import java.util.ResourceBundle;

public final class Config
{
    private static final Config __INSTANCE = new Config();

    public static Config getInstance()
    {
        return __INSTANCE;
    }

    public Object getValue(String name)
    {
        return ResourceBundle.getBundle("config").getString(name);
    }
}
