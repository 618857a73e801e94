/*
 * Replaces locale codes that the invalidlocale properties list as invalid with a mapped value from
 * the same configuration. mapInvalidLocale lowercases the input with the ROOT locale and compares
 * it, ignoring case, against the "tmx.splitall.invalid.locales" list. On a match it returns the
 * value stored under "tmx.splitall.invalid.locale." plus the lowercased code. Each distinct
 * invalid locale is logged once per instance, and only when a logger was given. Locales not on the
 * list come back unchanged, in their original case.
 */
package org.brarimex.tm3.tmx.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.slf4j.Logger;

public class InvalidLocaleMapper extends SystemConfigurable {
    /**
     * Stays null with the no-argument constructor, which turns off the mapping warnings.
     */
    private Logger    logger           = null;
    /**
     * Remembers which invalid locales have already been warned about, so each is logged only once
     * per instance.
     */
    private Set<String> mapInvalidLocale = new TreeSet<String>();

    public InvalidLocaleMapper() {
        super("properties/tmx/invalidlocale.properties");
    }

    public InvalidLocaleMapper(Logger logger) {
        this();
        this.logger = logger;
    }

    public String mapInvalidLocale(final String p_locale) {
        // Lowercasing with ROOT keeps the default locale's case rules, such as the Turkish dotless
        // i, out of the comparison and the key.
        String locale = p_locale.toLowerCase(Locale.ROOT);
        List<String> names = Arrays.stream(getSystemConfiguration().getStringArray("tmx.splitall.invalid.locales"))
                .collect(Collectors.toList());
        for (String name : names) {
            if (name.equalsIgnoreCase(locale)) {
                // The key uses the lowercased code. For example, "EN_UK" is looked up under
                // "tmx.splitall.invalid.locale.en_uk".
                String newLocale = getSystemConfiguration().getString("tmx.splitall.invalid.locale." + locale);
                if (!mapInvalidLocale.contains(locale)) {
                    mapInvalidLocale.add(locale);
                    if (logger != null) {
                        logger.warn("Mapping invalid locale " + locale + " to " + newLocale);
                    }
                }
                return newLocale;
            }
        }
        // Unlisted locales return the caller's original string, keeping its case.
        return p_locale;
    }
}
