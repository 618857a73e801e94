package org.brarimex.foundation3.xliff.model;

/**
 * Values of the type attribute of segment and review notes.
 */
public enum XliffSegmentNoteType {
    REVIEW("review"),
    QUESTION("question"),
    IMPORTANT("important"),
    TRANSLATION("translation");

    private final String _type;

    XliffSegmentNoteType(String type) {
        _type = type;
    }

    public String segmentNoteType() {
        return _type;
    }
}
