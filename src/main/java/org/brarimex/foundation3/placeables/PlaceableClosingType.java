package org.brarimex.foundation3.placeables;

/**
 * Whether a placeable opens a pair, closes one, or stands alone.
 */
public enum PlaceableClosingType
{
    OPEN, CLOSE, STANDALONE
}
