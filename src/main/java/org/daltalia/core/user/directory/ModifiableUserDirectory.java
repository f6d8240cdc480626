package org.daltalia.core.user.directory;

import java.util.List;
import java.util.Map;

import org.daltalia.core.user.InvalidModificationException;
import org.daltalia.runtime.i18n.I18nizableText;

/**
 * A directory whose users can be modified.
 */
public interface ModifiableUserDirectory extends UserDirectory
{
    /**
     * Validate the values of a user
     * @param userInformation the values by field, such as <code>login</code> and <code>password</code>
     * @return the errors by field, empty when the values are valid
     */
    Map<String, List<I18nizableText>> validate(Map<String, String> userInformation);

    /**
     * Update a user
     * @param userInformation the values by field, with the <code>login</code> of the user
     * @throws InvalidModificationException if the user is unknown or the values are not valid
     */
    void update(Map<String, String> userInformation) throws InvalidModificationException;
}
