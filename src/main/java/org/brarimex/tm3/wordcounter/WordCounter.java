/*
 * Counts words through a strategy, giving a WordCountInfoBean for a paragraph, a segment, or a
 * segment's target.
 */
package org.brarimex.tm3.wordcounter;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;

public interface WordCounter {
	WordCounterStrategy getStrategy();

	WordCountInfoBean count(XliffParagraphHolder xlfParagraph);

	WordCountInfoBean count(XliffSegment xlfSegmentHolder);

	WordCountInfoBean countTarget(XliffSegment segment);
}
