/*
 * Maps each TXLF element the model handles to its literal qualified name, as compared with SAX
 * qName values and dom4j element names. toString returns the same name, so a constant can be
 * concatenated straight into a name.
 */
package org.brarimex.foundation3.xliff;

/**
 * Element names of the TXLF format; extension ones carry their literal prefix.
 */
public enum XliffTag {
    ALT_TRANS("alt-trans"),
    BODY("body"),
    EXTERNAL_FILE("external-file"),
    FILE("file"),
    GLOSSARY("glossary"),
    /**
     * The gs4tr: prefix is part of the string itself, matching the qualified names the
     * non-namespace-aware parsing delivers.
     */
    GRADE("gs4tr:grade"),
    GROUP("group"),
    HEADER("header"),
    INTERNAL_FILE("internal-file"),
    MARKER("mrk"),
    PHASE("phase"),
    PHASE_GROUP("phase-group"),
    REVIEW("gs4tr:review"),
    REVIEW_NOTE("gs4tr:review-note"),
    ROOT("xliff"),
    SEGMENT("trans-unit"),
    SEGMENT_NOTE("gs4tr:segment-note"),
    SKELETON("skl"),
    SOURCE("source"),
    TARGET("target"),
    TEMP_ATTRIBUTES("temp-attributes"),
    TOOL("tool"),
    WHITESPACE("whitespace");

    private final String _tag;

    XliffTag(String tag) {
        _tag = tag;
    }

    public String tag() {
        return _tag;
    }

    @Override
    public String toString() {
        return _tag;
    }
}
