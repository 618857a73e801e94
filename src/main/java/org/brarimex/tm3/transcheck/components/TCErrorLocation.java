package org.brarimex.tm3.transcheck.components;

/**
 * The side of a segment that a track-changes error names.
 */
public enum TCErrorLocation {
    SOURCE("source"),
    TARGET("target");

    private final String value;

    TCErrorLocation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
