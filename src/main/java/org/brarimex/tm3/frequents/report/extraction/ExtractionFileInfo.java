/*
 * Counts, for one input file, how many segments were and were not extracted, alongside the shared
 * file data from the base class. The total is computed from the two counters on each call rather
 * than stored.
 */
package org.brarimex.tm3.frequents.report.extraction;

import org.brarimex.tm3.frequents.report.AbstractFileInfo;

public class ExtractionFileInfo extends AbstractFileInfo {

  private int _extractedSegments;

  private int _notExtractedSegments;

  public ExtractionFileInfo() {
    super();

    _extractedSegments = 0;
    _notExtractedSegments = 0;
  }

  /**
   * Adds to the running count, so repeated calls accumulate: adding 3 then 2 gives 5.
   * setExtractedSegments replaces the count instead.
   */
  public void addExtractedSegments(int extractedSegments) {
    _extractedSegments += extractedSegments;
  }

  public void addNotExtractedSegments(int notExtractedSegments) {
    _notExtractedSegments += notExtractedSegments;
  }

  public int getExtractedSegments() {
    return _extractedSegments;
  }

  public int getNotExtractedSegments() {
    return _notExtractedSegments;
  }

  public int getTotalSegments() {
    return getExtractedSegments() + getNotExtractedSegments();
  }

  public void setExtractedSegments(int extractedSegments) {
    _extractedSegments = extractedSegments;
  }

  public void setNotExtractedSegments(int notExtractedSegments) {
    _notExtractedSegments = notExtractedSegments;
  }
}
