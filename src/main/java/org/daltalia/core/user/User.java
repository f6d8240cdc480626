package org.daltalia.core.user;

import org.daltalia.core.user.directory.UserDirectory;

/**
 * A user of a directory.
 */
public class User
{
    /**
     * Every field is final and set once, so a User never changes after creation.
     */
    private final UserIdentity _identity;
    private final String _fullName;
    private final String _email;
    private final String _language;
    private final UserDirectory _userDirectory;

    /**
     * Create a user
     * @param identity the identity
     * @param fullName the full name
     * @param email the e-mail, may be null
     * @param language the language, may be null
     * @param userDirectory the directory holding the user
     */
    public User(UserIdentity identity, String fullName, String email, String language, UserDirectory userDirectory)
    {
        // Email and language may be null. InMemoryUserDirectory defaults the full name to the
        // login and passes itself as the directory.
        _identity = identity;
        _fullName = fullName;
        _email = email;
        _language = language;
        _userDirectory = userDirectory;
    }

    /**
     * Get the identity
     * @return the identity
     */
    public UserIdentity getIdentity()
    {
        return _identity;
    }

    /**
     * Get the full name
     * @return the full name
     */
    public String getFullName()
    {
        return _fullName;
    }

    /**
     * Get the e-mail
     * @return the e-mail, may be null
     */
    public String getEmail()
    {
        return _email;
    }

    /**
     * Get the language
     * @return the language, may be null
     */
    public String getLanguage()
    {
        return _language;
    }

    /**
     * Get the directory holding the user
     * @return the directory
     */
    public UserDirectory getUserDirectory()
    {
        return _userDirectory;
    }

    @Override
    public String toString()
    {
        // The result is the identity's login#population form, and it fails if the identity is
        // null.
        return _identity.toString();
    }
}
