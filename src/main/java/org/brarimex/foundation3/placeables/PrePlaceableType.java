package org.brarimex.foundation3.placeables;

/**
 * Type x-pre: Preformatted text, whose whitespace is kept.
 */
public class PrePlaceableType implements PlaceableType
{
    public static PrePlaceableType createInstance()
    {
        return new PrePlaceableType();
    }

    @Override
    public String getType()
    {
        return "x-pre"; //$NON-NLS-1$
    }
}
