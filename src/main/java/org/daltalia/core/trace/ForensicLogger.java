package org.daltalia.core.trace;

import java.util.Map;

import org.daltalia.core.user.UserIdentity;
import org.slf4j.*;

public final class ForensicLogger
{
    private static final Logger __LOGGER = LoggerFactory.getLogger(ForensicLogger.class);

    public static void info(String event, Map<String, Object> args, UserIdentity user)
    {
        __LOGGER.info("{} {} {}", event, args, user);
    }

    public static void warn(String event, Map<String, Object> args, UserIdentity user)
    {
        __LOGGER.warn("{} {} {}", event, args, user);
    }
}
