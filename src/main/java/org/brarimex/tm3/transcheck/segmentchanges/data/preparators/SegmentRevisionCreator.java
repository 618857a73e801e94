/*
 * Builds revision objects from XLIFF segments and alt-translations: the current source, target and
 * review state of a segment, and earlier target or review entries. Missing data is replaced with
 * placeholders before construction: phase and username become "unknown", a missing score becomes a
 * score of -1, a missing state qualifier becomes NO_MATCH and a missing date becomes timestamp 0.
 * Source metadata prefers the source's own fields and falls back to the target's. The helpers hold
 * no state, so the public methods can be called in any order.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.Date;

import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class SegmentRevisionCreator {

    public SegmentRevisionCreator() {
    }

    /**
     * Unlike the other creators, returns null rather than a placeholder when the segment or its
     * review is missing. Phase, user and timestamp come from the review, while score and qualifier
     * come from the target, which may be absent; no source or target is attached.
     */
    public ReviewXliffRevision createCurrentReviewRevision(XliffSegment segment) {
        ReviewXliffRevision reviewRevision;
        if ((segment == null) || (segment.getSegmentReview() == null)) {
            reviewRevision = null;
        } else {
            XliffReview review = segment.getSegmentReview();
            XliffSegmentEditStatus editStatus = segment.getEditStatus();
            int sourceWordCount = segment.getWordCount();
            XliffTarget target = segment.getTarget();
            XliffScore score = prepareTargetScore(target);
            XliffTargetStateQualifierEnum stateQualifier = prepareTargetStateQualifier(target);
            long timestamp = prepareTimestamp(review.getTimestamp());
            String username = prepareUsername(review.getFrom());
            String phaseName = preparePhase(review.getPhaseName());
            XliffSource xliffSource = null;
            XliffTarget xliffTarget = null;
            reviewRevision = new ReviewXliffRevision(phaseName, review, score, xliffSource, stateQualifier, editStatus, sourceWordCount, xliffTarget, timestamp, username, 0);
        }
        return reviewRevision;
    }

    /**
     * The segment must be non-null. If either target or source is missing, a placeholder with
     * "unknown" phase and user, score -1 and NO_MATCH is returned, still carrying the segment's
     * source, which may be null. Otherwise timestamp, user and phase are taken from the source
     * when set and from the target otherwise.
     */
    public SourceXliffRevisions createCurrentSourceRevision(XliffSegment segment) {
        SourceXliffRevisions sourceRevision;
        if ((segment.getTarget() == null) || (segment.getSource() == null)) {
            XliffSource source = segment.getSource();
            sourceRevision = new SourceXliffRevisions("unknown", null, prepareScore(null), source, XliffTargetStateQualifierEnum.NO_MATCH, null, 0, null, 0, "unknown", 0, null);
        } else {
            XliffTarget target = segment.getTarget();
            XliffReview review = segment.getSegmentReview();
            XliffSource source = segment.getSource();
            XliffSegmentEditStatus editStatus = segment.getEditStatus();
            int sourceWordCount = segment.getWordCount();
            XliffScore score = prepareScore(target.getScore());
            XliffTargetStateEnum targetState = target.getState();
            XliffTargetStateQualifierEnum stateQualifier = prepareStateQualifier(target.getStateQualifier());
            long timestamp = extractSourceTimestamp(source, target);
            String username = extractSourceUsername(source, target);
            String phaseName = extractSourcePhaseName(source, target);
            sourceRevision = new SourceXliffRevisions(phaseName, review, score, source, stateQualifier, editStatus, sourceWordCount, target, timestamp, username, 0, targetState);
        }
        return sourceRevision;
    }

    /**
     * A null segment or a missing target gives a placeholder with no source or target. Otherwise
     * metadata comes from the target and no review is attached. The argument before the target
     * state is getSET() divided by 10 in integer arithmetic, so 25 becomes 2.
     */
    public TargetXliffRevisions createCurrentTargetRevision(XliffSegment segment) {
        TargetXliffRevisions targetRevision;

        if ((segment == null) || (segment.getTarget() == null)) {
            targetRevision = new TargetXliffRevisions("unknown", null, prepareScore(null), null, XliffTargetStateQualifierEnum.NO_MATCH, null, 0, null, 0, "unknown", 0, null);
        } else {
            XliffTarget target = segment.getTarget();
            XliffSource source = segment.getSource();

            XliffSegmentEditStatus editStatus = segment.getEditStatus();
            int sourceWordCount = segment.getWordCount();
            XliffScore score = prepareScore(target.getScore());

            XliffTargetStateQualifierEnum stateQualifier = prepareStateQualifier(target.getStateQualifier());
            long timestamp = prepareTimestamp(target.getTimestamp());
            String username = prepareUsername(target.getUserName());
            String phaseName = preparePhase(target.getPhaseName());

            XliffTargetStateEnum targetState = target.getState();

            XliffReview review = null;
            targetRevision = new TargetXliffRevisions(phaseName, review, score, source, stateQualifier, editStatus, sourceWordCount, target, timestamp, username, target.getSET() / 10, targetState);
        }
        return targetRevision;
    }

    /**
     * Same shape as createCurrentTargetRevision, but reads everything from the alt-translation,
     * including its own review, and always passes a source word count of 0.
     */
    public PreviousXliffRevision createPreviousRevision(XliffAltTranslation revision) {
        PreviousXliffRevision previousRevision;

        if (revision == null) {
            previousRevision = new PreviousXliffRevision("unknown", null, prepareScore(null), null, XliffTargetStateQualifierEnum.NO_MATCH, null, 0, null, 0, "unknown", 0, null);
        } else {
            String phaseName = preparePhase(revision.getPhaseName());
            XliffReview review = revision.getReview();
            XliffScore score = prepareScore(revision.getScore());
            XliffSource source = revision.getSource();
            XliffTargetStateQualifierEnum stateQualifier = prepareStateQualifier(revision.getStateQualifier());
            XliffSegmentEditStatus editStatus = revision.getEditStatus();
            int sourceWordCount = 0;
            XliffTarget target = revision.getTarget();
            XliffTargetStateEnum targetState = revision.getState();
            long timestamp = prepareTimestamp(revision.getTimestamp());
            String username = prepareUsername(revision.getUserName());
            previousRevision = new PreviousXliffRevision(phaseName, review, score, source, stateQualifier, editStatus, sourceWordCount, target, timestamp, username, revision.getSET() / 10, targetState);
        }
        return previousRevision;
    }

    /**
     * Keeps only the alt-translation's review, score, qualifier, status and metadata; source and
     * target are always null and the final date argument is 0.
     */
    public ReviewXliffRevision createReviewRevision(XliffAltTranslation revision) {
        ReviewXliffRevision reviewRevision;

        if (revision == null) {
            reviewRevision = new ReviewXliffRevision("unknown", null, prepareScore(null), null, XliffTargetStateQualifierEnum.NO_MATCH, null, 0, null, 0, "unknown", 0);
        } else {
            String phaseName = preparePhase(revision.getPhaseName());
            XliffReview review = revision.getReview();
            XliffScore score = prepareScore(revision.getScore());
            XliffTargetStateQualifierEnum stateQualifier = prepareStateQualifier(revision.getStateQualifier());
            XliffSegmentEditStatus editStatus = revision.getEditStatus();
            int sourceWordCount = 0;
            long timestamp = prepareTimestamp(revision.getTimestamp());
            String username = prepareUsername(revision.getUserName());
            long date = 0;
            XliffSource source = null;
            XliffTarget target = null;
            reviewRevision = new ReviewXliffRevision(phaseName, review, score, source, stateQualifier, editStatus, sourceWordCount, target, timestamp, username, date);
        }
        return reviewRevision;
    }

    /**
     * A phase name set on the source is used as is; the target's value is normalised to "unknown"
     * only when both are missing.
     */
    private String extractSourcePhaseName(XliffSource source, XliffTarget target) {
        String phaseName = source.getPhaseName();
        if (phaseName == null) {
            phaseName = preparePhase(target.getPhaseName());
        }
        return phaseName;
    }

    /**
     * Unlike phase and user, the date falls back before conversion, so a date missing on both
     * source and target gives 0.
     */
    private long extractSourceTimestamp(XliffSource source, XliffTarget target) {
        Date date = source.getTimestamp();
        if (date == null) {
            date = target.getTimestamp();
        }
        return prepareTimestamp(date);
    }

    private String extractSourceUsername(XliffSource source, XliffTarget target) {
        String username = source.getUserName();
        if (username == null) {
            username = prepareUsername(target.getUserName());
        }
        return username;
    }

    private String preparePhase(String phaseName) {
        return phaseName == null ? "unknown" : phaseName;
    }

    /**
     * A missing score becomes a new XliffScore of -1 instead of null.
     * SegmentDataHolderTransformer.prepareScore shows that as "-", except for MT suggestions,
     * which show "MT".
     */
    private XliffScore prepareScore(XliffScore score) {
        return score == null ? new XliffScore(-1) : score;
    }

    private XliffTargetStateQualifierEnum prepareStateQualifier(XliffTargetStateQualifierEnum stateQualifier) {
        return stateQualifier == null ? XliffTargetStateQualifierEnum.NO_MATCH : stateQualifier;
    }

    private XliffScore prepareTargetScore(XliffTarget target) {
        XliffScore score = target != null ? target.getScore() : null;
        return prepareScore(score);
    }

    private XliffTargetStateQualifierEnum prepareTargetStateQualifier(XliffTarget target) {
        XliffTargetStateQualifierEnum stateQualifier = target != null ? target.getStateQualifier() : null;
        return prepareStateQualifier(stateQualifier);
    }

    private long prepareTimestamp(Date date) {
        return date == null ? 0 : date.getTime();
    }

    private String prepareUsername(String username) {
        return username == null ? "unknown" : username;
    }
}
