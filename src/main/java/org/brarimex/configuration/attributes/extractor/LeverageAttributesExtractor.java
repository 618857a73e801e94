/*
 * Builds LeverageAttributes for leverage. In old mode it wraps the deprecated AttributesExtractor
 * result. In new mode it reads prioritization keys tm.prioritization.leverageAttr.nameN/valueN as
 * query entries, then penalizer name/value groups as penalization entries. Each name key is paired
 * with its value key through the shared trailing suffix. populateValue routes each value by the
 * query flag and by its placeholder.
 */
package org.brarimex.configuration.attributes.extractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.tm3.api.configuration.attributes.LeverageAttributes;

public class LeverageAttributesExtractor extends AbstractAttributesExtractor {

    public static LeverageAttributes extractLeverageAttributes(Configuration configuration) {

        LeverageAttributes leverageAttributes = new LeverageAttributes();

        boolean newConfigEnabled = isNewConfigEnabled(configuration);

        if (!newConfigEnabled) {
            leverageAttributes.setTxlfAttributes(AttributesExtractor.extractAttributes(configuration));
            leverageAttributes.setNewAttributesEnabled(false);

        } else {
            // Created up front, so in new mode the penalization list is non-null even when no
            // penalizer key exists.
            leverageAttributes.setTxlfPenalizationAttributes(new ArrayList<String>());

            extractPrioritizationAttributes(leverageAttributes, configuration);
            extractPenalizationAttributes(leverageAttributes,
                    configuration);

            leverageAttributes.setNewAttributesEnabled(true);
        }

        return leverageAttributes;
    }

    private static boolean extractFromAttributeConfig(LeverageAttributes leverageAttributes,
            Configuration configuration, String prefixName, String keyName, String valueName) {

        boolean hasConfig = Boolean.FALSE;
        // Keys are filtered again below, because the prefix also covers the value keys.
        for (Iterator<?> keys = configuration.getKeys(prefixName); keys.hasNext();) {
            String key = (String) keys.next();

            // Skips the bare prefix and the value keys, e.g. "penalizer.tm.context.value1",
            // leaving only name keys.
            if (key.equals(prefixName) || !key.startsWith(keyName)) {
                continue;
            }

            // For example "penalizer.tm.context.name1" gives "1", which locates
            // "penalizer.tm.context.value1".
            String ext = getNumberExtension(key, keyName);

            String name = ConfigurationHelper.getStringValue(configuration, key, null);

            if (name == null) {
                continue;
            }

            // Values are read as a list, so one name can carry several values; invalid entries are
            // dropped without logging.
            List<String> values = org.brarimex.foundation3.configuration.ConfigurationHelper
                    .getList(configuration, valueName + ext, new ArrayList<String>());

            List<String> result = new ArrayList<String>();
            for (String v : values) {
                if (ConfigurationHelper.isValidValue(v)) {
                    result.add(v);
                }
            }

            // True once any name in the group has at least one valid value, even if populateValue
            // then ignores it.
            hasConfig |= (result.size() > 0);

            // The query flag is always false here, so only %value% adds a penalization name; any
            // other value adds nothing.
            result.forEach(value -> populateValue(leverageAttributes, name, value, Boolean.FALSE));
        }

        return hasConfig;
    }

    private static void extractPenalizationAttributes(LeverageAttributes leverageAttributes,
            Configuration configuration) {

        // golden attributes are only used when no context attributes are configured
        if (!extractFromAttributeConfig(leverageAttributes, configuration,
                "penalizer.tm.context",
                "penalizer.tm.context.name",
                "penalizer.tm.context.value")) {

            extractFromAttributeConfig(leverageAttributes, configuration,
                    "penalizer.tm.golden",
                    "penalizer.tm.golden.name",
                    "penalizer.tm.golden.value");
        }

        // Read unconditionally, in addition to whichever of context or golden was used.
        extractFromAttributeConfig(leverageAttributes, configuration,
                "penalizer.tm.attributes",
                "penalizer.tm.attributes.name",
                "penalizer.tm.attributes.value");
    }

    private static void extractPrioritizationAttributes(LeverageAttributes leverageAttributes,
            Configuration configuration) {

        for (Iterator<String> keys = configuration.getKeys(); keys.hasNext();) {
            String key = keys.next();

            // Skips the bare prefix and every key that is not a name key, such as the value keys.
            if (key.equals("tm.prioritization.leverageAttr")
                    || !key.startsWith("tm.prioritization.leverageAttr.name")) {
                continue;
            }

            String ext = getNumberExtension(key, "tm.prioritization.leverageAttr.name");

            String name = configuration.getString(key);

            // An invalid name is logged and its value is never read.
            if (ConfigurationHelper.isValidValue(name)) {

                String value = configuration
                        .getString("tm.prioritization.leverageAttr.value" + ext, null);

                // A missing or empty value skips the pair without logging.
                if (StringUtils.isEmpty(value)) {
                    continue;
                }

                // Prioritization entries always take the query path of populateValue.
                populateValue(leverageAttributes, name, value, Boolean.TRUE);

            } else {
                ConfigurationHelper.logWrongProperty(name);
            }
        }
    }

    private static String getNumberExtension(String key, String prefix) {
        // Returns an empty suffix for a key that ends at the prefix, so a bare "...name" pairs
        // with a bare "...value".
        return key.substring(prefix.length());
    }

    private static void populateValue(LeverageAttributes leverageAttributes, String name, String value, boolean query) {
        // Case-insensitive match: the query flag decides whether the name joins the query list or
        // the penalization list.
        if (value.equalsIgnoreCase(AbstractAttributesExtractor.PERCENT + "value"
                + AbstractAttributesExtractor.PERCENT)) {

            if (query) {
                if (Objects.isNull(leverageAttributes.getTxlfQueryAttributes())) {
                    leverageAttributes.setTxlfQueryAttributes(new ArrayList<String>());
                }

                leverageAttributes.getTxlfQueryAttributes().add(name);
            } else {
                if (Objects.isNull(leverageAttributes.getTxlfPenalizationAttributes())) {
                    leverageAttributes.setTxlfPenalizationAttributes(new ArrayList<String>());
                }

                leverageAttributes.getTxlfPenalizationAttributes().add(name);
            }
        } else if (value
                .equalsIgnoreCase(AbstractAttributesExtractor.PERCENT + "notempty"
                        + AbstractAttributesExtractor.PERCENT)
                && query) {

            // %notempty% applies only to query entries; for penalization it falls through and adds
            // nothing.
            if (Objects.isNull(leverageAttributes.getEmptyQueryAttributes())) {
                leverageAttributes.setEmptyQueryAttributes(new ArrayList<String>());
            }

            leverageAttributes.getEmptyQueryAttributes().add(name);

        } else if (!query
                && value.equalsIgnoreCase(AbstractAttributesExtractor.PERCENT
                        + "empty" + AbstractAttributesExtractor.PERCENT)) {

            // %empty% only makes sure the penalization list exists; no name is added.
            if (Objects.isNull(leverageAttributes.getTxlfPenalizationAttributes())) {
                leverageAttributes.setTxlfPenalizationAttributes(new ArrayList<String>());
            }
        } else if (query && isValueValid(value)) {
            // Any other query value with no percent sign at either end becomes a fixed pair; a
            // repeated name overwrites the earlier value.
            if (Objects.isNull(leverageAttributes.getHardCodedQueryAttributes())) {
                leverageAttributes.setHardCodedQueryAttributes(new HashMap<String, String>());
            }

            leverageAttributes.getHardCodedQueryAttributes().put(name, value);
        }
    }
}
