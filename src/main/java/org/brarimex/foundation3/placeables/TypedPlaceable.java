/*
 * Models one inline placeable of a segment: its closing kind, type, index, optional content of
 * text and sub items, and its XLIFF attributes. A placeable read from a document is tied to its
 * source element with setPlaceableElement, and getPlaceableElement hands that element back until a
 * setter clears it; after that a fresh element is built from the fields. The element name follows
 * from the closing kind, isolation and whether the content is empty, unless a name read from the
 * document still applies. getText, isEmpty and the element builder all walk the content through
 * TextHolderIterator.
 */
package org.brarimex.foundation3.placeables;

import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.placeables.XliffSub;

/**
 * A typed placeable; one read from a document keeps its element until a value changes.
 */
public class TypedPlaceable extends Placeable
{
    /**
     * Iterates the items of a placeable's content; empty for a placeable without content.
     */
    public static class TextHolderIterator implements Iterable<TextHolder>, ListIterator<TextHolder>
    {
        /**
         * Wraps either the content's own list iterator or an iterator over an empty list, so null
         * content iterates as nothing.
         */
        private final ListIterator<TextHolder> _iterator;

        public TextHolderIterator(PlaceableContentBuilder.PlaceableContent content)
        {
            _iterator = content == null ? Collections.<TextHolder>emptyList().listIterator() : content.contentIterator();
        }

        @Override
        public Iterator<TextHolder> iterator()
        {
            // Returns itself, so each instance serves a single for-each pass; every walk in this
            // class takes a fresh one from getTextHolderIterator.
            return this;
        }

        @Override
        public boolean hasNext()
        {
            return _iterator.hasNext();
        }

        @Override
        public TextHolder next()
        {
            return _iterator.next();
        }

        @Override
        public boolean hasPrevious()
        {
            return _iterator.hasPrevious();
        }

        @Override
        public TextHolder previous()
        {
            return _iterator.previous();
        }

        @Override
        public int nextIndex()
        {
            return _iterator.nextIndex();
        }

        @Override
        public int previousIndex()
        {
            return _iterator.previousIndex();
        }

        /**
         * All three mutators throw, so the content cannot be changed through this view.
         */
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(TextHolder holder)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(TextHolder holder)
        {
            throw new UnsupportedOperationException();
        }
    }

    private PlaceableClosingType _closingType;
    private PlaceableContentBuilder.PlaceableContent _content;
    private PlaceableTypeHolder _type;
    private String _index;
    private String _referenceId;
    private String _equivText;
    private String _displayText;
    private boolean _required;
    private boolean _fake;
    private boolean _isolated;
    /** Name of the element the placeable was read from; null when built in code or after its content turns empty or non-empty or its isolation changes. */
    private String _tagName;
    /**
     * The element read from; every setter nulls it so getPlaceableElement rebuilds from the fields
     * instead of returning outdated markup.
     */
    private Element _element;

    /**
     * Null content iterates as empty, so such a placeable is written as bx, ex or x.
     */
    public TypedPlaceable(PlaceableClosingType closingType, PlaceableTypeHolder type, String index)
    {
        this(closingType, null, type, index);
    }

    public TypedPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            PlaceableTypeHolder type, String index)
    {
        _closingType = closingType;
        _content = content;
        _type = type;
        _index = index;
    }

    /**
     * The content as plain text; subs add nothing.
     */
    @Override
    public String getText()
    {
        // Holders with null text are skipped, so content of one holder with text "a" and one with
        // null text yields "a".
        StringBuilder text = new StringBuilder();
        for (TextHolder holder : getTextHolderIterator())
        {
            if (holder.getText() != null)
            {
                text.append(holder.getText());
            }
        }
        return text.toString();
    }

    public TextHolderIterator getTextHolderIterator()
    {
        return new TextHolderIterator(_content);
    }

    /**
     * May be null for a placeable built without content.
     */
    public PlaceableContentBuilder.PlaceableContent getContent()
    {
        return _content;
    }

    public void setContent(PlaceableContentBuilder.PlaceableContent content)
    {
        // Emptiness is taken before the swap because the read tag name stays valid only while the
        // content stays empty or stays non-empty; bx and bpt, ex and ept, x and ph differ by that
        // alone. E.g. a bpt given new non-empty text is still bpt.
        boolean empty = isEmpty();
        _content = content;
        _element = null;
        if (isEmpty() != empty)
        {
            _tagName = null;
        }
    }

    public PlaceableTypeHolder getType()
    {
        return _type;
    }

    public PlaceableClosingType getClosingType()
    {
        return _closingType;
    }

    public boolean isOpeningTag()
    {
        return _closingType == PlaceableClosingType.OPEN;
    }

    public boolean isClosingTag()
    {
        return _closingType == PlaceableClosingType.CLOSE;
    }

    public boolean isStandalone()
    {
        return _closingType == PlaceableClosingType.STANDALONE;
    }

    /**
     * True for an it element: one half of a pair whose other half lies in another segment.
     */
    public boolean isIsolated()
    {
        return _isolated;
    }

    public void setIsolated(boolean isolated)
    {
        // The read tag name is dropped only when isolation actually flips, since it differs from
        // the other names; the element is dropped on every call.
        if (isolated != _isolated)
        {
            _tagName = null;
        }
        _isolated = isolated;
        _element = null;
    }

    /**
     * True when the content has neither text nor subs: written as bx, ex or x.
     */
    public boolean isEmpty()
    {
        // Any Sub counts as content even though its text is empty; a text holder counts only with
        // at least one character, so content of just "" or null text is empty.
        for (TextHolder holder : getTextHolderIterator())
        {
            if (holder instanceof Sub || (holder.getText() != null && holder.getText().length() > 0))
            {
                return false;
            }
        }
        return true;
    }

    public String getIndex()
    {
        return _index;
    }

    public void setIndex(String index)
    {
        _index = index;
        // Each setter from here on nulls the element so the next getPlaceableElement reflects the
        // new value.
        _element = null;
    }

    public String getReferenceId()
    {
        return _referenceId;
    }

    public void setReferenceId(String referenceId)
    {
        _referenceId = referenceId;
        _element = null;
    }

    public String getEquivText()
    {
        return _equivText;
    }

    public void setEquivText(String equivText)
    {
        _equivText = equivText;
        _element = null;
    }

    public String getDisplayText()
    {
        return _displayText;
    }

    public void setDisplayText(String displayText)
    {
        _displayText = displayText;
        _element = null;
    }

    public boolean isRequired()
    {
        return _required;
    }

    public void setRequired(boolean required)
    {
        _required = required;
        _element = null;
    }

    /**
     * True for a placeable a tool added (e.g. to close a pair a split cut).
     */
    public boolean isFake()
    {
        return _fake;
    }

    public void setFake(boolean fake)
    {
        _fake = fake;
        _element = null;
    }

    /**
     * The element name read, else the one it is written as.
     */
    public String getTagName()
    {
        // A name read from the document wins; otherwise it is derived. E.g. OPEN with text "<b>"
        // gives bpt, OPEN with no content gives bx, and an isolated placeable gives it whatever
        // its content.
        if (_tagName != null)
        {
            return _tagName;
        }
        if (_closingType == null)
        {
            return null;
        }
        if (_isolated)
        {
            return PlaceableTagName.IT.tagName();
        }
        boolean empty = isEmpty();
        switch (_closingType)
        {
            case OPEN:
                return (empty ? PlaceableTagName.BX : PlaceableTagName.BPT).tagName();
            case CLOSE:
                return (empty ? PlaceableTagName.EX : PlaceableTagName.EPT).tagName();
            default:
                return (empty ? PlaceableTagName.X : PlaceableTagName.PH).tagName();
        }
    }

    /**
     * Ties the placeable to the element it was read from; call after the values are set.
     */
    public void setPlaceableElement(Element element)
    {
        // A setter called later discards this element again; a null element fails at once on
        // getName.
        _element = element;
        _tagName = element.getName();
    }

    /**
     * The element it was read from while unchanged, else one built from its values.
     */
    public Element getPlaceableElement()
    {
        if (_element != null)
        {
            // The cached element is returned itself, not a copy, so a caller's changes to it show
            // up in later calls.
            return _element;
        }
        Element element = DocumentHelper.createElement(getTagName());
        // ctype is written for every placeable with a type except a closing one that is not
        // isolated; an isolated closing placeable keeps it.
        if (_type != null && !(isClosingTag() && !_isolated))
        {
            element.addAttribute(XliffAttribute.CTYPE.attribute(), _type.getType());
        }
        // In dom4j, addAttribute with a null value adds nothing, so an unset index, reference id,
        // equivalent or display text leaves its attribute out.
        element.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), _index);
        element.addAttribute(XliffAttribute.REFERENCE_ID.attribute(), _referenceId);
        element.addAttribute(XliffAttribute.EQUIVALENT_TEXT.attribute(), _equivText);
        element.addAttribute(XliffAttribute.GS4TR_DISPLAY_TEXT.attribute(), _displayText);
        // These flags are written only when true, so false and absent read back the same.
        if (_required)
        {
            element.addAttribute(XliffAttribute.GS4TR_PLACEABLE_REQUIRED.attribute(), "true"); //$NON-NLS-1$
        }
        if (_fake)
        {
            element.addAttribute(XliffAttribute.GS4TR_PLACEABLE_FAKE.attribute(), "true"); //$NON-NLS-1$
        }
        if (_isolated)
        {
            // pos is open for an opening placeable and close for any other closing kind.
            element.addAttribute(XliffAttribute.POS.attribute(), isOpeningTag() ? "open" : "close"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        for (TextHolder holder : getTextHolderIterator())
        {
            // Subs become child sub elements, interleaved with the text in content order.
            if (holder instanceof Sub)
            {
                Element sub = element.addElement("sub"); //$NON-NLS-1$
                // An XliffSub writes its paragraph id, datatype and type; any other Sub writes
                // only its sub id.
                if (holder instanceof XliffSub)
                {
                    XliffSub xliffSub = (XliffSub) holder;
                    sub.addAttribute(XliffAttribute.SUBID.attribute(), xliffSub.getParagraphId());
                    sub.addAttribute(XliffAttribute.DATATYPE.attribute(), xliffSub.getDatatype());
                    sub.addAttribute(XliffAttribute.CTYPE.attribute(), xliffSub.getType());
                }
                else
                {
                    sub.addAttribute(XliffAttribute.SUBID.attribute(), ((Sub) holder).getSubId());
                }
            }
            else if (holder.getText() != null)
            {
                element.addText(holder.getText());
            }
        }
        return element;
    }
}
