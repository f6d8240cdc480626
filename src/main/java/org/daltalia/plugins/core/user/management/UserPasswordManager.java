package org.daltalia.plugins.core.user.management;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.daltalia.core.authentication.token.AuthenticationTokenManager;
import org.daltalia.core.trace.ForensicLogger;
import org.daltalia.core.ui.mail.StandardMailBodyHelper;
import org.daltalia.core.user.InvalidModificationException;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.core.user.directory.ModifiableUserDirectory;
import org.daltalia.core.user.directory.NotUniqueUserException;
import org.daltalia.core.user.directory.UserDirectory;
import org.daltalia.core.user.population.UserPopulation;
import org.daltalia.core.user.population.UserPopulationDAO;
import org.daltalia.core.util.I18nUtils;
import org.daltalia.core.util.language.UserLanguagesManager;
import org.daltalia.core.util.mail.SendMailHelper;
import org.daltalia.plugins.core.user.UserManagementException;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.environment.Request;
import org.apache.commons.lang3.StringUtils;

/**
 * Reset and change user password
 * <ul>
 *  <li>{@link #resetUserPassword(Request, String, String)} to initiate a password reset process.</li>
 *  <li>{@link #checkPasswordChangeToken(String)} to check if the password change request is valid.</li>
 *  <li>{@link #validatePassword(UserIdentity, String)} to validate the password provided after validating the query via the token validation.</li>
 *  <li>{@link #changeUserPassword(UserIdentity, String)} to finally change the user password.</li>
 * </ul>
 */
public class UserPasswordManager extends AbstractLogEnabled implements Component, Serviceable
{
    /** Avalon role */
    public static final String ROLE = UserPasswordManager.class.getName();

    /**
     * Relative path to the reset password form.
     */
    public static final String RESET_PASSWORD_URL = "plugins/core/reset-password.html";

    /**
     * Passed as the lifetime argument of every change-password token generated here.
     */
    private static final int __CHANGE_PASSWORD_TOKEN_EXPIRATION_TIME = 300; /* 300 s = 5 min */
    private static final String __CHANGE_PASSWORD_TOKEN_TYPE = "change-password";
    /**
     * Generation, validation and post-change cleanup all use this context. A token is only
     * validated or deleted under the context it was created with.
     */
    private static final String __CHANGE_PASSWORD_TOKEN_CONTEXT = "change-password";

    // Tracing/forensic
    private static final String __EVENT_ACCOUNT_PASSWORD_CHANGE = "account.password.change";
    private static final String __EVENT_ACCOUNT_PASSWORD_CHANGE_FAILED = "account.password.change.failed";
    private static final String __EVENT_ACCOUNT_PASSWORD_RESET = "account.password.reset";

    /** User population DAO */
    protected UserPopulationDAO _populationDAO;

    /** Authentication token manager */
    protected AuthenticationTokenManager _tokenManager;

    /** The service to get user managers */
    protected UserManager _userManager;

    /** The i18n utilities */
    protected I18nUtils _i18nUtils;

    /** The user languages manager */
    protected UserLanguagesManager _userLanguagesManager;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _i18nUtils = (I18nUtils) manager.lookup(I18nUtils.ROLE);
        _populationDAO = (UserPopulationDAO) manager.lookup(UserPopulationDAO.ROLE);
        _tokenManager = (AuthenticationTokenManager) manager.lookup(AuthenticationTokenManager.ROLE);
        _userManager = (UserManager) manager.lookup(UserManager.ROLE);
        _userLanguagesManager = (UserLanguagesManager) manager.lookup(UserLanguagesManager.ROLE);
    }

    /**
     * Check if a token corresponds to a valid change password action.
     *
     * @param token the authentication token.
     * @throws UserManagementException if token is invalid
     * @return the identity of the user that can change his password.
     */
    public UserIdentity checkPasswordChangeToken(String token) throws UserManagementException
    {
        // A null result means the token did not validate in this context, which is reported as
        // "TOKEN_UNKNOWN".
        UserIdentity userIdentity = _tokenManager.validateToken(token, __CHANGE_PASSWORD_TOKEN_CONTEXT);
        if (userIdentity == null)
        {
            throw new UserManagementException("TOKEN_UNKNOWN", "Provided token is unknown.");
        }

        return userIdentity;
    }

    /**
     * Validate the password of the user with the current user directory
     *  
     * @param userIdentity The current user identity (with the population which owns the directory)
     * @param newPassword The new password to validate with the current user directory
     * @throws UserManagementException When anything goes wrong
     * @return A list of errors corresponding to the password field. Empty if none
     */
    public List<I18nizableText> validatePassword(UserIdentity userIdentity, String newPassword) throws UserManagementException
    {
        UserDirectory userDirectory = _userManager.getUserDirectory(userIdentity.getPopulationId(), userIdentity.getLogin());

        if (userDirectory instanceof ModifiableUserDirectory md)
        {
            // The login is passed along with the password for validation. Only errors keyed
            // "password" are returned; errors on other fields are dropped. Map.of rejects null
            // values, so newPassword must not be null.
            Map<String, List<I18nizableText>> errors = md.validate(Map.of("login", userIdentity.getLogin(), "password", newPassword));

            if (errors.containsKey("password"))
            {
                return errors.get("password");
            }
            
            return List.of();
        }

        // Any directory that is not modifiable yields "UNMODIFIABLE_USER_DIRECTORY", which the
        // action reports through its generic error step.
        throw new UserManagementException("UNMODIFIABLE_USER_DIRECTORY", "User directory " + userDirectory.getId() + "is not modifiable");
    }

    /**
     * Change the user password.
     *
     * @param userIdentity the user identity
     * @param password the new password
     * @throws UserManagementException When anything goes wrong
     */
    public void changeUserPassword(UserIdentity userIdentity, String password) throws UserManagementException
    {
        String login = userIdentity.getLogin();
        String populationId = userIdentity.getPopulationId();
        UserDirectory userDirectory = _userManager.getUserDirectory(populationId, login);

        if (userDirectory instanceof ModifiableUserDirectory md)
        {
            try
            {
                // A rejected update is logged as a failed change and rethrown. The user's tokens
                // are not deleted on this path, so the same link can be retried while it still
                // validates.
                md.update(Map.of("login", login, "password", password));
            }
            catch (InvalidModificationException e)
            {
                _logPasswordChangeFailed(login, populationId, "INVALID_MODIFICATION");
                throw new UserManagementException("INVALID_MODIFICATION", "New password is not a valid password", e);
            }

            // Runs only after the update succeeded. It deletes every change-password token of the
            // user, including tokens from earlier mails, so none of those links validate again.
            List<AuthenticationTokenManager.Token> tokens = _tokenManager.getTokens(userIdentity, __CHANGE_PASSWORD_TOKEN_CONTEXT);
            tokens.stream().forEach(t -> _tokenManager.deleteTokenById(t.getId()));

            ForensicLogger.info(__EVENT_ACCOUNT_PASSWORD_CHANGE, Map.of("login", login, "population", populationId), userIdentity);
        }
        else
        {
            _logPasswordChangeFailed(login, populationId, "UNMODIFIABLE_USER_DIRECTORY");
            throw new UserManagementException("UNMODIFIABLE_USER_DIRECTORY", "User directory " + populationId + "is not modifiable");
        }
    }

    /**
     * Helper to log a password change failure
     * @param login The user login
     * @param populationId The user population
     * @param errorCause The error cause
     */
    protected void _logPasswordChangeFailed(String login, String populationId, String errorCause)
    {
        // Map.of rejects null values, so the login, population and cause must all be non-null.
        Map<String, Object> eventArgs = Map.of("login", login, "population", populationId, "error", errorCause);
        ForensicLogger.warn(__EVENT_ACCOUNT_PASSWORD_CHANGE_FAILED, eventArgs, new UserIdentity(login, populationId));
    }

    /**
     * Get the URL to the reset password page, to click in mail.
     *
     * @param request the current HTTP request.
     * @param userIdentity the user identity that will be asked
     * @param weakPassword should the user already known to have a weak password as current one ?
     * @return the URL or an empty optional if the URL could not be built
     */
    public Optional<String> getChangePasswordURI(Request request, UserIdentity userIdentity, boolean weakPassword)
    {
        try
        {
            // Each call creates a new token. No mail is sent here; the caller decides how to
            // deliver the URI.
            String token = _generateChangePasswordToken(userIdentity);
            String uri = _getChangePasswordURI(request, userIdentity, token);

            if (weakPassword)
            {
                // The base URI always ends with "?token=...", so this flag is appended with "&".
                uri += "&weak-password=true";
            }

            ForensicLogger.info(__EVENT_ACCOUNT_PASSWORD_RESET, Map.of("user", _userManager.getUser(userIdentity)), userIdentity);

            return Optional.of(uri);
        }
        catch (UserManagementException e)
        {
            // An unmodifiable directory is an expected outcome and gives an empty Optional without
            // logging. Other failures are logged, and nothing is thrown to the caller.
            if (!"UNMODIFIABLE_USER_DIRECTORY".equals(e.getStatus()))
            {
                getLogger().error("Failed to build reset password URI for user {}", userIdentity, e);
            }
            return Optional.empty();
        }
    }

    /**
     * Get the URL to the reset password page, to click in mail.
     *
     * @param request the current HTTP request.
     * @param userIdentity the user identity that will be asked
     * @param token the change password token to store into URL
     * @throws UserManagementException When anything goes wrong
     * @return the URL
     */
    protected String _getChangePasswordURI(Request request, UserIdentity userIdentity, String token) throws UserManagementException
    {
        String populationId = userIdentity.getPopulationId();
        UserDirectory userDirectory = _userManager.getUserDirectory(populationId, userIdentity.getLogin());

        if (userDirectory instanceof ModifiableUserDirectory)
        {
            // The scheme and port come from the request; the host name comes from the
            // "server.name" configuration value.
            StringBuilder builder = new StringBuilder().append(request.getScheme()).append("://").append(Config.getInstance().getValue("server.name"));
            int serverPort = request.getServerPort();
            if ((request.isSecure() && serverPort != 443) || (!request.isSecure() && serverPort != 80))
            {
                builder.append(":").append(serverPort);
            }

            builder.append(request.getContextPath())
                .append(request.getAttribute("workspaceURI"))
                .append("/")
                .append(RESET_PASSWORD_URL).append("?token=").append(token);

            return builder.toString();
        }

        throw new UserManagementException("UNMODIFIABLE_USER_DIRECTORY", "User can not be edited " + userIdentity);
    }

    /**
     * Generate an authentication to be used to create URI for a password change
     *
     * @param userIdentity the user identity that will be asked
     * @throws UserManagementException When anything goes wrong
     * @return the authentication token
     */
    protected String _generateChangePasswordToken(UserIdentity userIdentity) throws UserManagementException
    {
        try
        {
            // Generate a random token. The user sends it along with a new password
            // as an anonymous user, so the token acts as an authentication and
            // authorization.
            String token = _tokenManager.generateToken(
                    userIdentity,
                    __CHANGE_PASSWORD_TOKEN_EXPIRATION_TIME,
                    true,
                    null,
                    Set.of(__CHANGE_PASSWORD_TOKEN_TYPE),
                    __CHANGE_PASSWORD_TOKEN_CONTEXT,
                    "Password reinitialiazation token");

            return token;
        }
        catch (RuntimeException e)
        {
            // Any runtime failure from the token manager becomes "DATABASE_ERROR". The action does
            // not list this status, so it shows its generic error step.
            throw new UserManagementException("DATABASE_ERROR", "Database error while inserting a password change token for " + userIdentity, e);
        }
    }

    /**
     * Initiate a password change process
     *
     * @param request the current HTTP request. Used to generate change password URL
     * @param loginOrEmail the user login or email
     * @param populationId the identifier of the user's population
     * @throws UserManagementException if anything goes wrong
     */
    public void resetUserPassword(Request request, String loginOrEmail, String populationId) throws UserManagementException
    {
        // All checks run before any token is created: population, user, modifiable directory, then
        // email. A failure at any of them leaves no token behind.
        UserPopulation population = _populationDAO.getUserPopulation(populationId);
        if (population == null)
        {
            throw new UserManagementException("POPULATION_UNKNOWN", "Unknown population with id '" + populationId + "'");
        }

        // The value is tried first as a login, then as an email. An email shared by several users
        // gives "NOT_UNIQUE_USER".
        User user = _userManager.getUser(population, loginOrEmail);

        if (user == null)
        {
            try
            {
                // Fallback : research by email
                user = _userManager.getUserByEmail(population, loginOrEmail);

                if (user == null)
                {
                    // Thrown inside the try but not caught by it, since only
                    // NotUniqueUserException is handled.
                    throw new UserManagementException("USER_UNKNOWN", "Unknown user with login or email " + loginOrEmail + " in population " + populationId);
                }
            }
            catch (NotUniqueUserException e)
            {
                throw new UserManagementException("NOT_UNIQUE_USER", "Many users match for email '" + loginOrEmail + "' and population '" + populationId + "'", e);
            }
        }

        if (!(user.getUserDirectory() instanceof ModifiableUserDirectory))
        {
            throw new UserManagementException("UNMODIFIABLE_USER_DIRECTORY", "User directory is not modifiable");
        }

        if (StringUtils.isEmpty(user.getEmail()))
        {
            throw new UserManagementException("EMPTY_EMAIL", "Can't send reset password mail to user with no email");
        }

        // Generated only after all checks have passed. If the mail then fails, the token is not
        // deleted here.
        String token = _generateChangePasswordToken(user.getIdentity());

        _sendPasswordResetMail(request, user, token);

        ForensicLogger.info(__EVENT_ACCOUNT_PASSWORD_RESET, Map.of("user", user), user.getIdentity());
    }

    /**
     * Send the mail to user to go to change password form
     * 
     * @param request the current HTTP request
     * @param user The user fill the mail destinator
     * @param token the change password token to store into URL
     * @throws UserManagementException When anything goes wrong
     */
    protected void _sendPasswordResetMail(Request request, User user, String token) throws UserManagementException
    {
        // Repeats the modifiable-directory check and throws "UNMODIFIABLE_USER_DIRECTORY" if it
        // fails.
        String changePasswordURI = _getChangePasswordURI(request, user.getIdentity(), token);

        try
        {
            // The user's language selects the subject and both bodies.
            String language = user.getLanguage();
            SendMailHelper.newMail()
                .withSubject(_getResetPasswordMailSubject(language))
                .withTextBody(_getResetPasswordMailTextBody(user, changePasswordURI, language))
                .withHTMLBody(_getResetPasswordMailHTMLBody(user, changePasswordURI, language))
                .withSender(_getResetPasswordMailSender(request))
                .withRecipient(user.getEmail())
                .sendMail();
        }
        catch (IOException | MessagingException e)
        {
            throw new UserManagementException("MAIL_ERROR", "An error occured while trying to send reset password mail.", e);
        }
    }
    
    /**
     * Get the sender for mail
     * 
     * @param request the current HTTP request
     * @return the mail sender
     */
    protected String _getResetPasswordMailSender(Request request)
    {
        // Every reset mail uses the "smtp.mail.from" configuration value as its sender.
        return (String) Config.getInstance().getValue("smtp.mail.from");
    }

    /**
     * Get the subject for mail
     * 
     * @param language The language of the email to send
     * @return the mail subject
     */
    protected String _getResetPasswordMailSubject(String language)
    {
        return _i18nUtils.translate(new I18nizableText("plugin.core", "PLUGINS_CORE_RESET_PASSWORD_MAIL_SUBJECT"), language);
    }

    /**
     * Get the plain text body for mail
     * 
     * @param user The user fill the mail destinator
     * @param changePasswordURI The password change absolute URI
     * @param language The language of the email to send
     * @return the mail plain text body
     */
    protected String _getResetPasswordMailTextBody(User user, String changePasswordURI, String language)
    {
        return _i18nUtils.translate(
                new I18nizableText("plugin.core", "PLUGINS_CORE_RESET_PASSWORD_MAIL_TEXT_BODY",
                        Map.of("fullName", new I18nizableText(user.getFullName()),
                                "changePasswordURI", new I18nizableText(changePasswordURI))),
                language);
    }

    /**
     * Get the html body for mail
     * 
     * @param user The user fill the mail destinator
     * @param changePasswordURI The password change absolute URI
     * @param language The language of the email to send
     * @return the mail html body
     * @throws IOException if an error occurs while building the body
     */
    protected String _getResetPasswordMailHTMLBody(User user, String changePasswordURI, String language) throws IOException
    {
        // The HTML title reuses the translated subject. The URI appears in the message text and
        // again as a separate link.
        return StandardMailBodyHelper.newHTMLBody()
            .withTitle(_getResetPasswordMailSubject(language))
            .addMessage(
                new I18nizableText("plugin.core", "PLUGINS_CORE_RESET_PASSWORD_MAIL_HTML_BODY",
                        Map.of("fullName", new I18nizableText(user.getFullName()),
                               "changePasswordURI", new I18nizableText(changePasswordURI))))
            .withLink(changePasswordURI, new I18nizableText("plugin.core", "PLUGINS_CORE_RESET_PASSWORD_MAIL_HTML_LINK"))
            .withLanguage(language)
            .build();
    }
}
