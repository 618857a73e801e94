/*
 * Turns a configured level name into a LocaleAcceptanceLevel constant, using the caller's default
 * when the setting is absent or unrecognised.
 */
package org.brarimex.tm3.leveragesupport;

import java.util.Locale;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;

public class LocaleAcceptanceLevelUtil {

    private static final String EXACT    = "EXACT";
    private static final String PARTIAL  = "PARTIAL";
    private static final String COUNTRY  = "COUNTRY";
    private static final String LANGUAGE = "LANGUAGE";

    public static LocaleAcceptanceLevel getLevel(Configuration conf, String key, LocaleAcceptanceLevel defaultLevel) {
        // An absent key yields the empty string, which returns the default.
        String level = conf.getString(key, "");
        if (StringUtils.isEmpty(level)) {
            return defaultLevel;
        }

        // Case is ignored, so "partial" gives PARTIAL, and Locale.ROOT keeps upper-casing
        // independent of the default locale. Padded text such as " EXACT" is not trimmed and gets
        // the default.
        switch (level.toUpperCase(Locale.ROOT)) {
            case EXACT:
                return LocaleAcceptanceLevel.EXACT;
            case PARTIAL:
                return LocaleAcceptanceLevel.PARTIAL;
            case COUNTRY:
                return LocaleAcceptanceLevel.COUNTRY;
            case LANGUAGE:
                return LocaleAcceptanceLevel.LANGUAGE;
            default:
                return defaultLevel;
        }
    }
}
