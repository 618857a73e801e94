/*
 * Reads typed values from a Commons Configuration and returns a caller-supplied default when a
 * value is absent, empty or rejected. The scalar getters first call resolveContainerStore, which
 * reduces a collection or array property to its first element, and then convert its string form.
 * isValidValue rejects values wrapped in braces, and logWrongProperty logs a warning for each
 * rejected value. getStringValue also passes each accepted string through getCleanValue, which
 * unwraps the ^{...^} escape so a literal brace-wrapped value can still be configured.
 */
package org.brarimex.configuration.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.configuration.Messages;

public class ConfigurationHelper {

    private static final char END = '}';

    private static final char ESCAPE = '^';

    private static final Log LOGGER = LogFactory.getLog(ConfigurationHelper.class);

    private static final char START = '{';

    public static Boolean getBooleanValue(Configuration configuration, String key, boolean defaultValue) {

        Object value = resolveContainerStore(configuration, key);

        if (value != null) {

            String temp = String.valueOf(value);

            if (!StringUtils.isEmpty(temp)) {

                // A rejected value is logged and then falls through to the default.
                // Boolean.valueOf yields false for any text other than "true" in any letter case.
                if (isValidValue(temp)) {

                    return Boolean.valueOf(temp);
                }

                logWrongProperty(temp);
            }
        }

        return defaultValue;
    }

    /**
     * Turns an escaped value such as "^{abc^}" into "{abc}". Any other input, including null or
     * empty, is returned unchanged.
     */
    public static String getCleanValue(String value) {

        if (StringUtils.isEmpty(value)) {

            return value;
        }

        char[] chars = value.toCharArray();

        // At least four characters are required, so "^{^}" is the shortest match and becomes "{}".
        // The loop copies from the opening brace up to just before the trailing "^", and the
        // closing brace is then appended.
        if (chars.length > 3 && chars[0] == ESCAPE && chars[1] == START && chars[chars.length - 1] == END
                && chars[chars.length - 2] == ESCAPE) {

            StringBuilder builder = new StringBuilder();

            for (int i = 1; i < chars.length - 2; i++) {

                builder.append(chars[i]);
            }

            builder.append(END);

            return builder.toString();
        }

        return value;
    }

    public static Double getDoubleValue(Configuration configuration, String key, double defaultValue) {

        Object value = resolveContainerStore(configuration, key);

        if (value != null) {

            String temp = String.valueOf(value);

            if (!StringUtils.isEmpty(temp)) {

                if (isValidValue(temp)) {

                    // Double.valueOf throws NumberFormatException for non-numeric text that passed
                    // the brace check.
                    return Double.valueOf(temp);
                }

                logWrongProperty(temp);
            }
        }

        return defaultValue;
    }

    public static Integer getIntValue(Configuration configuration, String key, int defaultValue) {

        Object value = resolveContainerStore(configuration, key);

        if (value != null) {

            String temp = String.valueOf(value);

            if (!StringUtils.isEmpty(temp)) {

                if (isValidValue(temp)) {

                    // Integer.valueOf throws NumberFormatException for text that is not a whole
                    // number.
                    return Integer.valueOf(temp);
                }

                logWrongProperty(temp);
            }
        }

        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static List<String> getStringList(Configuration configuration, String key, List<String> defaultValue) {

        // This getter does not go through resolveContainerStore, so every list element is checked,
        // not only the first.
        List<String> temp = configuration.getList(key);

        List<String> result = new ArrayList<String>();

        // Only a null or empty list yields the default. If every element is rejected, an empty
        // list is returned instead.
        if (!CollectionUtils.isEmpty(temp)) {

            for (String t : temp) {

                if (!isValidValue(t)) {

                    logWrongProperty(t);

                    continue;
                }

                result.add(t);
            }

            return result;
        }

        return defaultValue;
    }

    public static String getStringValue(Configuration configuration, String key, String defaultValue) {

        // The cast throws ClassCastException when the first stored element is not a String.
        String temp = (String) resolveContainerStore(configuration, key);

        if (!StringUtils.isEmpty(temp)) {

            if (isValidValue(temp)) {

                return getCleanValue(temp);
            }

            logWrongProperty(temp);
        }

        return defaultValue;
    }

    /**
     * Null and empty values count as valid. A value counts as invalid only when it starts with '{'
     * and ends with '}', so "{}" and "{x}" are rejected while "{" alone is accepted.
     */
    public static boolean isValidValue(String value) {

        if (StringUtils.isEmpty(value)) {

            return true;
        }

        char[] chars = value.toCharArray();

        if (chars[0] == START && chars[chars.length - 1] == END) {

            return false;
        }

        return true;
    }

    public static void logWrongProperty(String value) {

        LOGGER.warn(String.format(Messages.getString("ConfigurationHelper.0"), value));
    }

    @SuppressWarnings("rawtypes")
    private static Object resolveContainerStore(Configuration configuration, String key) {

        Object value = configuration.getProperty(key);

        if (value != null) {

            if (value instanceof Collection) {

                Collection collection = (Collection) value;

                value = collection.isEmpty() ? null : collection.iterator().next();
            }

            else if (value.getClass().isArray() && Array.getLength(value) > 0) {

                value = Array.get(value, 0);
            }
        }

        return value;
    }
}
