package org.daltalia.runtime.plugin.component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLogEnabled
{
    protected Logger getLogger()
    {
        return LoggerFactory.getLogger(getClass());
    }
}
