/*
 * Keeps the users and passwords of one directory in memory, read once from its configuration when
 * constructed. Users sit in a login-keyed map in configuration order, so getUsers lists them that
 * way, while passwords live in a separate map under the same logins. validate checks only the
 * password length; update requires a known login, reruns validate, then stores nothing but the new
 * password.
 */
package org.daltalia.core.user.directory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.daltalia.core.user.InvalidModificationException;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * A modifiable directory whose users come from its configuration and are kept in memory:
 * <pre>
 * &lt;directory id="..." min-password-length="8"&gt;
 *   &lt;user login="..." password="..." fullName="..." email="..." language="..."/&gt;
 * &lt;/directory&gt;
 * </pre>
 */
public class InMemoryUserDirectory implements ModifiableUserDirectory
{
    private final String _id;
    private final int _minPasswordLength;
    /**
     * Filled only in the constructor; a repeated login replaces the earlier user but keeps its
     * first position.
     */
    private final Map<String, User> _users = new LinkedHashMap<>();
    /**
     * Same keys as the users map; update is the only method that changes it after construction.
     */
    private final Map<String, String> _passwords = new ConcurrentHashMap<>();

    /**
     * Create the directory from its configuration
     * @param populationId the id of the population holding the directory
     * @param configuration the directory configuration
     * @throws ConfigurationException if the configuration is not valid
     */
    public InMemoryUserDirectory(String populationId, Configuration configuration) throws ConfigurationException
    {
        _id = configuration.getAttribute("id");
        _minPasswordLength = configuration.getAttributeAsInteger("min-password-length", 8);
        for (Configuration userConf : configuration.getChildren("user"))
        {
            String login = userConf.getAttribute("login");
            // Each user gets this directory as its holder and the population id in its identity;
            // fullName falls back to the login, email and language to null.
            _users.put(login, new User(new UserIdentity(login, populationId), userConf.getAttribute("fullName", login),
                    userConf.getAttribute("email", null), userConf.getAttribute("language", null), this));
            // A user without a password attribute makes getAttribute throw, failing the whole
            // directory.
            _passwords.put(login, userConf.getAttribute("password"));
        }
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public Collection<User> getUsers()
    {
        // A view backed by the map, not a copy.
        return _users.values();
    }

    @Override
    public Map<String, List<I18nizableText>> validate(Map<String, String> userInformation)
    {
        String password = userInformation.get("password");
        // A missing password passes; with the default minimum of 8, a 6-character password fails
        // here.
        if (password != null && password.length() < _minPasswordLength)
        {
            return Map.of("password", List.of(new I18nizableText("plugin.core", "PLUGINS_CORE_USER_DIRECTORY_PASSWORD_TOO_SHORT",
                    Map.of("minLength", new I18nizableText(String.valueOf(_minPasswordLength))))));
        }
        return Map.of();
    }

    @Override
    public void update(Map<String, String> userInformation) throws InvalidModificationException
    {
        String login = userInformation.get("login");
        if (!_users.containsKey(login))
        {
            throw new InvalidModificationException("Unknown user '" + login + "' in directory " + _id);
        }
        // Rerunning validate keeps update from storing a password that validate would reject.
        if (!validate(userInformation).isEmpty())
        {
            throw new InvalidModificationException("Invalid values for user '" + login + "' in directory " + _id);
        }
        // Only the password is applied; other fields in the map are ignored.
        if (userInformation.containsKey("password"))
        {
            _passwords.put(login, userInformation.get("password"));
        }
    }
}
