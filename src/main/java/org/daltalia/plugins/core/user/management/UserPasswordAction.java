/*
 * Handles each password-reset request as one of four steps, chosen from the token and form
 * parameters. With no valid token, it either shows the lost-password form or mails a reset link
 * through UserPasswordManager. With a valid token, it either shows the new-password form or
 * validates and stores the submitted password. The method returns step, status and userIdentity
 * entries to the caller. Error lists keyed by "global" or "Password" go into a request attribute.
 * The password manager is looked up lazily on the first call to act.
 */
package org.daltalia.plugins.core.user.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.core.user.population.PopulationContextHelper;
import org.daltalia.plugins.core.user.UserManagementException;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Action to reset user password via its already
 * {@link UserPasswordManager#_sendPasswordResetMail(Request, org.daltalia.core.user.User, String)
 * sent mail}.
 */
public class UserPasswordAction extends ServiceableAction
{
    /** Name of request attribute containing errors */
    public static final String ERRORS_REQUEST_ATTRIBUTE_NAME = "errors";

    /** Define who the current user is */
    protected CurrentUserProvider _currentUserProvider;

    /** Components to manage user passwords.*/
    protected UserPasswordManager _userPasswordManager;

    /** The service to get user managers */
    protected UserManager _userManager;

    /** The component which retrieve the context for a given population */
    protected PopulationContextHelper _populationContextHelper;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // The parent call stores the service manager in the inherited manager field, which
        // _lazyloading uses later.
        super.service(manager);

        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
        _populationContextHelper = (PopulationContextHelper) manager.lookup(PopulationContextHelper.ROLE);
        _userManager = (UserManager) manager.lookup(UserManager.ROLE);
    }

    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters params) throws Exception
    { 
        // This must run before _getUser, which calls the password manager through
        // _userPasswordManager.
        _lazyloading();

        Request request = ObjectModelHelper.getRequest(objectModel);

        Map<String, String> results = new HashMap<>();
        Map<String, List<I18nizableText>> errors = new HashMap<>();

        UserIdentity user = null;

        try
        {
            // The user stays null when no token is sent. An unknown token throws TOKEN_UNKNOWN,
            // whose raw status is kept as a global error, and the flow then continues as if no
            // token had been given.
            user = _getUser(request);
        }
        catch (UserManagementException e)
        { 
            List<I18nizableText> tokenError = new ArrayList<>();
            tokenError.add(new I18nizableText(e.getStatus()));
            errors.put("global", tokenError);
        }

        // Exactly one of these four flags is true for any request, so exactly one branch below
        // runs.
        boolean lostPassword = user == null && _isLostPasswordStep(request);
        boolean requestReset = user == null && !lostPassword;

        // With a valid token, both password fields empty means the form is shown. A value in
        // either field means a submission.
        boolean reinitPassword = user != null && _isReinitPasswordStep(request);
        boolean submitPassword = user != null && !reinitPassword;

        // Only the exact string "true" sets the flag. It is passed on in the password step.
        boolean weakPassword = "true".equals(request.getParameter("weak-password"));

        try 
        {
            if (lostPassword)
            {
                results.put("step", "lost-password");
            }
            else if (requestReset)
            {
                results.put("step", "reset-password");
                // An empty map means the reset mail was sent.
                errors = requestPasswordReset(request);
                if (errors.isEmpty())
                {
                    // Success !
                    results.put("status", "success");
                }
            }
            else if (reinitPassword)
            {
                results.put("step", "password");
                results.put("userIdentity", UserIdentity.userIdentityToString(user));

                if (weakPassword)
                {
                    results.put("weak-password", "true");
                }
            }
            else if (submitPassword)
            {
                results.put("step", "user-update");
                results.put("userIdentity", UserIdentity.userIdentityToString(user));

                // An empty list means the password was validated and changed.
                List<I18nizableText> passwordErrors = changeUserPassword(user, request);
                if (passwordErrors.isEmpty())
                {
                    // Success !
                    results.put("status", "success");
                }
                else
                {
                    errors.put("Password", passwordErrors);
                }
            }

        }
        catch (UserManagementException e)
        {
            // Appends to any global list already present, such as the one from a rejected token.
            List<I18nizableText> globalErrors = errors.computeIfAbsent("global", key -> new ArrayList<>());
            globalErrors.add(new I18nizableText("plugin.core", "PLUGINS_CORE_PASSWORD_CHANGE_ERROR"));
            // Replaces whatever step the branch had set, so the caller sees a generic failure.
            results.put("step", "error");

            getLogger().error("An error occurred resetting a user password.", e);
        }

        if (!errors.isEmpty())
        {
            // The attribute is set only when there is at least one error.
            request.setAttribute(ERRORS_REQUEST_ATTRIBUTE_NAME, errors);
        }

        return results;
    }

    private void _lazyloading() throws ServiceException
    {
        if (_userPasswordManager == null)
        {
            // The lookup happens once. Later calls reuse the stored component.
            _userPasswordManager = (UserPasswordManager) manager.lookup(UserPasswordManager.ROLE);
        }
    }

    private boolean _isReinitPasswordStep(Request request)
    {
        String password = request.getParameter("Password");
        String confirm = request.getParameter("ConfirmPassword");

        // Note: allow blank passwords
        return StringUtils.isAllEmpty(password, confirm);
    }

    private boolean _isLostPasswordStep(Request request)
    {
        String selectedPopulation = _getSelectedPopulation(request);
        String userName = request.getParameter("Username");

        // True when the username or the resolved population is null or empty. Both are needed to
        // look up the account.
        return StringUtils.isAnyEmpty(userName, selectedPopulation);
    }

    /*
     * Which users can change their password ?
     *  - Users with a token and only this token
     */
    /**
     * Get the submitted user's {@link UserIdentity}
     * @param request The current request
     * @return a user identity
     * @throws UserManagementException If anything goes wrong
     */
    protected UserIdentity _getUser(Request request) throws UserManagementException
    {
        // From token
        String token = request.getParameter("token");
        boolean tokenPresent = StringUtils.isNotEmpty(token);
        if (tokenPresent)
        {
            // Throws TOKEN_UNKNOWN when the token manager does not validate the token in the
            // change-password context.
            return _userPasswordManager.checkPasswordChangeToken(token);
        }

        return null;
    }

    /**
     * Reset the user password.
     * @param request The HTTP request.
     * @return The errors, empty if none.
     * @throws UserManagementException When anything goes wrong
     */
    protected Map<String, List<I18nizableText>> requestPasswordReset(Request request) throws UserManagementException
    { 
        Map<String, List<I18nizableText>> errors = new HashMap<>();

        String selectedPopulation = _getSelectedPopulation(request);
        String userName = request.getParameter("Username");

        // Send a mail to user
        try 
        { 
            _userPasswordManager.resetUserPassword(request, userName, selectedPopulation);
        }
        catch (UserManagementException e)
        {
            // The listed statuses become a global error holding the raw status text. Any other
            // status is rethrown to act, which shows the generic error step. For example,
            // DATABASE_ERROR from token generation is rethrown.
            switch (e.getStatus())
            { 
                case "POPULATION_UNKNOWN":
                case "USER_UNKNOWN":
                case "UNMODIFIABLE_USER_DIRECTORY":
                case "NOT_UNIQUE_USER":
                case "EMPTY_EMAIL":
                case "MAIL_ERROR":
                    List<I18nizableText> globalErrors = new ArrayList<>();
                    globalErrors.add(new I18nizableText(e.getStatus()));
                    errors.put("global", globalErrors);
                    break;
                default:
                    throw e;
            }
        }

        return errors;
    }

    protected String _getSelectedPopulation(Request request)
    {
        String selectedPopulation = request.getParameter("UserPopulation");
        // An explicit UserPopulation parameter always wins. The contexts are used only when it is
        // null or empty.
        if (StringUtils.isEmpty(selectedPopulation))
        {
            String contexts = request.getParameter("contexts");

            Set<String> populationsOnContext = new HashSet<>();

            // StringUtils.split treats adjacent commas as one separator, so "a,,b" yields the
            // contexts a and b.
            if (StringUtils.isNotEmpty(contexts))
            {
                // Contexts are transmitted as comma separated list
                for (String context : StringUtils.split(contexts, ","))
                {
                    // Collecting into a set merges populations that appear in several contexts.
                    populationsOnContext.addAll(_populationContextHelper.getUserPopulationsOnContext(context, false));
                }

                // A population is inferred only when there is exactly one. For example, contexts
                // a→{p1} and b→{p1} give {p1}, so p1 is returned. a→{p1} and b→{p2} give two
                // populations and fall through.
                if (populationsOnContext.size() == 1)
                {
                    return populationsOnContext.stream().findFirst().get();
                }
            }
        }

        // Returns the original, possibly null or empty, value, which makes _isLostPasswordStep
        // pick the lost-password form.
        return selectedPopulation;
    }

    /**
     * Change the user password.
     * @param userIdentity The identity of the user whose password is changed.
     * @param request The HTTP request.
     * @return The password errors, empty if the password was changed.
     * @throws UserManagementException When the password change failed.
     */
    protected List<I18nizableText> changeUserPassword(UserIdentity userIdentity, Request request) throws UserManagementException
    { 
        String password = request.getParameter("Password");
        String confirm = request.getParameter("ConfirmPassword");

        List<I18nizableText> passwordErrors = new ArrayList<>();
        // The empty and mismatch checks run first, so the directory is asked to validate only a
        // confirmed, non-empty password.
        if (StringUtils.isEmpty(password))
        { 
            passwordErrors.add(new I18nizableText("plugin.core", "PLUGINS_CORE_PASSWORD_CHANGE_ERROR_EMPTY_PASSWORD"));
        }
        else if (!Strings.CS.equals(password, confirm))
        {
            // The comparison is case-sensitive, and a null confirmation never matches a non-empty
            // password.
            passwordErrors.add(new I18nizableText("plugin.core", "PLUGINS_CORE_PASSWORD_CHANGE_ERROR_PASSWORD_CONFIRMATION_DOESNT_MATCH"));
        }
        else 
        { 
            // Throws UNMODIFIABLE_USER_DIRECTORY when the user's directory cannot be modified. The
            // exception propagates to act.
            passwordErrors = _userPasswordManager.validatePassword(userIdentity, password);
        }

        if (!passwordErrors.isEmpty())
        {
            // On validation errors nothing is written.
            return passwordErrors;
        }
        
        // After the update, the manager deletes all of this user's change-password tokens, so the
        // mailed link cannot be used again.
        _userPasswordManager.changeUserPassword(userIdentity, password);
        
        // The list is empty here, which tells act the change succeeded.
        return passwordErrors;
    }
}
