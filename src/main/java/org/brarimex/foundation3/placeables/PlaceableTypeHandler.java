package org.brarimex.foundation3.placeables;

import org.dom4j.Element;

/**
 * Reads the placeables of the types it handles from their elements.
 */
public interface PlaceableTypeHandler
{
    boolean canHandleType(String type);

    /**
     * Returns the placeable for element, of the given type and index.
     */
    TypedPlaceable fromElement(Element element, String type, String index);
}
