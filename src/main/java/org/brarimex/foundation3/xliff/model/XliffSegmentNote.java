package org.brarimex.foundation3.xliff.model;

import java.util.Date;

import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.dom4j.Element;

/**
 * A note a user left on a segment, with its author and time.
 */
public class XliffSegmentNote extends AbstractXliffNote {

    public XliffSegmentNote(Element noteElement) {
        super(noteElement);
    }

    public String getFrom() {
        return getXmlElement().attributeValue(XliffAttribute.FROM.attribute());
    }

    /**
     * The time in either UTC form, or null when it is missing or unreadable.
     */
    public Date getTimestamp() {
        String value = getXmlElement().attributeValue(XliffAttribute.TIMESTAMP.attribute());
        if (value == null) {
            return null;
        }
        Date date = UTC.parseNoSeparators(value);
        return date != null ? date : UTC.parse(value);
    }
}
