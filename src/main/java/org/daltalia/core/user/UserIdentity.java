package org.daltalia.core.user;

import java.util.Objects;

/**
 * Identifies a user: a login in a population.
 */
public class UserIdentity
{
    private final String _login;
    private final String _populationId;

    /**
     * Create an identity
     * @param login the login
     * @param populationId the population id
     */
    public UserIdentity(String login, String populationId)
    {
        _login = login;
        _populationId = populationId;
    }

    /**
     * Get the login
     * @return the login
     */
    public String getLogin()
    {
        return _login;
    }

    /**
     * Get the population id
     * @return the population id
     */
    public String getPopulationId()
    {
        return _populationId;
    }

    /**
     * Write an identity as a string
     * @param userIdentity the identity
     * @return <code>login#population</code>
     */
    public static String userIdentityToString(UserIdentity userIdentity)
    {
        // Login "admin" in population "internal" gives "admin#internal".
        return userIdentity.getLogin() + "#" + userIdentity.getPopulationId();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Objects.equals makes null logins or population ids equal to each other. hashCode uses
        // the same two fields, so identities work as map keys and in the equals checks of the
        // token filters.
        return obj instanceof UserIdentity other && Objects.equals(_login, other._login) && Objects.equals(_populationId, other._populationId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_login, _populationId);
    }

    @Override
    public String toString()
    {
        return userIdentityToString(this);
    }
}
