package org.daltalia.runtime.plugin.component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of the components that log.
 */
public abstract class AbstractLogEnabled
{
    /**
     * getClass() names the logger after the concrete subclass rather than this base class.
     */
    private final Logger _logger = LoggerFactory.getLogger(getClass());

    /**
     * Get the logger of this component's class
     * @return the logger
     */
    protected Logger getLogger()
    {
        return _logger;
    }
}
