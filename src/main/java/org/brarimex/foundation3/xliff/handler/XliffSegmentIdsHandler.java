/*
 * For each trans-unit start tag, records the id and the hidden flag in two parallel lists with
 * matching indexes. clearSegmentData empties both between uses, and the getters return copies.
 */
package org.brarimex.foundation3.xliff.handler;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the ids of the trans-units of a parsed paragraph and whether each is hidden.
 */
public class XliffSegmentIdsHandler extends DefaultHandler {

    private final List<String> _segmentIds = new ArrayList<>();

    private final List<Boolean> _segmentHiddenAttributes = new ArrayList<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (XliffTag.SEGMENT.tag().equals(qName)) {
            // A missing id is stored as null, so the two lists stay aligned.
            _segmentIds.add(attributes.getValue(XliffAttribute.ID_ATTRIBUTE.attribute()));
            // parseBoolean gives false for a missing attribute and for any value other than "true"
            // in any letter case.
            _segmentHiddenAttributes.add(Boolean.parseBoolean(attributes.getValue(XliffAttribute.GS4TR_HIDDEN.attribute())));
        }
    }

    public void clearSegmentData() {
        _segmentIds.clear();
        _segmentHiddenAttributes.clear();
    }

    public List<String> getSegmentIds() {
        return new ArrayList<>(_segmentIds);
    }

    public List<Boolean> getSegmentHiddenAttributes() {
        return new ArrayList<>(_segmentHiddenAttributes);
    }
}
