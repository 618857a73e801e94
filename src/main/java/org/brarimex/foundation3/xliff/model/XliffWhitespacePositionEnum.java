package org.brarimex.foundation3.xliff.model;

/**
 * Values of the pos attribute of a whitespace element: before or after the segment source.
 */
public enum XliffWhitespacePositionEnum {
    BEFORE("before"),
    AFTER("after");

    private final String _position;

    XliffWhitespacePositionEnum(String position) {
        _position = position;
    }

    public String position() {
        return _position;
    }
}
