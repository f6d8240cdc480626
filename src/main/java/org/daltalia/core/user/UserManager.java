package org.daltalia.core.user;

import java.util.List;
import java.util.function.Predicate;

import org.daltalia.core.user.directory.*;
import org.daltalia.core.user.population.*;
import org.apache.avalon.framework.service.*;

public class UserManager implements Serviceable
{
    public static final String ROLE = UserManager.class.getName();

    private UserPopulationDAO _populationDAO;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _populationDAO = (UserPopulationDAO) manager.lookup(UserPopulationDAO.ROLE);
    }

    public User getUser(UserIdentity userIdentity)
    {
        UserPopulation population = _populationDAO.getUserPopulation(userIdentity.getPopulationId());
        return population == null ? null : getUser(population, userIdentity.getLogin());
    }

    public User getUser(UserPopulation population, String login)
    {
        return _findUsers(population, u -> u.getIdentity().getLogin().equals(login)).stream().findFirst().orElse(null);
    }

    public User getUserByEmail(UserPopulation population, String email) throws NotUniqueUserException
    {
        List<User> users = _findUsers(population, u -> email.equalsIgnoreCase(u.getEmail()));
        if (users.size() > 1)
        {
            throw new NotUniqueUserException(email);
        }
        return users.stream().findFirst().orElse(null);
    }

    public UserDirectory getUserDirectory(String populationId, String login)
    {
        User user = getUser(new UserIdentity(login, populationId));
        return user == null ? null : user.getUserDirectory();
    }

    private List<User> _findUsers(UserPopulation population, Predicate<User> filter)
    {
        return population.userDirectories().stream().flatMap(d -> d.getUsers().stream()).filter(filter).toList();
    }
}
