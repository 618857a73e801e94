/*
 * Holds locale-code-to-replacement mappings and answers lookups by exact code, optionally retrying
 * with looser codes. loadLocaleReplacements merges entries into one shared Properties instance.
 * Lookups therefore see everything loaded so far, and a later load overwrites an earlier value for
 * the same key.
 */
package org.brarimex.tm3.transcheck.locale.replacement;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleReplacementsReader {
    private static final Logger LOG = LoggerFactory.getLogger(LocaleReplacementsReader.class);

    private static final String USING_LOOSE_MATCH = "Using loose match for locale %s instead of %s.";

    private final Properties _loadedLocaleReplacements = new Properties();

    public String getLocaleReplacement(String localeCode, boolean checkForLooseMatch) {
        String replacement = getLoadedLocaleReplacements().getProperty(localeCode);
        if (replacement == null && checkForLooseMatch) {
            replacement = findLooseMatch(localeCode);
        }
        return replacement;
    }

    public void loadLocaleReplacements(Properties properties) {
        getLoadedLocaleReplacements().putAll(properties);
    }

    /**
     * Only codes with a non-empty country are retried. For example, with language "de" and country
     * "AT", it first tries the code of the locale built from "de" and "AT", then the code built
     * from "de" alone. If either rebuild fails, LocaleCreatorUtils substitutes the original
     * locale's JDK locale. An exception from makeLocale(localeCode) itself is not caught here and
     * leaves getLocaleReplacement.
     */
    private String findLooseMatch(String localeCode) {
        Locale locale = Locale.makeLocale(localeCode);
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String replacement = null;
        if (StringUtils.isNotEmpty(country)) {
            String looseLocaleCode = LocaleCreatorUtils.createLocale(language, country, locale.getJdkLocale())
                    .getCode();
            replacement = getLoadedLocaleReplacements().getProperty(looseLocaleCode);
            if (replacement == null) {
                looseLocaleCode = LocaleCreatorUtils.createLocale(language, locale.getJdkLocale()).getCode();
                replacement = getLoadedLocaleReplacements().getProperty(looseLocaleCode);
            }
        }
        if (replacement != null && LOG.isDebugEnabled()) {
            LOG.debug(String.format(USING_LOOSE_MATCH, replacement, localeCode));
        }
        return replacement;
    }

    private Properties getLoadedLocaleReplacements() {
        return _loadedLocaleReplacements;
    }
}
