/*
 * Builds CleanupAttributes for the cleaner. The previous/next flag is read first in both modes.
 * Without the tm.attributes.new switch, the result of the deprecated AttributesExtractor is
 * wrapped. With the switch, each key under cleaner.update.attribute becomes either a query
 * attribute name (value %value%) or a fixed name/value pair. Both collections are created lazily,
 * so they stay null when no key produces an entry.
 */
package org.brarimex.configuration.attributes.extractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.tm3.api.configuration.attributes.CleanupAttributes;

public class CleanupAttributesExtractor extends AbstractAttributesExtractor {

    private static final char COMMA = ',';

    private static final String DOT = ".";

    private static final int INDEX_OF_FIRST = 0;

    public static CleanupAttributes extractCleanupAttributes(Configuration configuration) {

        CleanupAttributes cleanupAttributes = new CleanupAttributes();

        // Read before the mode switch, so the flag is set in both old and new mode.
        setNextPrevious(configuration, cleanupAttributes);
        if (!isNewConfigEnabled(configuration)) {
            cleanupAttributes.setTxlfAttributes(AttributesExtractor.extractAttributes(configuration));
            cleanupAttributes.setNewAttributesEnabled(false);
        } else {
            extractAttributes(cleanupAttributes, configuration);
            cleanupAttributes.setNewAttributesEnabled(true);
        }

        return cleanupAttributes;
    }

    private static void extractAttributes(CleanupAttributes cleanupAttributes, Configuration configuration) {

        // All keys are scanned and then filtered by prefix below, e.g.
        // "cleaner.update.attribute.project".
        Iterator<String> keys = configuration.getKeys();

        while (keys.hasNext()) {
            String key = keys.next();

            if (!key.startsWith("cleaner.update.attribute")) {
                continue;
            }

            // Strips "cleaner.update.attribute." so that the key above yields the name "project".
            String name = StringUtils.remove(key, "cleaner.update.attribute" + CleanupAttributesExtractor.DOT);

            if (StringUtils.isNotEmpty(name) && !ConfigurationHelper.isValidValue(name)) {
                ConfigurationHelper.logWrongProperty(name);
                continue;
            }

            // Only the first element of a multi-valued key is used.
            String[] values = configuration.getStringArray(key);
            String value = null;
            if (values.length > 0) {
                value = values[0];
            }

            if (value == null || !StringUtils.isNotEmpty(value)) {
                continue;
            }

            if (!ConfigurationHelper.isValidValue(value)) {
                ConfigurationHelper.logWrongProperty(value);
                continue;
            }

            populateAttribute(cleanupAttributes, name, value);
        }

    }

    // A value starting with a comma yields only the text up to the next comma
    private static String getHardCodedValue(String value) {

        char[] valueToChars = value.toCharArray();

        // The value is never empty here, because extractAttributes skips empty values before
        // populateAttribute is reached.
        boolean commaIsOnFirstPlace = valueToChars[CleanupAttributesExtractor.INDEX_OF_FIRST] == CleanupAttributesExtractor.COMMA;

        if (!commaIsOnFirstPlace) {
            return value;
        }

        StringBuilder builder = new StringBuilder();

        // For example ",abc,def" gives "abc", ",abc" gives "abc", and "," gives an empty string.
        for (int index = 1; index < valueToChars.length; index++) {

            char tempChar = valueToChars[index];

            if (tempChar != CleanupAttributesExtractor.COMMA) {
                builder.append(tempChar);
            } else {
                break;
            }
        }

        return builder.toString();
    }

    private static void populateAttribute(CleanupAttributes cleanupAttributes, String name, String value) {

        // Matches case-insensitively, so "%VALUE%" also makes the name a query attribute.
        if (value.equalsIgnoreCase(AbstractAttributesExtractor.PERCENT + "value"
                + AbstractAttributesExtractor.PERCENT)) {

            if (Objects.isNull(cleanupAttributes.getTxlfQueryAttributes())) {
                cleanupAttributes.setTxlfQueryAttributes(new ArrayList<String>());
            }

            cleanupAttributes.getTxlfQueryAttributes().add(name);

        } else if (isValueValid(value)) {

            // Reached only when neither end is a percent sign; other placeholders such as
            // "%empty%" are dropped without logging.
            String hardCodedValue = getHardCodedValue(value);

            if (Objects.isNull(cleanupAttributes.getHardCodedQueryAttributes())) {
                cleanupAttributes.setHardCodedQueryAttributes(new HashMap<String, String>());
            }

            cleanupAttributes.getHardCodedQueryAttributes().put(name, hardCodedValue);
        }

    }

    private static void setNextPrevious(Configuration configuration, CleanupAttributes attributes) {
        // The object's current value is the default, so a missing key keeps it unchanged.
        attributes.setAddPrevNextSegment(ConfigurationHelper.getBooleanValue(configuration,
                "cleaner.addPrevNextSegmentAttributes",
                attributes.isAddPrevNextSegment()));
    }

}
