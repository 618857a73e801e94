package org.brarimex.foundation3.xliff.model;

/**
 * Keys of the segment information kept by {@link XliffSegInfoAttributeHelper}.
 */
public enum XliffSegInfoEnum {
    USERNAME("username"),
    TIMESTAMP("timestamp"),
    TOOLNAME("toolname"),
    TOOLVERSION("toolversion"),
    PHASENAME("phasename");

    private final String _name;

    XliffSegInfoEnum(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
