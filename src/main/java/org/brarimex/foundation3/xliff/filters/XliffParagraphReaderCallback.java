package org.brarimex.foundation3.xliff.filters;

import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Receives each paragraph with the ones before and after it (null at the ends).
 */
public interface XliffParagraphReaderCallback {

    void handleXliffParagraph(XliffParagraph paragraphBefore, XliffParagraph paragraph, XliffParagraph paragraphAfter);
}
