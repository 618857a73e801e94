/*
 * Revision whose score and state qualifier prefer the values carried on its target over those
 * given at construction, and whose target state is always null. Because
 * MeasuredSegmentDataProvider reads the state qualifier through the Revision getter, the target's
 * qualifier decides whether such a revision counts as measured.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class ReviewXliffRevision extends Revision {

  public ReviewXliffRevision(String phaseName, XliffReview review, XliffScore score, XliffSource source,
      XliffTargetStateQualifierEnum stateQualifier, XliffSegmentEditStatus editStatus, int sourceWordCount,
      XliffTarget target, long timestamp, String username, long editingTime) {
    super(phaseName, review, score, source, stateQualifier, editStatus, sourceWordCount, target, timestamp, username,
        editingTime, null);
  }

  @Override
  public XliffScore getScore() {
    // The target's score replaces the stored one only when it exists and its value is not -1; in
    // all other cases the constructor's score is returned.
    XliffScore score = super.getScore();

    if (getTarget() != null) {
      XliffScore targetScore = getTarget().getScore();

      if (targetScore != null && targetScore.getValue() != -1) {
        score = targetScore;
      }
    }

    return score;
  }

  @Override
  public XliffTargetStateQualifierEnum getStateQualifier() {
    // A non-null qualifier on the target wins; otherwise the value given at construction is
    // returned.
    XliffTargetStateQualifierEnum stateQualifier = super.getStateQualifier();

    if (getTarget() != null && getTarget().getStateQualifier() != null) {
      stateQualifier = getTarget().getStateQualifier();
    }

    return stateQualifier;
  }
}
