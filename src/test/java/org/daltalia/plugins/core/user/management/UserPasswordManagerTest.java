package org.daltalia.plugins.core.user.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.core.user.UserManagementException;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.environment.mock.MockRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UserPasswordManagerTest
{
    static UserPasswordManager __manager;

    /**
     * Join the components of the shipped xconf by their roles, as the container does.
     */
    @BeforeAll
    static void joinComponents() throws Exception
    {
        Configuration components = new DefaultConfigurationBuilder().build(UserPasswordManagerTest.class.getResourceAsStream("/META-INF/cocoon/avalon/daltalia.xconf"));
        DefaultServiceManager manager = new DefaultServiceManager();
        for (Configuration component : components.getChildren("component"))
        {
            manager.put(component.getAttribute("role"), Class.forName(component.getAttribute("class")).getConstructor().newInstance());
        }
        for (Configuration component : components.getChildren("component"))
        {
            Object instance = manager.lookup(component.getAttribute("role"));
            if (instance instanceof Serviceable serviceable)
            {
                serviceable.service(manager);
            }
            if (instance instanceof Configurable configurable)
            {
                configurable.configure(component);
            }
        }
        __manager = (UserPasswordManager) manager.lookup(UserPasswordManager.ROLE);
    }

    private static MockRequest _request(int port)
    {
        MockRequest request = new MockRequest()
        {
            @Override
            public String getScheme()
            {
                return "http";
            }

            @Override
            public String getServerName()
            {
                return "example.org";
            }

            @Override
            public int getServerPort()
            {
                return port;
            }
        };
        request.setContextPath("/app");
        request.setAttribute("workspaceURI", "");
        return request;
    }

    @Test
    void changePasswordURIHoldsAValidTokenAndTheWeakPasswordFlagWhenAsked() throws Exception
    {
        UserIdentity alice = new UserIdentity("alice", "users");

        String uri = __manager.getChangePasswordURI(_request(80), alice, false).orElseThrow();
        String prefix = "http://example.org/app/plugins/core/reset-password.html?token=";
        assertEquals(prefix, uri.substring(0, prefix.length()));
        assertEquals(alice, __manager.checkPasswordChangeToken(uri.substring(prefix.length())));

        String weakURI = __manager.getChangePasswordURI(_request(8080), alice, true).orElseThrow();
        String weakPrefix = "http://example.org:8080/app/plugins/core/reset-password.html?token=";
        String suffix = "&weak-password=true";
        assertEquals(weakPrefix, weakURI.substring(0, weakPrefix.length()));
        assertEquals(suffix, weakURI.substring(weakURI.length() - suffix.length()));
        assertEquals(alice, __manager.checkPasswordChangeToken(weakURI.substring(weakPrefix.length(), weakURI.length() - suffix.length())));
    }

    @Test
    void noChangePasswordURIForAnUnknownUser()
    {
        assertTrue(__manager.getChangePasswordURI(_request(80), new UserIdentity("zoe", "users"), false).isEmpty());
    }

    @Test
    void passwordRefusedByTheDirectoryIsAnInvalidModification()
    {
        UserManagementException e = assertThrows(UserManagementException.class, () -> __manager.changeUserPassword(new UserIdentity("carol", "users"), "short"));
        assertEquals("INVALID_MODIFICATION", e.getStatus());
    }
}
