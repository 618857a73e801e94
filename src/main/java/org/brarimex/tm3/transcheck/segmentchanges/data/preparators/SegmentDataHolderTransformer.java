/*
 * Builds a SegmentData view model from a SegmentDataHolder. The segment's current target and
 * source are flattened into ContentHolder lists, and its notes, edit status, state qualifier and
 * display score are converted. Source and target revision lists are then assembled from the
 * holder's filtered index arrays: each array entry points into the full revision list, while its
 * position points into the matching highlighted-content list, so those lists must line up. When
 * filtering leaves no revision, the show-all flags decide whether the current source or target
 * state is shown as a single revision instead.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.AbstractXliffNote;
import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffReviewGrade;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.tm3.transcheck.segmentchanges.data.Comment;
import org.brarimex.tm3.transcheck.segmentchanges.data.ContentHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.EditStatusType;
import org.brarimex.tm3.transcheck.segmentchanges.data.Rating;
import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentData;
import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentNote;
import org.brarimex.tm3.transcheck.segmentchanges.data.SourceRevision;
import org.brarimex.tm3.transcheck.segmentchanges.data.StateQualifierType;
import org.brarimex.tm3.transcheck.segmentchanges.data.TargetRevision;

/**
 * Creates {@link SegmentData} from {@link SegmentDataHolder}.
 *
 */
public class SegmentDataHolderTransformer {

    /**
     * Default display score, kept when no score is present or no other rule in prepareScore
     * applies; also returned for negative aligned and client-provided values.
     */
    protected static final String HYPHEN_SCORE          = "-";

    private static final String MT_SCORE              = "MT";

    private static final String PERCENT_SCORE         = "%";

    private static final String PLUS_SCORE            = "+";

    protected static final String ALIGN_ADDITIONAL_VALUE = "Align";

    protected static final String CLIENT_ADDITIONAL_VALUE = "Client";

    /**
     * Separates the aligned or client prefix from the numeric value, so score strings are meant
     * for HTML rendering, e.g. "Client<br/>75".
     */
    protected static final String HTML_NEW_LINE = "<br/>";

    public SegmentDataHolderTransformer() {
    }

    /**
     * The current segment state is read here only to flag whether a current source and target
     * exist; the rest comes from the XliffSegment itself. A missing target leaves the state
     * qualifier null, the score "-" and the target list empty. The two flags only matter inside
     * the revision builders when filtering leaves nothing or, for targets, when there is a single
     * revision.
     */
    public SegmentData transform(SegmentDataHolder segmentDataHolder, boolean showAllTargets, boolean showAllSources) {
        SegmentData segmentData = new SegmentData();
        CurrentSegmentState currentSegmentState = segmentDataHolder.getCurrentSegmentState();
        segmentData.setIncludedCurrentSource(currentSegmentState.getSource() != null);
        segmentData.setIncludedCurrentTarget(currentSegmentState.getTarget() != null);
        XliffSegment segment = segmentDataHolder.getSegment();
        XliffTarget target = segment.getTarget();
        // Computed once because prepareScore needs the qualifier to choose the score format.
        StateQualifierType stateQualifier = target == null ? null : prepareStateQualifier(target.getStateQualifier());
        segmentData.setStateQualifier(stateQualifier);
        segmentData.setStatus(prepareEditStatus(segment.getEditStatus()));

        segmentData.setScore(prepareScore(target != null ? target.getScore() : null, stateQualifier));

        AbstractXliffContent.TextHolderIterator textHolderIterator = target != null ? target.getTextHolderIterator() : null;
        segmentData.setTarget(convertContentHolders(textHolderIterator));

        XliffSource source = segment.getSource();
        AbstractXliffContent.TextHolderIterator sourceTextHolderIterator = source != null ? source.getTextHolderIterator() : null;
        segmentData.setSource(convertContentHolders(sourceTextHolderIterator));

        // Appends to the list SegmentData exposes, so that list must already exist; each segment
        // note is copied in its original order.
        segmentData.getNotes().addAll(prepareNotes(segment));

        // SourceRevisions
        List<SourceRevision> sourceRevisions = prepareSourceRevisions(segmentDataHolder, showAllSources);
        segmentData.getSourceRevisions().addAll(sourceRevisions);

        // TargetRevisions
        Collection<? extends TargetRevision> targetRevisons = prepareTargetRevisions(segmentDataHolder, showAllTargets);
        segmentData.getTargetRevisions().addAll(targetRevisons);

        // Passed through unchanged from the holder, with no conversion.
        segmentData.setPhasesDirtinessStatus(segmentDataHolder.getPhasesDirtinessStatus());
        segmentData.setTotalWords(segment.getWordCount());
        return segmentData;
    }

    /**
     * Accepts null so that a missing target or source yields an empty list rather than null; each
     * text holder maps to exactly one ContentHolder, in iteration order.
     */
    private List<ContentHolder> convertContentHolders(Iterable<TextHolder> textHolderIterator) {
        List<ContentHolder> contentHolders = new ArrayList<>();
        if (textHolderIterator != null) {
            for (TextHolder textHolder : textHolderIterator) {
                contentHolders.add(extractContentHolder(textHolder));
            }
        }
        return contentHolders;
    }

    /**
     * revisionIndex selects the revision in the full source revision list, while
     * filteredRevisionOrdinal selects the highlighted content at the same position in the filtered
     * sequence. For example, with filtered indices {0, 3}, the second call uses revision 3 and
     * highlighted entry 1.
     */
    private SourceRevision createSourceRevision(SegmentDataHolder segmentDataHolder, int revisionIndex, int filteredRevisionOrdinal) {

        Revision revision = segmentDataHolder.getSourceRevisions().get(revisionIndex);
        List<HighlightedContent> highlightedContents = segmentDataHolder.getHighlightedSourceContent();

        String phaseName = revision.getPhaseName();
        String username = revision.getUsername();
        long timestamp = revision.getTimestamp();

        SourceRevision sourceRevision = new SourceRevision(phaseName, username, timestamp);

        sourceRevision.setSource(highlightedContents.get(filteredRevisionOrdinal).getHighlightedContentHolder());
        sourceRevision.setTargetState(revision.getTargetState());

        return sourceRevision;
    }

    /**
     * Works like createSourceRevision, with the edit distance also looked up by the unfiltered
     * revisionIndex and the highlighted target by the filtered ordinal.
     */
    private TargetRevision createTargetRevision(SegmentDataHolder segmentDataHolder, int revisionIndex, int filteredRevisionOrdinal) {
        Revision revision = segmentDataHolder.getTargetRevisions().get(revisionIndex);

        TargetRevision targetRevision = new TargetRevision();

        targetRevision.setEditDistance(getEditDistance(segmentDataHolder, revisionIndex));

        StateQualifierType stateQualifier = prepareStateQualifier(revision.getStateQualifier());
        targetRevision.setStateQualifier(stateQualifier);
        targetRevision.setScore(prepareScore(revision.getScore(), stateQualifier));
        targetRevision.setStatus(prepareEditStatus(revision.getStatus()));

        // Review revisions get empty phase and user names and no date, so only their score,
        // status, content, comment and ratings show. Other revisions have a negative timestamp
        // clamped to 0.
        if (revision instanceof ReviewXliffRevision) {
            targetRevision.setPhaseName("");
            targetRevision.setUsername("");
        } else {
            targetRevision.setPhaseName(revision.getPhaseName());
            targetRevision.setUsername(revision.getUsername());
            long timestamp = revision.getTimestamp();
            targetRevision.setDate(timestamp < 0 ? 0 : timestamp);
        }

        List<HighlightedContent> highlightedContents = segmentDataHolder.getHighlightedTargetContent();
        targetRevision.setTarget(highlightedContents.get(filteredRevisionOrdinal).getHighlightedContentHolder());
        targetRevision.setComment(prepareComment(revision));
        targetRevision.setRatings(prepareRatings(revision));
        targetRevision.setTargetState(revision.getTargetState());
        return targetRevision;
    }

    /**
     * Typed placeables go through TagHolderConverter; every other holder becomes plain text from
     * getText.
     */
    private ContentHolder extractContentHolder(TextHolder textHolder) {
        ContentHolder contentHolder;

        if (textHolder instanceof TypedPlaceable) {
            contentHolder = TagHolderConverter.convertTextHolder((TypedPlaceable) textHolder);
        } else {
            contentHolder = new ContentHolder(textHolder.getText());
        }

        return contentHolder;
    }

    /**
     * Returns NO_EDIT_DISTANCE when the holder has no array; otherwise the array is indexed by the
     * unfiltered revision index, so it must cover every revision that can be selected.
     */
    private int getEditDistance(SegmentDataHolder segmentDataHolder, int revisionIndex) {
        int[] editDistances = segmentDataHolder.getEditDistances();
        return editDistances != null ? editDistances[revisionIndex] : EditDistanceCalculation.NO_EDIT_DISTANCE;
    }

    /**
     * A value of 0 shows only "Align", a positive value such as 80 gives "Align<br/>80", and a
     * negative value falls back to "-".
     */
    private String prepareAlignedSegmentScore(int scoreValue) {
        String score;
        if (scoreValue == 0) {
            score = ALIGN_ADDITIONAL_VALUE;
        } else if (scoreValue > 0) {
            score = ALIGN_ADDITIONAL_VALUE + HTML_NEW_LINE + String.valueOf(scoreValue);
        } else {
            score = HYPHEN_SCORE;
        }
        return score;
    }

    /**
     * Zero counts as a real value here, unlike the aligned case: 0 gives "Client<br/>0", while -1
     * gives "-".
     */
    private String prepareClientProvidedSegmentScore(int scoreValue) {
        String score;
        if (scoreValue < 0) {
            score = HYPHEN_SCORE;
        } else {
            score = CLIENT_ADDITIONAL_VALUE + HTML_NEW_LINE + String.valueOf(scoreValue);
        }
        return score;
    }

    /**
     * Returns null unless the revision has a review with a note. The date, phase name and username
     * each come from the review when set, and otherwise from the revision itself.
     */
    private Comment prepareComment(Revision revision) {
        Comment comment = null;
        XliffReview review = revision.getReview();
        if (review != null) {
            AbstractXliffNote note = review.getNote();
            if (note != null) {
                comment = new Comment();
                comment.setCommentContent(note.getNote());
                Date timestamp = review.getTimestamp();
                comment.setDate(timestamp != null ? timestamp.getTime() : revision.getTimestamp());

                comment.setPhaseName(review.getPhaseName() != null ? review.getPhaseName() : revision.getPhaseName());
                comment.setUsername(review.getFrom() != null ? review.getFrom() : revision.getUsername());
            }
        }
        return comment;
    }

    private EditStatusType prepareEditStatus(XliffSegmentEditStatus editStatus) {
        return editStatus != null ? EditStatusType.parse(editStatus.value()) : null;
    }

    /**
     * Missing note timestamps become 0 and missing authors become "unknown", so every SegmentNote
     * is fully populated.
     */
    private List<SegmentNote> prepareNotes(XliffSegment segment) {
        SegmentNote note;
        List<SegmentNote> notes = new ArrayList<>();
        for (XliffSegmentNote xliffSegmentNote : segment.getSegmentNotes()) {
            note = new SegmentNote();
            note.setContent(xliffSegmentNote.getNote());
            Date timestamp = xliffSegmentNote.getTimestamp();
            note.setTimestamp(timestamp != null ? timestamp.getTime() : 0);
            note.setUsername(xliffSegmentNote.getFrom() != null ? xliffSegmentNote.getFrom() : "unknown");
            notes.add(note);
        }
        return notes;
    }

    /**
     * Produces one Rating per review grade, all sharing the review's timestamp, phase and author,
     * with the same fallbacks to the revision as prepareComment. No review or no grades gives an
     * empty list, not null.
     */
    private List<Rating> prepareRatings(Revision revision) {
        Rating rating;
        XliffReview review = revision.getReview();
        List<Rating> ratings = new ArrayList<>();
        if (review != null) {
            List<XliffReviewGrade> grades = review.getGrades();
            if (grades != null) {

                for (XliffReviewGrade xliffReviewGrade : grades) {
                    rating = new Rating();
                    Date timestamp = review.getTimestamp();
                    rating.setTimestamp(timestamp != null ? timestamp.getTime() : revision.getTimestamp());
                    rating.setGrade(xliffReviewGrade.getGrade());
                    rating.setPhase(review.getPhaseName() != null ? review.getPhaseName() : revision.getPhaseName());
                    rating.setUsername(review.getFrom() != null ? review.getFrom() : revision.getUsername());
                    rating.setScore(xliffReviewGrade.getScore());
                    ratings.add(rating);
                }
            }
        }

        return ratings;
    }

    /**
     * A null score always yields "-", even for an MT suggestion. The MT, aligned and
     * client-provided qualifiers are checked before the value, so an MT suggestion shows "MT"
     * whatever its number. Otherwise 95 gives "95%", 95 with IN_CONTEXT_MATCH gives "95+%", -2
     * gives an empty string, and 0 or any other negative keeps "-".
     */
    private String prepareScore(XliffScore xliffScore, StateQualifierType stateQualifier) {
        String score = HYPHEN_SCORE;
        if (xliffScore != null) {
            int scoreValue = xliffScore.getValue();
            if (stateQualifier == StateQualifierType.MT_SUGGESTION) {
                score = MT_SCORE;
            } else if (stateQualifier == StateQualifierType.ALIGNED) {
                score = prepareAlignedSegmentScore(scoreValue);
            } else if (stateQualifier == StateQualifierType.CLIENT_PROVIDED) {
                score = prepareClientProvidedSegmentScore(scoreValue);
            } else if (scoreValue > 0) {
                score = String.valueOf(scoreValue);
                if (stateQualifier == StateQualifierType.IN_CONTEXT_MATCH) {
                    score += PLUS_SCORE;
                }
                score += PERCENT_SCORE;
            } else if (scoreValue == -2) {
                score = "";
            }
        }
        return score;
    }

    /**
     * Falls back to the current source state as one revision only when there are no source
     * revisions or none passed the filter, and showAllSources is set. In that case the current
     * source revision and its highlighted source must be non-null. Otherwise each filtered index
     * yields one revision, in filter order.
     */
    private List<SourceRevision> prepareSourceRevisions(SegmentDataHolder segmentDataHolder, boolean showAllSources) {

        List<SourceRevision> sourceRevisions = new ArrayList<>();
        int numberOfFilteredRevisions = segmentDataHolder.getFilteredSourceRevisionsIndices().length;

        if (segmentDataHolder.getSourceRevisions().isEmpty() || numberOfFilteredRevisions == 0) {
            if (showAllSources) {
                Revision currentSourceRev = segmentDataHolder.getCurrentSegmentState().getSource();
                HighlightedContent highlightedSource = segmentDataHolder.getCurrentSegmentState().getHighlightedSource();

                long timestamp = currentSourceRev.getTimestamp();
                String phaseName = currentSourceRev.getPhaseName();
                String username = currentSourceRev.getUsername();

                SourceRevision sourceRevision = new SourceRevision(phaseName, username, timestamp);
                sourceRevision.setSource(highlightedSource.getHighlightedContentHolder());
                sourceRevision.setTargetState(currentSourceRev.getTargetState());
                sourceRevisions.add(sourceRevision);
            }
        } else {
            for (int i = 0; i < numberOfFilteredRevisions; i++) {
                int index = segmentDataHolder.getFilteredSourceRevisionsIndices()[i];
                sourceRevisions.add(createSourceRevision(segmentDataHolder, index, i));
            }
        }

        return sourceRevisions;
    }

    private StateQualifierType prepareStateQualifier(XliffTargetStateQualifierEnum stateQualifier) {
        return stateQualifier == null ? null : StateQualifierType.parse(stateQualifier.getQualifier());
    }

    /**
     * Mirrors prepareSourceRevisions for targets. The fallback revision always gets
     * NO_EDIT_DISTANCE, a negative timestamp clamped to 0, and comment and ratings from the
     * current target's review.
     */
    private Collection<? extends TargetRevision> prepareTargetRevisions(SegmentDataHolder segmentDataHolder, boolean showAllTargets) {
        List<TargetRevision> targetRevisions = new ArrayList<>();
        int numberOfFilteredRevisions = segmentDataHolder.getFilteredTargetRevisionsIndices().length;

        if (segmentDataHolder.getTargetRevisions().isEmpty() || numberOfFilteredRevisions == 0) {
            if (showAllTargets) {
                Revision currentTargetRev = segmentDataHolder.getCurrentSegmentState().getTarget();
                HighlightedContent highlightedTarget = segmentDataHolder.getCurrentSegmentState().getHighlightedTarget();
                TargetRevision targetRevision = new TargetRevision();
                targetRevision.setEditDistance(EditDistanceCalculation.NO_EDIT_DISTANCE);
                StateQualifierType stateQualifier = prepareStateQualifier(currentTargetRev.getStateQualifier());
                targetRevision.setStateQualifier(stateQualifier);
                targetRevision.setScore(prepareScore(currentTargetRev.getScore(), stateQualifier));
                targetRevision.setStatus(prepareEditStatus(currentTargetRev.getStatus()));
                targetRevision.setPhaseName(currentTargetRev.getPhaseName());
                targetRevision.setUsername(currentTargetRev.getUsername());
                long timestamp = currentTargetRev.getTimestamp();
                targetRevision.setDate(timestamp < 0 ? 0 : timestamp);

                targetRevision.setTarget(highlightedTarget.getHighlightedContentHolder());
                targetRevision.setComment(prepareComment(currentTargetRev));
                targetRevision.setRatings(prepareRatings(currentTargetRev));
                targetRevision.setTargetState(currentTargetRev.getTargetState());
                targetRevisions.add(targetRevision);
            }
        } else {
            for (int i = 0; i < numberOfFilteredRevisions; i++) {
                int index = segmentDataHolder.getFilteredTargetRevisionsIndices()[i];
                // With exactly one target revision and showAllTargets false, nothing is added, so
                // a lone revision appears only on request; with two or more, every filtered
                // revision is added.
                if (segmentDataHolder.getTargetRevisions().size() > 1 || showAllTargets) {
                    targetRevisions.add(createTargetRevision(segmentDataHolder, index, i));
                }
            }
        }
        return targetRevisions;
    }
}
