package org.brarimex.tm3.transcheck.segmentchanges;

/**
 * Enumeration of all possible errors which causes exceptions thrown in
 * {@link SegmentChangesReporter#createReport} method.
 */
public enum SegmentChangesReporterErrorIdentifier {
  /**
   * One constant per validation check, in the order the checks run.
   */
  NULL_CONFIG, BOTH_PROCESSES_AND_PHASES_ARE_SET, FILEPATHS_MUST_HAVE_AT_LEAST_ONE_ELEMENT, REPORT_PATH_CANNOT_BE_EMPTY
}
