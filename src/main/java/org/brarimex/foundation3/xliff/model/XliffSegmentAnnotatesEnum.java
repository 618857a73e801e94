package org.brarimex.foundation3.xliff.model;

/**
 * Values of the annotates attribute of a note.
 */
public enum XliffSegmentAnnotatesEnum {
    SOURCE("source"),
    TARGET("target");

    private final String _annotates;

    XliffSegmentAnnotatesEnum(String annotates) {
        _annotates = annotates;
    }

    public String annotates() {
        return _annotates;
    }
}
