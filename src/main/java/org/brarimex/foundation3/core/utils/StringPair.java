package org.brarimex.foundation3.core.utils;

/**
 * A key and a value, both strings; the value may be null.
 */
public class StringPair {

    private final String _key;
    private final String _value;

    public StringPair(String key, String value) {
        _key = key;
        _value = value;
    }

    public String getKey() {
        return _key;
    }

    public String getValue() {
        return _value;
    }
}
