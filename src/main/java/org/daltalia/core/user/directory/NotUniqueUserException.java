package org.daltalia.core.user.directory;

public class NotUniqueUserException extends Exception
{
    public NotUniqueUserException(String message)
    {
        super(message);
    }
}
