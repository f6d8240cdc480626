/*
 * Checks that translation puts a parameter's own text in place of its name, gives English text for
 * the "fr" locale, and returns the bare key when no translation is found.
 */
package org.daltalia.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.daltalia.runtime.i18n.I18nizableText;
import org.junit.jupiter.api.Test;

class I18nUtilsTest
{
    @Test
    void translatesParametersFallsBackToEnglishAndKeepsUnknownKeys()
    {
        I18nUtils i18nUtils = new I18nUtils();
        I18nizableText tooShort = new I18nizableText("plugin.core", "PLUGINS_CORE_USER_DIRECTORY_PASSWORD_TOO_SHORT", Map.of("minLength", new I18nizableText("8")));

        assertEquals("The password must hold at least 8 characters.", i18nUtils.translate(tooShort, "fr"));
        // A null locale is accepted here.
        assertEquals("UNKNOWN_KEY", i18nUtils.translate(new I18nizableText("plugin.core", "UNKNOWN_KEY"), null));
    }
}
