package org.daltalia.core.user;

/**
 * A modification of a user that the directory refuses.
 */
public class InvalidModificationException extends Exception
{
    /**
     * Create the exception
     * @param message the message
     */
    public InvalidModificationException(String message)
    {
        // The exception is checked, so callers of update must handle a refused modification.
        super(message);
    }
}
