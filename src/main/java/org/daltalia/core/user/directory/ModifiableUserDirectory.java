package org.daltalia.core.user.directory;

import java.util.List;
import java.util.Map;

import org.daltalia.core.user.InvalidModificationException;
import org.daltalia.runtime.i18n.I18nizableText;

public interface ModifiableUserDirectory extends UserDirectory
{
    Map<String, List<I18nizableText>> validate(Map<String, String> userInformation);

    void update(Map<String, String> userInformation) throws InvalidModificationException;
}
