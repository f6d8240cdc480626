package org.daltalia.core.user.directory;

/**
 * Several users match where one was expected.
 */
public class NotUniqueUserException extends Exception
{
    /**
     * Create the exception
     * @param message the message
     */
    public NotUniqueUserException(String message)
    {
        // The exception is checked and thrown by getUserByEmail when an e-mail matches more than
        // one user.
        super(message);
    }
}
