/*
 * Wraps highlighted spans of a source and a target string in marker strings supplied by the
 * caller, picking the pair of markers from each span's match type. The two-string method formats
 * each side separately through the single-string method. That method walks the highlight list in
 * order, copies the plain text before each span and then the marked span, and keeps an offset of
 * how far into the string it has written.
 */
package org.brarimex.tm3.commonlayer.util.highlight;

import java.util.Iterator;
import java.util.List;

import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.transcheck.TermHighlightData;

public class HighlightFormatter {

  public static String[] injectHighlightFormatting(String source, String target, List<TermHighlightData> srcHighlights,
      List<TermHighlightData> trgHighlights, String hiMatchStart, String hiMatchEnd, String fuzzyMatchStart,
      String fuzzyMatchEnd, String noHiMatchStart, String noHiMatchEnd, String noFuzzyMatchStart,
      String noFuzzyMatchEnd) {

    // Index 0 holds the formatted source and index 1 the formatted target.
    String[] result = new String[2];

    result[0] = injectHighlightFormatting(source, srcHighlights, hiMatchStart, hiMatchEnd, fuzzyMatchStart,
        fuzzyMatchEnd, noHiMatchStart, noHiMatchEnd, noFuzzyMatchStart, noFuzzyMatchEnd);

    result[1] = injectHighlightFormatting(target, trgHighlights, hiMatchStart, hiMatchEnd, fuzzyMatchStart,
        fuzzyMatchEnd, noHiMatchStart, noHiMatchEnd, noFuzzyMatchStart, noFuzzyMatchEnd);

    return result;
  }

  /**
   * Highlights must be sorted by offset, since a hit that starts before the end of the last
   * written span is dropped whole. For example, on "abcdefgh" with spans (0,5) and then (3,4), the
   * first span is marked and the second is skipped because 3 < 5.
   */
  public static String injectHighlightFormatting(String str, List<TermHighlightData> highlights, String hiMatchStart,
      String hiMatchEnd, String fuzzyMatchStart, String fuzzyMatchEnd, String noHiMatchStart, String noHiMatchEnd,
      String noFuzzyMatchStart, String noFuzzyMatchEnd) {

    StringBuffer sb = new StringBuffer();

    int strOffset = 0;

    Iterator<TermHighlightData> it = highlights.iterator();
    while (it.hasNext()) {
      TermHighlightData hi = it.next();
      HighlightedTermType type = hi.getType();
      HitPosition hiPosiion = hi.getPosition();
      // skip hits that overlap an already formatted one
      if (hiPosiion.getOffset() < strOffset) {
        continue;
      }
      // Copies the unmarked text between the previous span and this one.
      sb.append(str, strOffset, hiPosiion.getOffset());

      strOffset = hiPosiion.getOffset();

      switch (type) {
      case EXACT:
        sb.append(hiMatchStart);
        sb.append(str, strOffset, strOffset + hiPosiion.getLength());
        sb.append(hiMatchEnd);
        break;
      case FUZZY:
        sb.append(fuzzyMatchStart);
        sb.append(str, strOffset, strOffset + hiPosiion.getLength());
        sb.append(fuzzyMatchEnd);
        break;
      case FUZZY_NO_MATCH:
        sb.append(noFuzzyMatchStart);
        sb.append(str, strOffset, strOffset + hiPosiion.getLength());
        sb.append(noFuzzyMatchEnd);
        break;
      case EXACT_NO_MATCH:
        sb.append(noHiMatchStart);
        sb.append(str, strOffset, strOffset + hiPosiion.getLength());
        sb.append(noHiMatchEnd);
        break;
      // Types without their own markers keep the span text but get no markers.
      default:
        sb.append(str, strOffset, strOffset + hiPosiion.getLength());
      }
      // Moving the offset past the span is what lets the overlap check skip later hits that start
      // inside it.
      strOffset = hiPosiion.getOffset() + hiPosiion.getLength();
    }

    // Appends the text after the last span, so an empty highlight list returns the whole string
    // unchanged.
    if (strOffset < str.length()) {
      sb.append(str.substring(strOffset));
    }
    return sb.toString();
  }

}
