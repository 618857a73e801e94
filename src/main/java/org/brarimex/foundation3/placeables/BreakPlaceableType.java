/*
 * Supplies the two break types with their ctype values, lb and pb, both among the predefined XLIFF
 * types.
 */
package org.brarimex.foundation3.placeables;

/**
 * Line and page breaks.
 */
public enum BreakPlaceableType implements PlaceableType
{
    LINE_BREAK("lb"), PAGE_BREAK("pb"); //$NON-NLS-1$ //$NON-NLS-2$

    private final String _type;

    private BreakPlaceableType(String type)
    {
        _type = type;
    }

    @Override
    public String getType()
    {
        return _type;
    }
}
