package org.daltalia.core.user;

import java.util.List;
import java.util.function.Predicate;

import org.daltalia.core.user.directory.NotUniqueUserException;
import org.daltalia.core.user.directory.UserDirectory;
import org.daltalia.core.user.population.UserPopulation;
import org.daltalia.core.user.population.UserPopulationDAO;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;

/**
 * Finds the users of the populations.
 */
public class UserManager implements Component, Serviceable, ThreadSafe
{
    /** Avalon role */
    public static final String ROLE = UserManager.class.getName();

    private UserPopulationDAO _populationDAO;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The DAO is looked up once here, so no lookup may happen before service has run.
        _populationDAO = (UserPopulationDAO) manager.lookup(UserPopulationDAO.ROLE);
    }

    /**
     * Get a user
     * @param userIdentity the user identity
     * @return the user, null when unknown
     */
    public User getUser(UserIdentity userIdentity)
    {
        // An unknown population gives null, not an exception.
        UserPopulation population = _populationDAO.getUserPopulation(userIdentity.getPopulationId());
        return population == null ? null : getUser(population, userIdentity.getLogin());
    }

    /**
     * Get a user by login
     * @param population the population
     * @param login the login
     * @return the user, null when unknown
     */
    public User getUser(UserPopulation population, String login)
    {
        // Directories are scanned in population order and users in directory order. If several
        // directories hold the login, the first one wins.
        List<User> users = _findUsers(population, u -> u.getIdentity().getLogin().equals(login));
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Get a user by e-mail
     * @param population the population
     * @param email the e-mail
     * @return the user, null when no user has this e-mail
     * @throws NotUniqueUserException if several users have this e-mail
     */
    public User getUserByEmail(UserPopulation population, String email) throws NotUniqueUserException
    {
        // The e-mail is compared ignoring case. Users without an e-mail never match. The email
        // argument must not be null.
        List<User> users = _findUsers(population, u -> email.equalsIgnoreCase(u.getEmail()));
        // Duplicates are counted across all directories of the population, and they are refused
        // rather than resolved by picking one.
        if (users.size() > 1)
        {
            throw new NotUniqueUserException("Several users have the e-mail '" + email + "' in population " + population.id());
        }
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Get the directory holding a user
     * @param populationId the population id
     * @param login the login
     * @return the directory, null when the user is unknown
     */
    public UserDirectory getUserDirectory(String populationId, String login)
    {
        // The identity is rebuilt from both ids, so an unknown population or login gives null.
        User user = getUser(new UserIdentity(login, populationId));
        return user == null ? null : user.getUserDirectory();
    }

    private List<User> _findUsers(UserPopulation population, Predicate<User> filter)
    {
        // Each call walks every user of every directory of the population.
        return population.userDirectories().stream().flatMap(d -> d.getUsers().stream()).filter(filter).toList();
    }
}
