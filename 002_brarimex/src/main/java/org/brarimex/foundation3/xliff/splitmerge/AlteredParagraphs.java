package org.brarimex.foundation3.xliff.splitmerge;

import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * What a split or merge changed: the segment's paragraph, the next paragraph when a merge
 * reached across paragraphs, and the segment a split added.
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

    public XliffParagraph getParagraph() {
        return _paragraph;
    }

    public XliffParagraph getNextParagraph() {
        return _nextParagraph;
    }

    public XliffSegment getAddedSegment() {
        return _addedSegment;
    }
}
