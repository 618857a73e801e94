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

    // compares against a plain type string, not another holder
    @Override
    public boolean equals(Object obj)
    {
        // A holder never equals another holder, even one with the same type.
        if (!(obj instanceof String))
        {
            return false;
        }

        String incomingType = (String) obj;

        return _placeableType.equals(incomingType);
    }

    public String getType()
    {
        return _placeableType;
    }

    @Override
    public int hashCode()
    {
        // Same hash as the type string, in line with equals against that string.
        return _placeableType.hashCode();
    }

}
