/*
 * Merges sets of split TXLF files back into their master TXLF. merge runs a fixed pipeline. Paths
 * that do not exist or lack a txlf extension are dropped, the rest are read for their split header
 * and grouped by original file name into MergeInfo entries, groups with missing parts are dropped,
 * and each remaining group is merged. For each group a master document is located, and optionally
 * copied to a new file, then the split documents' paragraphs are written in order onto the
 * master's paragraphs through one shared iterator, together with header tools and phases.
 * Rejections and failures at every stage are recorded in the statistics manager, whose report
 * merge returns.
 */
package org.brarimex.tm3.xliff.tools.merger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffPhase;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTool;
import org.brarimex.tm3.util.XliffHelper;
import org.brarimex.tm3.xliff.tools.rules.MergeTxlfRules;
import org.brarimex.tm3.xliff.tools.rules.converter.MergeRulesConverter;
import org.brarimex.tm3.xliff.tools.statistics.ReportStatistics;
import org.brarimex.tm3.xliff.tools.statistics.ReportStatisticsManager;

/**
 * Progress counters, id mappings and statistics live in instance fields, which the merge methods
 * read and overwrite while running.
 */
public class TxlfMerger {

    private static final String INVALID_PREFERRED_SUBFOLDER_VIEWABLE = "Invalid preferred subfolder '%s'";

    private static final Log LOG = LogFactory.getLog(TxlfMerger.class);

    private static final String MERGE_HAS_ERRORS_VIEWABLE = "Merge has finished with %d error(s)";

    private static final MergeRulesConverter MERGE_TXLF_MANAGER = new MergeRulesConverter();

    private static final String MERGING_CONTENT_VIEWABLE = "Merging '%s' content with '%s'";

    private static final String OLDER_SPLITTER_VIEWABLE = "File was split by older version of Splitter";

    /**
     * Separator of the split sequence header value, e.g. "3/5" means part 3 of 5; String.split
     * treats it as a regex, in which a slash matches itself.
     */
    private static final String SPLIT_SEQUENCE_DIVIDER = "/";

    private static final String SUCCESSFULLY_MERGED_VIEWABLE = "Successfully merged %d file(s)";

    private static final String SUFFICIENT_MERGE_FILE_VIEWABLE = "File sufficient for merge, expecting only %d part(s)";

    private static final String UNABLE_TO_CREATE_NEW_MERGED = "Unable to create new merged file '%s'";

    private static final String UNABLE_TO_CREATE_NEW_MERGED_VIEWABLE = "Unable to create new merged file on the disk";

    private static final String UNEXPECTED_ERROR_OCCURED_VIEWABLE = "Unexpected error occured during the merge";

    private static final String USING_MASTER_FILE_VIEWABLE = "Using master file '%s' to merge with %d file(s)";

    protected static final String INCOMPLETE_SPLIT_FILES_VIEWABLE = "Not all split files were found, only %d out of %d";

    protected static final String INCONSISTENT_LOCALES_VIEWABLE = "Inconsistent locales compared to the original TXLF";

    protected static final String INVALID_FILE_VIEWABLE = "Invalid file path and/or file type";

    protected static final String INVALID_TXLF_OR_SPLIT_FILE_VIEWABLE = "Invalid TXLF and/or not a split file";

    protected static final String MASTER_FILE_NOT_FOUND_VIEWABLE = "Master file not found";

    /**
     * Appended to the master's base name when a merged copy is made, so doc.txlf becomes
     * doc_new_merged.txlf.
     */
    protected static final String MERGED_SUFFIX = "_new_merged";

    protected static final String TXLF_EXTENSION = "txlf";

    private Configuration _configuration;

    /**
     * Number of original files reached so far in mergeFiles; speak divides it by _fileTotal to
     * compute the progress percentage.
     */
    private int _fileCount;

    private int _fileTotal;

    private ProcessStatusListener _listener;

    /**
     * Phase name to phase object for the master being merged; populateMasterToolsAndPhases loads
     * it and copyToolsAndPhases extends it, so a phase already known can be updated in place.
     */
    private final Map<String, XliffPhase> _phaseIdMapping = new HashMap<>();

    /**
     * Created once per instance and never reset, so errors recorded by successive merge calls on
     * the same instance accumulate in one report.
     */
    private final ReportStatisticsManager _statisticsManager = new ReportStatisticsManager();

    /**
     * Maps a tool id as found in a split header to the id that tool has in the master header;
     * tools already in the master map to themselves.
     */
    private final Map<String, String> _toolIdMapping = new HashMap<>();

    public TxlfMerger() {
    }

    public TxlfMerger(Configuration configuration) {
        setConfiguration(configuration);
    }

    public TxlfMerger(Configuration configuration, ProcessStatusListener listener) {
        setConfiguration(configuration);
        setListener(listener);
    }

    /**
     * Each stage relies on the previous one having removed bad entries. The list passed in is
     * sorted and pruned in place, so it must be modifiable, and afterwards the caller sees only
     * the surviving paths. When no group survives, the report holds only the errors recorded along
     * the way.
     */
    public ReportStatistics merge(List<String> filePaths) {
        // Exclude invalid file
        excludeInvalidFiles(filePaths);

        // Scan for matching set
        Map<String, MergeInfo> pairedInfo = scanAndSortFiles(filePaths);

        // Validate each pairs
        removeUnmergableFiles(pairedInfo);

        // Merge files
        if (!pairedInfo.isEmpty()) {
            mergeFiles(pairedInfo);
        }

        return getStatisticsManager().getReportStatistics();
    }

    public void setConfiguration(Configuration configuration) {
        this._configuration = configuration;
    }

    public void setListener(ProcessStatusListener listener) {
        this._listener = listener;
    }

    /**
     * Adds the tools and phases that the split header has but the master lacks to the master
     * header. A phase the master already has is looked up by name, and when the split copy carries
     * an earlier date, its attributes overwrite the master's, so the oldest record is kept. This
     * relies on populateMasterToolsAndPhases having filled both maps for this master first.
     */
    private void copyToolsAndPhases(XliffDocument masterDoc, XliffDocument splitDocument) {
        XliffHeader masterHeader = masterDoc.getHeader();
        XliffHeader splitHeader = splitDocument.getHeader();

        // Copy tools
        List<XliffTool> newTools = PhaseHelper.getTools(splitHeader);
        List<XliffPhase> newPhases = PhaseHelper.getPhases(splitHeader);
        List<XliffTool> masterTools = PhaseHelper.getTools(masterHeader);

        for (XliffTool xliffTool : newTools) {
            // A new tool takes its id from getOrCreateTool, which may differ from the split's id.
            // The tool list is reloaded after each addition, so later tools are compared against
            // the updated header, and the old-to-new id pair is stored for the phases below.
            if (!masterTools.contains(xliffTool)) {
                // Check for id collision, if id is same or invalid
                String newId = PhaseHelper.getOrCreateTool(masterHeader,
                        PhaseHelper.getIdentifierBasename(xliffTool.getToolId()), xliffTool.getToolName(),
                        xliffTool.getToolVersion());
                // Refresh list of tools
                masterTools = PhaseHelper.getTools(masterHeader);
                // Put id mapping to phases adding
                getToolIdMapping().put(xliffTool.getToolId(), newId);
            }
        }

        // Copy phases
        List<XliffPhase> masterPhases = PhaseHelper.getPhases(masterHeader);
        for (XliffPhase xliffPhase : newPhases) {
            if (!masterPhases.contains(xliffPhase)) {
                String phaseName = xliffPhase.getPhaseName();
                // Rewritten before addPhase so the phase refers to the master's id for its tool;
                // an id missing from the mapping yields null here.
                xliffPhase.setToolId(getToolIdMapping().get(xliffPhase.getToolId()));
                masterHeader.addPhase(xliffPhase.getPhaseName(), xliffPhase.getProcessName(), xliffPhase.getCompanyName(), xliffPhase.getContactName(), xliffPhase.getContactEmail(), xliffPhase.getContactPhone(), xliffPhase.getToolId(), xliffPhase.getJobId(), xliffPhase.getDate());
                // Add to phase mapping
                getPhaseIdMapping().put(phaseName, xliffPhase);
            } else {
                // The name map holds every master phase loaded for this split file plus those
                // added above, so the phase is looked up by the same name the contains check just
                // matched.
                XliffPhase existingPhase = getPhaseIdMapping().get(xliffPhase.getPhaseName());
                // Use oldest information
                if (xliffPhase.getDate().before(existingPhase.getDate())) {
                    setPhaseAttributes(existingPhase, xliffPhase);
                }
            }

            // Reloaded so the next split phase is compared against the header including any phase
            // just added.
            masterPhases = PhaseHelper.getPhases(masterHeader);
        }
    }

    /**
     * Copies the master to a new file and returns the new path, so the merge writes to the copy
     * and leaves the master as it was. Example: master /work/doc.txlf with subfolder merged and no
     * custom location gives /work/merged/doc_new_merged.txlf. Returns null when the copy fails.
     */
    private String createNewMergedFile(String masterFilePath, MergeTxlfRules mergeRules) throws Exception {
        String basePath;
        if (StringUtils.isNotEmpty(mergeRules.getCustomLocation())) {
            basePath = mergeRules.getCustomLocation();
        } else {
            basePath = FilenameUtils.getFullPath(masterFilePath);
        }

        // Create preferred subfolder
        if (StringUtils.isNotEmpty(mergeRules.getSubfolderName())) {
            File mergeFileDir = new File(basePath, mergeRules.getSubfolderName());
            // Make sure it's created
            mergeFileDir.mkdir();
            // Check once more
            if (!mergeFileDir.isDirectory()) {
                // mkdir creates one level only and returns false when the folder already exists,
                // so this check decides: a missing parent directory, or a plain file with that
                // name, ends up here.
                throw new Exception(String.format(INVALID_PREFERRED_SUBFOLDER_VIEWABLE, mergeFileDir.getAbsolutePath()));
            } else {
                basePath = mergeFileDir.getAbsolutePath();
            }
        }

        // Create new name for the merged file
        String newMergedFilename = FilenameUtils.getBaseName(masterFilePath) + MERGED_SUFFIX + FilenameUtils.EXTENSION_SEPARATOR + TXLF_EXTENSION;
        String newMergedFilePath = Paths.get(basePath, newMergedFilename).toString();
        File newMergedFile = new File(newMergedFilePath);

        // Copy the file
        try {
            FileUtils.copyFile(new File(masterFilePath), newMergedFile);
        } catch (IOException e) {
            LOG.error(String.format(UNABLE_TO_CREATE_NEW_MERGED, newMergedFilePath), e);
            // The null tells validateMasterFile to record the error and skip the group.
            newMergedFilePath = null;
        }

        return newMergedFilePath;
    }

    /**
     * Removes through the iterator, so the caller's list shrinks in place without a
     * ConcurrentModificationException. The extension comparison ignores case, so a.TXLF passes.
     */
    private void excludeInvalidFiles(List<String> filePaths) {
        Iterator<String> pathsIterator = filePaths.iterator();
        while (pathsIterator.hasNext()) {
            String filePath = pathsIterator.next();

            // Not valid filepath or not 'txlf' file type
            if (!isPathValid(filePath) || !TXLF_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(filePath))) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(INVALID_FILE_VIEWABLE + ": " + filePath);
                }

                // Handle error
                getStatisticsManager().handleError(filePath, INVALID_FILE_VIEWABLE);
                // Remove invalid path/file
                pathsIterator.remove();
            }
        }
    }

    private Map<String, XliffPhase> getPhaseIdMapping() {
        return this._phaseIdMapping;
    }

    /**
     * Reads the original split name and the sequence from the file's header. Returns null unless
     * the sequence has exactly two slash-separated parts and the original name is non-empty: "3/5"
     * yields part 3 of 5, while "3", "3/5/7" or a non-numeric part give null. Parse failures are
     * logged and become null, but a user abort is rethrown so it still stops the run. The document
     * is disposed on every path.
     */
    private SplitInfo getSplitInfo(String filePath) {
        SplitInfo splitInfo = null;

        XliffDocument document = new XliffDocument(new File(filePath));
        try {
            String origSplitFilename = document.getSplitFile();
            String splitSequence = document.getSplitFileSequence();

            if (StringUtils.isNotEmpty(splitSequence)) {
                // Format: xx/yy (xx out of yy)
                String[] parts = splitSequence.split(SPLIT_SEQUENCE_DIVIDER);
                if (parts != null && parts.length == 2) {
                    int numCurrent = Integer.parseInt(parts[0]);
                    int numTotal = Integer.parseInt(parts[1]);

                    if (StringUtils.isNotEmpty(origSplitFilename)) {
                        Locale sourceLocale = document.getSourceLocale();
                        Locale targetLocale = document.getTargetLocale();

                        splitInfo = new SplitInfo(filePath);
                        splitInfo.setOriginalSplitFileName(origSplitFilename);
                        splitInfo.setSourceLocale(sourceLocale);
                        splitInfo.setTargetLocale(targetLocale);
                        splitInfo.setNumCurrent(numCurrent);
                        splitInfo.setNumTotal(numTotal);
                    }
                }
            }
        } catch (UserAbortException exception) {
            throw exception;
        } catch (Exception exception) {
            LOG.warn(String.format("Ignoring '%s', unable to retrieve split information", filePath), exception);
        } finally {
            document.dispose();
        }

        return splitInfo;
    }

    private ReportStatisticsManager getStatisticsManager() {
        return this._statisticsManager;
    }

    private Map<String, String> getToolIdMapping() {
        return this._toolIdMapping;
    }

    /**
     * Accepts any existing path, directories included; the extension check in excludeInvalidFiles
     * is what narrows it further.
     */
    private boolean isPathValid(String filePath) {
        return StringUtils.isNotEmpty(filePath) && new File(filePath).exists();
    }

    /**
     * Joins only the file name of the recorded original with the search directory and ignores the
     * recorded folder: /old/place/doc.txlf searched in /masters becomes /masters/doc.txlf. Returns
     * null when that is not a regular file.
     */
    private String locateMasterFile(String originalMasterFile, String searchDirectory) {
        String masterFilePath = null;

        // Locate original master file
        String potentialMaster = Paths.get(searchDirectory, FilenameUtils.getName(originalMasterFile)).toString();

        if (masterExists(potentialMaster)) {
            masterFilePath = potentialMaster;
        } else {
            LOG.warn(String.format("Master file '%s' not found", potentialMaster));
        }

        return masterFilePath;
    }

    /**
     * Uses isFile, so a directory with the master's name is not accepted.
     */
    private boolean masterExists(String masterPath) {
        return new File(masterPath).isFile();
    }

    /**
     * Takes master paragraphs from the iterator it is given, which mergeFilesInternally shares
     * across all split files of a group, so part 2 continues where part 1 stopped. Pairing is by
     * position, not by paragraph id. Tools and phases are synchronised before the paragraphs, and
     * the maps are first reloaded from the master, so they include what earlier split files added.
     */
    private void mergeContent(XliffDocument masterDoc, XliffDocument.XliffParagraphIterator masterParaIterator, String splitFilePath) {
        String masterBaseName = FilenameUtils.getBaseName(masterDoc.getOriginalFile());
        String splitBaseName = FilenameUtils.getBaseName(splitFilePath);

        speak(String.format(MERGING_CONTENT_VIEWABLE, splitBaseName, masterBaseName));

        XliffDocument splitDocument = new XliffDocument(new File(splitFilePath));
        try {
            // populate master with tools and phases
            populateMasterToolsAndPhases(masterDoc);
            // copy from split to master
            copyToolsAndPhases(masterDoc, splitDocument);

            XliffDocument.XliffParagraphIterator splitParaIterator = splitDocument.getParagraphIterator();
            // Stops at whichever side runs out first. Leftover split paragraphs are dropped
            // without a message; leftover master paragraphs are reported after the last split
            // file.
            while (masterParaIterator.hasNext() && splitParaIterator.hasNext()) {
                XliffParagraph masterParagraph = masterParaIterator.next();
                XliffParagraph splitParagraph = splitParaIterator.next();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Merging Master Paragraph '%s' with Split Paragraph '%s'", masterParagraph.getId(), splitParagraph.getId()));
                }

                mergeParagraph(masterParagraph, splitParagraph);
            }
        } finally {
            splitDocument.dispose();
        }
    }

    /**
     * Reads the rules once for the run, then merges the groups in the first-seen order kept by the
     * LinkedHashMap. A failure other than a user abort is logged and recorded against that
     * original, and the remaining groups still run. Which closing message is sent depends on the
     * ignored count in the statistics.
     */
    private void mergeFiles(Map<String, MergeInfo> pairedInfo) {
        MergeTxlfRules mergeTxlfRules = readConfiguration();

        _fileCount = 0;
        _fileTotal = pairedInfo.size();

        Iterator<String> pairedIterator = pairedInfo.keySet().iterator();
        while (pairedIterator.hasNext()) {
            String originalFilename = pairedIterator.next();
            // Incremented before the merge, so messages for this group count it as reached; the
            // second of four groups reports 2*100/4 = 50 percent.
            _fileCount++;

            MergeInfo mergedInfo = pairedInfo.get(originalFilename);
            try {
                mergeFilesInternally(originalFilename, mergedInfo.getFilePaths(), mergedInfo.getTargetLocale(), mergeTxlfRules);
            } catch (UserAbortException exception) {
                throw exception;
            } catch (Exception exception) {
                // Broad exception catched to not interrupt the merge
                LOG.warn(String.format("Exception occurred when merging '%s'", originalFilename), exception);

                getStatisticsManager().handleError(originalFilename, UNEXPECTED_ERROR_OCCURED_VIEWABLE);
            }
        }

        if (getStatisticsManager().getReportStatistics().getIgnoredCount() == 0) {
            speakDone(String.format(SUCCESSFULLY_MERGED_VIEWABLE, _fileCount));
        } else {
            speakDone(String.format(MERGE_HAS_ERRORS_VIEWABLE, getStatisticsManager().getReportStatistics().getIgnoredCount()));
        }
    }

    /**
     * Merges one group into its master. A null master path means validateMasterFile already
     * recorded the error, so the group is skipped. Split files are merged in the order
     * getFilePaths returns them, and because paragraphs are paired by position, that order has to
     * follow the split sequence. The master is saved even when paragraphs remain unmerged, and it
     * is disposed whether or not an exception occurs.
     */
    private void mergeFilesInternally(String originalFilename, List<String> splitFilePaths, Locale targetLocale, MergeTxlfRules mergeTxlfRules) throws Exception {
        String masterFilePath = validateMasterFile(originalFilename, splitFilePaths, mergeTxlfRules);

        // Master file exists, proceed with merging
        if (masterFilePath != null) {
            speak(String.format(USING_MASTER_FILE_VIEWABLE, masterFilePath, splitFilePaths.size()));

            XliffDocument masterDoc = new XliffDocument(new File(masterFilePath));
            // override master target locale with the one from the split files
            if (targetLocale != null) {
                // The group's target locale replaces the master's, so the saved master carries the
                // locale of the translated parts.
                masterDoc.setTargetLocale(targetLocale);
            }

            try {
                XliffDocument.XliffParagraphIterator paragraphIterator = masterDoc.getParagraphIterator();
                for (String splitFilePath : splitFilePaths) {
                    mergeContent(masterDoc, paragraphIterator, splitFilePath);
                }

                if (paragraphIterator.hasNext()) {
                    LOG.warn(String.format("Master document '%s' contains unmerged paragraphs", masterFilePath));
                }

                // save
                masterDoc.save();
            } finally {
                masterDoc.dispose();
            }
        }
    }

    /**
     * Copies translated targets from a split paragraph into the matching master paragraph, pairing
     * segments by position. A segment count mismatch is only logged, and pairing stops at the
     * shorter list: with 3 master and 2 split segments, the third master segment keeps its target.
     * Split targets that are null or clone to empty content are skipped, leaving the master
     * segment unchanged. The master paragraph is updated in every case.
     */
    private void mergeParagraph(XliffParagraph masterParagraph, XliffParagraph splitParagraph) {
        boolean sameSegmentCount = masterParagraph.getSegmentCount() == splitParagraph.getSegmentCount();

        if (!sameSegmentCount) {
            LOG.warn(String.format("Paragraph '%s' contains %d segment(s), expected %d", splitParagraph.getId(), splitParagraph.getSegmentCount(), masterParagraph.getSegmentCount()));
        }

        XliffParagraph.XliffSegmentIterator masterSegments = masterParagraph.getSegmentsIterator();
        XliffParagraph.XliffSegmentIterator splitSegments = splitParagraph.getSegmentsIterator();

        while (masterSegments.hasNext() && splitSegments.hasNext()) {
            XliffSegment masterSegment = masterSegments.next();
            XliffSegment splitSegment = splitSegments.next();

            // Proceed only if target has content
            XliffTarget splitTarget = splitSegment.getTarget();

            if (splitTarget != null) {
                TranslatableContentBuilder.TranslatableContent newTargetContent = XliffHelper.cloneContent(splitTarget);

                if (!newTargetContent.isEmpty()) {
                    // Updates the target content
                    masterSegment.updateTarget(newTargetContent);
                    // Adjust the <Target> element attributes
                    XliffTarget masterTarget = masterSegment.getTarget();
                    // State and phase name are taken from the split target along with its content.
                    masterTarget.updateState(splitTarget.getState());
                    masterTarget.updatePhaseName(splitTarget.getPhaseName());

                    masterSegment.update();
                }
            }
        }

        masterParagraph.update();
    }

    /**
     * Clears both shared maps and reloads them from the master header. Each master tool id maps to
     * itself, so phases that refer to existing tools keep their ids in copyToolsAndPhases. Phases
     * are keyed by name, so when two master phases share a name, the later one wins.
     */
    private void populateMasterToolsAndPhases(XliffDocument master) {
        XliffHeader header = master.getHeader();
        List<XliffTool> masterTools = PhaseHelper.getTools(header);
        List<XliffPhase> masterPhases = PhaseHelper.getPhases(header);

        Map<String, String> toolIdMapping = getToolIdMapping();

        // Reset
        toolIdMapping.clear();
        Map<String, XliffPhase> phaseIdMapping = getPhaseIdMapping();
        phaseIdMapping.clear();

        // Load all master tools
        for (XliffTool xliffTool : masterTools) {
            toolIdMapping.put(xliffTool.getToolId(), xliffTool.getToolId());
        }

        // Load all master phases
        for (XliffPhase xliffPhase : masterPhases) {
            phaseIdMapping.put(xliffPhase.getPhaseName(), xliffPhase);
        }
    }

    private MergeTxlfRules readConfiguration() {
        return MERGE_TXLF_MANAGER.convert(_configuration);
    }

    /**
     * Drops groups with fewer non-null file entries than the expected total; for example, finding
     * parts 1 and 3 of 3 gives 2 of 3, and the group is skipped and recorded. Removing through the
     * key-set iterator also removes the entry from the map.
     */
    private void removeUnmergableFiles(Map<String, MergeInfo> pairedInfo) {
        Iterator<String> iterator = pairedInfo.keySet().iterator();
        while (iterator.hasNext()) {
            String originalFilename = iterator.next();

            // Get merged info
            MergeInfo mergeInfo = pairedInfo.get(originalFilename);
            List<String> availableSplitFiles = mergeInfo.getFilePaths();

            // Counting available files
            int availableCount = 0;
            for (String foundSplitFile : availableSplitFiles) {
                if (foundSplitFile != null) {
                    availableCount++;
                }
            }

            // Not all split files were found
            if (availableCount < mergeInfo.getNumExpected()) {
                LOG.warn(String.format("Skipping '%s', not all split files were found (%d out of %d)", originalFilename, availableCount, mergeInfo.getNumExpected()));

                // Set in statistics manager the skipped
                getStatisticsManager().handleError(originalFilename, String.format(INCOMPLETE_SPLIT_FILES_VIEWABLE, availableCount, mergeInfo.getNumExpected()));

                // Removed through the iterator to not disturb the ongoing loop cycle on pairedInfo
                iterator.remove();
            }
        }
    }

    /**
     * Sorts the caller's list in place by string order, then groups split files by the original
     * file name in their headers. The first file of a group is added unchecked and defines the
     * expected total and locales. Each later file must match those locales, have a part number no
     * greater than its own total, and have the same total before it is added. A rejected file is
     * recorded and leaves the rest of its group as it was.
     */
    private Map<String, MergeInfo> scanAndSortFiles(List<String> filePaths) {
        Collections.sort(filePaths);
        LinkedHashMap<String, MergeInfo> pairedInfo = new LinkedHashMap<>();

        for (String filePath : filePaths) {
            // Scan split information
            SplitInfo splitInfo = getSplitInfo(filePath);
            if (splitInfo == null) {
                LOG.warn(String.format("Skipping '%s', unable to extract and validate split information", filePath));
                // Set in statistics manager the skipped
                getStatisticsManager().handleError(filePath, INVALID_TXLF_OR_SPLIT_FILE_VIEWABLE);
                continue;
            }

            // Look for matching pairs
            MergeInfo mergeInfo = pairedInfo.get(splitInfo.getOriginalSplitFileName());
            // The key is the original name from the header, not this file's own name, so parts
            // with different file names still group together.
            if (mergeInfo == null) {
                // New entry for this original split file
                mergeInfo = new MergeInfo(splitInfo.getNumTotal());
                mergeInfo.setSourceLocale(splitInfo.getSourceLocale());
                mergeInfo.setTargetLocale(splitInfo.getTargetLocale());
                mergeInfo.addFile(splitInfo.getNumCurrent(), splitInfo.getFilePath());

                pairedInfo.put(splitInfo.getOriginalSplitFileName(), mergeInfo);
            } else {
                // Ensure locales are consistent
                if (validateLocales(filePath, splitInfo, mergeInfo)) {
                    // Ensure this is a valid split sequence (if found)
                    if (validateSplitSequence(filePath, splitInfo)) {
                        // Ensure that split file is valid against the master
                        if (validateSequenceRange(filePath, splitInfo, mergeInfo)) {
                            mergeInfo.addFile(splitInfo.getNumCurrent(), splitInfo.getFilePath());
                        }
                    }
                }
            }
        }

        return pairedInfo;
    }

    /**
     * Copies every attribute except the phase name, which is the key the phase is found by.
     */
    private void setPhaseAttributes(XliffPhase targetPhase, XliffPhase sourcePhase) {
        targetPhase.setCompanyName(sourcePhase.getCompanyName());
        targetPhase.setContactEmail(sourcePhase.getContactEmail());
        targetPhase.setContactName(sourcePhase.getContactName());
        targetPhase.setContactPhone(sourcePhase.getContactPhone());
        targetPhase.setDate(sourcePhase.getDate());
        targetPhase.setJobId(sourcePhase.getJobId());
        targetPhase.setProcessName(sourcePhase.getProcessName());
        targetPhase.setToolId(sourcePhase.getToolId());
    }

    /**
     * Progress is min(99, processed*100/total): 1 of 3 gives 33, and 3 of 3 gives 100 capped to
     * 99, so only speakDone reports 100; with a zero total it reports 99. An IOException from the
     * listener becomes UserAbortException, which the catch blocks rethrow to end the whole run.
     */
    private void speak(String message) {
        if (_listener == null)
            return;

        int percentage = _fileTotal != 0 ? Math.min(99, _fileCount * 100 / _fileTotal) : 99;

        try {
            _listener.listen(_fileCount, percentage, message);
        } catch (IOException e) {
            throw new UserAbortException();
        }
    }

    /**
     * Reports the total file count at 100 percent; an IOException from the listener aborts the run
     * the same way as in speak.
     */
    private void speakDone(String message) {
        if (_listener == null)
            return;

        try {
            _listener.listen(_fileTotal, 100, message);
        } catch (IOException e) {
            throw new UserAbortException();
        }
    }

    /**
     * A group without a target locale adopts this file's, so the target check passes for this file
     * and later files must match it. Objects.equals treats two null locales as equal. On a
     * mismatch the file is recorded and left out of its group.
     */
    private boolean validateLocales(String filePath, SplitInfo splitInfo, MergeInfo mergeInfo) {
        boolean validLocales = true;

        Locale targetLocale = mergeInfo.getTargetLocale();
        Locale splitTargetLocale = splitInfo.getTargetLocale();

        if (targetLocale == null) {
            // using targetLocale from split
            mergeInfo.setTargetLocale(splitTargetLocale);
        }
        boolean inconsistentTargetLocale = !Objects.equals(mergeInfo.getTargetLocale(), splitTargetLocale);
        boolean inconsistentSourceLocale = !Objects.equals(mergeInfo.getSourceLocale(), splitInfo.getSourceLocale());

        if (inconsistentSourceLocale || inconsistentTargetLocale) {
            LOG.warn(String.format("Skipping '%s', original and split file doesn't share same locales", filePath));
            validLocales = false;

            // Record in statistics manager the skipped
            getStatisticsManager().handleError(filePath, INCONSISTENT_LOCALES_VIEWABLE);
        }

        return validLocales;
    }

    /**
     * Looks for the master in three places, in order: the configured master directory, the folder
     * of the group's first split file, then the full path recorded in the split header. When a
     * master is found and the rules ask for a new merged file, the copy's path is returned
     * instead. Null is returned, with an error recorded, when no master is found or the copy
     * fails; an invalid subfolder throws instead, and mergeFiles records it as an unexpected
     * error.
     */
    private String validateMasterFile(String originalFilename, List<String> splitFilePaths, MergeTxlfRules mergeRules) throws Exception {
        String masterFilePath = null;

        // Try finding in master documents directory
        if (StringUtils.isNotEmpty(mergeRules.getMasterFilesDirectory())) {
            masterFilePath = locateMasterFile(originalFilename, mergeRules.getMasterFilesDirectory());
        }

        // Try finding in the directory of the first merge file in the set
        if (masterFilePath == null) {
            masterFilePath = locateMasterFile(originalFilename, FilenameUtils.getFullPath(splitFilePaths.get(0)));
        }

        // Last resort, use the path specified in the original TXLF
        if (masterFilePath == null) {
            LOG.warn(MASTER_FILE_NOT_FOUND_VIEWABLE + ", looking for the original specified in the TXLF header");

            // Master file was not found where the original TXLF points to
            if (masterExists(originalFilename)) {
                masterFilePath = originalFilename;
            } else {
                LOG.warn(String.format("Master file '%s' not found either, ignoring", originalFilename));
            }
        }

        if (masterFilePath != null) {
            // Create new merged file (don't change original directly)
            if (mergeRules.isCreateNewMerged()) {
                masterFilePath = createNewMergedFile(masterFilePath, mergeRules);
                // An error occurred when creating merged file
                if (masterFilePath == null) {
                    getStatisticsManager().handleError(originalFilename, UNABLE_TO_CREATE_NEW_MERGED_VIEWABLE);
                }
            }
        } else {
            getStatisticsManager().handleError(originalFilename, MASTER_FILE_NOT_FOUND_VIEWABLE);
        }

        return masterFilePath;
    }

    /**
     * A group started by a file marked 1/4 expects 4 parts, so a later file marked 2/3 is logged,
     * recorded and left out.
     */
    private boolean validateSequenceRange(String filePath, SplitInfo splitInfo, MergeInfo mergeInfo) {
        boolean validSequenceRange = true;

        if (splitInfo.getNumTotal() != mergeInfo.getNumExpected()) {
            LOG.warn(String.format("Skipping '%s', sufficient file by previous splitting, %d/%d (expected xx/%d)", filePath, splitInfo.getNumCurrent(), splitInfo.getNumTotal(), mergeInfo.getNumExpected()));
            validSequenceRange = false;
            // Set in statistics manager
            getStatisticsManager().handleError(filePath, String.format(SUFFICIENT_MERGE_FILE_VIEWABLE, mergeInfo.getNumExpected()));
        }

        return validSequenceRange;
    }

    /**
     * Rejects a part number greater than its own total, such as 5/4, and records it with the
     * older-splitter message.
     */
    private boolean validateSplitSequence(String filePath, SplitInfo splitInfo) {
        boolean validSplitSequence = true;

        if (splitInfo.getNumCurrent() > splitInfo.getNumTotal()) {
            LOG.warn(String.format("Skipping '%s', invalid split sequence %d/%d", filePath, splitInfo.getNumCurrent(), splitInfo.getNumTotal()));
            validSplitSequence = false;
            // Set in statistics manager
            getStatisticsManager().handleError(filePath, OLDER_SPLITTER_VIEWABLE);
        }

        return validSplitSequence;
    }
}
