package org.brarimex.tm3.transcheckext.segmentchanges;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.model.XliffAltTransTypeEnum;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

/**
 * Reads each file, keeps segments with reportable target or review revisions, and writes all files
 * into one report.
 */
public class SegmentReviewsReporter {

    private String              appSignature;
    private Configuration       config;
    private ProcessStatusListener listener;
    private Locale              sourceLocale;
    private Locale              targetLocale;

    /**
     * Creates an excel report based on list of files passed and phase names
     * indicated
     * 
     * @param fileNames
     *            Files to be parsed
     * @param phaseNames
     *            Phase names which should be contained in the report
     * @param outputFile
     *            Output excel report
     * @param showNotes
     *            Whether the Notes column is shown or not
     * @param showGrades
     *            Whether the Grade/score and Review Comments are shown or not
     * @return Statistic information and possible exception after report
     *         generation
     */
    public SegmentChangesStatistics createReport(List<String> fileNames,
                                                 List<String> phaseNames,
                                                 String outputFile,
                                                 boolean showNotes,
                                                 boolean showGrades) {
        SegmentChangesStatistics result = new SegmentChangesStatistics(outputFile);

        ArrayList<FileBean> reportBeans = new ArrayList<>();
        int max = fileNames.size();
        for (int i = 0; i < max; i++) {
            String currentFilename = fileNames.get(i);
            // Called outside the try, so a cancel raised here ends the whole loop instead of being
            // recorded as a file failure. Progress for 3 files reads 0, 33, 66.
            speak(i, max, null);

            // A problem while reading one source file must not stop the
            // processing of the remaining files
            try {
                FileBean fileBean = parseTXLF(currentFilename, phaseNames);
                reportBeans.add(fileBean);
                result.addFileStat(currentFilename,
                                   fileBean.getSegmentCount(),
                                   fileBean.getSegmentWithChangesCount());
            } catch (Throwable ex) {
                // The failure is kept in the file bean and in the statistics
                reportBeans.add(new FileBean(currentFilename, ex));
                // Failed files still get a bean, so the writer sees one bean per input file, in
                // input order.
                result.addFileStat(currentFilename, ex);
            }
        }

        SegmentReviewsReportWriterOld writer = new SegmentReviewsReportWriterOld();
        writer.setApplicationSignature(appSignature);
        writer.setShowGradesColumn(showGrades);
        writer.setShowNotesColumn(showNotes);

        try {
            // On IOException no statistics are returned; the caller gets a RuntimeException
            // instead.
            writer.writeReport(outputFile, reportBeans);
        } catch (IOException ex) {
            // There is an internal error during the report creation
            throw new RuntimeException(ex);
        } finally {
            // Runs in finally, so the listener gets "Done." even when writing fails; 0 of 100
            // reports 0 percent.
            speak(0, 100, "Done.");
        }

        return result;
    }

    public void setApplicationSignature(String signature) {
        appSignature = signature;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    public void setSourceLocale(Locale sourceLocale) {
        this.sourceLocale = sourceLocale;
    }

    public void setTargetLocale(Locale targetLocale) {
        this.targetLocale = targetLocale;
    }

    /**
     * Whole percent, truncated: 2 of 3 gives 66.
     */
    private int calculatePercentage(int count, int max) {
        return (int) (((float) count / max) * 100f);
    }

    /**
     * Keeps the revisions to report for one segment, in their original order, then trims review
     * versions already covered by the segment review.
     */
    private List<XliffAltTranslation> filterTranslationAndReview(XliffDocument doc,
                                                                 List<XliffAltTranslation> revs,
                                                                 String segmentPhaseName,
                                                                 List<String> phaseNames,
                                                                 XliffReview segmentReview) {
        ArrayList<XliffAltTranslation> result = new ArrayList<>();

        List<XliffPhase> phases = PhaseHelper.getPhases(doc.getHeader());
        // Get revisions only in the designated workflows/tasks
        for (int i = 0; i < revs.size(); i++) {
            XliffAltTranslation rev = revs.get(i);
            XliffTarget target = rev.getTarget();

            String username = rev.getUserName();
            String phase = rev.getPhaseName();

            // PreviousReviewVersion
            if (XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType()
                                                              .equals(rev.getAltTransType())) {
                // Review versions pass regardless of the phase filter; the loop after the scan
                // trims them.
                result.add(rev);
                // Phase name empty mean "There has been no workflow"
            } else if (StringUtils.isBlank(phase)) {
                // Add it *only* if the segment has a segment review
                if (segmentReview == null) {
                    // A revision with a blank phase ends the scan, so later revisions are never
                    // looked at. It is kept only when the segment has a review.
                    break;
                }
                result.add(rev);
                break;
                // Filter out empty revisions made by the engine users, unless
                // the segment has a review
            } else if (!("*leverager*".equals(username) || "*copier*".equals(username))
                       || (target != null && !target.isEmpty())
                       || segmentReview != null) {
                if (phaseNames == null) {
                    // Null mean there's no filter currently set: only review
                    // phases are reported
                    if (isReviewPhase(phases, phase)) {
                        result.add(rev);
                    }
                } else if (phaseNames.isEmpty()) {
                    result.add(rev);
                } else {
                    // We have at least on filter
                    if (phaseNames.contains(phase)) {
                        result.add(rev);
                    }
                }
            }
        }

        // If no changes to report and the segment is in a review phase, show
        // the first alternative translation as a placeholder of the reference
        // text
        if (result.isEmpty() && isReviewPhase(phases, segmentPhaseName)
            && revs.size() > 0) {
            // Takes the first revision of the unfiltered list, even one dropped above.
            result.add(revs.get(0));
        }

        // Walks the kept list starting from the segment review's phase. A review version whose
        // phase equals the last kept entry's phase is removed. Removed entries do not move
        // lastPhase. Example: review in "R1", kept [review R1, review R1, previous E] becomes
        // [previous E].
        if (revs.size() > 0 && segmentReview != null) {
            String lastPhase = segmentReview.getPhaseName();
            Iterator<XliffAltTranslation> it = result.iterator();
            while (it.hasNext()) {
                XliffAltTranslation rev = it.next();
                if (XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType()
                                                                 .equals(rev.getAltTransType())
                    && StringUtils.isNotBlank(lastPhase)
                    && lastPhase.equals(rev.getPhaseName())) {
                    // remove the preceding review (and so on until the first
                    // one) of that seen in active segment review
                    it.remove();
                    // move to the next one when the current preceding review is
                    // not the same as current phase name of active segment
                } else {
                    lastPhase = rev.getPhaseName();
                }
            }
        }

        return result;
    }

    /**
     * -1 means no target or no score; the value is passed to the bean unchanged.
     */
    private int getScore(XliffTarget target) {
        if (target == null) {
            return -1;
        }

        XliffScore score = target.getScore();
        if (score != null) {
            return score.getValue();
        }

        return -1;
    }

    private XliffTargetStateQualifierEnum getStateQualifier(XliffTarget target) {
        if (target == null) {
            return null;
        }

        return target.getStateQualifier();
    }

    /**
     * Keeps only previous-version and previous-review-version alternatives, in the order the
     * segment returns them.
     */
    private List<XliffAltTranslation> getTargetAndReviewRevisions(XliffSegment segment) {
        List<XliffAltTranslation> result = new ArrayList<>();
        for (XliffAltTranslation alt : segment.getAllAltTranslations()) {
            if (XliffAltTransTypeEnum.PREVIOUS_VERSION.getType()
                                                       .equals(alt.getAltTransType())
                || XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType()
                                                                 .equals(alt.getAltTransType())) {
                result.add(alt);
            }
        }
        return result;
    }

    /**
     * Returns true if a phaseName is the name of a review phase
     *
     * @param phases
     *            Phases of the document
     * @param phaseName
     *            Phase name to check
     * @return true if the phase belongs to the "Review" process
     */
    private boolean isReviewPhase(List<XliffPhase> phases, String phaseName) {
        // Exact, case-sensitive match on the process name "Review"; a null phaseName never
        // matches.
        int max = phases.size();
        for (int i = 0; i < max; i++) {
            XliffPhase phase = phases.get(i);
            if (phase.getPhaseName()
                     .equals(phaseName)
                && phase.getProcessName()
                        .equals("Review")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads a single source file and collects the segments with target or
     * review changes into a FileBean
     * 
     * @param currentFilename
     * @return FileBean holding the data of the file
     */
    private FileBean parseTXLF(String currentFilename,
                               List<String> phaseNames) {
        // Source changes are not collected, so this list stays empty and every bean built here
        // reports 0 source changes.
        ArrayList<SegmentSourceChangeBean> srcBeans = new ArrayList<>();
        ArrayList<SegmentTargetChangeBean> tgtBeans = new ArrayList<>();

        int segmentCount = 0;
        int changedSegmentCount = 0;

        XliffDocument doc = new XliffDocument(new File(currentFilename));
        // dispose runs even when a segment throws; the throwable then reaches createReport's
        // catch.
        try {
            for (XliffParagraph para : doc.getParagraphIterator()) {
                for (XliffSegment segment : para.getSegmentsIterator()) {
                    // Count the read segments (discard source changes for this
                    // version)
                    segmentCount++;

                    // Extract source / target
                    XliffSource source = segment.getSource();
                    XliffTarget target = segment.getTarget();
                    String src = source.getXliffContent();
                    // With no target: empty text, phase and creator, null date, score -1, null
                    // qualifier.
                    String tgt = target != null ? target.getXliffContent() : "";

                    int score = getScore(target);
                    XliffTargetStateQualifierEnum stateQualifier = getStateQualifier(target);
                    XliffSegmentEditStatus editStatus = segment.getEditStatus();

                    // Generate id (count of segments parsed so far) / extract
                    // block id (within the file)
                    String wfpId = String.valueOf(segmentCount);
                    // blockId comes from the file; wfpId is the 1-based position counted here and
                    // restarts at "1" for every file.
                    String blockId = segment.getId();

                    // Phase / user extraction
                    String phaseName = target != null ? target.getPhaseName()
                                                      : "";
                    String creator = target != null ? target.getUserName()
                                                    : "";
                    Date creationDate = target != null ? target.getTimestamp() : null;

                    // SegmentReview changes
                    XliffReview segmentReview = segment.getSegmentReview();
                    // PreviousVersion / PreviousReviewVersion changes
                    List<XliffAltTranslation> tgtChanges = getTargetAndReviewRevisions(segment);
                    // Notes
                    List<XliffSegmentNote> notes = segment.getSegmentNotes();

                    // The target's phase ("" when there is no target) decides whether the
                    // review-phase placeholder applies.
                    tgtChanges = filterTranslationAndReview(doc,
                                                            tgtChanges,
                                                            phaseName,
                                                            phaseNames,
                                                            segmentReview);
                    if (CollectionUtils.isNotEmpty(tgtChanges)) {
                        tgtBeans.add(new SegmentTargetChangeBean(wfpId, blockId,
                                                                 score,
                                                                 phaseName,
                                                                 creator,
                                                                 creationDate,
                                                                 src, tgt,
                                                                 segmentReview,
                                                                 tgtChanges,
                                                                 notes,
                                                                 stateQualifier,
                                                                 editStatus));
                        // Always equal to tgtBeans.size().
                        changedSegmentCount++;
                    }
                }
            }
        } finally {
            doc.dispose();
        }

        return new FileBean(currentFilename, segmentCount, changedSegmentCount,
                            srcBeans, tgtBeans);
    }

    /**
     * Without a listener there is no progress and no way to cancel.
     */
    private void speak(int count, int max, String message) {
        if (listener == null) {
            return;
        }

        int percentage = calculatePercentage(count, max);
        try {
            // Any IOException from the listener is taken as a cancel.
            listener.listen(count, percentage, message);
        } catch (IOException ex) {
            // The progress was aborted (Cancel)
            throw new UserAbortException();
        }
    }

}
