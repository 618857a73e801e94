package org.brarimex.foundation3.placeables;

/**
 * A placeable type for any type name no dedicated type covers.
 */
public class UniversalPlaceableType implements PlaceableType
{
    private final String _type;

    public static UniversalPlaceableType createInstance(String type)
    {
        return new UniversalPlaceableType(type);
    }

    private UniversalPlaceableType(String type)
    {
        _type = type;
    }

    @Override
    public String getType()
    {
        return _type;
    }
}
