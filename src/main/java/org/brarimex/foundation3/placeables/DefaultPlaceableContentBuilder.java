/*
 * Builds one placeable's content by appending each added text or sub to a single list that the
 * content object reads directly, so additions made later also show in content already handed out.
 * Subclasses can intercept every addition by overriding add.
 */
package org.brarimex.foundation3.placeables;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Keeps the added text and subs in a list. Empty text is kept as an empty holder.
 */
public class DefaultPlaceableContentBuilder implements PlaceableContentBuilder
{
    public static class DefaultPlaceableContent implements PlaceableContent
    {
        private final List<TextHolder> _textHolders = new ArrayList<TextHolder>();

        @Override
        public ListIterator<TextHolder> contentIterator()
        {
            // The iterator runs over the live list, so its set and remove change the content.
            return _textHolders.listIterator();
        }

        @Override
        public int size()
        {
            return _textHolders.size();
        }
    }

    private final DefaultPlaceableContent _content = new DefaultPlaceableContent();

    @Override
    public void addText(String text)
    {
        // Null becomes empty text, so the list never holds null text.
        add(new TextHolder(text == null ? "" : text)); //$NON-NLS-1$
    }

    @Override
    public void addSubElement(String subId, String datatype, String type, String paragraphId)
    {
        // Only the sub id is kept; datatype, type and paragraph id are dropped.
        add(new Sub(subId));
    }

    @Override
    public PlaceableContent getPlaceableContent()
    {
        return _content;
    }

    protected void add(TextHolder holder)
    {
        _content._textHolders.add(holder);
    }
}
