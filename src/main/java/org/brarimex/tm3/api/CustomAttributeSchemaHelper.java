package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.configuration.ConfigurationHelper;

/**
 * Utility class to help with {@link CustomAttributeSchema}-related operations.
 */
public class CustomAttributeSchemaHelper {

    /** Attribute description. */
    public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_DESCRIPTION =
            CustomAttributeSchemaHelper.CONFIG_ATTRSCHEMA_PREFIX + "attr.description";

    /** Attribute name. */
    public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_NAME = CustomAttributeSchemaHelper.CONFIG_ATTRSCHEMA_PREFIX
            + "attr.name";

    /** Attribute overwrite. */
    public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_OVERWRITE =
            CustomAttributeSchemaHelper.CONFIG_ATTRSCHEMA_PREFIX + "attr.overwrite";

    /** Attribute type. */
    public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_TYPE =
            CustomAttributeSchemaHelper.CONFIG_ATTRSCHEMA_PREFIX + "attr.type";

    /** Attribute values. */
    public static final String CONFIG_ATTRSCHEMA_ATTRIBUTE_VALUES =
            CustomAttributeSchemaHelper.CONFIG_ATTRSCHEMA_PREFIX + "attr.values";

    /** Custom attribute schema-related prefix. */
    public static final String CONFIG_ATTRSCHEMA_PREFIX = "tm.attributeschema.";

    /** Attribute schema version. */
    public static final String CONFIG_ATTRSCHEMA_VERSION = CONFIG_ATTRSCHEMA_PREFIX
            + "version";

    /**
     * Create Attribute Schema from the provided configuration.
     * 
     * @param config
     *            Configuration object to fetch schema from. May not be null.
     * @return New instance of {@link CustomAttributeSchema} based on the values
     *         acquired from the provided configuration object.
     * @throws IllegalArgumentException
     *             if an attribute has a missing or illegal type or name
     */
    public static CustomAttributeSchema createAttributeSchema(
            final Configuration config) {
        // This is null when the version key is absent.
        final String version = config
                .getString(CONFIG_ATTRSCHEMA_VERSION);

        final List<CustomAttribute> attrs = new ArrayList<CustomAttribute>();

        // Iterate over all attribute name keys
        for (final Iterator<String> keys = config
                .getKeys(CONFIG_ATTRSCHEMA_ATTRIBUTE_NAME); keys.hasNext();) {

            // getKeys returns every key that starts with the name prefix. Attribute order follows
            // the configuration's key order.
            final String key = keys.next();
            // For example, "tm.attributeschema.attr.name.3" gives ".3", which is then appended to
            // the type, values, description and overwrite prefixes.
            final String ext = getNumberExtension(key,
                    CONFIG_ATTRSCHEMA_ATTRIBUTE_NAME);

            final String name = config.getString(key);
            // A missing type gives null, and toEnum(null) returns null, so it is rejected below.
            final String type = config.getString(
                    CONFIG_ATTRSCHEMA_ATTRIBUTE_TYPE + ext, null);
            // A missing values key yields an empty array, not null. An empty list allows any
            // value.
            final List<String> values = Arrays.stream(
                    config.getStringArray(CONFIG_ATTRSCHEMA_ATTRIBUTE_VALUES
                            + ext)).collect(Collectors.toList());
            final String description = config.getString(
                    CONFIG_ATTRSCHEMA_ATTRIBUTE_DESCRIPTION + ext, null);
            final boolean overwrite = config.getBoolean(
                    CONFIG_ATTRSCHEMA_ATTRIBUTE_OVERWRITE + ext, false);

            final CustomAttributeType typeEnum = CustomAttributeType
                    .toEnum(type);
            // The type is checked before the name. The first bad attribute aborts the whole call,
            // and no partial schema is returned.
            if (typeEnum == null) {
                throw new IllegalArgumentException("Illegal or missing attr type `"
                        + type + "'.");
            }
            if (StringUtils.isBlank(name)) {
                throw new IllegalArgumentException("Illegal or missing attr name `"
                        + name + "'.");
            }

            attrs.add(new CustomAttribute(name, typeEnum, values
                    .toArray(new String[values.size()]), description, overwrite));
        }

        return new CustomAttributeSchema(version, attrs
                .toArray(new CustomAttribute[attrs.size()]));
    }

    /**
     * Persist a Custom Attribute Schema into a configuration instance.
     * 
     * @param config
     *            Desired config instance. May not be null.
     * @param schema
     *            Instance of {@link CustomAttributeSchema} to be persisted as a
     *            configuration. May be null.
     */
    public static void persistAttributeSchema(final Configuration config,
            final CustomAttributeSchema schema) {
        // First, scorch the earth. getKeys(prefix) adds the dot itself, so it is cut here.
        ConfigurationHelper.clearProperties(config, StringUtils.removeEnd(CONFIG_ATTRSCHEMA_PREFIX, "."));

        // If schema put into this method is null, assume that caller only
        // wanted to clear existing configuration.
        if (schema == null) {
            // The old properties were already cleared above, so a null schema just empties the
            // stored schema.
            return;
        }

        // Since everything under the prefix was cleared first, attributes from an earlier, longer
        // schema do not linger.
        config.setProperty(CONFIG_ATTRSCHEMA_VERSION, schema.getVersion());
        final CustomAttribute[] attrs = schema.getAttributes();
        int i = 0, max = attrs.length;
        while (i < max) {
            final CustomAttribute attr = attrs[i];
            // Suffixes ".0", ".1" and so on match what createAttributeSchema reads back. For
            // example, attribute 2's name goes to "tm.attributeschema.attr.name.2".
            config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_NAME + "." + i,
                    attr.getName());
            config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_TYPE + "." + i,
                    attr.getType().type());
            config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_VALUES + "." + i,
                    attr.getValues());
            config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_DESCRIPTION + "."
                    + i, attr.getDescription());
            config.setProperty(CONFIG_ATTRSCHEMA_ATTRIBUTE_OVERWRITE + "." + i,
                    attr.isOverwrite());
            i++;
        }
    }

    /**
     * Parse key and return the key number extension value.
     * 
     * @param key
     *            parse key
     * @param prefix
     *            property prefix
     * @return key number
     */
    protected static String getNumberExtension(final String key,
            final String prefix) {
        // The key must start with the prefix. The result keeps the leading dot, for example ".0".
        return key.substring(prefix.length());
    }
}
