package org.daltalia.plugins.core.user;

/**
 * A failure of a user management operation, with a status telling its cause.
 */
public class UserManagementException extends Exception
{
    /**
     * Kept apart from the message so callers can branch on the cause; for example, a password
     * refused by the directory reports INVALID_MODIFICATION.
     */
    private final String _status;

    /**
     * Create the exception
     * @param status the status
     * @param message the message
     */
    public UserManagementException(String status, String message)
    {
        super(message);
        _status = status;
    }

    /**
     * Create the exception
     * @param status the status
     * @param message the message
     * @param cause the cause
     */
    public UserManagementException(String status, String message, Throwable cause)
    {
        super(message, cause);
        _status = status;
    }

    /**
     * Get the status
     * @return the status
     */
    public String getStatus()
    {
        return _status;
    }
}
