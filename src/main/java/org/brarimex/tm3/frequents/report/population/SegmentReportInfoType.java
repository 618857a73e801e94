/*
 * Three population outcomes, whose toString returns the camel-case report key given to each
 * constructor rather than the constant name.
 */
package org.brarimex.tm3.frequents.report.population;

public enum SegmentReportInfoType {

  POPULATED("populated"),
  NOT_POPULATED_WITH_TARGET("notPopulatedWithTarget"),
  NOT_POPULATED_NO_TARGET("notPopulatedWithNoTarget");

  private final String _reportType;

  private SegmentReportInfoType(String reportType) {
    this._reportType = reportType;
  }

  @Override
  public String toString() {
    return _reportType;
  }
}
