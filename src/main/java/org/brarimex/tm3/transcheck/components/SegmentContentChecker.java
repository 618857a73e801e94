package org.brarimex.tm3.transcheck.components;

import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;

/**
 * Holds checks on the content of a single XLIFF segment; methods throw IllegalArgumentException
 * when given a null segment.
 */
public class SegmentContentChecker {

    protected static final String SEGMENT_MUST_NOT_BE_NULL = "Segment must not be null!";

    /**
     * Checks if the target XLIFF content matches the first entry in {@link XliffSegment#getTargetRevisions()}
     *
     * @param segment processed segment
     * @return {@code true} if the content matches or the segment has no target, {@code false} otherwise
     */
    protected boolean isTargetContentUnedited(XliffSegment segment) {
        checkSegment(segment);
        // Stays false when the segment has a target but no revisions, so an unrevised target never
        // counts as unedited.
        boolean equalContent = false;
        XliffTarget target = segment.getTarget();
        if (target == null) {
            // A segment with no target has nothing that could have been edited, so it counts as
            // unedited.
            equalContent = true;
        } else {
            List<XliffAltTranslation> targetRevisions = segment.getTargetRevisions();
            // The revision list is assumed non-null; only an empty list is handled here.
            if (!targetRevisions.isEmpty()) {
                XliffTarget lastAltTarget = targetRevisions.get(0).getTarget();
                // Entry 0 is the revision compared against; the match is on the XLIFF content
                // string only, via equals.
                equalContent = target.getXliffContent().equals(lastAltTarget.getXliffContent());
            }
        }
        return equalContent;
    }

    private void checkSegment(XliffSegment segment) {
        if (segment == null) {
            throw new IllegalArgumentException(SEGMENT_MUST_NOT_BE_NULL);
        }
    }

}
