package org.daltalia.core.user;

public class CurrentUserProvider
{
    public static final String ROLE = CurrentUserProvider.class.getName();
}
