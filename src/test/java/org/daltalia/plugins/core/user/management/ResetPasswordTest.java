package org.daltalia.plugins.core.user.management;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.*;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.runtime.Launcher;
import org.apache.cocoon.environment.mock.MockRequest;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.*;

class ResetPasswordTest
{
    @RegisterExtension
    static GreenMailExtension __greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    static Server __server;

    static String __page;

    @BeforeAll
    static void startProgram() throws Exception
    {
        __server = Launcher.start(0);
        __page = "http://localhost:" + ((ServerConnector) __server.getConnectors()[0]).getLocalPort() + "/plugins/core/reset-password.html";
    }

    static String _get(String query) throws Exception
    {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(__page + "?" + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void wholeReset() throws Exception
    {
        assertTrue(_get("Username=alice@localhost&contexts=/front").contains("Mail sent."));
        String mail = GreenMailUtil.getWholeMessage(__greenMail.getReceivedMessages()[0]);
        assertTrue(mail.contains("To: alice@localhost") && mail.contains("Hello Alice Martin") && mail.contains("<a href=\"" + __page + "?token="), mail);
        String token = mail.replaceAll("(?s).*\\?(token=[0-9a-f-]+).*", "$1");
        assertTrue(_get(token).contains("New password of alice#users"));
        assertTrue(_get(token + "&Password=new-secret&ConfirmPassword=new-secret").contains("Password of alice#users changed."));
        assertTrue(_get(token).contains("TOKEN_UNKNOWN"));
    }

    @Test
    void changePasswordURIAndErrors() throws Exception
    {
        UserPasswordManager manager = (UserPasswordManager) WebApplicationContextUtils.getWebApplicationContext(((WebAppContext) __server.getHandler()).getServletContext())
            .getBean(UserPasswordManager.ROLE);
        MockRequest request = new MockRequest();
        request.setContextPath("/app");
        request.setAttribute("workspaceURI", "");
        UserIdentity user = new UserIdentity("carol", "users");
        String[] uri = manager.getChangePasswordURI(request, user, true).orElseThrow().split("[=&]");
        assertEquals("null://null/app/plugins/core/reset-password.html?token weak-password true", uri[0] + " " + uri[2] + " " + uri[3]);
        assertEquals(user, manager.checkPasswordChangeToken(uri[1]));
        assertFalse(manager.getChangePasswordURI(request, user, false).orElseThrow().contains("&"));

        for (String error : new String[] {"Username=alice&UserPopulation=x POPULATION_UNKNOWN", "Username=zoe&UserPopulation=users USER_UNKNOWN",
            "Username=bob&UserPopulation=users EMPTY_EMAIL", "Username=team@localhost&UserPopulation=users NOT_UNIQUE_USER", "token=x TOKEN_UNKNOWN",
            "~&Password=&ConfirmPassword=x EMPTY_PASSWORD", "~&Password=long-enough&ConfirmPassword=x DOESNT_MATCH", "~&Password=short&ConfirmPassword=short TOO_SHORT"})
        {
            assertTrue(_get(error.split(" ")[0].replace("~", "token=" + uri[1])).contains(error.split(" ")[1]), error);
        }
    }
}
