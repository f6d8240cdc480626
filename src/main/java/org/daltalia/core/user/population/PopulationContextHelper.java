package org.daltalia.core.user.population;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.thread.ThreadSafe;

/**
 * Links contexts to populations, from its configuration:
 * <code>&lt;context name="..."&gt;&lt;population&gt;ID&lt;/population&gt;&lt;/context&gt;</code>.
 */
public class PopulationContextHelper implements Component, Configurable, ThreadSafe
{
    /** Avalon role */
    public static final String ROLE = PopulationContextHelper.class.getName();

    /**
     * The map is written only in configure and read afterwards.
     */
    private final Map<String, List<String>> _populationsByContext = new HashMap<>();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration contextConf : configuration.getChildren("context"))
        {
            List<String> populations = new ArrayList<>();
            // Population ids keep their configuration order, and duplicates are kept.
            for (Configuration populationConf : contextConf.getChildren("population"))
            {
                populations.add(populationConf.getValue());
            }
            // The name attribute is required. A repeated context name replaces the earlier list.
            _populationsByContext.put(contextConf.getAttribute("name"), populations);
        }
    }

    /**
     * Get the populations linked to a context
     * @param context the context
     * @param withDisabled true to include the disabled populations too; every configured population is enabled
     * @return the population ids, empty for an unknown context
     */
    public List<String> getUserPopulationsOnContext(String context, boolean withDisabled)
    {
        // withDisabled has no effect because every configured population is enabled. An unknown
        // context gives an immutable empty list.
        return _populationsByContext.getOrDefault(context, List.of());
    }
}
