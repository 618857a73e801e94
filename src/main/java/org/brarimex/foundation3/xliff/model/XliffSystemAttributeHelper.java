/*
 * Holds system attributes, parsed from a serialized string, in the same key="value" form that user
 * attributes use. Changes stay in memory until serialize is called, because no element is bound to
 * receive them.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Map;

/**
 * System attributes of a document, kept like user attributes.
 */
public class XliffSystemAttributeHelper {

    private final Map<String, String> _attributes;

    public XliffSystemAttributeHelper(String serialized) {
        _attributes = XliffUserAttributeHelper.parse(serialized);
    }

    public void addSystemAttribute(String key, String value) {
        _attributes.put(key, value);
    }

    public void addSystemAttributes(Map<String, String> attributes) {
        // A null map throws NullPointerException here, whereas the user-attribute helper ignores a
        // null map.
        _attributes.putAll(attributes);
    }

    public void removeUserAttribute(String key) {
        _attributes.remove(key);
    }

    public Map<String, String> getSystemAttributes() {
        return _attributes;
    }

    public String serialize() {
        return XliffUserAttributeHelper.serialize(_attributes);
    }
}
