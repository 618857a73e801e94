/*
 * Holds one date-range rule: start and end as long values, an inclusion flag for each end, and a
 * flag that picks creation or modification date.
 */
package org.brarimex.tm3.api.configuration.leverage.compare;

public class TuDateCompareConfiguration {

  /**
   * Both dates start at 0 and all three flags start false; nothing here checks that the start
   * comes before the end.
   */
  private long _endDate;

  private boolean _includeEndDate;

  private boolean _includeStartDate;

  private boolean _isCreationDate;

  private long _startDate;

  public long getEndDate() {
    return _endDate;
  }

  public long getStartDate() {
    return _startDate;
  }

  public boolean isCreationDate() {
    return _isCreationDate;
  }

  public boolean isIncludeEndDate() {
    return _includeEndDate;
  }

  public boolean isIncludeStartDate() {
    return _includeStartDate;
  }

  public void setCreationDate(boolean creationDate) {
    _isCreationDate = creationDate;
  }

  public void setEndDate(long endDate) {
    _endDate = endDate;
  }

  public void setIncludeEndDate(boolean includeEndDate) {
    _includeEndDate = includeEndDate;
  }

  public void setIncludeStartDate(boolean includeStartDate) {
    _includeStartDate = includeStartDate;
  }

  public void setStartDate(long startDate) {
    _startDate = startDate;
  }
}
