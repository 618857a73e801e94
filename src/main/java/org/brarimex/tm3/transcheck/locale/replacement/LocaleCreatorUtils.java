/*
 * Builds a Locale from a language, or from a language and country, through Locale.makeLocale. If
 * that throws LocaleException, it converts the given JDK locale instead. The fallback is only
 * logged at debug level, so callers get a locale back either way and cannot tell from the result
 * which path was taken.
 */
package org.brarimex.tm3.transcheck.locale.replacement;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation.locale.LocaleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleCreatorUtils {
    /**
     * Throws so that even reflective instantiation fails; the class is used only through its
     * static methods.
     */
    private LocaleCreatorUtils() {
        throw new IllegalStateException("Utility class");
    }

    private static final Logger LOG = LoggerFactory.getLogger(LocaleCreatorUtils.class);

    /**
     * Example: if makeLocale rejects the language, the result is the converted failsafeLocale, and
     * the debug line names both the rejected language and the substitute's code.
     */
    public static Locale createLocale(String language, java.util.Locale failsafeLocale) {
        Locale locale;
        try {
            locale = Locale.makeLocale(language);
        } catch (LocaleException e) {
            locale = Locale.toGs4trLocale(failsafeLocale);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format(
                        "Locale instance can't be created for the requested language (%s)."
                                + " Instead of that, instance of %s is created.",
                        language, locale.getCode()));
            }
        }

        return locale;
    }

    public static Locale createLocale(String language, String country, java.util.Locale failsafeLocale) {
        Locale locale;
        try {
            locale = Locale.makeLocale(language, country);
        } catch (LocaleException e) {
            locale = Locale.toGs4trLocale(failsafeLocale);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Locale instance can't be created for the requested language (%s) and "
                        + "country (%s). Instead of that, instance of %s is created.", language, country,
                        locale.getCode()));
            }
        }

        return locale;
    }
}
