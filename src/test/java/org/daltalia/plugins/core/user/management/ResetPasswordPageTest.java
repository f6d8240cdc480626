/*
 * Starts the program on a free port and drives the reset-password page over HTTP, reading the
 * mails it sends from the in-process SMTP server. The full flow is a GET of the page, a POST
 * naming the user, a mail holding a link with a hex token, a GET of that link showing the
 * new-password form with the token hidden in it, then a POST of the token with the new password,
 * after which the token is unknown. The nested tests take the password manager bean from the
 * running application and call it directly. Tests asserting one mail, or none, need the mailbox
 * empty when each test starts.
 */
package org.daltalia.plugins.core.user.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.core.user.UserManagementException;
import org.daltalia.runtime.Launcher;
import org.apache.cocoon.environment.mock.MockRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/**
 * The reset-password page, end to end: the program started as the launcher starts it, and a real SMTP server on the configured port.
 */
class ResetPasswordPageTest
{
    @RegisterExtension
    static GreenMailExtension __greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    static Server __server;
    static String __page;
    static HttpClient __client = HttpClient.newHttpClient();

    @BeforeAll
    static void startProgram() throws Exception
    {
        __server = Launcher.start(0);
        // Port 0 lets the server pick a free port, which is then read back from its connector.
        __page = "http://localhost:" + ((ServerConnector) __server.getConnectors()[0]).getLocalPort() + "/plugins/core/reset-password.html";
    }

    @AfterAll
    static void stopProgram() throws Exception
    {
        __server.stop();
    }

    /**
     * Returns the body whatever the status, so tests check page text only.
     */
    private static String _get(String uri) throws Exception
    {
        return __client.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String _post(String form) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(__page))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        return __client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Ask a reset for alice, check its only mail and give the link it holds */
    private static String _askResetAndReadLink(String form) throws Exception
    {
        assertTrue(_post(form).contains("A mail with a link to choose a new password was sent."));
        MimeMessage[] mails = __greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        // The mail goes to the user's stored address and greets them by full name.
        assertEquals("alice@localhost", mails[0].getAllRecipients()[0].toString());
        assertEquals("Reset your password", mails[0].getSubject());
        String body = GreenMailUtil.getBody(mails[0]);
        assertTrue(body.contains("Hello Alice Martin,"), body);
        // The token is lowercase hex, appended to the page URL as its only query parameter.
        Matcher link = Pattern.compile(Pattern.quote(__page) + "\\?token=[0-9a-f]+").matcher(body);
        assertTrue(link.find());
        assertTrue(body.contains("<a href=\"" + link.group() + "\">Choose a new password</a>"), body);
        return link.group();
    }

    @Test
    void wholeResetByLogin() throws Exception
    {
        assertTrue(_get(__page).contains("name=\"Username\""));

        String link = _askResetAndReadLink("Username=alice&UserPopulation=users");
        // The link has one query parameter, so the token is everything after its only equals sign.
        String token = link.substring(link.indexOf("=") + 1);

        String form = _get(link);
        // The page names the user as login#population.
        assertTrue(form.contains("New password for alice#users"), form);
        assertTrue(form.contains("value=\"" + token + "\" name=\"token\" type=\"hidden\""), form);

        assertTrue(_post("token=" + token + "&Password=new-secret&ConfirmPassword=new-secret").contains("The password of alice#users was changed."));
        // A successful change spends the token.
        assertTrue(_get(link).contains("Errors: {global=[TOKEN_UNKNOWN]}"));
    }

    @Test
    void resetByEmailWithPopulationFromContexts() throws Exception
    {
        // An email may stand in for the login, and with no UserPopulation given the population
        // comes from the contexts parameter.
        String link = _askResetAndReadLink("Username=alice@localhost&contexts=/front");
        assertTrue(_get(link).contains("New password for alice#users"));
    }

    @Test
    void resetRequestErrors() throws Exception
    {
        // Each refusal shows its own code: unknown population, unknown user, a user without email,
        // and an email matching more than one user.
        assertTrue(_post("Username=alice&UserPopulation=nobody").contains("Errors: {global=[POPULATION_UNKNOWN]}"));
        assertTrue(_post("Username=zoe&UserPopulation=users").contains("Errors: {global=[USER_UNKNOWN]}"));
        assertTrue(_post("Username=bob&UserPopulation=users").contains("Errors: {global=[EMPTY_EMAIL]}"));
        assertTrue(_post("Username=team@localhost&UserPopulation=users").contains("Errors: {global=[NOT_UNIQUE_USER]}"));
        // None of these refusals sends a mail.
        assertEquals(0, __greenMail.getReceivedMessages().length);
    }

    @Test
    void newPasswordErrors() throws Exception
    {
        String link = _askResetAndReadLink("Username=alice&UserPopulation=users");
        String token = "token=" + link.substring(link.indexOf("=") + 1);

        // Password errors appear in the page as i18n keys, not translated text.
        assertTrue(_post(token + "&Password=&ConfirmPassword=x").contains("PLUGINS_CORE_PASSWORD_CHANGE_ERROR_EMPTY_PASSWORD"));
        assertTrue(_post(token + "&Password=long-enough&ConfirmPassword=other-one").contains("PLUGINS_CORE_PASSWORD_CHANGE_ERROR_PASSWORD_CONFIRMATION_DOESNT_MATCH"));
        assertTrue(_post(token + "&Password=short&ConfirmPassword=short").contains("PLUGINS_CORE_USER_DIRECTORY_PASSWORD_TOO_SHORT"));
        assertTrue(_post("token=unknown&Password=long-enough&ConfirmPassword=long-enough").contains("Errors: {global=[TOKEN_UNKNOWN]}"));
        // The refused attempts above leave the token usable.
        assertTrue(_get(link).contains("New password for alice#users"));
    }

    /**
     * The public calls of {@link UserPasswordManager}, on the component that the running program joined.
     */
    @Nested
    class UserPasswordManagerCalls
    {
        /**
         * The bean is read from the Spring context of the WebAppContext that Launcher set as the
         * server's handler, so the nested tests need the outer setup to have started the server.
         */
        final UserPasswordManager _manager = (UserPasswordManager) WebApplicationContextUtils
                .getWebApplicationContext(((WebAppContext) __server.getHandler()).getServletContext())
                .getBean(UserPasswordManager.ROLE);

        final UserIdentity _alice = new UserIdentity("alice", "users");

        /**
         * A request for example.org on the given port under context path /app; the expected URIs
         * keep the port and context path but use localhost, so the host does not come from this
         * request.
         */
        private MockRequest _request(int port)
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
        void changePasswordURIHoldsTheConfiguredServerNameAndAValidToken() throws Exception
        {
            // Port 80 is left out of the URI.
            String uri = _manager.getChangePasswordURI(_request(80), _alice, false).orElseThrow();

            String prefix = "http://localhost/app/plugins/core/reset-password.html?token=";
            assertTrue(uri.startsWith(prefix), uri);
            assertEquals(_alice, _manager.checkPasswordChangeToken(uri.substring(prefix.length())));
        }

        @Test
        void changePasswordURIKeepsAPortOtherThan80AndTheWeakPasswordFlag() throws Exception
        {
            // A port other than 80 is kept, and true as the third argument adds
            // weak-password=true, which the page then carries as a hidden field.
            String uri = _manager.getChangePasswordURI(_request(8080), _alice, true).orElseThrow();

            Matcher matcher = Pattern.compile("http://localhost:8080/app/plugins/core/reset-password\\.html\\?token=([0-9a-f]+)&weak-password=true").matcher(uri);
            assertTrue(matcher.matches(), uri);
            assertEquals(_alice, _manager.checkPasswordChangeToken(matcher.group(1)));
            String form = _get(__page + "?token=" + matcher.group(1) + "&weak-password=true");
            assertTrue(form.contains("value=\"true\" name=\"weak-password\" type=\"hidden\""), form);
        }

        @Test
        void noChangePasswordURIForAnUnknownUser()
        {
            // An unknown user gives an empty Optional rather than an exception.
            assertTrue(_manager.getChangePasswordURI(_request(80), new UserIdentity("zoe", "users"), false).isEmpty());
        }

        @Test
        void passwordRefusedByTheDirectoryIsAnInvalidModification()
        {
            // A password the directory refuses surfaces as this exception with status
            // INVALID_MODIFICATION.
            UserManagementException e = assertThrows(UserManagementException.class, () -> _manager.changeUserPassword(new UserIdentity("carol", "users"), "short"));
            assertEquals("INVALID_MODIFICATION", e.getStatus());
        }
    }
}
