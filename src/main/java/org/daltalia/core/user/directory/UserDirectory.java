package org.daltalia.core.user.directory;

import java.util.Collection;

import org.daltalia.core.user.User;

public interface UserDirectory
{
    String getId();

    Collection<User> getUsers();
}
