package org.brarimex.foundation3.placeables;

/**
 * Marks the place where two paragraphs were merged into one (type x-paragraph).
 */
public class MergedParagraphPlaceable extends TypedPlaceable
{
    public MergedParagraphPlaceable(PlaceableClosingType closingType, PlaceableTypeHolder type, String index)
    {
        super(closingType, type, index);
    }

    public MergedParagraphPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            PlaceableTypeHolder type, String index)
    {
        super(closingType, content, type, index);
    }
}
