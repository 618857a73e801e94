/*
 * Builds a segment-change report from a list of translation files. Each file is opened as an XLIFF
 * document and walked paragraph by paragraph and segment by segment. Any segment with source
 * revisions, or with previous target or review versions, becomes a change bean inside a per-file
 * FileBean. The beans go to SegmentChangesReportWriterOld, which writes the output file, while a
 * SegmentChangesStatistics object collects per-file counts or failures and is returned. Progress
 * goes to an optional ProcessStatusListener, and the setters must be called before createReport
 * for the signature and listener to take effect.
 */
package org.brarimex.tm3.transcheckext.segmentchanges;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffAltTransTypeEnum;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;

/**
 * Old segment change reporter implementation.
 * 
 * Do not use it.
 */
@Deprecated
public class SegmentChangesReporter
{
    /**
     * Passed unchanged to the report writer in createReport; null if the setter was never called.
     */
    private String       appSignature;
    private Configuration config;
    private ProcessStatusListener listener;
    private Locale sourceLocale;
    private Locale targetLocale;

    /**
     * Files are processed in list order, and a failure on one file does not stop the rest. Any
     * Throwable is recorded both as an error FileBean and as an error stat, so the written report
     * and the returned statistics still cover every input file.
     */
    public SegmentChangesStatistics createReport(List<String> files, String outputFile, boolean showNotesColumn, boolean showGradesColumn)
    {
        SegmentChangesStatistics result = new SegmentChangesStatistics(outputFile);

        List<FileBean> reportBeans = new ArrayList<FileBean>();
        int max = files.size();
        
        for (int i = 0; i < max; i++)
        {
            String fileName = files.get(i);
            // Progress is reported before each file is parsed. With 4 files, for example, the
            // listener sees 0, 25, 50 and 75 percent, never 100.
            speak(i, max, null);

            try
            {
                FileBean fileBean = parseTXLF(fileName);
                reportBeans.add(fileBean);
                result.addFileStat(fileName, fileBean.getSegmentCount(), fileBean.getSegmentWithChangesCount());
            }
            catch (Throwable ex)
            {
                // The error bean keeps the file's place in the report order, next to the
                // successfully parsed files.
                reportBeans.add(new FileBean(fileName, ex));
                result.addFileStat(fileName, ex);
            }
        }

        SegmentChangesReportWriterOld writer = new SegmentChangesReportWriterOld();
        writer.setApplicationSignature(appSignature);
        writer.setShowGradesColumn(showGradesColumn);
        writer.setShowNotesColumn(showNotesColumn);

        try
        {
            writer.writeReport(outputFile, reportBeans);
        }
        catch (IOException ex)
        {
            // The IOException is wrapped in an unchecked exception, so callers see a
            // RuntimeException when the output file cannot be written.
            throw new RuntimeException(ex);
        }
        finally {
        	// This runs in finally, so the listener hears "Done." even when writing fails. Passing
        	// 0 of 100 makes the reported percentage 0.
        	speak(0, 100, "Done.");
        }
        return result;
    }

    public void setApplicationSignature(String signature)
    {
        this.appSignature = signature;
    }

    public void setConfiguration(Configuration config)
    {
        this.config = config;
    }

    public void setListener(ProcessStatusListener pListener)
    {
        listener = pListener;
    }

    public void setSourceLocale(Locale sourceLocale)
    {
        this.sourceLocale = sourceLocale;
    }

    public void setTargetLocale(Locale targetLocale)
    {
        this.targetLocale = targetLocale;
    }

    private int calculatePercentage(int count, int max)
    {
        // The float division keeps the fraction before scaling; with integer division, 1 of 3
        // would give 0 instead of 33. The cast truncates, so 2 of 3 gives 66, not 67.
        return (int) (((float) count / max) * 100f);
    }

    /**
     * Returns -1 both when there is no target and when the target has no score, so -1 is the "no
     * score" value placed in the beans.
     */
    private int getScore(XliffTarget target)
    {
        if (target == null)
        {
            return -1;
        }

        XliffScore score = target.getScore();

        if (score != null)
        {
            return score.getValue();
        }

        return -1;
    }

    private XliffTargetStateQualifierEnum getStateQualifier(XliffTarget target)
    {
        if (target == null)
        {
            return null;
        }

        return target.getStateQualifier();
    }

    /**
     * Keeps only the alternative translations whose type string equals the previous-version or
     * previous-review-version type, in their original order. Every other alt-trans type is left
     * out of the target change list.
     */
    private List<XliffAltTranslation> getTargetAndReviewRevisions(XliffSegment segment)
    {
        List<XliffAltTranslation> result = new ArrayList<XliffAltTranslation>();

        for (XliffAltTranslation alt : segment.getAllAltTranslations())
        {
            if ((XliffAltTransTypeEnum.PREVIOUS_VERSION.getType().equals(alt.getAltTransType()))
                    || (XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType().equals(alt.getAltTransType())))
            {
                result.add(alt);
            }
        }

        return result;
    }

    /**
     * Counts every segment in the file and builds a source bean, a target bean, both or neither
     * for each one. Exceptions thrown while reading propagate to createReport, which records them
     * against the file.
     */
    private FileBean parseTXLF(String currentFilename)
    {
        List<SegmentSourceChangeBean> srcBeans = new ArrayList<SegmentSourceChangeBean>();
        List<SegmentTargetChangeBean> tgtBeans = new ArrayList<SegmentTargetChangeBean>();
        int segmentCount = 0;
        int changedSegmentCount = 0;

        XliffDocument doc = new XliffDocument(new File(currentFilename));

        try
        {
            for (XliffParagraph para : doc.getParagraphIterator())
            {
                for (XliffSegment segment : para.getSegmentsIterator())
                {
                    segmentCount++;
                    XliffSource source = segment.getSource();
                    XliffTarget target = segment.getTarget();

                    String src = source.getXliffContent();
                    // A segment without a target still yields beans, with empty strings, a -1
                    // score, a null state qualifier and a null date.
                    String tgt = (target != null) ? target.getXliffContent() : "";
                    int score = getScore(target);
                    XliffTargetStateQualifierEnum stateQualifier = getStateQualifier(target);
                    XliffSegmentEditStatus editStatus = segment.getEditStatus();
                    // The id is the running segment number across the whole file, not per
                    // paragraph. For example, the third segment in the file gets "3" even if it is
                    // the first segment of the second paragraph.
                    String wfpId = String.valueOf(segmentCount);
                    String blockId = segment.getId();
                    String phaseName = (target != null) ? target.getPhaseName() : "";
                    String creator = (target != null) ? target.getUserName() : "";
                    Date creationDate = (target != null) ? target.getTimestamp() : null;
                    XliffReview segmentReview = segment.getSegmentReview();
                    List<XliffAltTranslation> srcChanges = segment.getSourceRevisions();
                    List<XliffAltTranslation> tgtChanges = getTargetAndReviewRevisions(segment);
                    List<XliffSegmentNote> notes = segment.getSegmentNotes();

                    if (CollectionUtils.isNotEmpty(srcChanges))
                    {
                        srcBeans.add(new SegmentSourceChangeBean(wfpId, blockId, score, phaseName, creator,
                                creationDate, src, tgt, srcChanges, notes, stateQualifier, editStatus));
                    }

                    if (CollectionUtils.isNotEmpty(tgtChanges))
                    {
                        tgtBeans.add(new SegmentTargetChangeBean(wfpId, blockId, score, phaseName, creator,
                                creationDate, src, tgt, segmentReview, tgtChanges, notes, stateQualifier, editStatus));
                    }

                    // A segment with both source and target changes appears in both bean lists but
                    // adds only one to the changed-segment count.
                    if (CollectionUtils.isNotEmpty(srcChanges) || CollectionUtils.isNotEmpty(tgtChanges))
                    {
                        changedSegmentCount++;
                    }
                }
            }
        }
        finally
        {
            // The document is disposed in finally, so it is released even when iterating a
            // malformed file throws.
            doc.dispose();
        }

        return new FileBean(currentFilename, segmentCount, changedSegmentCount, srcBeans, tgtBeans);
    }

    private void speak(int count, int max, String message)
    {
        // Without a listener, progress reporting is skipped entirely, including the final "Done."
        // call.
        if (listener == null)
        {
            return;
        }
        
        int percentage = calculatePercentage(count, max);
        try
        {
            listener.listen(count, percentage, message);
        }
        catch (IOException ex)
        {
            // An IOException from the listener is treated as the user aborting. The
            // UserAbortException escapes the per-file Throwable catch only when raised outside it,
            // which happens in the finally block of createReport.
            throw new UserAbortException();
        }
    }

    
}
