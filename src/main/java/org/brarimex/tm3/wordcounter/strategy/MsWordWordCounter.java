/*
 * Counts words in one pass over a segment's flattened text, using a character-by-character state
 * machine. count zeroes all tallies, joins the text with placeable equivalent text, counts
 * placeables as tags, and calls countText. A word ends at whitespace or where the text switches
 * between far-east and other characters, and each far-east character is a word of its own.
 * Finished words are also sorted into numeric, alphanumeric or non-word tallies, which are all
 * included in wordCount.
 */
package org.brarimex.tm3.wordcounter.strategy;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.tm3.wordcounter.WordCounterStrategy;

public class MsWordWordCounter implements WordCounterStrategy {

  private StringBuilder _builder;
  private int charCount;
  private int farEastCharCount;
  private int nonWordCount;

  private int tagCount;
  private int wordAlphaNumericCount;
  private int wordCount;
  private int wordNumericCount;

  public MsWordWordCounter(Locale locale, Configuration config) {
    super();

    _builder = new StringBuilder();

    setConfiguration(config);
  }

  @Override
  public void count(List<TextHolder> segment) {
    reset();

    // countText only adds to the tallies, so calling it directly without this reset adds to the
    // previous segment's numbers.
    countSegment(segment);
  }

  @Override
  public void countText(String text) {

    boolean inWord = false;
    boolean inAsianWord = false;
    boolean inAlphaNumeric = false;
    boolean inNumeric = false;

    StringBuffer word = new StringBuffer();

    int max = text.length();

    for (int i = 0; i < max; i++) {
      final char ch = text.charAt(i);
      // Spaces are left out of charCount and end the current word.
      final boolean isSpace = Character.isSpaceChar(ch) || ch == '\u00a0';
      final boolean isLetter = Character.isLetter(ch);
      final boolean isDigit = Character.isDigit(ch);
      final boolean isFarEast = Text.isFarEastChar(ch);

      if (!isSpace) {
        charCount++;
      }

      if (isFarEast) {
        farEastCharCount++;
      }

      // Crossing between a far-east run and other text closes the open word before this character
      // starts a new one; for example, "ab日" closes "ab" here and counts 日 at the end, giving 2
      // words.
      if (inAsianWord && !isFarEast || inWord && !inAsianWord && isFarEast) {
        wordCount++;

        nonWordCount += countNonWord(word);

        if (inAlphaNumeric) {
          wordAlphaNumericCount++;
        }
        if (inNumeric) {
          wordNumericCount++;
        }

        inWord = inAsianWord = inAlphaNumeric = inNumeric = false;
      }

      if (inWord) {
        word.append(ch);

        // Inside a number, '.', ',' and ':' stay part of it, so "1.5" is one numeric word.
        if (inNumeric && (ch == '.' || ch == ',' || ch == ':')) {
          // Separators inside a number don't end the word
        } else if (inAsianWord) {
          // Each far-east character after the first of a run adds a word here, and the run's first
          // character is counted when the run closes; so "日本" gives 2 words.
          wordCount++;
        } else if (!isSpace) {
          if (isLetter) {
            // A letter after digits, as in "1a", makes the word alphanumeric.
            if (inNumeric) {
              inNumeric = false;
              inAlphaNumeric = true;
            }
          } else if (isDigit) {
            if (!inNumeric) {
              inNumeric = false;
              inAlphaNumeric = true;
            }
          }
        } else {
          // Whitespace closes a word. Example: "ab 12" closes "ab" here and "12" at the end,
          // giving wordCount 2, wordNumericCount 1 and charCount 4.
          wordCount++;

          nonWordCount += countNonWord(word);

          if (inAlphaNumeric) {
            wordAlphaNumericCount++;
          }
          if (inNumeric) {
            wordNumericCount++;
          }

          inWord = inAsianWord = inAlphaNumeric = inNumeric = false;
        }
      } else {
        // Outside a word, only a non-space character opens one; a digit marks it numeric and a
        // far-east character starts a run of one-character words.
        if (!isSpace) {
          inWord = true;
          word.append(ch);
        }

        if (isDigit) {
          inNumeric = true;
        }

        if (isFarEast) {
          inAsianWord = true;
        }
      }
    }

    // Closes the word still open at the end of the text.
    if (inWord) {
      wordCount++;
      nonWordCount += countNonWord(word);
    }

    if (inAlphaNumeric) {
      wordAlphaNumericCount++;
    }

    if (inNumeric) {
      wordNumericCount++;
    }
  }

  @Override
  public int getCharCount() {
    return charCount;
  }

  @Override
  public int getFarEastCharCount() {
    return farEastCharCount;
  }

  @Override
  public int getNonWordCount() {
    return nonWordCount;
  }

  @Override
  public int getTagCount() {
    return tagCount;
  }

  @Override
  public String getType() {
    return "word";
  }

  @Override
  public int getWordAlphaNumericCount() {
    return wordAlphaNumericCount;
  }

  @Override
  public int getWordCount() {
    return wordCount;
  }

  @Override
  public int getWordNumericCount() {
    return wordNumericCount;
  }

  @Override
  public void reset() {
    wordCount = 0;
    wordNumericCount = 0;
    wordAlphaNumericCount = 0;
    nonWordCount = 0;

    charCount = 0;
    farEastCharCount = 0;
    tagCount = 0;
  }

  @Override
  public void setConfiguration(Configuration config) {
    // This strategy has no configuration.

  }

  private int countNonWord(StringBuffer word) {

    // Returns 1 for a word with non-blank content but no letter or digit, such as "--", and 0
    // otherwise; the buffer is cleared in both cases so the next word starts empty.
    int result = 1;
    
    if (!StringUtils.isBlank(word.toString())) {

      int max = word.length();

      for (int i = 0; i < max; i++) {

        final char ch = word.charAt(i);

        if (Character.isLetterOrDigit(ch)) {
          result = 0;
          break;
        }
      }
    } else {
      result = 0;
    }

    word.setLength(0);

    return result;
  }

  private void countSegment(List<TextHolder> segment) {
    // The builder belongs to the instance and is cleared here for each segment.
    _builder.setLength(0);
    for (TextHolder obj : segment) {
      if (obj instanceof TypedPlaceable) {
        TypedPlaceable tag = (TypedPlaceable) obj;
        if (StringUtils.isNotEmpty(tag.getEquivText())) {
          _builder.append(tag.getEquivText());
        }
        // Only the tag's equivalent text is counted
        tagCount++;
      } else {
        _builder.append(obj.getText());
      }
    }
    countText(_builder.toString());
  }
}
