/*
 * Builds every population once, in configure, from its population children, turning each directory
 * child into an in-memory directory tied to the population id. getUserPopulation is then a plain
 * map lookup, returning null for an unknown id or before configure has run.
 */
package org.daltalia.core.user.population;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.core.user.directory.InMemoryUserDirectory;
import org.daltalia.core.user.directory.UserDirectory;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.thread.ThreadSafe;

/**
 * The populations of the application, from its configuration:
 * <code>&lt;population id="..."&gt;&lt;directory .../&gt;&lt;/population&gt;</code>, see {@link InMemoryUserDirectory}.
 */
public class UserPopulationDAO implements Component, Configurable, ThreadSafe
{
    /** Avalon role */
    public static final String ROLE = UserPopulationDAO.class.getName();

    /**
     * Written only in configure.
     */
    private final Map<String, UserPopulation> _populations = new HashMap<>();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration populationConf : configuration.getChildren("population"))
        {
            String id = populationConf.getAttribute("id");
            List<UserDirectory> directories = new ArrayList<>();
            for (Configuration directoryConf : populationConf.getChildren("directory"))
            {
                // The population id is passed so each user's identity names this population; a bad
                // directory configuration throws and stops configure.
                directories.add(new InMemoryUserDirectory(id, directoryConf));
            }
            // A repeated population id replaces the earlier population.
            _populations.put(id, new UserPopulation(id, directories));
        }
    }

    /**
     * Get a population
     * @param id the population id
     * @return the population, null when unknown
     */
    public UserPopulation getUserPopulation(String id)
    {
        return _populations.get(id);
    }
}
