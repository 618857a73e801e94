/*
 * Marks a revision as a TargetXliffRevisions without adding state or behavior; the constructor
 * passes all twelve arguments to Revision unchanged and in the same order.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class TargetXliffRevisions extends Revision {

	public TargetXliffRevisions(String phaseName, XliffReview review, XliffScore score, XliffSource source,
			XliffTargetStateQualifierEnum stateQualifier, XliffSegmentEditStatus xliffSegmentState, int sourceWordCount,
			XliffTarget target, long timestamp, String username, long editionTime, XliffTargetStateEnum targetState) {
		// Order matters: phaseName and username are both Strings, and timestamp and editionTime
		// are both longs, so swapping either pair still compiles.
		super(phaseName, review, score, source, stateQualifier, xliffSegmentState, sourceWordCount, target, timestamp,
				username, editionTime, targetState);
	}

}
