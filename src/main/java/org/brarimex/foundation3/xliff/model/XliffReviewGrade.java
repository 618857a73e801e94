/*
 * Reads the id, grade and score of one review-grade element from its attributes on every call, so
 * each value reflects the element as it is now and is null when the attribute is absent.
 */
package org.brarimex.foundation3.xliff.model;

import org.brarimex.foundation3.xliff.XliffAttribute;
import org.dom4j.Element;

/**
 * One grade of a review: its id, the graded category and the score given.
 */
public class XliffReviewGrade extends XliffElement {

    /**
     * The wrapped element; nothing is cached from it.
     */
    private final Element _gradeElement;

    public XliffReviewGrade(Element gradeElement) {
        _gradeElement = gradeElement;
    }

    public String getId() {
        return _gradeElement.attributeValue(XliffAttribute.REVIEW_GRADE_ID.attribute());
    }

    public String getGrade() {
        return _gradeElement.attributeValue(XliffAttribute.REVIEW_GRADE.attribute());
    }

    public String getScore() {
        return _gradeElement.attributeValue(XliffAttribute.REVIEW_SCORE.attribute());
    }

    @Override
    protected Element getXmlElement() {
        return _gradeElement;
    }
}
