package org.daltalia.core.user.directory;

import java.util.Collection;

import org.daltalia.core.user.User;

/**
 * A directory of users.
 */
public interface UserDirectory
{
    /**
     * Get the directory id
     * @return the id
     */
    String getId();

    /**
     * Get the users of the directory
     * @return the users
     */
    Collection<User> getUsers();
}
