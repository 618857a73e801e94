package org.brarimex.foundation3.placeables;

/**
 * A placeable type (the ctype of the inline element) and the factory of its placeables.
 */
public interface PlaceableType
{
    String getType();

    /**
     * Types with their own placeable class override this; content may be null.
     */
    default TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String index)
    {
        return new TypedPlaceable(closingType, content, PlaceableTypeHolder.createInstance(getType()), index);
    }

    /**
     * An empty placeable: its content has no items.
     */
    default TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index)
    {
        return createPlaceable(closingType, new DefaultPlaceableContentBuilder().getPlaceableContent(), index);
    }

    default TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index)
    {
        PlaceableContentBuilder builder = new DefaultPlaceableContentBuilder();
        builder.addText(text);
        return createPlaceable(closingType, builder.getPlaceableContent(), index);
    }
}
