/*
 * Reads and writes a flat name-to-value map kept under the tm.custom.attribute key prefix of a
 * Commons Configuration, where each entry key is the prefix, a dot and the attribute name;
 * storeAttributes replaces the whole group and createAttributes reads it back.
 */
package org.brarimex.tm3.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * Set of static helper methods to work with persisting and accessing "TM
 * Attributes" from config file. Convert from the <code>org.Apache.Commons.Configuration.*</code>
 * objects.
 */
public class AttributeConfigurationHelper {

	public static final String CONFIG_CUSTOM_ATTRIBUTE_ROOT = "tm.custom.attribute";

	public static Map<String, String> createAttributes(Configuration config) {
		Map<String, String> result = new HashMap<String, String>();
		Iterator<String> it = (Iterator<String>) config.getKeys(CONFIG_CUSTOM_ATTRIBUTE_ROOT);
		while (it.hasNext()) {
			String key = it.next();
			// Skips keys with nothing after the prefix and its dot: the prefix has 19 characters,
			// so a key needs at least 21, as in tm.custom.attribute.x, which yields the name x.
			if (key.length() <= CONFIG_CUSTOM_ATTRIBUTE_ROOT.length() + 1)
				continue;
			String name = key.substring(CONFIG_CUSTOM_ATTRIBUTE_ROOT.length() + 1);
			String value = config.getString(key);
			if (StringUtils.isBlank(name))
				continue;
			// Values are trimmed on read but stored untrimmed by storeAttributes.
			result.put(name, value.trim());
		}
		return result;
	}

	public static Configuration storeAttributes(Configuration config, Map<String, String> attributes) {
		if (config == null) {
			config = new BaseConfiguration();
		} else {
			// Remove all custom attributes from the existing configuration.
			Iterator<String> it = (Iterator<String>) config.getKeys(CONFIG_CUSTOM_ATTRIBUTE_ROOT);
			while (it.hasNext()) {
				it.next();
				it.remove();
			}
		}

		Iterator<String> i = attributes.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			String value = attributes.get(key);
			config.setProperty(CONFIG_CUSTOM_ATTRIBUTE_ROOT + "." + key, value);
		}
		return config;
	}
}
