package org.brarimex.foundation3.xliff.splitmerge;

/**
 * How a segment came out of a split or merge; kept in the segment information.
 */
public enum SegmentSplitMergeType {
    SPLIT("split"),
    MERGE("merge");

    private final String _value;

    SegmentSplitMergeType(String value) {
        _value = value;
    }

    public String value() {
        return _value;
    }

    /**
     * Returns the type for the stored value, or null for an unknown or missing value.
     */
    public static SegmentSplitMergeType get(String value) {
        for (SegmentSplitMergeType type : values()) {
            if (type._value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
