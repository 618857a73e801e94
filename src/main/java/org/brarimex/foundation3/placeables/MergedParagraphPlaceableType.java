/*
 * Defines the x-paragraph type and overrides the content-taking factory so its placeables are
 * MergedParagraphPlaceable objects.
 */
package org.brarimex.foundation3.placeables;

/**
 * Type x-paragraph: the placeables that mark merged paragraphs.
 */
public class MergedParagraphPlaceableType implements PlaceableType
{
    public static MergedParagraphPlaceableType createInstance()
    {
        return new MergedParagraphPlaceableType();
    }

    @Override
    public String getType()
    {
        return "x-paragraph"; //$NON-NLS-1$
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String index)
    {
        // The interface's other two factory defaults call this overload, so they also yield
        // merged-paragraph placeables.
        return new MergedParagraphPlaceable(closingType, content, PlaceableTypeHolder.createInstance(getType()), index);
    }
}
