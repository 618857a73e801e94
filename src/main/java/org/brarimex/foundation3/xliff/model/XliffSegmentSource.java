package org.brarimex.foundation3.xliff.model;

import org.dom4j.Element;

/**
 * The source of a segment taken straight from its trans-unit element.
 */
public class XliffSegmentSource extends XliffSource {

    public XliffSegmentSource(Element segmentElement, XliffParagraph paragraph) {
        super(segmentElement, paragraph);
    }
}
