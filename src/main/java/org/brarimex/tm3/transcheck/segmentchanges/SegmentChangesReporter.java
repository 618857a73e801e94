/*
 * Builds a segment-changes report and returns its statistics, in a fixed order. It validates the
 * inputs, then has FileChangesDataPreparator extract per-file change data. It merges the per-file
 * phase data into one total per phase name and hands the totals and the file data to
 * SegmentChangesReportWriter. It then turns the same data into a SegmentChangesStatistics result.
 * Progress messages go to the listener at each stage, and the phase totals must exist before both
 * the writing and the statistics steps, since both read them.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.tm3.transcheck.Version;
import org.brarimex.tm3.transcheck.segmentchanges.data.FileChangesData;
import org.brarimex.tm3.transcheck.segmentchanges.data.PhaseData;
import org.brarimex.tm3.transcheck.segmentchanges.data.preparators.FileChangesDataPreparator;

/**
 * Reports changes of segments between revisions of one or more documents.
 * Metadata are encapsulated in {@link PhaseData} and {@link FileChangesData}.
 * The detailed documents changes data extraction is delegated to
 * {@link FileChangesDataPreparator}. The phases data are extracted as total
 * values summed over all files.
 */
public class SegmentChangesReporter {

  private static final String APPLICATION_SIGNATURE = Messages.getString("SegmentChangesReporter.2"); //$NON-NLS-1$

  private static final String CHECKING_CONFIGURATION = Messages.getString("SegmentChangesReporter.0"); //$NON-NLS-1$

  protected static final String CONFIGURATION_MUST_NOT_BE_NULL = Messages.getString("SegmentChangesReporter.3"); //$NON-NLS-1$

  protected static final String FILEPATHS_MUST_HAVE_AT_LEAST_ONE_ELEMENT = Messages.getString("SegmentChangesReporter.6"); //$NON-NLS-1$

  private static final String FINISHED = Messages.getString("SegmentChangesReporter.7"); //$NON-NLS-1$

  private static final String POPULATING_FILE_CHANGES_DATA = Messages.getString("SegmentChangesReporter.1"); //$NON-NLS-1$

  private static final String PREPARING_STATISTIC = Messages.getString("SegmentChangesReporter.8"); //$NON-NLS-1$

  protected static final String REPORT_PATH_CANNOT_BE_EMPTY = Messages.getString("SegmentChangesReporter.5"); //$NON-NLS-1$

  private static final String TRANSFORMING_AND_WRITING_DATA_TO_REPORT_FILE = Messages.getString("SegmentChangesReporter.9"); //$NON-NLS-1$

  protected static final String BOTH_PROCESSES_AND_PHASES_ARE_SET_EXCEPTION_MESSAGE = Messages
      .getString("SegmentChangesReporter.4"); //$NON-NLS-1$

  private final ProcessStatusListener _listener;

  public SegmentChangesReporter() {
    this(null);
  }

  public SegmentChangesReporter(final ProcessStatusListener listener) {
    // A null listener is swapped for a DummyListener, so getListener() never returns null and
    // every listen call below needs no null check.
    _listener = listener == null ? new DummyListener() : listener;
  }

  /**
   * Creates the report of the given files at the report path.
   */
  public SegmentChangesStatistics createReport(final SegmentChangesReporterConfiguration configuration,
      final List<FileData> filesPath, final String reportPath) throws IllegalArgumentException, IOException {
    return createReport(configuration, filesPath, null, reportPath);
  }

  /**
   * Creates the report of the given files with the given title at the report
   * path.
   */
  public SegmentChangesStatistics createReport(final SegmentChangesReporterConfiguration configuration,
      final List<FileData> filesPath, final String title, final String reportPath)
      throws IllegalArgumentException, IOException {
    getListener().listen(0, 0, CHECKING_CONFIGURATION);
    // Validation runs before any extraction or file writing, so bad input throws a
    // SegmentChangesReporterException (an IllegalArgumentException) and no report file is touched.
    checkConfiguration(configuration, filesPath, reportPath);

    getListener().listen(0, 5, POPULATING_FILE_CHANGES_DATA);
    final List<FileChangesData> filesChangesData = new FileChangesDataPreparator(getListener())
        .extractFilesChangesData(configuration, filesPath);

    String applicationSignature = prepareSignature();
    getListener().listen(0, 5, TRANSFORMING_AND_WRITING_DATA_TO_REPORT_FILE);
    // Totals are built before writing because the writer prints them and prepareStatistics reuses
    // the same list. Average edit distances are filled in here, so the writer sees them.
    final List<PhaseData> phaseChanges = providePhaseData(filesChangesData, configuration.isShowEditDistance(),
        configuration.isHideMtScore());
    new SegmentChangesReportWriter(applicationSignature).populateReport(phaseChanges, filesChangesData, reportPath,
        title, configuration);

    // Statistics come only after the report is written; an IOException from the writer ends the
    // call with no statistics returned.
    final SegmentChangesStatistics statistics = prepareStatistics(phaseChanges, filesChangesData);
    getListener().listen(0, 100, FINISHED);

    return statistics;
  }

  /**
   * Turns each phase's summed edit distances into a percentage of the summed revision sizes. For
   * example, a distance sum of 30 over a size sum of 120 gives 30 * 100.0 / 120 = 25.0.
   */
  private void calculateAverageEditDistances(final Map<String, PhaseData> phases, final boolean showEditDistance) {
    for (final Map.Entry<String, PhaseData> phasesChanges : phases.entrySet()) {
      final PhaseData phaseData = phasesChanges.getValue();
      Long sumOfEditDist = phaseData.getEditDistances();
      Long sumOfEditDistRevSize = phaseData.getEditDistancesRevSize();

      // If either sum is zero the average is 0, which also avoids dividing by a zero size.
      double averageEditDistance = sumOfEditDistRevSize != 0 && sumOfEditDist != 0
          ? (sumOfEditDist * 100.0) / sumOfEditDistRevSize
          : 0;
      // A negative result, which only negative sums can produce, is clamped to 0 before the show
      // flag is applied.
      averageEditDistance = averageEditDistance >= 0 ? averageEditDistance : 0;
      phaseData.setAverageEditDistance(showEditDistance ? averageEditDistance : -1);// if
                                                                                    // not
                                                                                    // show
                                                                                    // edit
                                                                                    // distance
                                                                                    // value
                                                                                    // set
                                                                                    // to
                                                                                    // -1
    }
  }

  /**
   * The null check comes first because the later checks call methods on configuration. Phases and
   * processes are mutually exclusive; a null or empty list counts as unset.
   */
  private void checkConfiguration(final SegmentChangesReporterConfiguration configuration, final List<FileData> filesData,
      final String reportPath) throws IllegalArgumentException {
    if (configuration == null) {
      throw new SegmentChangesReporterException(CONFIGURATION_MUST_NOT_BE_NULL,
          SegmentChangesReporterErrorIdentifier.NULL_CONFIG);
    }

    if (CollectionUtils.isNotEmpty(configuration.getPhases()) && CollectionUtils.isNotEmpty(configuration.getProcesses())) {
      throw new SegmentChangesReporterException(BOTH_PROCESSES_AND_PHASES_ARE_SET_EXCEPTION_MESSAGE,
          SegmentChangesReporterErrorIdentifier.BOTH_PROCESSES_AND_PHASES_ARE_SET);
    }

    // Both a null and an empty file list are rejected.
    if (CollectionUtils.isEmpty(filesData)) {
      throw new SegmentChangesReporterException(FILEPATHS_MUST_HAVE_AT_LEAST_ONE_ELEMENT,
          SegmentChangesReporterErrorIdentifier.FILEPATHS_MUST_HAVE_AT_LEAST_ONE_ELEMENT);
    }
    // Only null or empty paths are rejected; a path of blanks passes.
    if (reportPath == null || reportPath.isEmpty()) {
      throw new SegmentChangesReporterException(REPORT_PATH_CANNOT_BE_EMPTY,
          SegmentChangesReporterErrorIdentifier.REPORT_PATH_CANNOT_BE_EMPTY);
    }
  }

  private ProcessStatusListener getListener() {
    return _listener;
  }

  private String prepareSignature() {
    // The localized template receives the application version and the current time as its two
    // format arguments.
    return String.format(APPLICATION_SIGNATURE, Version.getVersion(), new Date());
  }

  /**
   * Fills the result in two passes: first one entry per merged phase total, then one entry per
   * file with that file's own phase breakdown. Counts are narrowed to int by cast.
   */
  private SegmentChangesStatistics prepareStatistics(final List<PhaseData> phaseData,
      final List<FileChangesData> filesChangesData) throws IOException {
    final SegmentChangesStatistics completeStatistics = new SegmentChangesStatistics();
    getListener().listen(0, 5, PREPARING_STATISTIC);

    for (final PhaseData phase : phaseData) {
      final PhaseStatistics phaseStatistics = preparePhaseStatistics(phase);

      completeStatistics.addPhaseStatistics(phaseStatistics);
    }

    for (final FileChangesData fileChangesData : filesChangesData) {
      final FileChangesStatistic fileChangesStatistic = new FileChangesStatistic();
      List<PhaseStatistics> allPhaseStatistics = prepareAllPhaseStatistics(fileChangesData.getPhases());
      fileChangesStatistic.setPhases(allPhaseStatistics);
      fileChangesStatistic.setFileName(fileChangesData.getFileName());
      fileChangesStatistic.setEditingTime(fileChangesData.getEditingTime());
      fileChangesStatistic.setMeasuredSegments((int) fileChangesData.getMeasuredSegments());
      fileChangesStatistic.setMeasuredWords((int) fileChangesData.getMeasuredWords());
      fileChangesStatistic.setTargetChanges((int) fileChangesData.getTargetSegmentsChanged());
      fileChangesStatistic.setTotalSegments((int) fileChangesData.getTotalSegments());
      fileChangesStatistic.setTotalWords((int) fileChangesData.getTotalWords());
      fileChangesStatistic.setException(fileChangesData.getException());
      // A file that failed has no segment revisions.
      if (fileChangesData.getSegmentRevisions() != null) {
        // Source changes count the segments that have at least one source revision. For example,
        // three segments where only one has source revisions give 1.
        fileChangesStatistic.setSourceChanges((int) fileChangesData.getSegmentRevisions().stream()
            .filter(segmentData -> !segmentData.getSourceRevisions().isEmpty()).count());
      }

      completeStatistics.addFilesChangesData(fileChangesStatistic);
    }

    return completeStatistics;
  }

  /**
   * A null phase list yields an empty list rather than null, so every file statistic gets a usable
   * list.
   */
  private List<PhaseStatistics> prepareAllPhaseStatistics(List<PhaseData> phasesData) {
    List<PhaseStatistics> allPhaseStatistics = new ArrayList<>();

    if (phasesData != null) {
      phasesData.forEach(phaseData -> {
        allPhaseStatistics.add(preparePhaseStatistics(phaseData));
      });
    }

    return allPhaseStatistics;
  }

  private PhaseStatistics preparePhaseStatistics(final PhaseData phase) {
    final PhaseStatistics phaseStatistics = new PhaseStatistics();
    // Narrowed to float; the -1 "hidden" marker survives the cast.
    phaseStatistics.setAverageEditDistance((float) phase.getAverageEditDistance());
    phaseStatistics.setEditingTime(phase.getEditingTime());
    phaseStatistics.setMeasuredSegments((int) phase.getMeasuredSegments());
    phaseStatistics.setMeasuredWords(phase.getMeasuredWords());
    phaseStatistics.setPhaseName(phase.getPhaseName());
    phaseStatistics.setTargetChanged((int) phase.getTargetChanged());
    phaseStatistics.setTotalSegments((int) phase.getTotalSegments());
    phaseStatistics.setTotalWords(phase.getTotalWords());
    return phaseStatistics;
  }

  /**
   * Sums per-file phase data into one PhaseData per phase name. Averages are then derived from the
   * sums rather than averaged per file.
   */
  private List<PhaseData> providePhaseData(final List<FileChangesData> perFileData, final boolean showEditDistance,
      final boolean hideMtScore) {
    // LinkedHashMap keeps phases in the order they are first met across the files, which is the
    // order of the returned list.
    final Map<String, PhaseData> mergedAllFilesData = new LinkedHashMap<>();
    for (final FileChangesData singleFileData : perFileData) {
      final List<PhaseData> filePhasesData = singleFileData.getPhases();
      if (filePhasesData != null) {
        for (final PhaseData phaseData : filePhasesData) {
          // The first file that has a phase creates a fresh PhaseData for it; later files add into
          // that same object.
          final PhaseData requestedPhaseData = mergedAllFilesData.computeIfAbsent(phaseData.getPhaseName(),
              phaseName -> new PhaseData(phaseName));

          requestedPhaseData.updateEditingTime(phaseData.getEditingTime());
          requestedPhaseData.updateEditDistance(phaseData.getEditDistances());
          requestedPhaseData.updateEditDistancesRevSize(phaseData.getEditDistancesRevSize());
          requestedPhaseData.setTargetChanged(requestedPhaseData.getTargetChanged() + phaseData.getTargetChanged());
          // Words and segments come from the file, not the phase, so a file adds its full totals
          // to every phase it contains. For example, a 100-word file with two phases adds 100 to
          // each.
          requestedPhaseData.setTotalWords(requestedPhaseData.getTotalWords() + singleFileData.getTotalWords());
          requestedPhaseData.setTotalSegments(requestedPhaseData.getTotalSegments() + singleFileData.getTotalSegments());
          requestedPhaseData.setMeasuredSegments(requestedPhaseData.getMeasuredSegments() + phaseData.getMeasuredSegments());
          requestedPhaseData.setMeasuredWords(requestedPhaseData.getMeasuredWords() + phaseData.getMeasuredWords());
        }
      }
    }
    // When the MT score is hidden, no averages are computed and each merged PhaseData keeps the
    // average it was created with.
    if (!hideMtScore) { // if show mt score
      calculateAverageEditDistances(mergedAllFilesData, showEditDistance);
    }

    return new ArrayList<>(mergedAllFilesData.values());
  }

}
