/*
 * Builds a TxlfAttributes from two configuration layouts. First it walks the list under
 * tm.custom.attribute.user-attributes.names. In that list "*" switches on extract-all, a trailing
 * "*" makes a name prefix, any other name is added as an exact name, and "filename" or "datatype"
 * abort with an exception. parseOld then scans every key under tm.custom.attribute, whether or not
 * the list was given, and merges its entries into the same object. setNextPrevious runs last and
 * only reads a separate flag.
 */
package org.brarimex.configuration.attributes.extractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.Messages;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.tm3.api.configuration.attributes.TxlfAttributes;

@Deprecated
public class AttributesExtractor {

    public static TxlfAttributes extractAttributes(Configuration configuration) {

        TxlfAttributes txlfAttributes = new TxlfAttributes();

        // The empty default means a missing key skips the loop and leaves the old-enabled flag
        // untouched.
        List<String> attributeNames = configuration
                .getList("tm.custom.attribute.user-attributes.names", new ArrayList<String>());

        if (!attributeNames.isEmpty()) {

            for (String attributeName : attributeNames) {

                // Comparisons ignore case, so "FileName" or "DATATYPE" also throw and stop the
                // whole extraction.
                if (attributeName.equalsIgnoreCase("filename")) {
                    throw new InvalidArgumentException(Messages.getString("AttributesExtractor.0")); //$NON-NLS-1$

                } else if (attributeName.equalsIgnoreCase("datatype")) {
                    throw new InvalidArgumentException(Messages.getString("AttributesExtractor.1")); //$NON-NLS-1$

                } else if (attributeName.equals("*")) {
                    // Only an exact "*" sets extract-all; it is never stored as a name itself.
                    txlfAttributes.setExtractAll(true);
                } else {
                    parseAttributeValue(txlfAttributes, attributeName);
                }

            }

            // Cleared only when at least one name was listed, even if every name was then dropped
            // as empty or invalid.
            txlfAttributes.setOldEnabled(false);
        }

        // Runs after the list so that the extract-all flag set above is already known to the
        // duplicate check in parseOld.
        parseOld(txlfAttributes, configuration);

        setNextPrevious(configuration, txlfAttributes);

        return txlfAttributes;
    }

    private static void parseAttributeValue(TxlfAttributes txlfAttributes, String attributeValue) {

        // Empty or null names are ignored without logging; invalid ones are logged but not thrown.
        if (!StringUtils.isNotEmpty(attributeValue)) {
            return;
        }

        if (ConfigurationHelper.isValidValue(attributeValue)) {

            // a trailing "*" marks a name prefix
            if (attributeValue.endsWith("*")) {
                // For example "note*" adds the prefix "note", after cleaning, to the starts-with
                // set.
                txlfAttributes.getAttributeNameStartsWith().add(ConfigurationHelper.getCleanValue(
                        attributeValue.substring(0, attributeValue.length() - 1)));
            } else {
                txlfAttributes.getAttributesNames()
                        .add(ConfigurationHelper.getCleanValue(attributeValue));
            }

        } else {
            ConfigurationHelper.logWrongProperty(attributeValue);
        }

    }

    private static void parseOld(TxlfAttributes txlfAttributes, Configuration configuration) {

        // Commons Configuration returns keys equal to the prefix or beginning with the prefix and
        // a dot.
        Iterator<String> keys = configuration.getKeys("tm.custom.attribute");

        while (keys.hasNext()) {

            String key = keys.next();

            // Needs at least one character after "tm.custom.attribute.", so
            // "tm.custom.attribute.project" yields the name "project".
            if (key.length() > "tm.custom.attribute".length() + 1) {

                // Skips the names-list key read above, and any key that is a leading part of it.
                if (!"tm.custom.attribute.user-attributes.names".startsWith(key)) {

                    String name = key
                            .substring("tm.custom.attribute".length() + 1);

                    String value = configuration
                            .getString(key);

                    if (ConfigurationHelper.isValidValue(name) && ConfigurationHelper.isValidValue(value)) {

                        if (!ConfigurationHelper.isValidValue(value)) {
                            ConfigurationHelper.logWrongProperty(value);
                            continue;
                        }

                        String cleanName = ConfigurationHelper.getCleanValue(name);

                        if (StringUtils.isBlank(name)) {
                            continue;
                        }

                        // With extract-all on, a name already collected is not processed a second
                        // time.
                        if (txlfAttributes.isExtractAll() && txlfAttributes.getAttributesNames().contains(cleanName)) {
                            continue;
                        }

                        // "true" in any case adds the name, or turns on filename extraction for
                        // "filename"; "false" is ignored; any other value becomes a fixed pair,
                        // e.g. client=ABC stores client→ABC.
                        if (value.equalsIgnoreCase(Boolean.TRUE.toString())) {
                            if (cleanName.equalsIgnoreCase("filename")) {
                                txlfAttributes.setExtractFilename(true);
                            } else {
                                txlfAttributes.getAttributesNames().add(cleanName);
                            }

                        } else if (value.equalsIgnoreCase(Boolean.FALSE.toString())) {
                            // disabled attribute, nothing to extract
                            ;
                        } else {
                            txlfAttributes.getHardCodedAttributes().put(cleanName, ConfigurationHelper.getCleanValue(value));
                        }

                    } else {
                        // Logs the name when the name fails, otherwise the value.
                        ConfigurationHelper.logWrongProperty(ConfigurationHelper.isValidValue(name) ? value : name);
                    }

                }

            }
        }
    }

    private static void setNextPrevious(Configuration configuration, TxlfAttributes txlfAttributes) {

        // Defaults to false when the key is absent.
        txlfAttributes.setExtractPreviousNextChecksum(configuration
                .getBoolean("cleaner.addPrevNextSegmentAttributes", false));
    }
}
