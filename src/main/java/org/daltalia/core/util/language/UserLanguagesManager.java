package org.daltalia.core.util.language;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.thread.ThreadSafe;

/**
 * Manages the languages offered to users. The mails use the user's own language, so only its role is needed.
 */
public class UserLanguagesManager implements Component, ThreadSafe
{
    /** Avalon role */
    public static final String ROLE = UserLanguagesManager.class.getName();
}
