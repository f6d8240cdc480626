package org.daltalia.core.user;

public class InvalidModificationException extends Exception
{
    public InvalidModificationException(String message)
    {
        super(message);
    }
}
