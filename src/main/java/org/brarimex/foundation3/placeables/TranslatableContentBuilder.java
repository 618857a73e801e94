package org.brarimex.foundation3.placeables;

import org.dom4j.Element;

/**
 * Builds the inline markup of a segment or whitespace, checking placeable pairs.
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
     * Copies the text and placeables of element; a null manager means the default types.
     */
    void addContent(Element element, PlaceableManager manager);

    void addIsolatedPlaceable(TypedPlaceable placeable);

    void addPlaceable(TypedPlaceable placeable);

    void addText(String text);

    TranslatableContent getTranslatableContent();

    boolean isOnlyPlaceables();
}
