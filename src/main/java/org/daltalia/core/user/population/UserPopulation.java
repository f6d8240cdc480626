package org.daltalia.core.user.population;

import java.util.List;

import org.daltalia.core.user.directory.UserDirectory;

/**
 * A population: users from one or more directories.
 */
public class UserPopulation
{
    private final String _id;
    private final List<UserDirectory> _userDirectories;

    /**
     * Create a population
     * @param id the id
     * @param userDirectories the directories
     */
    public UserPopulation(String id, List<UserDirectory> userDirectories)
    {
        _id = id;
        _userDirectories = userDirectories;
    }

    /**
     * Get the id
     * @return the id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Get the directories
     * @return the directories
     */
    public List<UserDirectory> getUserDirectories()
    {
        return _userDirectories;
    }
}
