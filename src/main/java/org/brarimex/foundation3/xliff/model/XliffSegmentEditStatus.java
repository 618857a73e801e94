package org.brarimex.foundation3.xliff.model;

/**
 * Values of the segment edit-status attribute.
 */
public enum XliffSegmentEditStatus {
    AUTO_PROPAGATED("autopropagated"),
    LEVERAGED("leveraged"),
    MODIFIED("modified");

    private final String _value;

    XliffSegmentEditStatus(String value) {
        _value = value;
    }

    public String value() {
        return _value;
    }

    /**
     * Returns the status with the given attribute value, or null when the value is unknown.
     */
    public static XliffSegmentEditStatus get(String value) {
        for (XliffSegmentEditStatus status : values()) {
            if (status._value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
