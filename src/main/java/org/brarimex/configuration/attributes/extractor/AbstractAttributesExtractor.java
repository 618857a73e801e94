/*
 * Static helpers shared by the attribute extractors: reading the tm.attributes.new switch and
 * rejecting values that begin or end with a percent sign.
 */
package org.brarimex.configuration.attributes.extractor;

import org.apache.commons.configuration.Configuration;

abstract class AbstractAttributesExtractor {

    static final String PERCENT = "%";

    /**
     * A missing key selects the old layout; only a present key is read as a boolean.
     */
    static boolean isNewConfigEnabled(Configuration configuration) {

        if (configuration.containsKey("tm.attributes.new")) {
            return configuration.getBoolean("tm.attributes.new");
        }

        return Boolean.FALSE;
    }

    static boolean isValueValid(String value) {
        // For example "abc" passes, while "%abc" and "abc%" both fail.
        return !value.startsWith(AbstractAttributesExtractor.PERCENT)
                && !value.endsWith(AbstractAttributesExtractor.PERCENT);
    }
}
