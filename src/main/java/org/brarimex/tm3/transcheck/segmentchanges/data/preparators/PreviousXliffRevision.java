/*
 * Revision subtype that adds no behaviour: every value, including the target state, goes unchanged
 * to Revision. Unlike ReviewXliffRevision it does not override the score or the state qualifier,
 * and it accepts a real target state.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class PreviousXliffRevision extends Revision {

  public PreviousXliffRevision(String phaseName, XliffReview review, XliffScore score, XliffSource source,
      XliffTargetStateQualifierEnum stateQualifier, XliffSegmentEditStatus editStatus, int sourceWordCount,
      XliffTarget target, long timestamp, String username, long editingTime, XliffTargetStateEnum targetState) {
    // Arguments are forwarded in the same order as the parameter list.
    super(phaseName, review, score, source, stateQualifier, editStatus, sourceWordCount, target, timestamp, username,
        editingTime, targetState);
  }

}
