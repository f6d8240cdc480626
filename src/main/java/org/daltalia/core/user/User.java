package org.daltalia.core.user;

import org.daltalia.core.user.directory.UserDirectory;

public record User(UserIdentity getIdentity, String getFullName, String getEmail, String getLanguage, UserDirectory getUserDirectory)
{
}
