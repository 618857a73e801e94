package org.brarimex.foundation3.placeables;

/**
 * A run of plain text; placeables and subs extend it.
 */
public class TextHolder
{
    private String _text;

    public TextHolder(String text)
    {
        _text = text;
    }

    public String getText()
    {
        return _text;
    }

    /**
     * The plain text, so a holder can be appended to a buffer directly.
     */
    @Override
    public String toString()
    {
        return getText();
    }
}
