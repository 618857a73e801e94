package org.brarimex.foundation3.xliff.model;

/**
 * Values of the target state attribute; the x- ones are TXLF extensions.
 */
public enum XliffTargetStateEnum {
    NEEDS_TRANSLATION("needs-translation"),
    TRANSLATED("translated"),
    SIGNED_OFF("signed-off"),
    FINAL("final"),
    EXCLUDED("x-excluded"),
    TSRREVIEWED("x-tsrreviewed");

    private final String _state;

    XliffTargetStateEnum(String state) {
        _state = state;
    }

    public String getState() {
        return _state;
    }
}
