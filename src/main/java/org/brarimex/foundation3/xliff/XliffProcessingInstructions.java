package org.brarimex.foundation3.xliff;

/**
 * Targets of processing instructions in TXLF content, e.g. {@code <?sub paragraph-id="p-1-2"?>}.
 */
public enum XliffProcessingInstructions {
    SUB("sub");

    private final String _target;

    XliffProcessingInstructions(String target) {
        _target = target;
    }

    public String target() {
        return _target;
    }
}
