package org.daltalia.core.trace;

import java.util.Map;

import org.daltalia.core.user.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the events of the forensic trace, one line each.
 */
public final class ForensicLogger
{
    /**
     * The logger is named by category rather than by class, so logging configuration can route the
     * forensic lines on their own.
     */
    private static final Logger __LOGGER = LoggerFactory.getLogger("org.daltalia.forensic");

    private ForensicLogger()
    {
        // Empty
    }

    /**
     * Log an event
     * @param event the event name
     * @param args the event arguments
     * @param user the user the event is about
     */
    public static void info(String event, Map<String, Object> args, UserIdentity user)
    {
        // The arguments are written with the map's toString and the user as login#population.
        // Formatting only happens when INFO is enabled.
        __LOGGER.info("{} {} user={}", event, args, user);
    }

    /**
     * Log a failure event
     * @param event the event name
     * @param args the event arguments
     * @param user the user the event is about
     */
    public static void warn(String event, Map<String, Object> args, UserIdentity user)
    {
        __LOGGER.warn("{} {} user={}", event, args, user);
    }
}
