package org.brarimex.foundation3.placeables;

import java.util.ListIterator;

/**
 * Collects the inner content of one placeable: text and sub elements, in order.
 */
public interface PlaceableContentBuilder
{
    /**
     * The inner content of a placeable.
     */
    public interface PlaceableContent
    {
        ListIterator<TextHolder> contentIterator();

        int size();
    }

    void addText(String text);

    /**
     * paragraphId names the paragraph the sub stands for, when it differs from subId.
     */
    void addSubElement(String subId, String datatype, String type, String paragraphId);

    default void addSubElement(String subId, String datatype, String type)
    {
        addSubElement(subId, datatype, type, null);
    }

    PlaceableContent getPlaceableContent();
}
