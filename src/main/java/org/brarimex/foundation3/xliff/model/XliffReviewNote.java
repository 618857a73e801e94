package org.brarimex.foundation3.xliff.model;

import org.dom4j.Element;

/**
 * The reviewer's note of a review.
 */
public class XliffReviewNote extends AbstractXliffNote {

    public XliffReviewNote(Element noteElement) {
        super(noteElement);
    }
}
