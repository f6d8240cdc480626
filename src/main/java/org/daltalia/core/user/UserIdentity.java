package org.daltalia.core.user;

public record UserIdentity(String getLogin, String getPopulationId)
{
    public static String userIdentityToString(UserIdentity userIdentity)
    {
        return userIdentity.getLogin + "#" + userIdentity.getPopulationId;
    }
}
