package org.daltalia.plugins.core.user;

public class UserManagementException extends Exception
{
    private String _status;

    public UserManagementException(String status, String message)
    {
        this(status, message, null);
    }

    public UserManagementException(String status, String message, Throwable cause)
    {
        super(message, cause);
        _status = status;
    }

    public String getStatus()
    {
        return _status;
    }
}
