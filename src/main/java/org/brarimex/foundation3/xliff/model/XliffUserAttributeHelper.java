/*
 * Parses a serialized attribute string into an insertion-ordered map and writes the map back in
 * the same form, decoding values on parse and encoding them on serialize. When built from an
 * element, each add or remove stores the result in the element's user-attributes attribute and
 * removes that attribute once the map is empty. When built from a string, changes stay in memory
 * until serialize is called. The static parse and serialize methods are also used by the seginfo
 * and system attribute helpers.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xml.XmlUtils;
import org.dom4j.Element;

/**
 * User attributes kept in one attribute as {@code key="value" key2="value2"}, values entity-encoded.
 */
public class XliffUserAttributeHelper {

    /**
     * A key is a run of characters other than whitespace, '=' and '"'; a value is everything up to
     * the next '"'. Any text between pairs that does not match is skipped.
     */
    private static final Pattern PAIR = Pattern.compile("([^\\s=\"]+)=\"([^\"]*)\"");

    private final Map<String, String> _attributes;

    private final Element _element;

    public XliffUserAttributeHelper(String serialized) {
        _attributes = parse(serialized);
        // With no element, store does nothing.
        _element = null;
    }

    public XliffUserAttributeHelper(Element element) {
        _element = element;
        _attributes = parse(element.attributeValue(XliffAttribute.USER_ATTRIBUTES.attribute()));
    }

    public void addUserAttribute(String key, String value) {
        _attributes.put(key, value);
        store();
    }

    public void addUserAttributes(Map<String, String> attributes) {
        if (attributes != null) {
            _attributes.putAll(attributes);
            store();
        }
    }

    public void removeUserAttribute(String key) {
        _attributes.remove(key);
        store();
    }

    public Map<String, String> getUserAttributes() {
        return _attributes;
    }

    public String serialize() {
        return serialize(_attributes);
    }

    private void store() {
        if (_element != null) {
            _element.addAttribute(XliffAttribute.USER_ATTRIBUTES.attribute(),
                    _attributes.isEmpty() ? null : serialize());
        }
    }

    /**
     * Example: a="1" b="x&amp;y" gives {a=1, b=x&y}. A repeated key keeps its last value but stays
     * in the position of its first occurrence, because re-putting a key does not change a
     * LinkedHashMap's order.
     */
    static Map<String, String> parse(String serialized) {
        Map<String, String> result = new LinkedHashMap<>();
        // Null or blank input gives an empty map, never null.
        if (StringUtils.isNotBlank(serialized)) {
            Matcher matcher = PAIR.matcher(serialized);
            while (matcher.find()) {
                result.put(matcher.group(1), XmlUtils.decodeXmlEntities(matcher.group(2)));
            }
        }
        return result;
    }

    static String serialize(Map<String, String> attributes) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // Values are entity-encoded so that parse can decode them back; defaultString writes a
            // null encoding result as an empty value.
            builder.append(entry.getKey()).append("=\"")
                    .append(StringUtils.defaultString(XmlUtils.encodeXmlEntitiesFull(entry.getValue()))).append('"');
        }
        // Pairs are joined by single spaces: {a=1, b=2} gives a="1" b="2", and an empty map gives
        // an empty string.
        return builder.toString();
    }
}
