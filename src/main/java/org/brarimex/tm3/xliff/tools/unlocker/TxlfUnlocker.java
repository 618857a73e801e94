package org.brarimex.tm3.xliff.tools.unlocker;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.AbstractXliffPageContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffPage;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.xliff.tools.statistics.UnlockReportStatistics;
import org.brarimex.tm3.xliff.tools.statistics.UnlockerReportStatisticsManager;

/**
 * The current implementation provides functionality to unlock all the locked
 * {@link XliffSegment}s on a given list of absolute file path (txlf file)
 * strings. If an optional {@link ProcessStatusListener} is set, for instance
 * through the {@link TxlfUnlocker#TxlfUnlocker(ProcessStatusListener)}
 * constructor, each step can be monitored (file was unlocked, file is being
 * unlocked, etc). The actual unlocking step is performed by the
 * {@link TxlfUnlocker#unlock(List)} method.
 * 
 */
public class TxlfUnlocker {

    /**
     * The format for the {@link ProcessStatusListener} to use so as to inform
     * that an unlocking is being performed at the moment.
     */
    private static final String PERFORMING_UNLOCKING_VIEWABLE = "Performing unlocking on the file '%s'";

    /**
     * Debug output goes through the commons-logging log. The listener, if any, receives only the
     * progress messages.
     */
    private static final Log LOG = LogFactory.getLog(TxlfUnlocker.class);

    /**
     * The viewable text to display upon hitting an invalid file.
     */
    protected static final String INVALID_FILE_VIEWABLE = "Invalid file path and/or file type";

    /**
     * The txlf file extension.
     */
    protected static final String TXLF_EXTENSION = "txlf";

    /**
     * The viewable text to be displayed on
     * {@link TxlfUnlocker#unlock(List)} when none of the files
     * had their segments unlocked.
     */
    private static final String NO_FILES_UNLOCKED_VIEWABLE = "None of the file(s) had their segment(s) successfully unlocked";

    /**
     * The viewable text to be displayed on
     * {@link TxlfUnlocker#unlock(List)} upon processing and updating
     * the files successfully.
     */
    private static final String SUCCESSFULLY_UNLOCKED_VIEWABLE = "%d file(s) had their segment(s) successfully unlocked";

    /**
     * May be null, in which case speak and speakDone do nothing.
     */
    private ProcessStatusListener _listener;

    /**
     * 1-based position of the file being processed. It is reset at the start of every unlock call
     * and read by speak for the percentage.
     */
    private int _fileCount;

    /**
     * Number of files left after invalid entries are removed, not the size of the list as passed
     * in.
     */
    private int _fileTotal;

    /**
     * Creates a new instance of {@link TxlfUnlocker}.
     */
    public TxlfUnlocker() {
    }

    /**
     * Creates a new instance of {@link TxlfUnlocker}.
     * 
     * @param listener
     *            an optional {@link ProcessStatusListener}, which can be set
     *            later
     * @see TxlfUnlocker#setListener(ProcessStatusListener)
     */
    public TxlfUnlocker(final ProcessStatusListener listener) {
        _listener = listener;
    }

    /**
     * Sets the {@link ProcessStatusListener} to use, even if it is
     * <code>null</code> (in a situation where the previous one needs to be
     * removed).
     * 
     * @param listener
     *            the {@link ProcessStatusListener} to use, even if it is
     *            <code>null</code>
     */
    public final void setListener(final ProcessStatusListener listener) {
        _listener = listener;
    }

    /**
     * Unlocks all the txlf files which are specified by means of the given list
     * of String's containing their absolute paths.
     * 
     * @param filePaths
     *            the list of txlf files to unlock (<b>note:</b> invalid entries
     *            will be automatically ignored and reported as well)
     * @return an intermediate {@link UnlockReportStatistics} for further reporting purposes
     */

    public UnlockReportStatistics unlock(final List<String> filePaths) {

        final boolean debugEnabled = LOG.isDebugEnabled();
        final UnlockerReportStatisticsManager statisticsManager = new UnlockerReportStatisticsManager();
        // Removes invalid entries from the caller's list through its iterator, so the list must
        // support removal. It must run before _fileTotal is taken so the total and the percentages
        // count only valid files.
        excludeInvalidFiles(filePaths, statisticsManager);
        final int invalidCount = statisticsManager.getReportStatistics()
                .getIgnoredCount();

        _fileCount = 0;
        _fileTotal = filePaths.size();

        for (String filePath : filePaths) {
            // Incremented before the file is processed, so the progress message for the second of
            // four files reports 2 and 50%.
            _fileCount++;

            if (debugEnabled) {
                LOG.debug("Unlocking segment(s) on file " + filePath
                        + " (" + _fileCount + "/" + _fileTotal + ")");
            }

            unlockSingleFile(filePath, statisticsManager);
        }

        final UnlockReportStatistics reportStatistics = statisticsManager
                .getReportStatistics();
        // Derived from the statistics rather than counted in the loop. For example, 5 valid files
        // of which 2 fail gives 3; invalid paths are already left out of the total.
        final int successfullyUnlocked = _fileTotal
                - (reportStatistics.getIgnoredCount() - invalidCount);

        if (debugEnabled) {
            LOG.debug(successfullyUnlocked + "/" + _fileTotal
                    + " file(s) had their segment(s) unlocked");
        }

        // Whichever message is chosen, the listener always receives a final call at 100%.
        if (successfullyUnlocked > 0) {
            speakDone(String.format(SUCCESSFULLY_UNLOCKED_VIEWABLE,
                    successfullyUnlocked));
        }
        else {
            speakDone(NO_FILES_UNLOCKED_VIEWABLE);
        }
        return reportStatistics;
    }

    /**
     * Traverses the given list of files and removes all the files which are
     * invalid (invalid extension or the file cannot be found on the file
     * system).
     * 
     * @param filePaths
     *            the list of txlf files to unlock
     * @param statisticsManager
     *            a generated {@link UnlockerReportStatisticsManager} to gather
     *            intermediate statistics for reporting
     */
    private void excludeInvalidFiles(final List<String> filePaths,
            final UnlockerReportStatisticsManager statisticsManager) {

        Iterator<String> pathsIterator = filePaths.iterator();
        while (pathsIterator.hasNext()) {
            String filePath = pathsIterator.next();

            // The extension is compared case-insensitively, so "a.TXLF" passes. A name without an
            // extension yields "" and is rejected.
            if (!isPathValid(filePath)
                    || !TXLF_EXTENSION.equalsIgnoreCase(FilenameUtils
                            .getExtension(filePath))) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(INVALID_FILE_VIEWABLE + ": " + filePath);
                }
                // Invalid entries are reported before removal, so they still appear in the
                // returned statistics.
                statisticsManager.handleError(filePath, INVALID_FILE_VIEWABLE);
                pathsIterator.remove();
            }

        }
    }

    /**
     * Checks if a given string is a valid filepath, that is not empty and the
     * file with the corresponding path does exist in the file system.
     * 
     * @param filePath
     *            the string to check
     * @return <code>true</code> if a valid path was provided, otherwise
     *         <code>false</code>
     */
    private boolean isPathValid(final String filePath) {
        // The emptiness check runs first, so a null or "" entry is rejected without building a
        // File.
        return StringUtils.isNotEmpty(filePath) && new File(filePath).exists();
    }

    /**
     * If a ProcessStatusListener doesn't exist, nothing happens. Otherwise it
     * informs the listener with the current status of the unlocking process.
     * 
     * @param message
     *            the message to be displayed
     */
    private void speak(final String message) {
        if (_listener == null) {
            return;
        }

        // Capped at 99 so that only speakDone reports 100. A zero total also reports 99, which
        // avoids division by zero. Integer division: 1 of 3 gives 33, and 4 of 4 gives 100, capped
        // to 99.
        final int percentage = _fileTotal != 0 ? Math.min(99, _fileCount * 100
                / _fileTotal) : 99;

        try {
            _listener.listen(_fileCount, percentage, message);
        }
        catch (IOException e) {
            // A listener IOException ends the whole run as a user abort instead of being recorded
            // against a file.
            throw new UserAbortException();
        }
    }

    /**
     * If a ProcessStatusListener doesn't exist, nothing happens. Otherwise it
     * informs the listener with the message indicating that the unlocking
     * process has been performed.
     * 
     * @param message
     *            the message to be displayed
     */
    private void speakDone(final String message) {
        if (_listener == null) {
            return;
        }

        try {
            _listener.listen(_fileTotal, 100, message);
        }
        catch (IOException e) {
            throw new UserAbortException();
        }
    }

    /**
     * Performs unlocking on the txlf file with the given path.
     * 
     * @param filePath
     *            the path of the file to perform the unlocking on
     * @param statisticsManager
     *            a generated {@link UnlockerReportStatisticsManager} to gather
     *            intermediate statistics for reporting
     */
    private void unlockSingleFile(final String filePath,
            final UnlockerReportStatisticsManager statisticsManager) {

        // The document and the progress message are created before the try, so an exception from
        // either leaves unlock instead of being recorded for this file.
        XliffDocument document = new XliffDocument(new File(filePath));

        speak(String.format(PERFORMING_UNLOCKING_VIEWABLE, filePath));

        try {
            int unlockedSegments = unlockSingleFileInternally(document);

            if (LOG.isDebugEnabled()) {
                LOG.debug(unlockedSegments + " segment(s) were unlocked on file"
                        + "'" + filePath + "'");
            }

            statisticsManager.addStatistics(filePath, unlockedSegments);
        }
        catch (Exception e) {
            statisticsManager.handleError(filePath, e.getMessage());
        }
    }

    /**
     * Performs unlocking on the given {@link XliffDocument}.
     * 
     * @param document
     *            the document to perform the unlocking
     * @return an integer value indicating the number of segments that have been
     *         unlocked
     */
    private int unlockSingleFileInternally(final XliffDocument document) {
        int unlockedSegments = 0;

        try {
            boolean debugEnabled = LOG.isDebugEnabled();

            XliffDocument.XliffPageIterator pageIterator = document.getPageIterator();

            while (pageIterator.hasNext()) {
                XliffPage xliffPage = pageIterator.next();

                AbstractXliffPageContent.XliffParagraphIterator paragraphIterator = xliffPage
                        .getParagraphIterator();

                while (paragraphIterator.hasNext()) {
                    XliffParagraph paragraph = paragraphIterator.next();

                    // A paragraph is updated only when at least one of its segments changed.
                    // Paragraphs that were already fully unlocked are left as they are.
                    boolean shouldUpdateParagraph = false;
                    XliffParagraph.XliffSegmentIterator segmentsIterator = paragraph
                            .getSegmentsIterator();

                    while (segmentsIterator.hasNext()) {
                        XliffSegment xliffSegment = segmentsIterator.next();

                        if (xliffSegment.isLocked()) {
                            xliffSegment.updateLocked(false);
                            unlockedSegments++;
                            shouldUpdateParagraph = true;

                            if (debugEnabled) {
                                LOG.debug("Segment with id '"
                                        + xliffSegment.getId()
                                        + "' has been unlocked");
                            }

                        }
                        else {
                            if (debugEnabled) {
                                LOG.debug("Segment with id '"
                                        + xliffSegment.getId()
                                        + "' is not locked");
                            }
                        }
                    }

                    if (shouldUpdateParagraph) {
                        paragraph.update();
                    }
                }
            }

            // Reached only after every page has been traversed. An exception skips the save, but
            // dispose still runs.
            document.save();
        }
        finally {
            // Runs on both success and failure, so every document opened by unlockSingleFile is
            // disposed.
            document.dispose();
        }
        return unlockedSegments;
    }

}
