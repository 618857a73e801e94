package org.brarimex.foundation3.placeables;

/**
 * Type and closing type of a placeable, as the content builders track open pairs.
 */
public class PlaceableHolder
{
    private String _type;
    private PlaceableClosingType _closingType;

    public PlaceableHolder()
    {
    }

    public PlaceableHolder(String type, PlaceableClosingType closingType)
    {
        _type = type;
        _closingType = closingType;
    }

    public String getType()
    {
        return _type;
    }

    public void setType(String type)
    {
        _type = type;
    }

    public void setClosingType(PlaceableClosingType closingType)
    {
        _closingType = closingType;
    }
}
