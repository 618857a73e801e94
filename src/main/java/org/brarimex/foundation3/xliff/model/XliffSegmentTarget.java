package org.brarimex.foundation3.xliff.model;

import org.dom4j.Element;

/**
 * The target of a segment taken straight from its target element.
 */
public class XliffSegmentTarget extends XliffTarget {

    public XliffSegmentTarget(Element targetElement, XliffParagraph paragraph) {
        super(targetElement, paragraph);
    }
}
