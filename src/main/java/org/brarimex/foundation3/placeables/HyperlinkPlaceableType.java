/*
 * Supplies the predefined link ctype; its placeables come from the interface's default factories,
 * as createPlaceable is not overridden.
 */
package org.brarimex.foundation3.placeables;

/**
 * Type link: Hyperlinks.
 */
public class HyperlinkPlaceableType implements PlaceableType
{
    public static HyperlinkPlaceableType createInstance()
    {
        return new HyperlinkPlaceableType();
    }

    @Override
    public String getType()
    {
        return "link"; //$NON-NLS-1$
    }
}
