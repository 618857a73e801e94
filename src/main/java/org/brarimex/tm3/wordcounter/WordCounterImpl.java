/*
 * Turns a word-counting strategy's tallies into WordCountInfoBean results for a whole paragraph, a
 * segment's source, or a segment's target. Every method follows the same order: it calls count on
 * the strategy with the content as a list, then reads the strategy's getters, because the strategy
 * holds only the tallies of its latest count. The paragraph method sums the tallies over its
 * segments, while the segment methods copy them. Hidden segments add their tallies to the hidden
 * fields as well as to the ordinary ones. Both source-counting methods store the word count back
 * on the segment.
 */
package org.brarimex.tm3.wordcounter;

import java.util.Iterator;

import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;

public class WordCounterImpl implements WordCounter {

  /**
   * Its tallies are overwritten by each count call, so interleaved counts through one instance
   * would mix their numbers.
   */
  private WordCounterStrategy strategy;

  public WordCounterImpl(WordCounterStrategy strategy) {
    this.strategy = strategy;
  }

  @Override
  public WordCountInfoBean count(XliffParagraphHolder holder) {

    int totalTagCount = 0;
    int totalCharCount = 0;
    int totalFarEastCharCount = 0;
    int totalWordCount = 0;
    int totalWordNumericCount = 0;
    int totalWordAlphaNumericCount = 0;
    int totalNonWordCount = 0;
    int totalHiddenTagCount = 0;
    int totalHiddenCharCount = 0;
    int totalHiddenFarEastCharCount = 0;
    int totalHiddenWordCount = 0;
    int totalHiddenWordNumericCount = 0;
    int totalHiddenWordAlphaNumericCount = 0;
    int totalHiddenNonWordCount = 0;

    XliffParagraph paragraph = holder.getParagraph();

    // Raw iterator, so each element is cast to XliffSegment; any other element type throws
    // ClassCastException.
    Iterator iterator = paragraph.getSegmentsIterator().iterator();
    while (iterator.hasNext()) {
      XliffSegment segment = (XliffSegment) iterator.next();
      // Resets and refills the strategy's tallies for this one segment, so the getters below must
      // be read before the next pass overwrites them.
      getStrategy().count(XliffUtils.getContentAsList(segment.getSource()));

      totalTagCount += getStrategy().getTagCount();
      totalCharCount += getStrategy().getCharCount();
      totalFarEastCharCount += getStrategy().getFarEastCharCount();
      totalWordCount += getStrategy().getWordCount();
      totalWordNumericCount += getStrategy().getWordNumericCount();
      totalWordAlphaNumericCount += getStrategy().getWordAlphaNumericCount();
      totalNonWordCount += getStrategy().getNonWordCount();

      // Hidden segments are counted in both sets, so the hidden figures are a subset of the
      // totals. Example: a visible segment of 3 words and a hidden one of 2 give wordCount 5 and
      // hiddenWordCount 2.
      if (segment.isHidden()) {
        totalHiddenTagCount += getStrategy().getTagCount();
        totalHiddenCharCount += getStrategy().getCharCount();
        totalHiddenFarEastCharCount += getStrategy().getFarEastCharCount();
        totalHiddenWordCount += getStrategy().getWordCount();
        totalHiddenWordNumericCount += getStrategy().getWordNumericCount();
        totalHiddenWordAlphaNumericCount += getStrategy().getWordAlphaNumericCount();
        totalHiddenNonWordCount += getStrategy().getNonWordCount();
      }

      // Each segment stores its own word count, not the running total.
      segment.setWordCount(getStrategy().getWordCount());
    }

    // A paragraph with no segments yields a bean with every total set to 0.
    WordCountInfoBean result = new WordCountInfoBean();

    result.setTagCount(totalTagCount);
    result.setCharCount(totalCharCount);
    result.setFarEastCharCount(totalFarEastCharCount);
    result.setWordCount(totalWordCount);
    result.setWordNumericCount(totalWordNumericCount);
    result.setWordAlphaNumericCount(totalWordAlphaNumericCount);
    result.setNonWordCount(totalNonWordCount);

    result.setHiddenTagCount(totalHiddenTagCount);
    result.setHiddenCharCount(totalHiddenCharCount);
    result.setHiddenFarEastCharCount(totalHiddenFarEastCharCount);
    result.setHiddenNonWordCount(totalHiddenNonWordCount);
    result.setHiddenWordCount(totalHiddenWordCount);
    result.setHiddenWordAlphaNumericCount(totalHiddenWordAlphaNumericCount);
    result.setHiddenWordNumericCount(totalHiddenWordNumericCount);

    return result;
  }

  @Override
  public WordCountInfoBean count(XliffSegment segment) {
    getStrategy().count(XliffUtils.getContentAsList(segment.getSource()));

    WordCountInfoBean result = new WordCountInfoBean();

    result.setTagCount(getStrategy().getTagCount());
    result.setCharCount(getStrategy().getCharCount());
    result.setFarEastCharCount(getStrategy().getFarEastCharCount());
    result.setWordCount(getStrategy().getWordCount());
    result.setWordNumericCount(getStrategy().getWordNumericCount());
    result.setWordAlphaNumericCount(getStrategy().getWordAlphaNumericCount());
    result.setNonWordCount(getStrategy().getNonWordCount());

    // For a hidden segment the same figures go into the hidden fields as well, so hidden equals
    // ordinary; for a visible one they are not set here.
    if (segment.isHidden()) {
      updateHiddenCounts(result);
    }

    // Token types come from the strategy's last count; strategies that keep the interface default
    // give an empty list.
    result.setSegmentTokens(getStrategy().getTokenTypes());

    segment.setWordCount(getStrategy().getWordCount());

    return result;
  }

  @Override
  public WordCountInfoBean countTarget(XliffSegment segment) {
    // Counts the target instead of the source; unlike count(XliffSegment), it neither stores a
    // word count on the segment nor records token types.
    getStrategy().count(XliffUtils.getContentAsList(segment.getTarget()));

    WordCountInfoBean result = new WordCountInfoBean();

    result.setTagCount(getStrategy().getTagCount());
    result.setCharCount(getStrategy().getCharCount());
    result.setFarEastCharCount(getStrategy().getFarEastCharCount());
    result.setWordCount(getStrategy().getWordCount());
    result.setWordNumericCount(getStrategy().getWordNumericCount());
    result.setWordAlphaNumericCount(getStrategy().getWordAlphaNumericCount());
    result.setNonWordCount(getStrategy().getNonWordCount());

    if (segment.isHidden()) {
      updateHiddenCounts(result);
    }

    return result;
  }

  @Override
  public WordCounterStrategy getStrategy() {
    return strategy;
  }

  /**
   * A new strategy affects only later count calls; beans already returned keep their numbers.
   */
  public void setStrategy(WordCounterStrategy strategy) {
    this.strategy = strategy;
  }

  /**
   * Reads the strategy's current tallies, so it has to run right after a count of the same
   * segment.
   */
  private void updateHiddenCounts(WordCountInfoBean result) {
    result.setHiddenTagCount(getStrategy().getTagCount());
    result.setHiddenCharCount(getStrategy().getCharCount());
    result.setHiddenFarEastCharCount(getStrategy().getFarEastCharCount());
    result.setHiddenWordCount(getStrategy().getWordCount());
    result.setHiddenWordNumericCount(getStrategy().getWordNumericCount());
    result.setHiddenWordAlphaNumericCount(getStrategy().getWordAlphaNumericCount());
    result.setHiddenNonWordCount(getStrategy().getNonWordCount());
  }
}
