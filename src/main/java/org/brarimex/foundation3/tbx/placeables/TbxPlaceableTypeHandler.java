package org.brarimex.foundation3.tbx.placeables;

import org.dom4j.Element;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHandler;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Reads the given types' TBX inline elements as the universal handler does.
 */
public class TbxPlaceableTypeHandler implements PlaceableTypeHandler
{
    private final PlaceableType[] _types;

    public TbxPlaceableTypeHandler(PlaceableType... types)
    {
        _types = types;
    }

    @Override
    public boolean canHandleType(String type)
    {
        for (PlaceableType placeableType : _types)
        {
            if (placeableType.getType().equals(type))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when the type is not one of this handler's.
     */
    @Override
    public TypedPlaceable fromElement(Element element, String type, String index)
    {
        if (!canHandleType(type))
        {
            return null;
        }
        return new TbxUniversalPlaceableTypeHandler(type).fromElement(element, type, index);
    }
}
