package org.brarimex.foundation3.placeables;

import org.apache.commons.lang.ArrayUtils;

/**
 * The ctype values XLIFF 1.2 allows on inline elements: the predefined ones and any "x-" name.
 */
public class DefaultPlaceableTypes
{
    private static final String[] PREDEFINED_TYPES = {
            "image", "pb", "lb", "bold", "italic", "underlined", "link" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    public static boolean isValidType(String type)
    {
        return type != null && (type.startsWith("x-") || ArrayUtils.contains(PREDEFINED_TYPES, type)); //$NON-NLS-1$
    }
}
