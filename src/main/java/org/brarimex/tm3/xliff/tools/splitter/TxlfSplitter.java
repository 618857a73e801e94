/*
 * Splits TXLF files into numbered part files, by segment count, by paragraph count, by word count
 * or into a fixed number of parts. For each valid file, split() runs the chosen split loop. That
 * loop derives the output base name and opens the document. A prepareParts method then builds an
 * ordered map from part number to the number of visible paragraphs in each part. createParts walks
 * the paragraphs once, filling and saving one builder per part. Per-file failures go to the shared
 * statistics manager. Progress and user aborts pass through the optional listener, and the
 * counters for both are reset on each split() call.
 */
package org.brarimex.tm3.xliff.tools.splitter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffTool;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.wordcounter.WordCountInfoBean;
import org.brarimex.tm3.wordcounter.WordCounter;
import org.brarimex.tm3.wordcounter.WordCounterFactory;
import org.brarimex.tm3.xliff.tools.rules.SplitTxlfRules;
import org.brarimex.tm3.xliff.tools.rules.converter.SplitRulesConverter;
import org.brarimex.tm3.xliff.tools.statistics.ReportStatistics;
import org.brarimex.tm3.xliff.tools.statistics.ReportStatisticsManager;

public class TxlfSplitter {

    private static final String GENERATING_SPLIT_FILE_VIEWABLE = Messages.getString("TxlfSplitter.2"); //$NON-NLS-1$

    private static final String INVALID_FILE_VIEWABLE = Messages.getString("TxlfSplitter.3"); //$NON-NLS-1$

    private static final String INVALID_PREFERRED_SUBFOLDER_VIEWABLE = Messages.getString("TxlfSplitter.1"); //$NON-NLS-1$

    private static final Log LOG = LogFactory.getLog(TxlfSplitter.class);

    private static final String NO_FILES_SPLIT_VIEWABLE = Messages.getString("TxlfSplitter.5"); //$NON-NLS-1$

    private static final String PARGRAPH_ITERATION_ERROR_VIEWABLE = Messages.getString("TxlfSplitter.0"); //$NON-NLS-1$

    /**
     * One converter shared by every instance, turning the Configuration into split rules on each
     * split() call.
     */
    private static final SplitRulesConverter SPLIT_TXLF_MANAGER = new SplitRulesConverter();

    private static final String SUCCESSFULLY_SPLIT_VIEWABLE = Messages.getString("TxlfSplitter.4"); //$NON-NLS-1$

    protected static final String INVALID_NUMBER_OF_PARAGRAPHS_VIEWABLE = Messages.getString("TxlfSplitter.8"); //$NON-NLS-1$

    protected static final String INVALID_NUMBER_OF_PARTS_VIEWABLE = Messages.getString("TxlfSplitter.6"); //$NON-NLS-1$

    protected static final String INVALID_NUMBER_OF_SEGMENTS_VIEWABLE = Messages.getString("TxlfSplitter.9"); //$NON-NLS-1$

    protected static final String INVALID_NUMBER_OF_WORDS_VIEWABLE = Messages.getString("TxlfSplitter.7"); //$NON-NLS-1$

    /**
     * Base name, three-digit zero-padded part number and extension, e.g. "a", 7 and "txlf" give
     * "a-007.txlf"; part 1000 would give four digits.
     */
    protected static final String SPLIT_NAME_FORMAT = "%s-%03d.%s"; //$NON-NLS-1$

    protected static final String TXLF_EXTENSION = "txlf"; //$NON-NLS-1$

    private Configuration _configuration;

    /**
     * Number of files started in the current split() call; speak() divides it by _fileTotal to get
     * the percentage.
     */
    private int _fileCount;

    /**
     * Number of files left after invalid paths are removed; it is the denominator of the progress
     * percentage and the success count.
     */
    private int _fileTotal;

    /**
     * Decides whether hidden segments count when a paragraph is tested for visibility and when its
     * segments are counted.
     */
    private final boolean _includeHiddenSegments;

    /**
     * May be null, in which case speak() and speakDone() report nothing.
     */
    private ProcessStatusListener _listener;

    /**
     * Created once per instance, so its ignored count keeps growing across successive split()
     * calls.
     */
    private final ReportStatisticsManager _statisticsManager = new ReportStatisticsManager();

    private Configuration _wordCounterConfiguration;

    /**
     * Uses no configuration and no listener.
     */
    public TxlfSplitter(boolean useHiddenSegments) {
        this(null, null, useHiddenSegments);
    }

    public TxlfSplitter(Configuration configuration, boolean useHiddenSegments) {
        this(configuration, null, useHiddenSegments);
    }

    public TxlfSplitter(Configuration configuration, ProcessStatusListener listener, boolean includeHiddenSegments) {
        setConfiguration(configuration);
        _listener = listener;
        _includeHiddenSegments = includeHiddenSegments;
    }

    public void setConfiguration(Configuration configuration) {
        _configuration = configuration;
    }

    public void setListener(ProcessStatusListener listener) {
        _listener = listener;
    }

    public void setWordCounterConfiguration(Configuration wordCounterConfiguration) {
        _wordCounterConfiguration = wordCounterConfiguration;
    }

    /**
     * Removes invalid entries from filePaths in place, so the caller's list must be modifiable and
     * shrinks. Errors for single files are recorded rather than thrown; only a UserAbortException
     * escapes.
     */
    public ReportStatistics split(List<String> filePaths, SplitMethod splitMethod) {

        // Read anew on every call, so a setConfiguration() between calls takes effect on the next
        // split.
        SplitTxlfRules splitTxlfRules = readConfiguration();

        boolean debugEnabled = LOG.isDebugEnabled();

        if (debugEnabled) {
            String prefferedFolder = "split files placed next to the original files" + //$NON-NLS-1$
                    (splitTxlfRules.getSubfolderName() == null ? "" //$NON-NLS-1$
                                                               : " (inside " //$NON-NLS-1$
                                                                       + splitTxlfRules.getSubfolderName()
                                                                       + ")"); //$NON-NLS-1$

            LOG.debug("Split Rules (custom location: " //$NON-NLS-1$
                    + splitTxlfRules.getCustomLocation() + ", " //$NON-NLS-1$
                    + prefferedFolder + ", max entries: " //$NON-NLS-1$
                    + splitTxlfRules.getMaxEntries() + ")"); //$NON-NLS-1$
        }

        // Must run before the ignored count is sampled, so rejected paths are not counted as
        // failed splits.
        excludeInvalidFiles(filePaths);

        // Snapshot of the ignored count, so that only errors recorded during this call reduce the
        // success count.
        int ignoredBeforeSplit = getStatisticsManager().getReportStatistics().getIgnoredCount();

        _fileCount = 0;

        _fileTotal = filePaths.size();

        // getMaxEntries() is a maximum per part for segments, TUs and words, but the required
        // number of parts for SPLIT_TO_PARTS.
        switch (splitMethod) {
        case SPLIT_BY_SEGMENTS:
            splitBySegments(filePaths, splitTxlfRules);
            break;
        case SPLIT_BY_TUS:
            splitByTus(filePaths, splitTxlfRules);
            break;
        case SPLIT_BY_WORDS:
            splitByWords(filePaths, splitTxlfRules);
            break;
        case SPLIT_TO_PARTS:
            splitIntoParts(filePaths, splitTxlfRules);
            break;
        default:
            LOG.error("Invalid Split Method requested"); //$NON-NLS-1$
            break;
        }

        ReportStatistics reportStatistics = getStatisticsManager().getReportStatistics();
        // E.g. 5 paths with 1 rejected give _fileTotal 4; if the ignored count then rises by 1
        // during splitting, 3 files are reported as split.
        int successfullySplit = (_fileTotal - (reportStatistics.getIgnoredCount() - ignoredBeforeSplit));

        if (debugEnabled) {
            LOG.debug(successfullySplit + "/" + _fileTotal + " file(s) split"); //$NON-NLS-1$//$NON-NLS-2$
        }

        if (successfullySplit > 0) {
            speakDone(String.format(SUCCESSFULLY_SPLIT_VIEWABLE, successfullySplit));
        } else {
            speakDone(NO_FILES_SPLIT_VIEWABLE);
        }

        return reportStatistics;
    }

    /**
     * Consumes the document's single paragraph iterator once across all parts, so the map must
     * list parts in order with keys 1..n. The last part is found by currentPartIndex ==
     * parts.size(). Paragraphs that are not visible do not reduce a part's quota. Such paragraphs
     * between parts go into the next part, because each part stops right after its last visible
     * paragraph. Trailing ones go into the last part.
     */
    private void createParts(String filePath, String splitFileBaseName, XliffDocument document,
            Map<Integer, Integer> parts) throws Exception {

        DefaultXliffBuilder xliffBuilder = null;
        String currentSplitFileName = null;

        Locale sourceLocale = document.getSourceLocale();
        Locale targetLocale = document.getTargetLocale();
        XliffHeader documentHeader = document.getHeader();
        String datatype = document.getDatatype();

        XliffDocument.XliffParagraphIterator paragraphIterator = document.getParagraphIterator();

        // E.g. {1:4, 2:3, 3:3} makes three builders, each taking that many visible paragraphs plus
        // any invisible ones met on the way.
        for (Map.Entry<Integer, Integer> part : parts.entrySet()) {

            int paragraphsPerPart = part.getValue().intValue();
            int currentPartIndex = part.getKey().intValue();

            // Each part gets a new builder that copies the source file's locales, datatype and
            // header tools and phases.
            xliffBuilder = startFile(filePath, documentHeader, sourceLocale, targetLocale, datatype);

            setSplitDetails(xliffBuilder, filePath, currentPartIndex, parts.size());

            currentSplitFileName = String.format(SPLIT_NAME_FORMAT, splitFileBaseName, currentPartIndex, TXLF_EXTENSION);

            while (paragraphsPerPart > 0) {

                if (!paragraphIterator.hasNext()) {
                    // this shouldn't happen, but if it does, means that
                    // paragraph iteration algorithm did not work
                    // properly and split can't be created
                    throw new Exception(PARGRAPH_ITERATION_ERROR_VIEWABLE);
                }

                XliffParagraph paragraph = paragraphIterator.next();

                xliffBuilder.addParagraph(paragraph);

                // Uses the same test as the prepareParts methods, so the quotas match the
                // paragraphs counted there.
                if (isParagraphVisible(paragraph)) {
                    paragraphsPerPart--;
                }
            }

            // Parts before the last are saved as soon as their quota is met; the builder of the
            // last part stays open for the trailing paragraphs.
            if (currentPartIndex < parts.size()) {
                // the last part is not saved here, but only after the
                // remaining paragraphs have been added to it
                saveFile(xliffBuilder, currentSplitFileName);
            }
        }

        // the following statement will add remaining paragraphs to the
        // last part

        // do not filter out paragraphs here
        while (paragraphIterator.hasNext()) {
            XliffParagraph paragraph = paragraphIterator.next();
            xliffBuilder.addParagraph(paragraph);
        }

        // Saves the last part, which by now holds every remaining paragraph; saveFile skips a null
        // builder, i.e. when no part was started.
        saveFile(xliffBuilder, currentSplitFileName);
    }

    /**
     * Rejects empty paths, paths that do not exist and paths whose extension is not txlf, compared
     * case-insensitively. Each rejected path is recorded as an error and removed from the list.
     */
    private void excludeInvalidFiles(List<String> filePaths) {
        Iterator<String> pathsIterator = filePaths.iterator();

        while (pathsIterator.hasNext()) {

            String filePath = pathsIterator.next();

            if (!isPathValid(filePath) || !TXLF_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(filePath))) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Invalid file path and/or file type: " + filePath); //$NON-NLS-1$
                }

                getStatisticsManager().handleError(filePath, INVALID_FILE_VIEWABLE);

                // Removing through the iterator is what allows deleting from the list during the
                // walk.
                pathsIterator.remove();
            }
        }
    }

    /**
     * Counts the paragraphs that isParagraphVisible counts, so that the part sizes match the
     * paragraphs createParts consumes.
     */
    private int getParagraphCount(XliffDocument document) {
        int numberOfParagraphs = 0;
        XliffDocument.XliffParagraphIterator paragraphIterator = document.getParagraphIterator();
        while (paragraphIterator.hasNext()) {
            if (isParagraphVisible(paragraphIterator.next())) {
                numberOfParagraphs++;
            }
        }
        return numberOfParagraphs;
    }

    /**
     * Counts the paragraph's segments with hidden segments included or not, as configured. It then
     * switches the document back to including them, the state each document is opened in.
     */
    private int getSegmentCount(XliffParagraph paragraph) {
        XliffDocument document = paragraph.getDocument();
        document.setUseHiddenSegments(isIncludeHiddenSegments());
        int numberOfSegments = paragraph.getSegmentCount();
        // Restores the mode set when the document was opened, so later calls start from the same
        // state.
        document.setUseHiddenSegments(true);
        return numberOfSegments;
    }

    private boolean isIncludeHiddenSegments() {
        return _includeHiddenSegments;
    }

    /**
     * A paragraph is visible when it has at least one segment under the configured hidden-segment
     * mode. Paragraphs without one are carried into the output but never counted.
     */
    private boolean isParagraphVisible(XliffParagraph paragraph) {
        XliffDocument document = paragraph.getDocument();
        document.setUseHiddenSegments(isIncludeHiddenSegments());
        boolean paragraphCount = paragraph.getSegmentCount() > 0;
        document.setUseHiddenSegments(true);
        return paragraphCount;
    }

    /**
     * Only checks that something exists at the path; the extension check is made separately in
     * excludeInvalidFiles.
     */
    private boolean isPathValid(String filePath) {
        return StringUtils.isNotEmpty(filePath) && new File(filePath).exists();
    }

    /**
     * Decides how many paragraphs will go into each part, one paragraph will be distributed per part until remainder is
     * exhausted.
     */
    private Map<Integer, Integer> preparePartsForSplitByParts(int requiredNumberOfParts, XliffDocument document)
            throws Exception {

        // With zero visible paragraphs, numberOfParts becomes 0 below and the division throws
        // ArithmeticException. The calling method records this as the file's error.
        if (requiredNumberOfParts < 1) {
            throw new Exception(INVALID_NUMBER_OF_PARTS_VIEWABLE);
        }

        // by this round, we only care about the paragraphs that hold
        // segments, not their translatable content
        int numberOfParagraphs = getParagraphCount(document);

        // ensures that no empty files are created
        int numberOfParts = requiredNumberOfParts > numberOfParagraphs ? numberOfParagraphs : requiredNumberOfParts;

        // E.g. 10 visible paragraphs and 3 parts give a minimum of 3 and a remainder of 1. Asking
        // for 5 parts with only 2 paragraphs gives 2 parts of 1.
        int minimumParagraphsPerPart = numberOfParagraphs / numberOfParts;
        int remainder = numberOfParagraphs % numberOfParts;

        Map<Integer, Integer> parts = new LinkedHashMap<Integer, Integer>();

        // Spreads the remainder over the first parts, so 10 into 3 becomes {1:4, 2:3, 3:3} and no
        // two parts differ by more than one.
        for (int i = 1; i <= numberOfParts; i++) {
            if (remainder > 0) {
                parts.put(i, minimumParagraphsPerPart + 1);
                remainder--;
            } else {
                parts.put(i, minimumParagraphsPerPart);
            }
        }

        return parts;
    }

    /**
     * Closes a part as soon as its running segment total reaches the maximum, so a part may exceed
     * it because a paragraph is never divided. E.g. max 5 with segment counts 2, 2, 3 and 1 gives
     * {1:3}, then the leftover {2:1}.
     */
    private Map<Integer, Integer> preparePartsForSplitBySegments(int maxSegmentsPerPart, XliffDocument document)
            throws Exception {

        if (maxSegmentsPerPart < 1) {
            throw new Exception(INVALID_NUMBER_OF_SEGMENTS_VIEWABLE);
        }

        int numberOfParts = 1;
        int segmentCounter = 0;
        int paragraphsPerPart = 0;

        Map<Integer, Integer> parts = new LinkedHashMap<Integer, Integer>();

        XliffDocument.XliffParagraphIterator paragraphIterator = document.getParagraphIterator();

        while (paragraphIterator.hasNext()) {
            XliffParagraph paragraph = paragraphIterator.next();
            if (isParagraphVisible(paragraph)) {
                segmentCounter += getSegmentCount(paragraph);
                paragraphsPerPart++;
                // Reached only by visible paragraphs, each of which adds at least one segment, so
                // a closed part never has zero paragraphs.
                if (segmentCounter >= maxSegmentsPerPart) {
                    parts.put(numberOfParts, paragraphsPerPart);
                    numberOfParts++;
                    segmentCounter = 0;
                    paragraphsPerPart = 0;
                }
            }
        }

        // A visible paragraph always adds segments, so a positive counter means paragraphs are
        // pending. Zero visible paragraphs yield an empty map.
        if (segmentCounter > 0) {
            // at this point, we are grouping remaining paragraphs
            parts.put(numberOfParts, paragraphsPerPart);
        }

        return parts;
    }

    /**
     * Fills full parts of maxParagraphsPerPart visible paragraphs and puts any leftover into one
     * smaller final part.
     */
    private Map<Integer, Integer> preparePartsForSplitByTus(int maxParagraphsPerPart, XliffDocument document)
            throws Exception {

        if (maxParagraphsPerPart < 1) {
            throw new Exception(INVALID_NUMBER_OF_PARAGRAPHS_VIEWABLE);
        }

        // by this round, we only care about the paragraphs that hold
        // segments, not their translatable content
        int numberOfParagraphs = getParagraphCount(document);
        // E.g. 10 visible paragraphs with a max of 4 give 2 full parts, {1:4, 2:4}.
        int numberOfParts = numberOfParagraphs / maxParagraphsPerPart;

        Map<Integer, Integer> parts = new LinkedHashMap<Integer, Integer>();

        int i;

        for (i = 1; i <= numberOfParts; i++) {
            parts.put(i, maxParagraphsPerPart);
        }

        // Continuing that example, 10 - 2*4 = 2 paragraphs are left, stored under i, which the
        // loop left at 3, giving {3:2}.
        int difference = numberOfParagraphs - numberOfParts * maxParagraphsPerPart;
        if (difference > 0) {
            // the paragraphs left over after the full parts go into
            // one last, smaller part
            parts.put(i, difference);
        }

        return parts;
    }

    /**
     * Closes a part once its running word total reaches the maximum, counting words with a counter
     * for the source locale. A part can exceed the maximum, since a paragraph is never divided.
     */
    private HashMap<Integer, Integer> preparePartsForSplitByWords(int maxWordsPerPart, XliffDocument document)
            throws Exception {

        if (maxWordsPerPart < 1) {
            throw new Exception(INVALID_NUMBER_OF_WORDS_VIEWABLE);
        }

        int numberOfParts = 1;
        int paragraphsPerPart = 0;

        String strategyType = null; // TODO - not currently used
        Locale sourceLocale = document.getSourceLocale();
        // Uses whatever word-counter configuration was set through setWordCounterConfiguration,
        // which may be null if never set.
        WordCounter counter = new WordCounterFactory().getWordCounter(strategyType, sourceLocale,
                _wordCounterConfiguration);

        HashMap<Integer, Integer> parts = new HashMap<Integer, Integer>();
        int wordsCounter = 0;

        XliffDocument.XliffParagraphIterator paragraphIterator = document.getParagraphIterator();

        while (paragraphIterator.hasNext()) {
            XliffParagraph paragraph = paragraphIterator.next();
            if (isParagraphVisible(paragraph)) {
                XliffParagraphHolder holder = new XliffParagraphHolder(paragraph);

                WordCountInfoBean bean = counter.count(holder);
                // TODO - there is information being passed along
                // WordCountInfoBean that's not being used for the
                // purpose of calculating unique paragraphs - it
                // might make sense for the end-user save/discard
                // all unique paragraphs throughout the split files
                // (??)
                wordsCounter += bean.getWordCount();

                paragraphsPerPart++;

                // E.g. max 100 with paragraphs of 60, 50 and 30 words closes part 1 after two
                // paragraphs (110 words); the third becomes the leftover part.
                if (wordsCounter >= maxWordsPerPart) {
                    parts.put(numberOfParts, paragraphsPerPart);
                    numberOfParts++;
                    wordsCounter = 0;
                    paragraphsPerPart = 0;
                }
            }
        }

        // Visible paragraphs that add zero words after the last closed part create no part here;
        // createParts's trailing loop puts them into the last part.
        if (wordsCounter > 0) {
            // at this point, we are grouping remaining paragraphs
            parts.put(numberOfParts, paragraphsPerPart);
        }

        return parts;
    }

    /**
     * Puts the output in the custom location if one is set, otherwise in the directory of the
     * original file. An optional subfolder goes under that, and the original base name is appended
     * without its extension. E.g. "/work/a.txlf" with subfolder "split" gives "/work/split/a".
     */
    private String prepareSplitFileBaseName(String filePath, SplitTxlfRules splitTxlfRules) throws Exception {
        String basePath;

        if (StringUtils.isNotEmpty(splitTxlfRules.getCustomLocation())) {
            basePath = splitTxlfRules.getCustomLocation();
        } else {
            basePath = FilenameUtils.getFullPath(filePath);
        }

        if (StringUtils.isNotEmpty(splitTxlfRules.getSubfolderName())) {

            File splitFileDir = new File(basePath, splitTxlfRules.getSubfolderName());

            // if sub-folder already exists, does nothing
            splitFileDir.mkdir();

            // mkdir() returning false is not checked; only whether a directory now exists at the
            // path decides success.
            if (splitFileDir.isDirectory()) {
                basePath = splitFileDir.getAbsolutePath();
            } else {
                throw new Exception(String.format(INVALID_PREFERRED_SUBFOLDER_VIEWABLE,
                        splitFileDir.getAbsolutePath()));
            }
        }

        // base path for split file name(s)
        return Paths.get(basePath, FilenameUtils.getBaseName(filePath)).toString();
    }

    /**
     * Converts the current configuration each time; _configuration may be null when built with the
     * one-argument constructor.
     */
    private SplitTxlfRules readConfiguration() {
        return SPLIT_TXLF_MANAGER.convert(_configuration);
    }

    private void saveFile(DefaultXliffBuilder xliffBuilder, String txlfPath) {

        if (xliffBuilder != null) {

            if (LOG.isDebugEnabled()) {
                LOG.debug("Saving file " + txlfPath);
            }

            // Writes the builder's content to the split file path built from SPLIT_NAME_FORMAT.
            xliffBuilder.save(new File(txlfPath));

            xliffBuilder = null;
        }
    }

    /**
     * Reports the part being generated and stores on the builder the original file path and a
     * sequence string such as "2/5".
     */
    private void setSplitDetails(DefaultXliffBuilder xliffBuilder, String splitFilePath, int currentPart,
            int totalNumParts) {
        speak(String.format(GENERATING_SPLIT_FILE_VIEWABLE, FilenameUtils.getName(splitFilePath), currentPart,
                totalNumParts));
        xliffBuilder.setSplitFile(splitFilePath);
        xliffBuilder.setSplitFileSequence(String.format("%d/%d", currentPart, totalNumParts)); //$NON-NLS-1$
    }

    private void speak(String message) {
        if (_listener == null) {
            return;
        }

        // E.g. file 2 of 4 gives 50%. The value is capped at 99 so that only speakDone reports
        // 100, and it is 99 when there are no files.
        int percentage = _fileTotal != 0 ? Math.min(99, _fileCount * 100 / _fileTotal) : 99;
        try {
            _listener.listen(_fileCount, percentage, message);
        } catch (IOException e) {
            // An IOException from the listener becomes a UserAbortException, which every split
            // loop rethrows instead of recording, so the whole batch stops.
            throw new UserAbortException();
        }
    }

    /**
     * Reports the file total at 100%, after all files have been tried.
     */
    private void speakDone(String message) {
        if (_listener == null) {
            return;
        }

        try {
            _listener.listen(_fileTotal, 100, message);
        } catch (IOException e) {
            throw new UserAbortException();
        }
    }

    /**
     * Each split loop follows the same pattern: count the file for progress, build the base name,
     * then split. A failure in building the base name is recorded for that file, and the loop
     * moves on to the next one.
     */
    private void splitBySegments(List<String> filePaths, SplitTxlfRules splitTxlfRules) {

        for (String filePath : filePaths) {

            // Incremented before the file is processed, so progress messages during file n show n
            // files started.
            _fileCount++;

            try {
                String splitFileBaseName = prepareSplitFileBaseName(filePath, splitTxlfRules);
                splitBySegmentsInternally(filePath, splitTxlfRules.getMaxEntries(), splitFileBaseName);
            } catch (UserAbortException e) {
                throw e;
            } catch (Exception e) {
                getStatisticsManager().handleError(filePath, e.getMessage());
            }
        }
    }

    /**
     * Opens the document, plans the parts by segment count and writes them. Any failure other than
     * an abort is recorded against this file.
     */
    private void splitBySegmentsInternally(String filePath, int maxSegmentsPerPart, String splitFileBaseName) {

        XliffDocument document = new XliffDocument(new File(filePath));
        // Opened with hidden segments included, the same state isParagraphVisible and
        // getSegmentCount restore after each check.
        document.setUseHiddenSegments(true);

        try {
            Map<Integer, Integer> parts = preparePartsForSplitBySegments(maxSegmentsPerPart, document);
            createParts(filePath, splitFileBaseName, document, parts);
        } catch (UserAbortException e) {
            throw e;
        } catch (Exception e) {
            getStatisticsManager().handleError(filePath, e.getMessage());
        } finally {
            // Runs on success, on a recorded error and on an abort, so the document is disposed in
            // every case.
            document.dispose();
        }
    }

    private void splitByTus(List<String> filePaths, SplitTxlfRules splitTxlfRules) {

        for (String filePath : filePaths) {

            _fileCount++;

            try {
                String splitFileBaseName = prepareSplitFileBaseName(filePath, splitTxlfRules);
                // Here getMaxEntries() is the maximum number of visible paragraphs per part.
                splitByTusInternally(filePath, splitTxlfRules.getMaxEntries(), splitFileBaseName);
            } catch (UserAbortException e) {
                throw e;
            } catch (Exception e) {
                getStatisticsManager().handleError(filePath, e.getMessage());
            }
        }
    }

    private void splitByTusInternally(String filePath, int maxParagraphsPerPart, String splitFileBaseName) {

        XliffDocument document = new XliffDocument(new File(filePath));
        document.setUseHiddenSegments(true);

        try {
            Map<Integer, Integer> parts = preparePartsForSplitByTus(maxParagraphsPerPart, document);
            createParts(filePath, splitFileBaseName, document, parts);
        } catch (UserAbortException e) {
            throw e;
        } catch (Exception e) {
            getStatisticsManager().handleError(filePath, e.getMessage());
        } finally {
            document.dispose();
        }
    }

    private void splitByWords(List<String> filePaths, SplitTxlfRules splitTxlfRules) {

        for (String filePath : filePaths) {

            _fileCount++;

            try {
                String splitFileBaseName = prepareSplitFileBaseName(filePath, splitTxlfRules);
                // Here getMaxEntries() is the maximum number of words per part.
                splitByWordsInternally(filePath, splitTxlfRules.getMaxEntries(), splitFileBaseName);
            } catch (UserAbortException e) {
                throw e;
            } catch (Exception e) {
                getStatisticsManager().handleError(filePath, e.getMessage());
            }
        }
    }

    private void splitByWordsInternally(String filePath, int maxWordsPerPart, String splitFileBaseName) {

        XliffDocument document = new XliffDocument(new File(filePath));
        document.setUseHiddenSegments(true);

        try {
            HashMap<Integer, Integer> parts = preparePartsForSplitByWords(maxWordsPerPart, document);
            createParts(filePath, splitFileBaseName, document, parts);
        } catch (UserAbortException e) {
            throw e;
        } catch (Exception e) {
            getStatisticsManager().handleError(filePath, e.getMessage());
        } finally {
            document.dispose();
        }
    }

    private void splitIntoParts(List<String> filePaths, SplitTxlfRules splitTxlfRules) {

        for (String filePath : filePaths) {

            _fileCount++;

            try {
                String splitFileBaseName = prepareSplitFileBaseName(filePath, splitTxlfRules);
                // Here getMaxEntries() is the number of parts wanted, reduced when the file has
                // fewer visible paragraphs.
                splitIntoPartsInternally(filePath, splitTxlfRules.getMaxEntries(), splitFileBaseName);
            } catch (UserAbortException e) {
                throw e;
            } catch (Exception e) {
                getStatisticsManager().handleError(filePath, e.getMessage());
            }
        }
    }

    private void splitIntoPartsInternally(String filePath, int requiredNumberOfParts, String splitFileBaseName)
            throws Exception {

        XliffDocument document = new XliffDocument(new File(filePath));
        document.setUseHiddenSegments(true);

        try {
            Map<Integer, Integer> parts = preparePartsForSplitByParts(requiredNumberOfParts, document);
            createParts(filePath, splitFileBaseName, document, parts);
        } catch (UserAbortException e) {
            throw e;
        } catch (Exception e) {
            getStatisticsManager().handleError(filePath, e.getMessage());
        } finally {
            document.dispose();
        }
    }

    /**
     * Creates a builder with the source locale, original file path and datatype, and sets the
     * target locale. It then copies each tool and phase from the original header in that order.
     */
    private DefaultXliffBuilder startFile(String filePath, XliffHeader originalHeader, Locale sourceLocale,
            Locale targetLocale, String dataType) {

        DefaultXliffBuilder builder = new DefaultXliffBuilder(sourceLocale, filePath, dataType);

        builder.setTargetLocale(targetLocale);

        XliffHeader.XliffPhasesIterator phaseIterator = originalHeader.getXliffPhaseIterator();
        XliffHeader.XliffToolIterator toolIterator = originalHeader.getXliffToolIterator();

        // A header is only obtained or created when there is at least one tool or phase to copy.
        if (phaseIterator.hasNext() || toolIterator.hasNext()) {

            // TODO - if user is *not* adding paragraphs individually,
            // is this really needed?
            XliffHeader newHeader = builder.getOrCreateHeader();

            while (toolIterator.hasNext()) {
                XliffTool xliffTool = toolIterator.next();
                newHeader.addTool(xliffTool.getToolId(), xliffTool.getToolName(), xliffTool.getToolVersion());
            }

            while (phaseIterator.hasNext()) {
                XliffPhase xliffPhase = phaseIterator.next();
                newHeader.addPhase(xliffPhase.getPhaseName(), xliffPhase.getProcessName(), xliffPhase.getCompanyName(),
                        xliffPhase.getContactName(), xliffPhase.getContactEmail(), xliffPhase.getContactPhone(),
                        xliffPhase.getToolId(), xliffPhase.getJobId(), xliffPhase.getDate());
            }
        }

        return builder;
    }

    /**
     * Protected, so subclasses can read the same statistics that split() returns.
     */
    protected ReportStatisticsManager getStatisticsManager() {
        return _statisticsManager;
    }
}
