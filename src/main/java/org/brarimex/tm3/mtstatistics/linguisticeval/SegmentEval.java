/*
 * Holds one segment's scoring: the earlier and current target text, their word-level diffs, the
 * character-level diffs of each substituted word, and a counter plus a list of hit strings per
 * category. Callers bump a counter and record a hit with separate calls, so they must be made
 * together to keep the two in step. FileEval reads only the counters; the hit lists appear only in
 * the verbose text form.
 */
package org.brarimex.tm3.mtstatistics.linguisticeval;

import java.util.LinkedList;
import java.util.List;

import org.brarimex.foundation3.core.diff.DiffMatchPatch2.Diff;

public class SegmentEval {
  private final static char[] blanks = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
                                        ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
                                        ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
  private final static String EOL = System.getProperty("line.separator");

  String segId;
  private String previousTarget;
  private String target;
  /**
   * Replaced by the constructor argument, which may be null; the scoring loop checks for null
   * before using it.
   */
  private List<Diff> wordDiffs = new LinkedList<Diff>();
  /**
   * One entry is added for each word substitution whose character diff is not empty.
   */
  private List<List<Diff>> wordCharacterDiffs = new LinkedList<List<Diff>>();
  private List<String> grammarHits = new LinkedList<String>();
  private List<String> spellingHits = new LinkedList<String>();
  private List<String> capsHits = new LinkedList<String>();
  private List<String> terminologyHits = new LinkedList<String>();
  private List<String> styleHits = new LinkedList<String>();

  /**
   * These counters start at zero and only ever increase; FileEval sums them when the segment is
   * added.
   */
  private int grammatical = 0;
  private int spelling = 0;
  private int capitalization = 0;
  private int terminology = 0;
  private int style = 0;

  public SegmentEval(String segId, String previousTarget, String target, List<Diff> wordDiffs) {
    this.segId = segId;
    this.previousTarget = previousTarget;
    this.target = target;
    this.wordDiffs = wordDiffs;
  }

  public String getPreviousTarget() {
    return previousTarget;
  }

  public String getTarget() {
    return target;
  }

  public List<Diff> getWordDiffs() {
    return wordDiffs;
  }

  public List<List<Diff>> getWordCharacterDiffs() {
    return wordCharacterDiffs;
  }

  /**
   * Appends the list as given, without copying it.
   */
  public void addWordCharacterDiff(List<Diff> wordCharacterDiff) {
    this.wordCharacterDiffs.add(wordCharacterDiff);
  }

  public int getGrammatical() {
    return grammatical;
  }

  public void incrementGrammatical() {
    this.grammatical++;
  }

  /**
   * Keeps every hit, including repeats, so the list can hold duplicate strings.
   */
  public void addGammarHit(String hit) {
    grammarHits.add(hit);
  }

  /**
   * Returns the live list, not a copy, so changes made by the caller show up in this object.
   */
  public List<String> getGammarHits() {
    return grammarHits;
  }

  public int getSpelling() {
    return spelling;
  }

  public void incrementSpelling() {
    this.spelling++;
  }

  public void addSpellingHit(String hit) {
    spellingHits.add(hit);
  }

  public List<String> getSpellingHits() {
    return spellingHits;
  }

  public int getCapitalization() {
    return capitalization;
  }

  public void incrementCapitalization() {
    this.capitalization++;
  }

  public void addCapitalizationHit(String hit) {
    capsHits.add(hit);
  }

  public List<String> getCapitalizationHits() {
    return capsHits;
  }

  public int getTerminology() {
    return terminology;
  }

  public void incrementTerminology() {
    this.terminology++;
  }

  public void addTerminologyHit(String hit) {
    terminologyHits.add(hit);
  }

  public List<String> getTerminologyHits() {
    return terminologyHits;
  }

  public int getStyle() {
    return style;
  }

  public void incrementStyle() {
    this.style++;
  }

  public void addStyleHit(String hit) {
    styleHits.add(hit);
  }

  public List<String> getStyleHits() {
    return styleHits;
  }

  /**
   * Requires the width to be at least the number of digits and the difference to be no more than
   * 51, since the padding comes from blanks.
   */
  private String getPaddedNumber(int num, int width) {
    String number = String.valueOf(num);
    return new String(blanks, 0, width - number.length()) + number;
  }

  private String getPaddedString(String str, int width) {
    // For example, "segId = " (8 chars) at width 18 gets 10 leading spaces, so all labels end in
    // the same column.
    return new String(blanks, 0, width - str.length()) + str;
  }

  @Override
  public String toString() {
    return (toString(false));
  }

  public String toStringVerbose() {
    return (toString(true));
  }

  /**
   * Prints the id, both texts and the word diffs, then each category count; in verbose mode, each
   * recorded hit for a category is listed under its count with a right-aligned ": " prefix. A null
   * wordDiffs is printed as "null".
   */
  private String toString(boolean verbose) {
    int pad = 18;

    StringBuffer sb = new StringBuffer();
    sb.append(getPaddedString("segId = ", pad) + segId + EOL);
    sb.append(getPaddedString("previous = ", pad) + previousTarget + EOL);
    sb.append(getPaddedString("current = ", pad) + target + EOL);
    sb.append(getPaddedString("wordDiff = ", pad) + wordDiffs + EOL);

    sb.append(getPaddedString("grammatical = ", pad) + grammatical + EOL);
    if (verbose) {
      for (String hit : getGammarHits()) {
        sb.append(getPaddedString(": ", pad) + hit + EOL);
      }
    }
    sb.append(getPaddedString("spelling = ", pad) + spelling + EOL);
    if (verbose) {
      for (String hit : getSpellingHits()) {
        sb.append(getPaddedString(": ", pad) + hit + EOL);
      }
    }
    sb.append(getPaddedString("capitalization = ", pad) + capitalization + EOL);
    if (verbose) {
      for (String hit : getCapitalizationHits()) {
        sb.append(getPaddedString(": ", pad) + hit + EOL);
      }
    }

    sb.append(getPaddedString("terminology = ", pad) + terminology + EOL);
    if (verbose) {
      for (String hit : getTerminologyHits()) {
        sb.append(getPaddedString(": ", pad) + hit + EOL);
      }
    }

    sb.append(getPaddedString("style = ", pad) + style + EOL);
    if (verbose) {
      for (String hit : getStyleHits()) {
        sb.append(getPaddedString(": ", pad) + hit + EOL);
      }
    }
    return sb.toString();
  }
}
