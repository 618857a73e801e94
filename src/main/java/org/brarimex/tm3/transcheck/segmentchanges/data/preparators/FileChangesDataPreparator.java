/*
 * Builds per-file change statistics from XLIFF documents. For each file it opens the document,
 * walks its segments, asks the segment data collector for per-segment data, and adds that data
 * into per-phase totals kept in an insertion-ordered map. It then derives file-wide counts and
 * copies everything into a FileChangesData. Each file is handled in its own try block, so a
 * failing file gets an error entry while the remaining files are still processed. The progress
 * share is instance state: it is set once before the file loop and read for each file.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.transcheck.segmentchanges.DummyListener;
import org.brarimex.tm3.transcheck.segmentchanges.FileData;
import org.brarimex.tm3.transcheck.segmentchanges.PhaseProvider;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesReporterConfiguration;
import org.brarimex.tm3.transcheck.segmentchanges.data.FileChangesData;
import org.brarimex.tm3.transcheck.segmentchanges.data.PhaseData;
import org.brarimex.tm3.transcheck.segmentchanges.data.SegmentData;
import org.brarimex.tm3.transcheck.segmentchanges.data.TargetRevision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChangesDataPreparator {

  private static final Logger LOG = LoggerFactory.getLogger(FileChangesDataPreparator.class);

  /**
   * Status text reported once per file, with the file's display name appended.
   */
  private static final String PROCESSING_FILE = Messages.getString("FileChangesDataPreparator.0"); //$NON-NLS-1$

  /**
   * Format string used with String.format and two arguments, the file name and the segment id.
   */
  private static final String PROCESSING_FILE_S_SEGMENT_S = Messages.getString("FileChangesDataPreparator.1"); //$NON-NLS-1$

  private final SegmentDataCollector _dataCollector;

  private final ProcessStatusListener _listener;

  /**
   * Progress points reported per file; holds the share computed by the most recent
   * extractFilesChangesData call.
   */
  private int _percentage;

  private final PhaseProvider _phaseProvider;

  public FileChangesDataPreparator(ProcessStatusListener listener) {
    this(null, null, listener);
  }

  /**
   * Any null collaborator is replaced by a default instance, so the getters never return null.
   */
  protected FileChangesDataPreparator(PhaseProvider phaseProvider, SegmentDataCollector dataCollector,
      ProcessStatusListener listener) {
    _phaseProvider = phaseProvider == null ? new PhaseProvider() : phaseProvider;
    _dataCollector = dataCollector == null ? new SegmentDataCollector() : dataCollector;
    _listener = listener == null ? new DummyListener() : listener;
  }

  /**
   * Returns one FileChangesData per input entry, in input order, including entries for files that
   * failed.
   */
  public List<FileChangesData> extractFilesChangesData(SegmentChangesReporterConfiguration configuration,
      List<FileData> filesPath) {

    List<FileChangesData> filesData = new ArrayList<FileChangesData>();

    // Each file gets an equal integer share of 80 progress points, for example 3 files give 26
    // each. An empty list gets a share of 0 and yields an empty result.
    setPercentage(filesPath.isEmpty() ? 0 : 80 / filesPath.size());

    for (FileData filePath : filesPath) {
      filesData.add(extractSingleFileChangesData(configuration, filePath));
    }

    return filesData;
  }

  private void appendSegmentPhasesData(boolean includeCurrentSource, Map<String, PhaseData> allSegmentsPhasesData,
      SegmentData segmentData, boolean includeCurrentTarget, boolean hideMtScore) {

    for (Map.Entry<String, DirtinessStatus> revisionChangesEntry : segmentData.getPhasesDirtinessStatus().entrySet()) {

      String phaseName = revisionChangesEntry.getKey();

      // The first segment that mentions a phase creates its PhaseData, so the LinkedHashMap keeps
      // phases in first-seen order, and that order becomes the order of the file's phase list.
      PhaseData phase = allSegmentsPhasesData.computeIfAbsent(phaseName, k -> new PhaseData(k));

      DirtinessStatus changes = revisionChangesEntry.getValue();

      if (changes.isTargetChanged()) {
        phase.incrementTargetChanged();
      }

      // A measured segment always adds to both sums. Without a calculated edit distance it adds 0
      // to the distance but its full revision length to the size. For example, ed 30 over length
      // 100 plus an uncalculated segment of length 100 gives 30 over 200.
      if (changes.isMeasuredSegment()) {
        if (changes.isEditDistanceCaluclated()) {
          int edValue = changes.getEdValue();
          phase.updateEditDistance(edValue);

          int edRevisionLength = changes.getEdRevisionLength();
          phase.updateEditDistancesRevSize(edRevisionLength);
        } else {
          phase.updateEditDistance(0L);
          int revisionLength = changes.getRevisionLength();
          phase.updateEditDistancesRevSize(revisionLength);
        }
      }

      phase.updateEditingTime(changes.getEditingTime());

      // Every phase entry of a segment adds that segment's words and one segment, so a segment
      // listed under two phases counts in both.
      phase.setTotalWords(phase.getTotalWords() + segmentData.getTotalWords());
      phase.setTotalSegments(phase.getTotalSegments() + 1l);

      // The edit distance sums above grow even when hideMtScore is set; only the measured segment
      // and word counts are skipped.
      if (changes.isMeasuredSegment() && !hideMtScore) {
        phase.setMeasuredSegments(phase.getMeasuredSegments() + 1l);
        phase.setMeasuredWords(phase.getMeasuredWords() + segmentData.getTotalWords());
      }
    }
  }

  /**
   * The average is a percentage of the summed distance over the summed revision size; for example,
   * 30 over 200 gives 15.0. A zero in either sum gives 0.0, negatives are clamped to 0.0, and -1
   * is stored when edit distance display is off.
   */
  private void calculateAverageEditDistances(Map<String, PhaseData> phases, boolean showEditDistance) {
    for (Map.Entry<String, PhaseData> phasesChanges : phases.entrySet()) {
      PhaseData phaseData = phasesChanges.getValue();

      Long sumOfEditDist = phaseData.getEditDistances();
      Long sumOfEditDistRevSize = phaseData.getEditDistancesRevSize();

      double averageEditDistance = sumOfEditDistRevSize != 0l && sumOfEditDist != 0l
          ? (sumOfEditDist * 100.0) / sumOfEditDistRevSize
          : 0.0;

      averageEditDistance = averageEditDistance < 0.0 ? 0.0 : averageEditDistance;

      phaseData.setAverageEditDistance(showEditDistance ? averageEditDistance : -1);
    }
  }

  /**
   * Sums the editing time of every phase entry, but only for segments that pass
   * shouldIncludeRevision.
   */
  private long countEditingTime(boolean includeCurrentSource, List<SegmentData> segmentRevisions,
      boolean includeCurrentTarget) {

    long editingTime = 0l;
    for (SegmentData segmentData : segmentRevisions) {
      List<TargetRevision> targetRevisions = segmentData.getTargetRevisions();

      boolean includeRevision = shouldIncludeRevision(segmentData, includeCurrentTarget, targetRevisions);

      if (includeRevision) {
        for (DirtinessStatus dirtinessStatus : segmentData.getPhasesDirtinessStatus().values()) {
          editingTime += dirtinessStatus.getEditingTime();
        }
      }
    }
    return editingTime;
  }

  /**
   * Counts segments, not phase entries: a segment counts once if any provided phase other than
   * "unknown" marks it measured. The result is 0 when hideMtScore is set.
   */
  private int countMeasuredSegments(boolean includeCurrentSource, List<SegmentData> segmentRevisions,
      boolean includeCurrentTarget, boolean hideMtScore, List<String> providedPhases) {

    int measuredSegments = 0;

    if (!hideMtScore) {

      for (SegmentData segmentData : segmentRevisions) {
        boolean measuredSegment = segmentData.getPhasesDirtinessStatus().entrySet().stream()
            .filter(entry -> providedPhases.contains(entry.getKey()) && !"unknown".equals(entry.getKey())) //$NON-NLS-1$
            .anyMatch(revision -> revision.getValue().isMeasuredSegment());

        if (measuredSegment) {
          measuredSegments++;
        }
      }
    }
    return measuredSegments;
  }

  /**
   * Uses the same segment test as countMeasuredSegments, but adds each qualifying segment's total
   * words instead of 1.
   */
  private long countMeasuredWordCount(boolean includeCurrentSource, List<SegmentData> segmentRevisions,
      boolean includeCurrentTarget, boolean hideMtScore, List<String> providedPhases) {

    long measuredWords = 0;

    if (!hideMtScore) {
      for (SegmentData segmentData : segmentRevisions) {
        boolean measuredSegment = segmentData.getPhasesDirtinessStatus().entrySet().stream()
            .filter(entry -> providedPhases.contains(entry.getKey()) && !"unknown".equals(entry.getKey())) //$NON-NLS-1$
            .anyMatch(revision -> revision.getValue().isMeasuredSegment());

        if (measuredSegment) {
          measuredWords += segmentData.getTotalWords();
        }
      }
    }
    return measuredWords;
  }

  /**
   * Checks every phase in the segment's map, without filtering to the provided phases; a segment
   * counts once however many phases changed its target.
   */
  private int countTargetChanges(List<SegmentData> segmentRevisions, boolean includeCurrentTarget) {

    int totalTargetChanged = 0;

    for (SegmentData segmentRevision : segmentRevisions) {

      boolean targetContentChanged = segmentRevision.getPhasesDirtinessStatus().values().stream()
          .anyMatch(revision -> revision.isTargetChanged());
      if (targetContentChanged) {
        totalTargetChanged++;
      }
    }
    return totalTargetChanged;

  }

  private FileChangesData extractSingleFileChangesData(SegmentChangesReporterConfiguration configuration,
      FileData fileData) {

    FileChangesData fileChangesData = new FileChangesData();

    XliffDocument xliffFile = null;
    try {

      File file = new File(fileData.getPath());

      // A non-null display name takes priority over the name of the file on disk.
      String fileName = fileData.getDisplayName() == null ? file.getName() : fileData.getDisplayName();

      fileChangesData.setFileName(fileName);

      getListener().listen(0, getPercentage(), PROCESSING_FILE + fileName);

      xliffFile = new XliffDocument(file);
      // Must be set before the segment iterator is requested, because it decides which segments
      // the loop sees.
      xliffFile.setUseHiddenSegments(configuration.isUseHiddenSegments());

      List<String> providedPhases = getPhaseProvider().providePhases(xliffFile, configuration.getPhases(),
          configuration.getProcesses());

      List<SegmentData> segmentRevisions = new ArrayList<SegmentData>();

      List<String> allPhasesFromFileHeader = getPhaseProvider().provideAllPhases(xliffFile);
      // Reverses the returned list in place before it is handed to the collector for every
      // segment.
      Collections.reverse(allPhasesFromFileHeader);

      boolean hideMtScore = configuration.isHideMtScore();
      boolean showAllSources = configuration.isShowAllSources();
      boolean showAllSegments = configuration.isShowAllSegments();

      // Ordinals are 1-based and follow iteration order.
      int segmentOrdinal = 1;

      Map<String, PhaseData> allSegmentsPhasesData = new LinkedHashMap<>();

      int totalSegments = 0;
      long totalWords = 0;

      for (XliffSegment segment : xliffFile.getSegmentIterator()) {
        totalSegments++;
        totalWords += segment.getWordCount();

        // Progress 0 is passed here, so only the status text changes for each segment.
        getListener().listen(0, 0, String.format(PROCESSING_FILE_S_SEGMENT_S, fileName, segment.getId()));

        SegmentData segmentData = extractSingleRevisionData(configuration, providedPhases, allPhasesFromFileHeader,
            segment);

        segmentData.setOrdinal(segmentOrdinal++);
        segmentRevisions.add(segmentData);

        // showAllSources is passed as includeCurrentSource and showAllSegments as
        // includeCurrentTarget.
        appendSegmentPhasesData(showAllSources, allSegmentsPhasesData, segmentData, showAllSegments, hideMtScore);
      }

      int totalTargetChanged = countTargetChanges(segmentRevisions, showAllSegments);

      long editingTime = countEditingTime(showAllSources, segmentRevisions, showAllSegments);

      int measuredSegments = countMeasuredSegments(showAllSources, segmentRevisions, showAllSegments, hideMtScore,
          providedPhases);

      long measuredWords = countMeasuredWordCount(showAllSources, segmentRevisions, showAllSegments, hideMtScore,
          providedPhases);

      // Runs after every segment has been added, so totals from phases that are not provided, or
      // are named "unknown", are dropped from the output as a whole.
      removeUnneededPhases(allSegmentsPhasesData, providedPhases);

      // When hideMtScore is set, averages are never assigned, so each PhaseData keeps whatever
      // default it has.
      if (!hideMtScore) {
        calculateAverageEditDistances(allSegmentsPhasesData, configuration.isShowEditDistance());
      }

      populateFileChangesData(fileChangesData, xliffFile, allSegmentsPhasesData, segmentRevisions, totalTargetChanged,
          editingTime, totalSegments, totalWords, measuredSegments, measuredWords, hideMtScore);

    } catch (Exception ex) {
      LOG.error(ex.getMessage(), ex);
      fileChangesData.setError(ex.getMessage());
      fileChangesData.setException(ex);
    } finally {

      // xliffFile is still null if opening the document threw, so dispose runs only for a document
      // that was created.
      if (xliffFile != null) {
        xliffFile.dispose();
      }
    }
    return fileChangesData;
  }

  private SegmentData extractSingleRevisionData(SegmentChangesReporterConfiguration configuration,
      List<String> providedPhases, List<String> allPhasesFromFile, XliffSegment segment) {

    return getDataCollector().populateSegmentData(segment, providedPhases,
        allPhasesFromFile, configuration);
  }

  private SegmentDataCollector getDataCollector() {
    return _dataCollector;
  }

  private ProcessStatusListener getListener() {
    return _listener;
  }

  private int getPercentage() {
    return _percentage;
  }

  private PhaseProvider getPhaseProvider() {
    return _phaseProvider;
  }

  private void populateFileChangesData(FileChangesData fileChangesData, XliffDocument xliffFile,
      Map<String, PhaseData> phases, List<SegmentData> segmentRevisions, int totalTargetChanged, long editingTime,
      int totalSegments, long totalWords, int measuredSegments, long measuredWords, boolean hideMtScore) {

    fileChangesData.setTargetSegmentsChanged(totalTargetChanged);

    fileChangesData.setSourceLocale(xliffFile.getSourceLocale());
    fileChangesData.setTargetLocale(xliffFile.getTargetLocale());

    // The phase list is copied from the map's values in map order, which is first-seen order after
    // removal.
    fileChangesData.setPhases(new ArrayList<>(phases.values()));
    fileChangesData.setSegmentRevisions(segmentRevisions);
    fileChangesData.setHideMtScore(hideMtScore);

    fileChangesData.setTotalSegments(totalSegments);
    fileChangesData.setTotalWords(totalWords);

    fileChangesData.setEditingTime(editingTime);

    fileChangesData.setMeasuredSegments(measuredSegments);
    fileChangesData.setMeasuredWords(measuredWords);
  }

  private void removeUnneededPhases(Map<String, PhaseData> allSegmentsPhasesData, List<String> providedPhases) {
    allSegmentsPhasesData.keySet().removeIf(key -> !providedPhases.contains(key) || "unknown".equals(key)); //$NON-NLS-1$
  }

  private void setPercentage(int percentage) {
    _percentage = percentage;
  }

  private boolean shouldIncludeRevision(SegmentData segmentData, boolean includeCurrentTarget,
      List<TargetRevision> targetRevisions) {

    // A segment with no target revisions is excluded. When includeCurrentTarget is set, a segment
    // whose single revision is the included current target is also excluded; for example, size 1
    // with isIncludedCurrentTarget true gives false, while size 2 gives true.
    return !targetRevisions.isEmpty()
        && (!includeCurrentTarget || targetRevisions.size() != 1 || !segmentData.isIncludedCurrentTarget());
  }
}
