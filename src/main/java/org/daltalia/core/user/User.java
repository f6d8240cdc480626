package org.daltalia.core.user;

import org.daltalia.core.user.directory.UserDirectory;

/**
 * A user of a directory; its components are its getters.
 */
public record User(UserIdentity getIdentity, String getFullName, String getEmail, String getLanguage, UserDirectory getUserDirectory)
{
}
