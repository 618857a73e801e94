package org.brarimex.foundation3.xliff.placeables;

import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.PlaceableTypeHandler;
import org.brarimex.foundation3.placeables.UniversalPlaceableType;

/**
 * Placeable manager for XLIFF inline elements; unknown types are read as plain typed placeables.
 */
public class XliffPlaceableManager extends PlaceableManager
{
    @Override
    protected PlaceableTypeHandler createUniversalHandler(String type)
    {
        return new XliffPlaceableTypeHandler(UniversalPlaceableType.createInstance(type));
    }
}
