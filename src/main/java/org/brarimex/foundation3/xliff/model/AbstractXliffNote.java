package org.brarimex.foundation3.xliff.model;

import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.dom4j.Element;

/**
 * A note element: its text, id and type.
 */
public abstract class AbstractXliffNote extends XliffElement {

    private final Element _noteElement;

    protected AbstractXliffNote(Element noteElement) {
        _noteElement = noteElement;
    }

    public String getId() {
        return _noteElement.attributeValue(XliffAttribute.SEGMENT_NOTE_ID.attribute());
    }

    public String getNote() {
        return _noteElement.getText();
    }

    /**
     * The note type; an element without a known type throws.
     */
    public XliffSegmentNoteType getSegmentNoteType() {
        return XliffUtils.getSegmentNoteTypeValue(_noteElement);
    }

    @Override
    public Element getXmlElement() {
        return _noteElement;
    }
}
