package org.brarimex.foundation3.placeables;

import org.dom4j.Element;

/**
 * Builds the inline markup of one segment (or whitespace) from text and placeables, checking that
 * paired placeables open and close properly.
 */
public interface TranslatableContentBuilder
{
    /**
     * The kind of content built; it decides the attribute names written for placeables.
     */
    public enum TranslatableContentType
    {
        SEGMENT, WHITESPACE
    }

    /**
     * The finished markup.
     */
    public interface TranslatableContent
    {
        String getContent();

        TranslatableContentType getTranslatableContentType();

        boolean isEmpty();
    }

    /**
     * Copies the text and placeable children of element; manager resolves placeable types (null
     * for the default types).
     */
    void addContent(Element element, PlaceableManager manager);

    void addIsolatedPlaceable(TypedPlaceable placeable);

    void addPlaceable(TypedPlaceable placeable);

    void addText(String text);

    TranslatableContent getTranslatableContent();

    boolean isOnlyPlaceables();
}
