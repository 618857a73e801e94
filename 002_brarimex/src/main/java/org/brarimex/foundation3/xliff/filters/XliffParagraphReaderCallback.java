package org.brarimex.foundation3.xliff.filters;

import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Receives the paragraphs of a document one by one, each with the paragraphs before and after it
 * (null at the start and at the end).
 */
public interface XliffParagraphReaderCallback {

    void handleXliffParagraph(XliffParagraph paragraphBefore, XliffParagraph paragraph, XliffParagraph paragraphAfter);
}
