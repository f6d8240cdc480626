package org.daltalia.core.user.population;

import java.util.*;

import org.daltalia.core.user.directory.*;
import org.apache.avalon.framework.configuration.*;
import org.apache.avalon.framework.thread.ThreadSafe;

public class UserPopulationDAO implements Configurable, ThreadSafe
{
    public static final String ROLE = UserPopulationDAO.class.getName();

    private Map<String, UserPopulation> _populations = new HashMap<>();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration population : configuration.getChildren())
        {
            String id = population.getAttribute("id");
            List<UserDirectory> directories = new ArrayList<>();
            for (Configuration directory : population.getChildren())
            {
                directories.add(new InMemoryUserDirectory(id, directory));
            }
            _populations.put(id, new UserPopulation(id, directories));
        }
    }

    public UserPopulation getUserPopulation(String id)
    {
        return _populations.get(id);
    }
}
