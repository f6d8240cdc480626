package org.daltalia.core.authentication.token;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.daltalia.core.user.UserIdentity;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.thread.ThreadSafe;

/**
 * Generates and checks the authentication tokens, kept in memory.
 */
public class AuthenticationTokenManager implements Component, ThreadSafe
{
    /** Avalon role */
    public static final String ROLE = AuthenticationTokenManager.class.getName();

    /**
     * One generator is shared by all calls, since SecureRandom can be used from several threads at
     * once.
     */
    private static final SecureRandom __RANDOM = new SecureRandom();

    /** The tokens by value */
    private final Map<String, Token> _tokens = new ConcurrentHashMap<>();

    /**
     * Generate a new token
     * @param user the user the token authenticates
     * @param durationInSeconds the validity of the token
     * @param autoDelete true to delete the token once it is found expired
     * @param nbUsesAllowed the number of validations allowed, null for no limit
     * @param types the token types
     * @param context the context the token is valid for
     * @param comment a comment on the token
     * @return the token
     */
    public String generateToken(UserIdentity user, long durationInSeconds, boolean autoDelete, Integer nbUsesAllowed, Set<String> types, String context, String comment)
    {
        // 32 random bytes become a 64-character lowercase hex string, which is both the token
        // value and its map key.
        byte[] bytes = new byte[32];
        __RANDOM.nextBytes(bytes);
        String value = HexFormat.of().formatHex(bytes);
        // A null limit means unlimited uses. The counter is atomic, so two concurrent validations
        // each take a separate use.
        AtomicInteger usesLeft = nbUsesAllowed != null ? new AtomicInteger(nbUsesAllowed) : null;
        // The expiration is in milliseconds: 3600 seconds at time T gives T + 3,600,000. The
        // random UUID is the id that getTokens and deleteTokenById work with, never the value.
        _tokens.put(value, new Token(UUID.randomUUID().toString(), user, context, System.currentTimeMillis() + durationInSeconds * 1000, autoDelete, usesLeft));
        return value;
    }

    /**
     * Check a token, using it once
     * @param token the token
     * @param context the context the token must be valid for
     * @return the user of the token, null if the token is unknown, expired, used up or of another context
     */
    public UserIdentity validateToken(String token, String context)
    {
        Token t = _tokens.get(token);
        // An unknown value and a token of another context are refused alike. The context must
        // match exactly.
        if (t == null || !t.context().equals(context))
        {
            return null;
        }
        // Expired tokens stay in the map unless autoDelete is set, so getTokens still lists them.
        if (System.currentTimeMillis() > t.expiration())
        {
            if (t.autoDelete())
            {
                _tokens.remove(token);
            }
            return null;
        }
        // getAndDecrement returns the count before decrementing. With nbUsesAllowed 1, the first
        // call sees 1 and passes, and every later call sees 0 or less and gets null. A used-up
        // token stays in the map.
        if (t.usesLeft() != null && t.usesLeft().getAndDecrement() <= 0)
        {
            return null;
        }
        return t.user();
    }

    /**
     * Get the tokens of a user
     * @param user the user
     * @param context the context of the tokens
     * @return the tokens
     */
    public List<Token> getTokens(UserIdentity user, String context)
    {
        // This scans every token, expired and used-up ones included.
        return _tokens.values().stream().filter(t -> t.user().equals(user) && t.context().equals(context)).toList();
    }

    /**
     * Delete a token
     * @param id the token id
     */
    public void deleteTokenById(String id)
    {
        // Removing through the values view removes the map entry. Ids are random UUIDs, so
        // normally one token matches.
        _tokens.values().removeIf(t -> t.getId().equals(id));
    }

    /**
     * An authentication token
     * @param id the token id, which is not the token value
     * @param user the user the token authenticates
     * @param context the context the token is valid for
     * @param expiration the end of validity, in milliseconds since the epoch
     * @param autoDelete true to delete the token once it is found expired
     * @param usesLeft the validations left, null for no limit
     */
    public record Token(String id, UserIdentity user, String context, long expiration, boolean autoDelete, AtomicInteger usesLeft)
    {
        /**
         * Get the token id
         * @return the id
         */
        public String getId()
        {
            return id;
        }
    }
}
