/*
 * Converts a CustomAttributeSchema to and from indexed keys under tm.attributeschema. The
 * persisting method writes a version plus one name/type/values/description/overwrite group per
 * attribute, with suffixes .0, .1 and so on. Reading walks the name keys and uses each key's
 * suffix to find the other four properties of the same attribute. The suffix read back includes
 * its leading dot, which matches the "." + i written when persisting.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.configuration.ConfigurationHelper;

/**
 * Set of static helper methods to work with persisting and accessing
 * CustomAttributeSchema object from config file.
 * <p>
 * <pre>
 *    Example:
 *    	tm.attributeschema.version=...
 *    	tm.attributeschema.attr.name.0=...
 *    	tm.attributeschema.attr.type.0=...
 *    	tm.attributeschema.attr.values.0=...
 *    	tm.attributeschema.attr.description.0=...
 *    	tm.attributeschema.attr.overwrite.0=false
 * </pre>
 */
public class CustomAttributeSchemaHelper {

	public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_DESCRIPTION = "tm.attributeschema.attr.description";
	public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_NAME = "tm.attributeschema.attr.name";
	public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_OVERWRITE = "tm.attributeschema.attr.overwrite";
	public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_TYPE = "tm.attributeschema.attr.type";
	public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_VALUES = "tm.attributeschema.attr.values";
	public static final String CONFIG_ATTRSCHEMA_PREFIX = "tm.attributeschema.";

	public static final String CONFIG_ATTRSCHEMA_VERSION = "tm.attributeschema.version";

	public static CustomAttributeSchema createAttributeSchema(Configuration config) {

		String version = config.getString(CONFIG_ATTRSCHEMA_VERSION);
		List<CustomAttribute> attrs = new ArrayList<CustomAttribute>();

		Iterator<String> keys = (Iterator<String>) config.getKeys(CONFIG_ATTRSCHEMA_ATTRIBUTE_NAME);

		// Attribute order in the resulting schema follows the iteration order of the name keys,
		// not their numeric suffix.
		while (keys.hasNext()) {
			String key = keys.next();
			String ext = getNumberExtension(key, CONFIG_ATTRSCHEMA_ATTRIBUTE_NAME);
			String name = config.getString(key);
			// Only name and type are required; missing values become an empty array, a missing
			// description null and a missing overwrite flag false.
			String type = config.getString(CONFIG_ATTRSCHEMA_ATTRIBUTE_TYPE + ext, null);
			List<String> values = config.getList(CONFIG_ATTRSCHEMA_ATTRIBUTE_VALUES + ext, Collections.EMPTY_LIST);
			String description = config.getString(CONFIG_ATTRSCHEMA_ATTRIBUTE_DESCRIPTION + ext, null);
			boolean overwrite = config.getBoolean(CONFIG_ATTRSCHEMA_ATTRIBUTE_OVERWRITE + ext, false);
			// The type is checked before the name, so an entry missing both reports the type
			// error; either failure aborts the whole schema.
			CustomAttributeType typeEnum = CustomAttributeType.toEnum(type);
			if (typeEnum == null)
				throw new IllegalArgumentException("Illegal or missing attr type `" + type + "'.");
			if (StringUtils.isBlank(name))
				throw new IllegalArgumentException("Illegal or missing attr name `" + name + "'.");
			attrs.add(new CustomAttribute(name, typeEnum, values.toArray(new String[values.size()]), description,
			        overwrite));
		}

		return new CustomAttributeSchema(version, attrs.toArray(new CustomAttribute[attrs.size()]));
	}

	public static void persistAttributeSchema(Configuration config, CustomAttributeSchema schema) {
		// The clear step runs before the null check, so passing a null schema still runs the clear
		// on the whole prefix and then writes nothing.
		ConfigurationHelper.clearProperties(config, CONFIG_ATTRSCHEMA_PREFIX);

		if (schema == null)
			return;

		config.setProperty(CONFIG_ATTRSCHEMA_VERSION, schema.getVersion());

		CustomAttribute[] attrs = schema.getAttributes();

		for (int i = 0, max = attrs.length; i < max; ++i) {
			CustomAttribute attr = attrs[i];

			config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_NAME + "." + i, attr.getName());
			// The type is written as its type() string, which createAttributeSchema turns back
			// into the enum through CustomAttributeType.toEnum.
			config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_TYPE + "." + i, attr.getType().type());
			config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_VALUES + "." + i, attr.getValues());
			config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_DESCRIPTION + "." + i, attr.getDescription());
			config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_OVERWRITE + "." + i, attr.isOverwrite());
		}
	}

	/**
	 * Returns the rest of key after prefix, e.g. tm.attributeschema.attr.name.3 gives .3; key must
	 * start with prefix, and a key shorter than prefix makes substring throw.
	 */
	protected static String getNumberExtension(String key, String prefix) {
		return key.substring(prefix.length());
	}
}
