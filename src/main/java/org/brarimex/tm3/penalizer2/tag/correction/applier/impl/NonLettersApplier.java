/*
 * Rebuilds match source and target text around the query's tags, placing each tag at the character
 * offset it had in the tag-free query. setQuerySource must run before apply. correct() first
 * returns the query source itself when its stripped form equals the match ignoring case. Otherwise
 * correctTags lays out leading tags, tags inside the clean match text, then any tags left, in that
 * order, using tag index counters passed from one step to the next. The query tags themselves are
 * reported as the new target tags.
 */
package org.brarimex.tm3.penalizer2.tag.correction.applier.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.parser.util.XmlSpecialCharsChecker;

public class NonLettersApplier extends AbstractCorrectionRuleApplier {
  /**
   * One static instance is shared by every NonLettersApplier; getCurrentPosition() is read right
   * after processForward in the same step.
   */
  private static final XmlSpecialCharsChecker CHECKER = new XmlSpecialCharsChecker();
  private List<Tag> _newTargetTags;
  private String _querySource;

  private String _querySourceWithoutTags = null;

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
      List<Tag> matchTargetTags) {
    _newTargetTags = queryTags;
    // Recomputed on every apply, so the null check in createQuerySourceWithoutTags finds it
    // already set.
    _querySourceWithoutTags = removeAllContent(getQuerySource(), queryTags);

    setCorrectedSource(correct(matchSource, queryTags, matchSourceTags));
    setCorrectedTarget(correct(matchTarget, queryTags, matchTargetTags));
  }

  @Override
  public void apply(String matchSource, String matchTarget, List<Tag> queryTags, List<Tag> matchSourceTags,
      List<Tag> matchTargetTags, Locale locale) {
    setTargetLanguage(locale);
    apply(matchSource, matchTarget, queryTags, matchSourceTags, matchTargetTags);

  }

  @Override
  public List<Tag> getNewTargetTags() {
    return _newTargetTags;
  }

  /**
   * Must be called before apply, since every step reads the query text through getQuerySource().
   */
  public void setQuerySource(String querySource) {
    _querySource = querySource;
  }

  /**
   * Copies query text and tags from the start while only whitespace lies before each tag,
   * returning how many tags it consumed. For query "  <a/>Hi<b/>" with positions [2, 8], "  " and
   * <a/> are copied, then "Hi" is not whitespace, so it returns 1.
   */
  private int addAtBeginning(StringBuilder builder, List<Tag> queryTags, List<Integer> tagPositions) {
    int queryLength = 0;
    int tagIndex = 0;
    if (queryTags.size() > 0) {
      for (tagIndex = 0; tagIndex < queryTags.size(); tagIndex++) {
        Integer position = tagPositions.get(tagIndex);
        // An out-of-order or out-of-range position stops the leading run rather than throwing from
        // substring.
        if (checkOffset(queryLength, position, getQuerySource().length())) {
          String between = getQuerySource().substring(queryLength, position);
          if (getWWS(between).length() != 0) {
            break;
          }
          builder.append(between);
          queryLength += between.length();
          Tag tag = queryTags.get(tagIndex);
          builder.append(tag.getContent());
          queryLength += tag.getContent().length();
        } else {
          break;
        }
      }
    }
    return tagIndex;
  }

  /**
   * The first remaining tag is appended bare; each later one is appended with its before and after
   * text around it.
   */
  private void addAtEnd(StringBuilder builder, int index, List<Tag> queryTags) {
    if (index < queryTags.size()) {
      for (int i = index; i < queryTags.size(); i++) {
        Tag t = queryTags.get(i);
        if (i > index) {
          builder.append(t.getBeforeTag());
          builder.append(t.getContent());
          builder.append(t.getAfterTag());
        } else {
          builder.append(t.getContent());
        }

      }
    }
  }

  /**
   * Walks the clean match one character at a time, inserting before it every remaining tag whose
   * clean-text position equals the count of characters seen so far. Tags whose position lies past
   * the match's end stay for addAtEnd.
   */
  private int addInMiddleOfText(int tagIndex, String cleanMatch, StringBuilder builder, List<Tag> queryTags) {
    List<Integer> tagPositions = getTagPositionsInCleanText(tagIndex, queryTags);
    char[] matchChars = cleanMatch.toCharArray();
    int charCount = 0;
    for (int i = 0; i < matchChars.length; i++) {
      // frequency lets several tags share one position: with positions [5, 5], both tags go in
      // before the sixth character.
      for (int n = Collections.frequency(tagPositions, charCount); n > 0 && tagIndex < queryTags.size(); n--) {
        builder.append(queryTags.get(tagIndex).getContent());
        tagIndex++;
      }
      charCount++;
      char c = matchChars[i];
      // When processForward accepts what follows an '&', characters from the '&' up to
      // getCurrentPosition() are copied in one step, so charCount advances only once for that
      // whole run.
      if (CHECKER.isAmp(c)) {
        if (CHECKER.processForward(matchChars, i + 1)) {
          if (matchChars.length > CHECKER.getCurrentPosition() - 1) {
            for (; i < CHECKER.getCurrentPosition(); i++) {
              builder.append(matchChars[i]);
            }
            // Offsets the outer loop's increment so that the next pass starts exactly at
            // getCurrentPosition().
            i--;
          }
        } else {
          builder.append(c);
        }
      } else {
        builder.append(c);
      }

    }
    return tagIndex;
  }

  /**
   * True only for 0 <= start <= end <= textLength, the range substring accepts.
   */
  private boolean checkOffset(int start, int end, int textLength) {
    return start >= 0 && end >= 0 && start <= textLength && end <= textLength && start <= end;
  }

  private String correct(String match, List<Tag> queryTags, List<Tag> matchTags) {
    createQuerySourceWithoutTags(queryTags);
    // The raw match, tags included, is compared, so this shortcut applies only when the match text
    // equals the stripped query ignoring case.
    if (getQuerySourceWithoutTags().equalsIgnoreCase(match)) {
      return getQuerySource();
    }
    return correctTags(match, queryTags, matchTags);
  }

  private String correctTags(String match, List<Tag> queryTags, List<Tag> matchTags) {
    String cleanMatch = removeAllContent(match, matchTags);
    List<Integer> queryTagPositions = new ArrayList<>(queryTags.size());
    Tag t;
    int tagPosition;
    for (Iterator<Tag> i = queryTags.iterator(); i.hasNext();) {
      t = i.next();
      // indexOf finds the first occurrence, so repeated tag content maps to the first spot; tags
      // not found add no position.
      tagPosition = getQuerySource().indexOf(t.getContent());
      if (tagPosition > -1) {
        queryTagPositions.add(tagPosition);
      }
    }
    StringBuilder builder = new StringBuilder();
    int tagIndex = addAtBeginning(builder, queryTags, queryTagPositions);

    tagIndex = addInMiddleOfText(tagIndex, cleanMatch, builder, queryTags);

    addAtEnd(builder, tagIndex, queryTags);

    return builder.toString();
  }

  private void createQuerySourceWithoutTags(List<Tag> queryTags) {
    if (getQuerySourceWithoutTags() == null) {
      _querySourceWithoutTags = removeAllContent(getQuerySource(), queryTags);
    }
  }

  // end index should EXCLUDE all tags which are at the end of query source
  private int getEndIndex(List<Tag> queryTags) {
    // Counts tags back from the last one while each ends flush with the query end or the trailing
    // run already counted, with only whitespace between, and returns the index of the first such
    // trailing tag. For "Hi<b/> <c/>", <c/> ends at 11, then <b/> ends at 6 with " " between, so
    // it returns 0.
    int i = 0;
    int previousLength = 0;
    for (; i < queryTags.size(); i++) {
      Tag t = queryTags.get(queryTags.size() - i - 1);
      int tagPosition = getQuerySource().indexOf(t.getContent());
      if (tagPosition >= 0) {
        if (checkOffset(tagPosition + t.getContent().length(), getQuerySource().length() - previousLength,
            getQuerySource().length())) {
          String between = getQuerySource().substring(tagPosition + t.getContent().length(),
              getQuerySource().length() - previousLength);
          if (getWWS(between).length() > 0) {
            break;
          }
          previousLength += between.length();
          // A tag found earlier in the text by indexOf fails this check and ends the trailing run.
          if (tagPosition + t.getContent().length() + previousLength == getQuerySource().length()) {
            previousLength += t.getContent().length();
          } else {
            break;
          }
        } else {
          break;
        }
      } else {
        break;
      }

    }

    return queryTags.size() - i;
  }

  private String getQuerySource() {
    return _querySource;
  }

  private String getQuerySourceWithoutTags() {
    return _querySourceWithoutTags;
  }

  /**
   * Positions are raw query offsets minus the tag content before them. For "<a/>Hi<b/>there" with
   * beginIndex 1, the start length is 4, so <b/> at 6 maps to clean position 2.
   */
  private List<Integer> getTagPositionsInCleanText(int beginIndex, List<Tag> queryTags) {
    List<Integer> positions = new ArrayList<Integer>();

    int endIndex = getEndIndex(queryTags);

    if (beginIndex < endIndex) {
      int tagPosition;
      // With beginIndex above 0, the start length is the end offset of the last leading tag;
      // otherwise counting starts at 0.
      Tag t = queryTags.get(((beginIndex > 0) ? beginIndex - 1 : beginIndex));
      tagPosition = getQuerySource().indexOf(t.getContent());
      if (tagPosition > -1) {
        int length = (beginIndex > 0) ? tagPosition + t.getContent().length() : 0;
        for (int i = beginIndex; i < endIndex; i++) {
          t = queryTags.get(i);
          tagPosition = getQuerySource().indexOf(t.getContent());
          if (tagPosition > -1) {
            positions.add(tagPosition - length);
          }
          length += t.getContent().length();
        }
      }
    }
    return positions;
  }

  /**
   * Drops every character isWhiteSpace accepts; an empty result means the input held only
   * whitespace.
   */
  private String getWWS(String text) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (isWhiteSpace(c) == false) {
        builder.append(text.charAt(i));
      }
    }
    return builder.toString();
  }
}
