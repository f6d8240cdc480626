package org.daltalia.core.util.language;

public class UserLanguagesManager
{
    public static final String ROLE = UserLanguagesManager.class.getName();
}
