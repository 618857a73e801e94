package org.brarimex.foundation3.xliff;

/**
 * Targets of the processing instructions TXLF content may carry, e.g. {@code <?sub paragraph-id="p-1-2"?>}
 * right before a sub element.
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
