/*
 * Holds per-file population counts for a report: a file name plus three segment tallies,
 * populated, not populated with a target and not populated without one. The total is never stored;
 * it is summed from the three tallies on each call, so the setters alone keep it current.
 */
package org.brarimex.tm3.frequents.report.population;

import org.brarimex.tm3.frequents.report.AbstractFileInfo;

public class PopulationFileInfo extends AbstractFileInfo {

  private String _fileName;

  private int _notPopulatedSegmentsNoTarget = 0;

  private int _notPopulatedSegmentsWithTarget = 0;

  private int _populatedSegments = 0;

  @Override
  public boolean equals(Object obj) {
    // Equality needs the same file name and the same three tallies; the total check follows from
    // those.
    if (obj instanceof PopulationFileInfo) {
      PopulationFileInfo populationFileInfo = (PopulationFileInfo) obj;

      return getFileName().equals(populationFileInfo.getFileName()) &&
        getTotalSegments() == populationFileInfo.getTotalSegments() &&
        getPopulatedSegments() == populationFileInfo.getPopulatedSegments() &&
        getNotPopulatedSegmentsNoTarget() == populationFileInfo.getNotPopulatedSegmentsNoTarget() &&
        getNotPopulatedSegmentsWithTarget() == populationFileInfo.getNotPopulatedSegmentsWithTarget();
    }

    return false;
  }

  @Override
  public String getFileName() {
    return _fileName;
  }

  public int getNotPopulatedSegmentsNoTarget() {
    return _notPopulatedSegmentsNoTarget;
  }

  public int getNotPopulatedSegmentsWithTarget() {
    return _notPopulatedSegmentsWithTarget;
  }

  public int getPopulatedSegments() {
    return _populatedSegments;
  }

  public int getTotalSegments() {
    return getPopulatedSegments() +
           getNotPopulatedSegmentsWithTarget() +
           getNotPopulatedSegmentsNoTarget();
  }

  @Override
  public int hashCode() {
    // Leaves the file name out and adds the total to the tallies, giving twice their sum:
    // populated 3, with target 2, no target 1 gives 6 + 6 = 12; objects equal under equals always
    // share it.
    return getTotalSegments() +
           getPopulatedSegments() +
           getNotPopulatedSegmentsWithTarget() +
           getNotPopulatedSegmentsNoTarget();
  }

  @Override
  public void setFileName(String fileName) {
    this._fileName = fileName;
  }

  public void setNotPopulatedSegmentsNoTarget(int notPopulatedSegments) {
    this._notPopulatedSegmentsNoTarget = notPopulatedSegments;
  }

  public void setNotPopulatedSegmentsWithTarget(int notPopulatedSegmentsWithTarget) {
    this._notPopulatedSegmentsWithTarget = notPopulatedSegmentsWithTarget;
  }

  public void setPopulatedSegments(int populatedSegments) {
    this._populatedSegments = populatedSegments;
  }
}
