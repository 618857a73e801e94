package org.brarimex.tm3.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * CustomAttributes can exist in three types (single, multi or text).
 * 
 * <p>
 * <ul>
 * <li>"Single" attributes can hold a single value from a list of acceptable
 * values</li>
 * <li>"Multi" attributes can hold more than one value from the list of
 * acceptable values</li>
 * <li>"Text" attributes can hold free text</li>
 * </ul>
 * 
 */
public enum CustomAttributeType {

    MULTI("multi"), SINGLE("single"), TEXT("text");

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, CustomAttributeType> lookup;
    static {
        lookup = new HashMap<String, CustomAttributeType>();
        for (final CustomAttributeType s : EnumSet
                .allOf(CustomAttributeType.class)) {
            lookup.put(s.type(), s);
        }
    }

    public static CustomAttributeType toEnum(final String op) {
        // The match is exact and case-sensitive: "multi" gives MULTI, while "Multi", null or
        // unknown text gives null.
        return lookup.get(op);
    }

    private String _type;

    private CustomAttributeType(final String type) {
        _type = type;
    }

    @Override
    public String toString() {
        // Returns the descriptor, not the constant name.
        return _type;
    }

    /**
     * Returns a descriptor for this Attribute type
     * @return A descriptor for this Attribute type
     */
    public String type() {
        return _type;
    }
}
