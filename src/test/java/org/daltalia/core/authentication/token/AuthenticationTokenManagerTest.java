/*
 * Checks that a generated token validates to its user only in the context it was made for, only
 * before it expires and only as often as it allows, and that validation returns null otherwise.
 */
package org.daltalia.core.authentication.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.daltalia.core.user.UserIdentity;
import org.junit.jupiter.api.Test;

class AuthenticationTokenManagerTest
{
    private final AuthenticationTokenManager _manager = new AuthenticationTokenManager();
    private final UserIdentity _user = new UserIdentity("alice", "users");

    @Test
    void tokenIsRefusedWhenExpiredUsedUpOrOfAnotherContext()
    {
        String expired = _manager.generateToken(_user, -1, true, null, Set.of(), "ctx", "");
        assertNull(_manager.validateToken(expired, "ctx"));
        assertEquals(0, _manager.getTokens(_user, "ctx").size());

        String once = _manager.generateToken(_user, 60, true, 1, Set.of(), "ctx", "");
        // The failed check in "other" must not spend the token's single use, since the next check
        // in "ctx" still returns the user.
        assertNull(_manager.validateToken(once, "other"));
        assertEquals(_user, _manager.validateToken(once, "ctx"));
        assertNull(_manager.validateToken(once, "ctx"));
    }
}
