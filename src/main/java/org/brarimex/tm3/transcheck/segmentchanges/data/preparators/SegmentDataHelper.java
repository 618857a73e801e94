/*
 * Builds ordered revision lists for one XLIFF segment from its alternative translations, using a
 * SegmentRevisionCreator to make each revision object. The target path creates an empty list for
 * every header phase in order and files the current target and review into them. Previous target,
 * state-change and review entries are added next. The lists are then flattened in phase order and
 * sorted newest first. Finally, when review (CnR) revisions are shown, each review copies the data
 * of the nearest older non-review revision. Two flags control whether review entries and
 * state-only changes take part.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffAltTransTypeEnum;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

public class SegmentDataHelper {

    /**
     * Format pattern with one `%s` slot for the phase name, used in the exception raised when a
     * previous revision names a phase that is not among the header phases.
     */
    protected static String PHASE_NOT_IN_HEADER = Messages.getString("SegmentDataHelper.0");

    private final SegmentRevisionCreator _creator;

    public SegmentDataHelper() {
        this(null);
    }

    protected SegmentDataHelper(SegmentRevisionCreator creator) {
        // Falls back to a default creator so `_creator` is never null.
        _creator = creator != null ? creator : new SegmentRevisionCreator();
    }

    /**
     * Returns the current source followed by previous sources in their stored order; when the
     * segment has no source revisions the list is empty and even the current source is omitted.
     */
    public List<Revision> getAllSourceRevisions(XliffSegment segment) {
        List<Revision> allRevisions = new ArrayList<>();
        List<XliffAltTranslation> sourceRevisions = segment.getSourceRevisions();
        if (CollectionUtils.isNotEmpty(sourceRevisions)) {
            allRevisions.add(getCreator().createCurrentSourceRevision(segment));
            for (XliffAltTranslation revision : sourceRevisions) {
                allRevisions.add(getCreator().createPreviousRevision(revision));
            }
        }
        return allRevisions;

    }

    public List<Revision> getAllTargetRevisions(XliffSegment segment, List<String> allPhases,
        boolean showCnRRevisions, boolean includeStateOnlyChanges) {
        Map<String, List<Revision>> phaseRevisionMapping = prepareRevisionPhaseMap(allPhases);
        List<XliffAltTranslation> targetRevisions = getTargetAndReviewAltTranslations(segment, includeStateOnlyChanges);
        // Revisions are built when alt translations exist, when a segment review exists and
        // reviews are shown, or when the target itself warrants a revision; otherwise every phase
        // list stays empty and the result is empty.
        if (CollectionUtils.isNotEmpty(targetRevisions)
            || ((segment.getSegmentReview() != null && showCnRRevisions) || revisionByTargetState(segment))) {
            extractCurrentTargetAndReviewRevision(segment, phaseRevisionMapping, showCnRRevisions,
                    includeStateOnlyChanges);
            extractPreviousRevisions(phaseRevisionMapping, targetRevisions, showCnRRevisions);
        }
        // Flattening follows `allPhases`, so before sorting, revisions are grouped by header
        // phase.
        List<Revision> allRevisions = convertMapToList(allPhases, phaseRevisionMapping);
        // Collections.sort is stable, so revisions with equal timestamps keep their phase order
        // after the newest-first sort.
        sortRevisionsByTimestamp(allRevisions);

        // Must run after sorting, because the fill walks the list from its end (oldest) towards
        // its start (newest).
        if (showCnRRevisions) {
            populateReviewRevisions(segment, allRevisions);
        }
        return allRevisions;
    }

    public SourceXliffRevisions getCurrentSourceRevision(XliffSegment segment) {
        return getCreator().createCurrentSourceRevision(segment);
    }

    public TargetXliffRevisions getCurrentTargetRevision(XliffSegment segment) {
        return getCreator().createCurrentTargetRevision(segment);
    }

    /**
     * Every phase in `allPhases` is a key of the map built by prepareRevisionPhaseMap, so each
     * lookup finds a list.
     */
    private List<Revision> convertMapToList(List<String> allPhases, Map<String, List<Revision>> phaseRevisionMapping) {
        List<Revision> allRevisions = new ArrayList<Revision>();
        for (String phase : allPhases) {
            allRevisions.addAll(phaseRevisionMapping.get(phase));
        }
        return allRevisions;
    }

    private void extractCurrentTargetAndReviewRevision(XliffSegment segment,
        Map<String, List<Revision>> phaseRevisionMapping, boolean showCnRRevisions, boolean includeStateOnlyChanges) {
        final TargetXliffRevisions targetRevision = getCreator().createCurrentTargetRevision(segment);
        // The current target is dropped only when state-only changes are excluded, a target exists
        // and it differs from the latest previous target only in state.
        if (includeStateOnlyChanges || segment.getTarget() == null || !isCurrentTargetStateChangeOnly(segment)) {
            phaseRevisionMapping.get(targetRevision.getPhaseName()).add(targetRevision);
        }
        // The creator may return null here, and a review is added only when reviews are shown.
        ReviewXliffRevision currentReviewRevision = getCreator().createCurrentReviewRevision(segment);
        if (currentReviewRevision != null && showCnRRevisions) {
            phaseRevisionMapping.get(currentReviewRevision.getPhaseName()).add(currentReviewRevision);
        }
    }

    private void extractPreviousRevisions(Map<String, List<Revision>> phaseRevisionMapping,
        List<XliffAltTranslation> targetRevisions, boolean showCnRRevisions) {
        for (XliffAltTranslation revision : targetRevisions) {
            // State-change entries arrive here only if the filter kept them, that is when
            // state-only changes are included.
            if (isTargetRevision(revision) || isStateChangeRevision(revision)) {
                Revision prevRevision = getCreator().createPreviousRevision(revision);
                String phaseName = prevRevision.getPhaseName();
                List<Revision> revisions = phaseRevisionMapping.get(phaseName);
                if (revisions != null) {
                    revisions.add(prevRevision);
                } else {
                    // A previous revision whose phase was not declared in `allPhases` aborts the
                    // whole build rather than being silently dropped.
                    throw new IllegalStateException(String.format(PHASE_NOT_IN_HEADER, phaseName));
                }
            } else if (showCnRRevisions && isReviewRevision(revision)) {
                Revision reviewRevision = getCreator().createReviewRevision(revision);
                phaseRevisionMapping.get(reviewRevision.getPhaseName()).add(reviewRevision);
            }
        }
    }

    private SegmentRevisionCreator getCreator() {
        return _creator;
    }

    private List<XliffAltTranslation> getTargetAndReviewAltTranslations(XliffSegment segment,
        boolean includeStateOnlyChanges) {
        // Keeps previous-version and review entries always, and state-change entries only when
        // `includeStateOnlyChanges` is set.
        return segment.getAllAltTranslations().stream()
            .filter(revision -> isTargetRevision(revision) || isReviewRevision(revision)
                || (includeStateOnlyChanges && isStateChangeRevision(revision)))
            .collect(Collectors.toList());
    }

    // Compares the latest previous target revision with the current target; only the state may differ
    private boolean isCurrentTargetStateChangeOnly(XliffSegment segment) {
        boolean result = false;
        // State-change entries are considered here regardless of the include flag, so the newest
        // of either kind is the comparison base.
        List<XliffAltTranslation> targetRevisions = segment.getAllAltTranslations().stream()
            .filter(revision -> isTargetRevision(revision) || isStateChangeRevision(revision))
            .collect(Collectors.toList());
        if (!targetRevisions.isEmpty()) {
            // Ascending sort, so the last element is the newest previous revision.
            sortAltTransByTimestamp(targetRevisions);
            XliffAltTranslation lastTargetRevision = targetRevisions.get(targetRevisions.size() - 1);
            String altTargetContent = lastTargetRevision.getTarget().getXliffContent();
            XliffSegmentEditStatus altEditStatus = lastTargetRevision.getEditStatus();
            boolean altLocked = lastTargetRevision.isLocked();
            boolean altUnconfirmed = lastTargetRevision.isUnconfirmed();
            XliffTargetStateEnum altTargetState = lastTargetRevision.getState();
            // A missing score maps to -1 on both sides, so two missing scores compare equal while
            // a missing score and a real score do not.
            int altScore = lastTargetRevision.getScore() == null ? -1 : lastTargetRevision.getScore().getValue();
            boolean altSecondaryTmMatch = lastTargetRevision.isSecondary();
            XliffTargetStateQualifierEnum altStateQualifier = lastTargetRevision.getStateQualifier();
            int altEngine = lastTargetRevision.getEngine();
            // A null replacement list is treated as empty, so null and an empty list count as
            // equal.
            List<XliffTargetReplacement> altReplacementTypes = lastTargetRevision.getReplacementTypes() != null
                    ? lastTargetRevision.getReplacementTypes() : Collections.emptyList();
            XliffTarget currentTarget = segment.getTarget();
            String currentTargetContent = currentTarget.getXliffContent();
            XliffSegmentEditStatus currentEditStatus = segment.getEditStatus();
            boolean currentLocked = segment.isLocked();
            boolean currentUnconfirmed = segment.isUnconfirmed();
            XliffTargetStateEnum currentTargetState = currentTarget.getState();
            int currentScore = currentTarget.getScore() == null ? -1 : currentTarget.getScore().getValue();
            boolean currentSecondaryTmMatch = currentTarget.isSecondaryTmMatch();
            XliffTargetStateQualifierEnum currentStateQualifier = currentTarget.getStateQualifier();
            int updatedEngine = currentTarget.getEngine();
            List<XliffTargetReplacement> currentReplacementTypes = currentTarget.getReplacementTypes() != null
                    ? currentTarget.getReplacementTypes() : Collections.emptyList();
            // True only when the state differs while content, score, engine, secondary flag,
            // qualifier, replacements, lock, confirmation and edit status all match; for example,
            // the same text moving from one state to another with nothing else changed.
            result = altTargetState != currentTargetState && StringUtils.equals(altTargetContent, currentTargetContent)
                && altScore == currentScore && altEngine == updatedEngine
                && altSecondaryTmMatch == currentSecondaryTmMatch && altStateQualifier == currentStateQualifier
                && altReplacementTypes.equals(currentReplacementTypes) && altLocked == currentLocked
                && altUnconfirmed == currentUnconfirmed && altEditStatus == currentEditStatus;
        } else {
            // With no previous revision, the current target counts as state-only when it is an
            // empty shell carrying only a state.
            result = isTargetStateOnlyChange(segment);
        }
        return result;
    }

    private boolean isReviewRevision(XliffAltTranslation revision) {
        // Calling equals on the constant side makes an alt translation with a null type simply not
        // match.
        return XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType().equals(revision.getAltTransType());
    }

    private boolean isStateChangeRevision(XliffAltTranslation revision) {
        return XliffAltTransTypeEnum.PREVIOUS_STATE_VERSION.getType().equals(revision.getAltTransType());
    }

    private boolean isTargetRevision(XliffAltTranslation revision) {
        return XliffAltTransTypeEnum.PREVIOUS_VERSION.getType().equals(revision.getAltTransType());
    }

    private boolean isTargetStateOnlyChange(XliffSegment segment) {
        XliffTarget target = segment.getTarget();
        XliffSegmentEditStatus editStatus = segment.getEditStatus();
        boolean locked = segment.isLocked();
        boolean unconfirmed = segment.isUnconfirmed();
        XliffTargetStateEnum targetState = target.getState();
        String targetContent = target.getXliffContent();
        int score = target.getScore() == null ? -1 : target.getScore().getValue();
        boolean secondaryTmMatch = target.isSecondaryTmMatch();
        XliffTargetStateQualifierEnum stateQualifier = target.getStateQualifier();
        int engine = target.getEngine();
        List<XliffTargetReplacement> replacementTypes =
            target.getReplacementTypes() != null ? target.getReplacementTypes() : Collections.emptyList();
        // Requires a state to be set while content is empty and every other attribute is at its
        // blank value: no edit status, unlocked, confirmed, score -1, not secondary, no qualifier,
        // engine 0 and no replacements.
        return targetState != null && StringUtils.isEmpty(targetContent) && editStatus == null && !locked
            && !unconfirmed && score == -1 && !secondaryTmMatch && stateQualifier == null && engine == 0
            && replacementTypes.isEmpty();
    }

    // Walks from the oldest revision to the newest, giving each review the data of the preceding target revision
    private void populateReviewRevisions(XliffSegment segment, List<Revision> allRevisions) {
        // The starting values come from the current segment, so a review older than every
        // non-review revision receives the current segment's data.
        XliffSource previousSource = segment.getSource();
        XliffTarget previousTarget = segment.getTarget();
        XliffSegmentEditStatus status = segment.getEditStatus();
        // Word count is never updated in the loop, so every review gets the segment's current word
        // count.
        int wordCount = segment.getWordCount();
        XliffTargetStateQualifierEnum stateQualifier = previousTarget != null ? previousTarget.getStateQualifier()
                : null;
        XliffScore score = previousTarget != null ? previousTarget.getScore() : null;
        for (int i = allRevisions.size() - 1; i >= 0; i--) {
            final Revision revision = allRevisions.get(i);
            if (revision instanceof ReviewXliffRevision) {
                final ReviewXliffRevision reviewRevision = (ReviewXliffRevision) revision;
                reviewRevision.setSource(previousSource);
                reviewRevision.setTarget(previousTarget);
                reviewRevision.setEditStatus(status);
                reviewRevision.setSourceWordCount(wordCount);
                reviewRevision.setStateQualifier(stateQualifier);
                reviewRevision.setScore(score);
                // The integer SET is divided by 10 with truncation, so a SET of 125 yields an
                // editing time of 12.
                reviewRevision.setEditingTime(previousTarget.getSET() / 10);
            } else {
                // Only non-review revisions move the carried values forward; phase name, timestamp
                // and user are not copied into reviews.
                previousSource = revision.getSource();
                previousTarget = revision.getTarget();
                status = revision.getStatus();
                stateQualifier = revision.getStateQualifier();
                score = revision.getScore();
            }
        }
    }

    private Map<String, List<Revision>> prepareRevisionPhaseMap(List<String> allPhases) {
        // LinkedHashMap keeps the header phase order that convertMapToList relies on, and each
        // phase starts with its own empty list.
        Map<String, List<Revision>> phaseRevisionMapping = new LinkedHashMap<String, List<Revision>>();
        for (String phase : allPhases) {
            phaseRevisionMapping.put(phase, new ArrayList<Revision>());
        }
        return phaseRevisionMapping;
    }

    private boolean revisionByTargetState(XliffSegment segment) {
        boolean result = false;
        XliffTarget target = segment.getTarget();
        if (target != null && !target.isEmpty()) {
            XliffTargetStateQualifierEnum targetState = target.getStateQualifier();
            XliffSegmentEditStatus editStatus = segment.getEditStatus();
            // Any qualifier other than exact or in-context match triggers a revision; such a match
            // triggers one only if it was modified or auto-propagated, so an untouched exact match
            // yields false.
            if (!(targetState == XliffTargetStateQualifierEnum.EXACT_MATCH
                || targetState == XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH)
                || editStatus == XliffSegmentEditStatus.MODIFIED
                || editStatus == XliffSegmentEditStatus.AUTO_PROPAGATED) {
                result = true;
            }
        }
        return result;
    }

    private void sortAltTransByTimestamp(List<XliffAltTranslation> allAltTranslations) {
        Collections.sort(allAltTranslations, new Comparator<XliffAltTranslation>() {

            @Override
            public int compare(XliffAltTranslation altTrans1, XliffAltTranslation altTrans2) {
                // Orders oldest first by the alt translation's own timestamp comparison.
                return altTrans1.getTimestamp().compareTo(altTrans2.getTimestamp());
            }
        });
    }

    // Newest revision first
    private void sortRevisionsByTimestamp(List<Revision> allRevisions) {
        Collections.sort(allRevisions, new Comparator<Revision>() {

            @Override
            public int compare(Revision rev1, Revision rev2) {
                // Explicit comparisons rather than subtraction avoid overflow on long timestamps;
                // equal timestamps return 0 and keep their order.
                return (rev1.getTimestamp() > rev2.getTimestamp()) ? -1
                    : ((rev1.getTimestamp() < rev2.getTimestamp()) ? 1 : 0);

            }
        });
    }
}
