/*
 * Compares pre-modified and post-modified TXLF files pair by pair and writes, for each pair, a
 * copy of the post-modified file with revision history added. The copy goes into an "output"
 * folder beside the pre-modified file. The public insertRevisionHistory validates each pair and
 * loads both documents. It requires equal segment counts, copies the post-modified file, and then
 * walks paragraphs and segments by position, choosing a handler by whether the two targets differ.
 * fileCount, fileTotal and outputFiles are reset at the start of each public call. The statistics
 * manager collects errors, and the optional listener receives progress messages.
 */
package org.brarimex.tm3.xliff.tools.historyinserter;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.tm3.xliff.tools.statistics.ReportStatisticsManager;

public class HistoryInserter {

    /**
     * Per-paragraph state shared by the segment steps. outputSegmentsRef holds the current segment
     * list of the output paragraph. Handlers that replace a segment store a freshly read list
     * there, so later lookups by index see the replacement.
     */
    private record SegmentHistoryContext(
            XliffParagraph outputParagraph,
            String user,
            XliffDocument postModifiedDocument,
            AtomicInteger modifiedTUs,
            List<XliffSegment> preModifiedSegments,
            List<XliffSegment> postModifiedSegments,
            AtomicReference<List<XliffSegment>> outputSegmentsRef) {
    }

    private static final Log LOG = LogFactory.getLog(HistoryInserter.class);

    public static final String OUTPUT_DIRECTORY_SUFFIX = "output";

    public static final String LOG_LINE_SEPERATOR = "===================================";

    /**
     * Pairs whose output file was saved in the current run. It also drives the progress percentage
     * and the success message.
     */
    private int fileCount = 0;

    /**
     * Number of pairs submitted to the current run. It is used as the divisor for progress.
     */
    private int fileTotal = 0;

    /**
     * Optional; when it is null, speak and speakDone return without reporting anything.
     */
    private ProcessStatusListener listener;

    /**
     * Created once per instance and, unlike outputFiles and fileCount, not recreated by
     * insertRevisionHistory.
     */
    private final ReportStatisticsManager statisticsManager = new ReportStatisticsManager();

    //Holds the output file paths
    private List<String> outputFiles = new ArrayList<>();

    public HistoryInserter() {
    }

    public HistoryInserter(ProcessStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Insert pre modified and post modified history for all TUs of the TXLF input files.
     *
     * @param txlfFiles The txlf files from input directory.
     * @param user The name of the user to be inserted in revision for all the modified TUs.
     * @return An empty collection when all input files are invalid, otherwise
     * the list of output files.
     */
    public List<String> insertRevisionHistory(List<FilePair> txlfFiles, String user) {
        LOG.info("Revision history insertion to TXLF.");
        LOG.info(LOG_LINE_SEPERATOR);
        // Counters and the result list are reset here so the same instance can run again.
        fileTotal = txlfFiles.size();
        outputFiles = new ArrayList<>();
        fileCount = 0;
        // With no pairs, an error is recorded against no file, and the completion message is still
        // sent so the listener sees 100%.
        if (fileTotal == 0) {
            LOG.error("No input files were provided");
            getStatisticsManager().handleError(null, HistoryInserterMessages.getString("HistoryInserter.empty.input"));
            LOG.info(LOG_LINE_SEPERATOR);
            LOG.info("Total processed files: " + fileCount);
            speakDoneWithPossibleErrors();
            return outputFiles;
        }
        // Pairs are independent. An exception from one pair is logged and recorded, and the loop
        // moves on to the next pair.
        for (FilePair filePair : txlfFiles) {
            try {
                insertRevisionHistory(filePair.txlfFile(), filePair.updatedTxlfFile(), user);
            } catch (Exception e) {
                LOG.error(String.format("Unexpected error while inserting history for pre-mod file: '%s' and " +
                        "post-mod file: '%s'", filePair.txlfFile(), filePair.updatedTxlfFile()));
                LOG.error(Throwables.getStackTraceAsString(e));
                getStatisticsManager().handleError(filePair.txlfFile(), HistoryInserterMessages.getString("HistoryInserter.unexpected.error"));
            }
        }
        LOG.info(LOG_LINE_SEPERATOR);
        LOG.info("Total processed files: " + fileCount);
        speakDoneWithPossibleErrors();
        return outputFiles;
    }

    /**
     * Insert pre modified and post modified history for all TUs of the given pair of TXLF files.
     *
     * @param txlfFile The pre-modified txlf file
     * @param updatedTxlfFile The post-modified txlf file
     * @param user The name of the user to be inserted in revision for all the modified TUs.
     */
    private void insertRevisionHistory(String txlfFile, String updatedTxlfFile, String user) {
        // Making the paths absolute gives FileManager a parent directory even for bare names: new
        // File("a.txlf").getParent() is null, but the absolute form has a parent.
        txlfFile = new File(txlfFile).getAbsolutePath();
        updatedTxlfFile = new File(updatedTxlfFile).getAbsolutePath();
        // Pre-modified validation runs first. If it fails, the && short-circuits, so the
        // post-modified path is neither checked nor reported.
        if (validatePreModDirectoryPath(txlfFile) && validatePostModDirectoryPath(updatedTxlfFile)) {
            boolean inserted = insertedRevisionHistory(txlfFile, updatedTxlfFile, user);
            // Only pairs whose output was actually saved are counted.
            if (inserted) {
                fileCount++;
            }
        }
    }

    /**
     * Build path for postmodified and premodified folder.
     *
     * @param preModified The pre-modified file.
     * @param postModified The post-modified file.
     * @param user User name.
     */
    private boolean insertedRevisionHistory(String preModified, String postModified, String user) {
        // Output path example: pre-modified "/work/in/a.txlf" gives root "/work/in" and output
        // "/work/in/output/a.txlf".
        FileManager fileManager = new FileManager(preModified);
        Path rootPath = Paths.get(fileManager.getRootDirectory());
        LOG.info("Pre-modified: " + preModified);
        LOG.info("Post-modified: " + postModified);
        String localFileName = fileManager.getLocalFileName(preModified);
        String outputFile = rootPath.resolve(OUTPUT_DIRECTORY_SUFFIX).resolve(localFileName).toString();

        speak(String.format(HistoryInserterMessages.getString("HistoryInserter.processing"), preModified, postModified));
        XliffDocument preModifiedDocument = new XliffDocument(new File(preModified));
        XliffDocument postModifiedDocument = new XliffDocument(new File(postModified));
        // Later steps pair paragraphs and segments purely by position, so files with different
        // segment totals are skipped and recorded as an error.
        if (preModifiedDocument.getTotalSegmentCount() != postModifiedDocument.getTotalSegmentCount()) {
            LOG.info("Files have different number of TUs, skipping files");
            LOG.info("--");
            getStatisticsManager().handleError(preModified, HistoryInserterMessages.getString("HistoryInserter.skip.TU.mismatch"));
            // Every early return disposes the documents it has opened.
            preModifiedDocument.dispose();
            postModifiedDocument.dispose();
            return Boolean.FALSE;
        }
        File tempFile = new File(outputFile);
        try {
            // If the output already exists, a single alternative is tried,
            // "/work/in/output/_a.txlf"; copyFile then writes to that path whatever is already
            // there.
            if (tempFile.exists()) {
                outputFile = createDifferentFile(outputFile);
                tempFile = new File(outputFile);
            }
            // The output starts as a copy of the post-modified file, so anything the history steps
            // leave untouched keeps its post-modified value.
            FileUtils.copyFile(new File(postModified), tempFile);
        } catch (IOException ioException) {
            LOG.error(String.format("IOException while creating output file from post modified file: '%s'", postModified));
            getStatisticsManager().handleError(postModified, HistoryInserterMessages.getString("HistoryInserter.io.copy.exception"));
            preModifiedDocument.dispose();
            postModifiedDocument.dispose();
            return Boolean.FALSE;
        }
        XliffDocument outputDocument = new XliffDocument(tempFile);
        outputDocument.deleteTemporaryData();
        int modifiedTUs;
        // On a runtime failure all three documents are released and the partly built copy is
        // deleted before rethrowing. The outer loop then records an unexpected error.
        try {
            modifiedTUs = insertHistoryInDocument(user, preModifiedDocument, postModifiedDocument, outputDocument);
        } catch (RuntimeException e) {
            preModifiedDocument.dispose();
            postModifiedDocument.dispose();
            outputDocument.dispose();
            FileUtils.deleteQuietly(tempFile);
            throw e;
        }
        // -1 is the sentinel for an unreadable input. A count of 0 still saves the output, whose
        // targets match the pre-modified ones.
        if (modifiedTUs != -1) {
            LOG.info("Output file: " + outputFile);
            LOG.info("Total modified TUs: " + modifiedTUs
                    + (modifiedTUs == 0 ? ", all TUs have the same target content" : ""));
            LOG.info("--");
            outputDocument.save();
            outputFiles.add(outputFile);
        } else {
            // On the sentinel, the copy is discarded and deleted. A failed delete is recorded but
            // does not stop the run.
            outputDocument.dispose();
            try {
                FileUtils.delete(tempFile);
            } catch (IOException ioException) {
                LOG.error(String.format("IOException while removing temporary failed output file from post modified file: '%s'", postModified));
                getStatisticsManager().handleError(postModified, HistoryInserterMessages.getString("HistoryInserter.io.delete.exception"));
            }
        }
        preModifiedDocument.dispose();
        postModifiedDocument.dispose();
        outputDocument.dispose();

        // True only when the output was saved, which is what lets the caller increment fileCount.
        return modifiedTUs != -1;
    }

    /**
     * Prefixes the file name with "_" in the same directory, for example "/x/output/a.txlf"
     * becomes "/x/output/_a.txlf".
     */
    public String createDifferentFile(String filePath) {
        FileManager fileManager = new FileManager(filePath);
        String prefix = "_";
        return Paths.get(fileManager.getRootDirectory())
                .resolve(prefix + fileManager.getLocalFileName(filePath)).toString();
    }

    private int insertHistoryInDocument(String user, XliffDocument preModifiedDocument,
            XliffDocument postModifiedDocument, XliffDocument outputDocument) {
        // Each input's paragraphs are read fully up front. A failure while iterating either input
        // is recorded, and -1 is returned so the caller deletes the output copy.
        List<XliffParagraph> preModifiedParagraphs;
        try {
            preModifiedParagraphs = Lists.newArrayList(preModifiedDocument.getParagraphIterator().iterator());
        } catch (Exception e) {
            LOG.error(String.format("Invalid pre modified file: '%s'", preModifiedDocument.getSourceXliffAbsolutePath()));
            getStatisticsManager().handleError(preModifiedDocument.getSourceXliffAbsolutePath(), HistoryInserterMessages.getString("HistoryInserter.invalid.premod.file"));
            return -1;
        }
        List<XliffParagraph> postModifiedParagraphs;
        try {
            postModifiedParagraphs = Lists.newArrayList(postModifiedDocument.getParagraphIterator().iterator());
        } catch (Exception e) {
            LOG.error(String.format("Invalid post modified file: '%s'", postModifiedDocument.getSourceXliffAbsolutePath()));
            getStatisticsManager().handleError(postModifiedDocument.getSourceXliffAbsolutePath(), HistoryInserterMessages.getString("HistoryInserter.invalid.postmod.file"));
            return -1;
        }
        // The output paragraphs are read without a guard; a failure here propagates to the
        // caller's RuntimeException cleanup.
        List<XliffParagraph> outputParagraphs = Lists.newArrayList(outputDocument.getParagraphIterator().iterator());
        AtomicInteger modifiedTUs = new AtomicInteger();
        // Paragraphs are matched by index across the three documents. Only segment totals were
        // compared earlier, so differing paragraph layouts raise an index exception that is
        // handled by the caller.
        IntStream.range(0, preModifiedParagraphs.size()).forEach(i -> {
            insertHistoryInParagraph(
                    preModifiedParagraphs.get(i),
                    postModifiedParagraphs.get(i),
                    outputParagraphs.get(i),
                    user,
                    modifiedTUs,
                    postModifiedDocument);
            // Each output paragraph is updated after all of its segments have been processed.
            outputParagraphs.get(i).update();
        });
        // The result counts only segments whose target content differed between the inputs.
        return modifiedTUs.get();
    }

    private void insertHistoryInParagraph(
            XliffParagraph preModifiedParagraph,
            XliffParagraph postModifiedParagraph,
            XliffParagraph outputParagraph,
            String user,
            AtomicInteger modifiedTUs,
            XliffDocument postModifiedDocument) {
        List<XliffSegment> preModifiedSegments =
                Lists.newArrayList(preModifiedParagraph.getSegmentsIterator().iterator());
        List<XliffSegment> postModifiedSegments =
                Lists.newArrayList(postModifiedParagraph.getSegmentsIterator().iterator());
        // Wrapped in a reference because replacing a segment in the output paragraph leaves a
        // previously read list stale. The handlers store a new list here.
        AtomicReference<List<XliffSegment>> outputSegmentsRef = new AtomicReference<>(
                Lists.newArrayList(outputParagraph.getSegmentsIterator().iterator())
        );
        SegmentHistoryContext context = new SegmentHistoryContext(
                outputParagraph,
                user,
                postModifiedDocument,
                modifiedTUs,
                preModifiedSegments,
                postModifiedSegments,
                outputSegmentsRef);
        // Segments are paired by index. A missing target in either input records an error and
        // skips only that segment; the return acts as a continue, and the output is still saved.
        IntStream.range(0, preModifiedSegments.size()).forEach(j -> {
            if (preModifiedSegments.get(j).getTarget() == null) {
                LOG.error(String.format("Pre modified file has a missing target: '%s'", preModifiedParagraph.getDocument().getSourceXliffAbsolutePath()));
                getStatisticsManager().handleError(preModifiedParagraph.getDocument().getSourceXliffAbsolutePath(), HistoryInserterMessages.getString("HistoryInserter.premod.missing.target"));
                return;
            }
            if (postModifiedSegments.get(j).getTarget() == null) {
                LOG.error(String.format("Post modified file has a missing target: '%s'", postModifiedDocument.getSourceXliffAbsolutePath()));
                getStatisticsManager().handleError(postModifiedDocument.getSourceXliffAbsolutePath(), HistoryInserterMessages.getString("HistoryInserter.postmod.missing.target"));
                return;
            }
            insertHistoryInSegmentByIndex(
                    context,
                    j);
        });
    }

    private void insertHistoryInSegmentByIndex(SegmentHistoryContext segmentHistoryContext, int index) {
        XliffSegment preModifiedSegment = segmentHistoryContext.preModifiedSegments().get(index);
        XliffSegment postModifiedSegment = segmentHistoryContext.postModifiedSegments().get(index);
        XliffSegment outputSegment = segmentHistoryContext.outputSegmentsRef().get().get(index);
        // Compares the full XLIFF content of the two targets, including markup, not just their
        // plain text.
        if (postModifiedSegment.getTarget().getXliffContent().equals(preModifiedSegment.getTarget().getXliffContent())) {
            XliffSegment handledOutputSegment = handleSameTargetContent(segmentHistoryContext, index, preModifiedSegment);
            // Null means the pre-modified state was neither TRANSLATED nor NEEDS_TRANSLATION, so
            // the output segment is left as copied.
            if (handledOutputSegment != null) {
                segmentHistoryContext.outputParagraph().replaceSegment(handledOutputSegment);
                segmentHistoryContext.outputParagraph().update();
                // After the replacement the old list and segment object may be stale, so the list
                // is reread and the segment looked up again by its id.
                segmentHistoryContext.outputSegmentsRef().set(Lists.newArrayList(segmentHistoryContext.outputParagraph().getSegmentsIterator().iterator()));
                outputSegment = segmentHistoryContext.outputParagraph().getSegmentById(outputSegment.getId());
            }
        } else {
            handleDifferentTargetContent(segmentHistoryContext, index, preModifiedSegment, postModifiedSegment, outputSegment);
            // Reread by index because handleDifferentTargetContent may have replaced the segment
            // in the paragraph.
            outputSegment = segmentHistoryContext.outputSegmentsRef().get().get(index);
        }
        // In both branches, a pre-modified NEEDS_TRANSLATION target leaves the output marked
        // TRANSLATED.
        if (preModifiedSegment.getTarget().getState().equals(XliffTargetStateEnum.NEEDS_TRANSLATION)) {
            outputSegment.getTarget().updateState(XliffTargetStateEnum.TRANSLATED);
        }
    }

    private XliffSegment handleSameTargetContent(SegmentHistoryContext context, int index, XliffSegment preModifiedSegment) {
        // For TRANSLATED with unchanged content, the pre-modified segment itself replaces the
        // output segment. No revision is added and the segment is not counted as modified.
        if (preModifiedSegment.getTarget().getState().equals(XliffTargetStateEnum.TRANSLATED)) {
            return preModifiedSegment;
        }
        // For NEEDS_TRANSLATION, the segment is rebuilt with the pre-modified attributes and the
        // post-modified text. A revision alt-translation holding the previous attributes is added,
        // and user and phase are updated, but modifiedTUs is not incremented.
        if (preModifiedSegment.getTarget().getState().equals(XliffTargetStateEnum.NEEDS_TRANSLATION)) {
            XliffSegment outputSegment = getOutputSegmentWithPreModifiedAttributes(
                    context.postModifiedSegments(),
                    context.outputSegmentsRef(),
                    index,
                    context.outputParagraph(),
                    preModifiedSegment);
            XliffTranslatableContentBuilder targetTranslatableContentBuilder = getContentBuilder(preModifiedSegment);
            XliffSegmentUtils.createRevisionAltTranslationWithPreviousAttributes(
                    preModifiedSegment,
                    outputSegment,
                    targetTranslatableContentBuilder);
            XliffSegmentUtils.updateSegmentAttributes(outputSegment, context.user());
            XliffSegmentUtils.updatePhase(context.postModifiedDocument(), outputSegment);
            return outputSegment;
        }
        return null;
    }

    private void handleDifferentTargetContent(
            SegmentHistoryContext context,
            int index,
            XliffSegment preModifiedSegment,
            XliffSegment postModifiedSegment,
            XliffSegment outputSegment) {

        // The pre-modified target is captured before any replacement, so the revision records the
        // earlier text.
        XliffTranslatableContentBuilder targetTranslatableContentBuilder =
                getContentBuilder(preModifiedSegment);
        // When the post-modified target carries no attributes, the output segment is rebuilt from
        // the pre-modified one so its attributes carry over. Otherwise the copied post-modified
        // segment is edited in place.
        boolean postModTargetHasNoAttributes = !XliffSegmentUtils.targetHasAttributes(postModifiedSegment.getTarget());
        if (postModTargetHasNoAttributes) {
            outputSegment = getOutputSegmentWithPreModifiedAttributes(
                    context.postModifiedSegments(),
                    context.outputSegmentsRef(),
                    index,
                    context.outputParagraph(),
                    preModifiedSegment);
        }
        // The segment is marked modified, stamped with the current time, and given the previous
        // text as a revision. It is counted, attributed to the user when one is given, and its
        // phase is updated.
        outputSegment.setEditStatus(XliffSegmentEditStatus.MODIFIED);
        outputSegment.getTarget().updateTimestamp(new Date());
        XliffSegmentUtils.createRevisionAltTranslation(
                preModifiedSegment, outputSegment, targetTranslatableContentBuilder);
        context.modifiedTUs().getAndIncrement();
        XliffSegmentUtils.insertUserNameIfNotNull(context.user(), outputSegment);
        XliffSegmentUtils.updatePhase(context.postModifiedDocument(), outputSegment);

    }

    /**
     * Rebuilds a segment's target from the holders returned by its accepted-changes iterator.
     * Typed placeables are re-added as placeables, isolated ones as isolated, and every other
     * holder as plain text.
     */
    private XliffTranslatableContentBuilder getContentBuilder(XliffSegment preModifiedSegment) {
        XliffTranslatableContentBuilder xliffTranslatableContentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        AbstractXliffContent.TextHolderIterator textHolders = preModifiedSegment.getTarget().getAcceptedChangesTextHolderIterator();
        for (TextHolder textHolder : textHolders) {
            if (textHolder instanceof TypedPlaceable typedPlaceable) {
                addPlaceableToContentBuilder(typedPlaceable, xliffTranslatableContentBuilder);
            } else {
                xliffTranslatableContentBuilder.addText(textHolder.getText());
            }
        }
        return xliffTranslatableContentBuilder;
    }

    private static void addPlaceableToContentBuilder(
            TypedPlaceable typedPlaceable,
            XliffTranslatableContentBuilder xliffTranslatableContentBuilder) {
        if (typedPlaceable.isIsolated()) {
            xliffTranslatableContentBuilder.addIsolatedPlaceable(typedPlaceable);
        } else {
            xliffTranslatableContentBuilder.addPlaceable(typedPlaceable);
        }
    }

    /**
     * Produces an output segment with pre-modified attributes but post-modified text. It swaps the
     * pre-modified segment into the output paragraph, rereads the list, and then overwrites that
     * segment's target with the post-modified content. The post-modified content comes from the
     * separate post-modified document, so the swap does not alter it.
     */
    private XliffSegment getOutputSegmentWithPreModifiedAttributes(
            List<XliffSegment> postModifiedSegments,
            AtomicReference<List<XliffSegment>> outputSegments,
            int index,
            XliffParagraph outputParagraph,
            XliffSegment preModifiedSegment) {
        outputParagraph.replaceSegment(preModifiedSegment);
        outputParagraph.update();
        outputSegments.set(Lists.newArrayList(outputParagraph.getSegmentsIterator().iterator()));
        XliffTranslatableContentBuilder postModTargetContent =
                getContentBuilder(postModifiedSegments.get(index));
        XliffSegment outputSegment = outputSegments.get().get(index);
        outputSegment.getTarget().update(postModTargetContent.getTranslatableContent());
        return outputSegment;
    }

    /**
     * Checks a single file path. Paths.get rejects malformed strings with an exception, and a
     * well-formed path must also exist. Each failure is recorded with its own message key.
     */
    private boolean validatePostModDirectoryPath(String directoryPath) {
        try {
            Paths.get(directoryPath);
        } catch (Exception e) {
            LOG.error(String.format("Invalid input directory for post modified files: '%s'", directoryPath));
            getStatisticsManager().handleError(directoryPath, HistoryInserterMessages.getString("HistoryInserter.invalid.postmod.directory"));
            return false;
        }
        if (!new File(directoryPath).exists()) {
            LOG.error(String.format("Post-modified file does not exist: '%s'", directoryPath));
            getStatisticsManager().handleError(directoryPath, HistoryInserterMessages.getString("HistoryInserter.notfound.postmod"));
            return false;
        }
        return true;
    }

    /**
     * Same two checks as the post-modified variant, reported with the pre-modified message keys.
     */
    private boolean validatePreModDirectoryPath(String directoryPath) {
        try {
            Paths.get(directoryPath);
        } catch (Exception e) {
            LOG.error(String.format("Invalid input directory for pre modified files: '%s'", directoryPath));
            getStatisticsManager().handleError(directoryPath, HistoryInserterMessages.getString("HistoryInserter.invalid.premod.directory"));
            return false;
        }
        if (!new File(directoryPath).exists()) {
            LOG.error(String.format("Pre-modified file does not exist: '%s'", directoryPath));
            getStatisticsManager().handleError(directoryPath, HistoryInserterMessages.getString("HistoryInserter.notfound.premod"));
            return false;
        }
        return true;
    }

    /**
     * Example: with 3 of 4 pairs saved, the percentage is 3*100/4 = 75. It is capped at 99 so only
     * speakDone reports 100, and a zero total falls back to 99 instead of dividing. An IOException
     * from the listener is turned into UserAbortException.
     */
    private void speak(String message) {
        if (listener == null) {
            return;
        }
        int percentage;
        if (fileTotal != 0) {
            percentage = Math.min(99, (fileCount * 100) / fileTotal);
        } else {
            percentage = 99;
        }
        try {
            listener.listen(fileCount, percentage, message);
        } catch (IOException e) {
            throw new UserAbortException();
        }
    }

    /**
     * Reports fileTotal and 100% however many pairs succeeded. A listener IOException again
     * becomes UserAbortException.
     */
    private void speakDone(String message) {
        if (listener == null) {
            return;
        }
        try {
            listener.listen(fileTotal, 100, message);
        } catch (IOException e) {
            throw new UserAbortException();
        }
    }

    private void speakDoneWithErrors() {
        speakDone(String.format(HistoryInserterMessages.getString("HistoryInserter.finish.with.errors"),
                getStatisticsManager().getReportStatistics().getIgnoredCount()));
    }

    /**
     * Sends the success message with the saved-file count when the ignored count is zero, and
     * otherwise the error message carrying that count.
     */
    private void speakDoneWithPossibleErrors() {
        if (getStatisticsManager().getReportStatistics().getIgnoredCount() == 0) {
            speakDone(String.format(HistoryInserterMessages.getString("HistoryInserter.merge.success"), fileCount));
        } else {
            speakDoneWithErrors();
        }
    }

    public ReportStatisticsManager getStatisticsManager() {
        return statisticsManager;
    }

    public int getFileTotal() {
        return fileTotal;
    }

    /**
     * Reflects the saved outputs of the most recent run only.
     */
    public int getFileCount() {
        return fileCount;
    }
}
