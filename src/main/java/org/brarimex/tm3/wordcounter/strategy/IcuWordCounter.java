/*
 * Counts words by walking the boundaries of a word break iterator obtained from
 * MyBreakIteratorFactory for the icu type and the given locale. count zeroes the tallies, counts
 * placeables as tags, and passes the segment's text to countText. Each span between two boundaries
 * is classified by its first character: letter spans are words, and digit spans are words when
 * numerics are enabled. Other spans add nothing to the word or character counts. Configuration
 * keys switch numeric counting and dash splitting on or off.
 */
package org.brarimex.tm3.wordcounter.strategy;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.tm3.breakiterator.MyBreakIterator;
import org.brarimex.tm3.breakiterator.MyBreakIteratorFactory;
import org.brarimex.tm3.util.XliffHelper;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

public class IcuWordCounter implements WordCounterStrategy {

  public static final String CONFIG_COUNT_NUMERIC =
      "wordcounter.strategy.icu.countNumerics";

  public static final String CONFIG_COUNT_DASHED_TOKENS =
      "wordcounter.strategy.icu.countDashedTokens";

  private MyBreakIteratorFactory myBreakIteratorFactory =
      new MyBreakIteratorFactory();

  /**
   * Rebuilt by every setConfiguration call; setting a new factory has no effect on it until then.
   */
  private MyBreakIterator iterator = null;
  
  private Locale locale;
  private int wordCount, farEastCharCount, charCount, tagCount;
  private boolean countNumerics = true;

  /*
   * When set, letter tokens are split on dashes and each part is counted as a word
   */
  private boolean countDashedTokens = true;

  public IcuWordCounter(Locale locale, Configuration config) {

    // locale is set before setConfiguration because that method passes it to the factory.
    this.locale = locale;
    
    setConfiguration(config);

  }

  @Override
  public void setConfiguration(Configuration config) {

    iterator = getMyBreakIteratorFactory().getWordBreakIterator("icu", locale, config);

    // Both options default to true when their key is absent.
    countNumerics = config.getBoolean(CONFIG_COUNT_NUMERIC, true);
    countDashedTokens = config.getBoolean(CONFIG_COUNT_DASHED_TOKENS, true);
  }

  public void setCountNumerics(boolean countNumerics) {
    this.countNumerics = countNumerics;
  }

  public void setCountDashedTokens(boolean countDashedTokens) {
    this.countDashedTokens = countDashedTokens;
  }

  @Override
  public String getType() {
    return "icu";
  }

  @Override
  public int getCharCount() {
    return charCount;
  }

  @Override
  public int getWordCount() {
    return wordCount;
  }

  @Override
  public int getWordNumericCount() {
    return 0;
  }

  @Override
  public int getWordAlphaNumericCount() {
    return 0;
  }

  @Override
  public int getNonWordCount() {
    return 0;
  }

  @Override
  public int getFarEastCharCount() {
    return farEastCharCount;
  }

  @Override
  public int getTagCount() {
    return tagCount;
  }

  @Override
  public void reset() {
    wordCount = 0;
    charCount = 0;
    farEastCharCount = 0;
    tagCount = 0;
  }

  @Override
  public void count(List<TextHolder> segment) {

    reset();

    countTags(segment);

    countText(XliffHelper.getTextWithWhite(segment));
  }

  private void countTags(List<TextHolder> segment) {

    for (TextHolder obj : segment) {
      if (obj instanceof TypedPlaceable) {
        tagCount++;
      }
    }
  }

  @Override
  public void countText(String text) {

    iterator.setText(text);

    // Start of the first span; each loop pass then handles iStart to iEnd as one span.
    int iStart = iterator.current();

    // -1 marks the end of the break iteration
    for (int iEnd = iterator.next(); iEnd != -1; iEnd = iterator.next()) {

      final char ch = text.charAt(iStart);

      // Counts spans that start with a far-east character, not every such character, and also
      // counts spans that do not become words.
      if (Text.isFarEastChar(ch)) {
        farEastCharCount++;
      }

      if (Character.isLetter(ch)) {

        if (countDashedTokens) {
          // Example: if the iterator returns the span "well-known", it is split into "well" and
          // "known", adding 2 words and 9 characters; the dash itself is not counted.
          final String token = text.substring(iStart, iEnd);
          countDashedTokens(token);
        } else {
          wordCount++;
          // Without dash splitting, the whole span length goes into charCount, dashes included.
          charCount += iEnd - iStart;
        }

      } else if (Character.isDigit(ch) && countNumerics) {
        wordCount++;
        charCount += iEnd - iStart;
      }

      iStart = iEnd;
    }
  }

  private void countDashedTokens(final String token) {
    // split drops trailing empty strings and the loop skips inner ones, so "a--b" gives 2 words
    // and 2 characters, and "-" alone gives none.
    final String[] parts = token.split("-");
    final int max = parts.length;
    for (int i = 0; i < max; ++i) {
      String part = parts[i];
      if (part.length() > 0) {
        wordCount++;
        charCount += part.length();
      }
    }
  }

	public MyBreakIteratorFactory getMyBreakIteratorFactory() {
		return myBreakIteratorFactory;
	}

	public void setMyBreakIteratorFactory(MyBreakIteratorFactory myBreakIteratorFactory) {
		this.myBreakIteratorFactory = myBreakIteratorFactory;
	}
}
