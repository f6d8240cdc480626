package org.daltalia.core.user;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.thread.ThreadSafe;

/**
 * Tells who the current user is. The reset-password page is used anonymously, so only its role is needed.
 */
public class CurrentUserProvider implements Component, ThreadSafe
{
    /** Avalon role */
    public static final String ROLE = CurrentUserProvider.class.getName();
}
