/*
 * Fills a document segment's target from a matching "unk" segment. The new target content is
 * cloned into the segment. The target's user, timestamp, score, state, state qualifier, engine,
 * tool and seg info are taken from the unk target, and the segment's edit status is taken from the
 * unk segment. A flag fixed at construction picks one of two revision paths. With history, a
 * SegmentRevisionCopier copies the unk segment's notes and history and can add unk phases and
 * tools to the document. Without history, a SegmentRevisionBuilder is primed from the old target
 * before the update and builds a revision after it.
 */
package org.brarimex.tm3.frequents.populator.target;

import java.util.Date;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xliff.model.XliffTool;
import org.brarimex.tm3.frequents.Version;
import org.brarimex.tm3.leveragesupport.segmentrevision.SegmentRevisionBuilder;
import org.brarimex.tm3.leveragesupport.segmentrevision.SegmentRevisionCopier;
import org.brarimex.tm3.util.XliffHelper;

public class TargetPopulator {
    private static final String CREATION_USER = System.getProperty("user.name",
            "system");

    private static final String TOOL_NAME = "Frequents";

    /**
     * The current time.
     */
    private Date _currentTime;

    /**
     * Indicator for populating history during copy notes and translation
     * revisions.
     */
    private boolean _populateHistory;

    /**
     * The segment revision builder.
     */
    private SegmentRevisionBuilder _segmentRevisionBuilder;

    /**
     * The segment revision copier.
     */
    private SegmentRevisionCopier _segmentRevisionCopier;

    /**
     * One builder and one copier are created here and shared by every later call, so settings made
     * on them carry over from one segment to the next.
     */
    public TargetPopulator(boolean populateHistory) {
        _currentTime = new Date();
        _populateHistory = populateHistory;
        _segmentRevisionBuilder = new SegmentRevisionBuilder();
        _segmentRevisionCopier = new SegmentRevisionCopier();
    }

    /**
     * Order matters here: initBuilder must run while the segment still holds its old target,
     * because the builder reads that target before updateTarget replaces it. The old phase name is
     * also captured first, since seg info attributes are copied only when an old phase existed.
     * The unk segment must have a target, as its attributes are read without a null check.
     */
    public void populateTarget(XliffSegment segment, XliffSegment unk,
            XliffTarget newTarget, List<XliffPhase> unkPhases,
            String phaseName) {
        XliffTarget oldTarget = segment.getTarget();

        initBuilder(segment, oldTarget, unkPhases, phaseName);

        String oldPhase = oldTarget != null ? oldTarget.getPhaseName() : null;

        /*
         * Now we populate segment.
         */
        segment.updateTarget(XliffHelper.cloneContent(newTarget));
        // Re-reads the target from the segment so that attributes land on the instance the segment
        // now holds, not on the caller's newTarget, which was only cloned.
        newTarget = segment.getTarget();

        XliffTarget unkTarget = unk.getTarget();
        populateTargetAttributes(segment, unk, newTarget, unkTarget, oldPhase,
                phaseName);
        // Runs last so the revision is made from the fully populated target.
        createRevision(segment, unk);
    }

    public void setTargetLocale(final XliffDocument document,
            final Locale targetLocale) {
        // Only fills in a missing locale; an existing target locale is kept even when it differs
        // from targetLocale.
        if (document.getTargetLocale() == null) {
            document.setTargetLocale(targetLocale);
        }
    }

    public void updatePhasesAndTools(final XliffDocument document,
            final List<XliffPhase> unkPhases,
            final List<XliffTool> unkTools) {
        // Without history the document's phases and tools are left unchanged.
        if (isPopulateHistory()) {
            getSegmentRevisionCopier().setAllUnkPhases(unkPhases)
                    .setAllUnkTools(unkTools).updateMissingPhasesAndTools(document);
        }
    }

    /**
     * Copies the notes and history from the "unk" segment to the populated
     * "segment" segment when history is populated; otherwise builds a new
     * revision for the segment.
     * 
     * @param segment
     *            The document segment to be populated.
     * @param unk
     *            The "unk" Segment
     */
    private void createRevision(final XliffSegment segment, final XliffSegment unk) {
        // With history, notes and history are copied before update(). Without it, update() runs
        // first and the builder prepared in initBuilder then builds the revision from the updated
        // segment.
        if (isPopulateHistory()) {
            getSegmentRevisionCopier().copyNotes(segment, unk);
            getSegmentRevisionCopier().copyHistory(segment, unk);
            segment.update();
        } else {
            segment.update();
            getSegmentRevisionBuilder().setXliffSegment(segment).build();
        }
    }

    private Date getCurrentTime() {
        return _currentTime;
    }

    private SegmentRevisionBuilder getSegmentRevisionBuilder() {
        return _segmentRevisionBuilder;
    }

    private SegmentRevisionCopier getSegmentRevisionCopier() {
        return _segmentRevisionCopier;
    }

    private String getToolName() {
        return TOOL_NAME;
    }

    /**
     * Initialize builders before setting.
     * 
     * @param segment
     *            The xliff segment
     * @param oldTarget
     *            The original Xliff Target
     * @param unkPhases
     *            Frequents Unknown Phases
     * @param phaseName
     *            The phase Name
     */
    private void initBuilder(final XliffSegment segment,
            final XliffTarget oldTarget, final List<XliffPhase> unkPhases, final String phaseName) {
        if (isPopulateHistory()) {
            getSegmentRevisionCopier().setAllUnkPhases(unkPhases);
        } else {
            // Primed from the old target before it is replaced; the tool name, program version and
            // new phase name go into the revision built later in createRevision.
            getSegmentRevisionBuilder().updateAttributes(segment, oldTarget)
                    .setToolName(getToolName())
                    .setVersion(Version.getVersion()).setPhaseName(phaseName)
                    .setXliffSegment(segment);
        }
    }

    private boolean isPopulateHistory() {
        return _populateHistory;
    }

    private void populateTargetAttributes(final XliffSegment segment, final XliffSegment unk,
            XliffTarget newTarget, final XliffTarget unkTarget,
            final String oldPhase, final String phaseName) {
        newTarget.updateUserName(unkTarget.getUserName());
        newTarget.updateTimestamp(unkTarget.getTimestamp());

        // Seg info attributes are merged only when the segment already had a phase that was not
        // "pseudoexpansion", so a segment with no previous target gets none.
        if (oldPhase != null && !oldPhase.equals("pseudoexpansion")
                && unkTarget.getSegInfo() != null
                && unkTarget.getSegInfo().getSegInfoAttributes() != null) {
            newTarget.getSegInfo()
                    .addSegInfoAttributes(unkTarget.getSegInfo().getSegInfoAttributes());
        }

        // The unk target's score must not be null; only its value is copied.
        newTarget.updateScore(unkTarget.getScore().getValue());
        newTarget.updateState(unkTarget.getState());
        newTarget.updateEngine(unkTarget.getEngine());

        // A missing qualifier on the unk target becomes NO_MATCH, so the populated target always
        // has one.
        if (unkTarget.getStateQualifier() != null) {
            newTarget.updateStateQualifier(unkTarget.getStateQualifier());
        } else {
            newTarget.updateStateQualifier(
                    XliffTargetStateQualifierEnum.NO_MATCH);
        }

        // A null edit status leaves the segment's current status in place.
        if (unk.getEditStatus() != null) {
            segment.setEditStatus(unk.getEditStatus());
        }

        // The phase comes from the caller's phaseName, not from the unk target.
        newTarget.updatePhaseName(phaseName);
        newTarget.updateSecondaryTmMatch(unkTarget.isSecondaryTmMatch());
        newTarget.updateToolName(unkTarget.getToolName());
        newTarget.updateToolVersion(unkTarget.getToolVersion());
    }
}
