/*
 * Carries three references fixed at construction, a paragraph, the paragraph after it and an added
 * segment, so a split or merge can report both paragraphs and the new segment together.
 */
package org.brarimex.foundation3.xliff.splitmerge;

import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * What a split or merge changed.
 */
public class AlteredParagraphs {

    private final XliffParagraph _paragraph;

    private final XliffParagraph _nextParagraph;

    private final XliffSegment _addedSegment;

    public AlteredParagraphs(XliffParagraph paragraph, XliffParagraph nextParagraph, XliffSegment addedSegment) {
        _paragraph = paragraph;
        _nextParagraph = nextParagraph;
        _addedSegment = addedSegment;
    }

    public XliffParagraph getNextParagraph() {
        return _nextParagraph;
    }

    public XliffSegment getAddedSegment() {
        return _addedSegment;
    }
}
