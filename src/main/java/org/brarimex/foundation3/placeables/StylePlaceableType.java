/*
 * Enumerates the character-formatting placeable kinds, each holding the ctype string getType
 * returns; bold, italic and underlined use bare names, the rest x-prefixed ones.
 */
package org.brarimex.foundation3.placeables;

/**
 * Character formatting.
 */
public enum StylePlaceableType implements PlaceableType
{
    BOLD("bold"), ITALIC("italic"), UNDERLINED("underlined"), SUBSCRIPT("x-sub"), SUPERSCRIPT("x-sup"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    STRIKE_THROUGH("x-strike-through"); //$NON-NLS-1$

    private final String _type;

    private StylePlaceableType(String type)
    {
        _type = type;
    }

    @Override
    public String getType()
    {
        return _type;
    }
}
