package org.brarimex.foundation3.placeables;

import org.dom4j.Element;

/**
 * Turns an inline element into a placeable.
 */
public interface PlaceableCreator
{
    TypedPlaceable createPlaceable(Element element);
}
