package org.brarimex.foundation3.placeables;

public class PlaceableTypeHolder
{

    private String _placeableType;

    public static PlaceableTypeHolder createInstance(String placeableType)
    {
        return new PlaceableTypeHolder(placeableType);
    }

    private PlaceableTypeHolder(String placeableType)
    {
        _placeableType = placeableType;
    }

    // compares against another holder by its type string
    @Override
    public boolean equals(Object obj)
    {
        // A holder equals another holder with the same type.
        if (!(obj instanceof PlaceableTypeHolder))
        {
            return false;
        }

        String incomingType = ((PlaceableTypeHolder) obj)._placeableType;

        return _placeableType.equals(incomingType);
    }

    public String getType()
    {
        return _placeableType;
    }

    @Override
    public int hashCode()
    {
        // Same hash as the type string, in line with equals on that type.
        return _placeableType.hashCode();
    }

}
