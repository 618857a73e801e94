package org.brarimex.foundation3.placeables;

/**
 * One piece of segment content: a run of plain text. Placeables and sub elements extend it, so a
 * segment is a list of text holders in document order.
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
