package org.daltalia.core.authentication.token;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.daltalia.core.user.UserIdentity;
import org.apache.avalon.framework.thread.ThreadSafe;

public class AuthenticationTokenManager implements ThreadSafe
{
    public static final String ROLE = AuthenticationTokenManager.class.getName();

    private Map<String, Token> _tokens = new ConcurrentHashMap<>();

    public String generateToken(UserIdentity user, long durationInSeconds, boolean autoDelete, Integer nbUsesAllowed, Set<String> types, String context, String comment)
    {
        String id = UUID.randomUUID().toString();
        _tokens.put(id, new Token(id, user, context, System.currentTimeMillis() + durationInSeconds * 1000, autoDelete));
        return id;
    }

    public UserIdentity validateToken(String token, String context)
    {
        Token t = _tokens.get(token);
        boolean expired = t != null && System.currentTimeMillis() > t.expiration;
        if (expired && t.autoDelete)
        {
            _tokens.remove(token);
        }
        return t == null || expired || !t.context.equals(context) ? null : t.user;
    }

    public List<Token> getTokens(UserIdentity user, String context)
    {
        return _tokens.values().stream().filter(t -> t.user.equals(user) && t.context.equals(context)).toList();
    }

    public void deleteTokenById(String id)
    {
        _tokens.remove(id);
    }

    public record Token(String getId, UserIdentity user, String context, long expiration, boolean autoDelete)
    {
    }
}
