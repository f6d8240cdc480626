package org.daltalia.core.user.population;

import java.util.*;

import org.apache.avalon.framework.configuration.*;

public class PopulationContextHelper implements Configurable
{
    public static final String ROLE = PopulationContextHelper.class.getName();

    private Map<String, List<String>> _populations = new HashMap<>();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration context : configuration.getChildren())
        {
            _populations.put(context.getAttribute("name"), List.of(context.getValue().split(",")));
        }
    }

    public List<String> getUserPopulationsOnContext(String context, boolean withDisabled)
    {
        return _populations.getOrDefault(context, List.of());
    }
}
