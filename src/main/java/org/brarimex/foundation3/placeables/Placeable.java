package org.brarimex.foundation3.placeables;

/**
 * Inline markup within segment content, as opposed to plain text.
 */
public abstract class Placeable extends TextHolder
{
    protected Placeable()
    {
        super(null);
    }
}
