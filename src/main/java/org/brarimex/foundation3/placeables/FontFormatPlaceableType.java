package org.brarimex.foundation3.placeables;

/**
 * Type x-font: Font changes (name, size, colours).
 */
public class FontFormatPlaceableType implements PlaceableType
{
    public static FontFormatPlaceableType createInstance()
    {
        return new FontFormatPlaceableType();
    }

    @Override
    public String getType()
    {
        return "x-font"; //$NON-NLS-1$
    }
}
