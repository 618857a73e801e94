/*
 * Converts between a map of custom attribute names and values and Apache Commons Configuration
 * keys of the form "tm.custom.attribute.<name>". storeAttributes writes a map into a
 * configuration, replacing any earlier attributes, and createAttributes reads them back into a new
 * HashMap. A name containing dots round-trips whole: "a.b" is stored under
 * "tm.custom.attribute.a.b" and read back as "a.b".
 */
package org.brarimex.tm3.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * Helper utility used to persist Map of attributes to a Configuration object.
 *
 */
public class AttributeConfigurationHelper {

    public final static String CONFIG_CUSTOM_ATTRIBUTE_ROOT = "tm.custom.attribute";

    public static Map<String, String> createAttributes(Configuration config) {
        Map<String, String> result = new HashMap<String, String>();

        Iterator<String> it = config.getKeys(CONFIG_CUSTOM_ATTRIBUTE_ROOT);
        while (it.hasNext()) {
            String key = it.next();

            // Skips keys that have nothing after the prefix and its dot. The prefix is 19
            // characters, so a key needs at least 21; "tm.custom.attribute.x" passes with name
            // "x".
            if (key.length() <= CONFIG_CUSTOM_ATTRIBUTE_ROOT.length() + 1) {
                continue;
            }

            String name = key.substring(CONFIG_CUSTOM_ATTRIBUTE_ROOT.length() + 1);
            String value = config.getString(key);

            // Names made only of whitespace are dropped; non-blank names are kept without
            // trimming.
            if (StringUtils.isBlank(name)) {
                continue;
            }

            // Only the value is trimmed. A later key with the same name would overwrite an earlier
            // one in the map.
            result.put(name, value.trim());
        }

        return result;
    }

    public static Configuration storeAttributes(Configuration config, Map<String, String> attributes) {
        Configuration configuration;

        if (config == null) {
            // A new configuration has no old attributes, so no clearing is needed.
            configuration = new BaseConfiguration();
        } else {
            configuration = config;

            // clear out all previous attribute values in case they've been removed.
            Iterator<String> it = configuration.getKeys(CONFIG_CUSTOM_ATTRIBUTE_ROOT);
            while (it.hasNext()) {
                // Iterator.remove requires a preceding next() call on the same iterator.
                it.next();
                it.remove();
            }
        }

        Iterator<String> keys = attributes.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = attributes.get(key);
            configuration.setProperty(CONFIG_CUSTOM_ATTRIBUTE_ROOT + "." + key, value);
        }

        // When config was given, this is the same instance, changed in place.
        return configuration;
    }

}
