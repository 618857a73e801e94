package org.brarimex.tm3.mtstatistics.linguisticeval;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2.Diff;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public class Utils {

  /**
   * Use to sort a collections of previousRevisions, newest first
   */
  private static Comparator<XliffAltTranslation> s_revisionComparator = new Comparator<XliffAltTranslation>() {
    public int compare(XliffAltTranslation o1, XliffAltTranslation o2) {
      Date date1 = o1.getTimestamp();
      Date date2 = o2.getTimestamp();
      return date2.compareTo(date1);
    }
  };

  /**
   * Returns the text of the most recent revision if any, otherwise an empty string.
   */
  public static String getPreviousRevisionText(XliffSegment segment) {
    List<XliffAltTranslation> revs = segment.getAllSegmentRevision();
    // Sorts the list returned by the segment in place.
    Collections.sort(revs, s_revisionComparator);
    // An empty string means no revision exists; process then skips the segment as blank.
    return (((revs.size() > 0) ? revs.get(0).getTarget().getTextWithWhite() : ""));
  }

  /**
   * Get word-level diffs between the two translations
   */
  public static List<Diff> getWordDiffs(String orginalMtTarget, String currentTarget) {
    DiffMatchPatch2 dmp = new DiffMatchPatch2();
    return (dmp.diffMainAtWordLevel(orginalMtTarget, currentTarget));
  }

  public static List<Diff> getCharacterDiffs(String A, String B) {
    DiffMatchPatch2 dmp = new DiffMatchPatch2();
    return (dmp.diffMain(A, B));
  }
  
}
