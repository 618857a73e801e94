package org.brarimex.foundation3.tbx.placeables;

import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.PlaceableTypeHandler;

/**
 * Placeable manager for TBX inline elements; unknown types go to the universal TBX handler.
 */
public class TbxPlaceableManager extends PlaceableManager
{
    @Override
    protected PlaceableTypeHandler createUniversalHandler(String type)
    {
        return new TbxUniversalPlaceableTypeHandler(type);
    }
}
