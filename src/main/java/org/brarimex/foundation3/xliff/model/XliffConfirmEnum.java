package org.brarimex.foundation3.xliff.model;

/**
 * The yes/no values of the approved and translate attributes.
 */
public enum XliffConfirmEnum {
    YES("yes"),
    NO("no");

    private final String _value;

    XliffConfirmEnum(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    /**
     * Returns the constant for the attribute value, or null for any other value.
     */
    public static XliffConfirmEnum getConfirmType(String value) {
        for (XliffConfirmEnum confirm : values()) {
            if (confirm._value.equals(value)) {
                return confirm;
            }
        }
        return null;
    }
}
