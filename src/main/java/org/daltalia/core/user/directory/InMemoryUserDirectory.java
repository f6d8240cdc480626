package org.daltalia.core.user.directory;

import java.util.*;

import org.daltalia.core.user.*;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.configuration.*;

public class InMemoryUserDirectory implements ModifiableUserDirectory
{
    private String _id;
    private int _minPasswordLength;
    private Map<String, User> _users = new TreeMap<>();
    private Map<String, String> _passwords = new TreeMap<>();

    public InMemoryUserDirectory(String populationId, Configuration configuration) throws ConfigurationException
    {
        _id = configuration.getAttribute("id");
        _minPasswordLength = configuration.getAttributeAsInteger("min-password-length", 8);
        for (Configuration user : configuration.getChildren())
        {
            String login = user.getAttribute("login");
            _users.put(login, new User(new UserIdentity(login, populationId), user.getAttribute("fullName"), user.getAttribute("email", null), user.getAttribute("language", null), this));
            _passwords.put(login, user.getAttribute("password"));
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
        return _users.values();
    }

    @Override
    public Map<String, List<I18nizableText>> validate(Map<String, String> userInformation)
    {
        return userInformation.get("password").length() >= _minPasswordLength ? Map.of() : Map.of("password", List.of(new I18nizableText("plugin.core",
                "PLUGINS_CORE_USER_DIRECTORY_PASSWORD_TOO_SHORT", Map.of("minLength", new I18nizableText("" + _minPasswordLength)))));
    }

    @Override
    public synchronized void update(Map<String, String> userInformation) throws InvalidModificationException
    {
        String login = userInformation.get("login");
        if (!_users.containsKey(login) || !validate(userInformation).isEmpty())
        {
            throw new InvalidModificationException(login);
        }
        _passwords.put(login, userInformation.get("password"));
    }
}
