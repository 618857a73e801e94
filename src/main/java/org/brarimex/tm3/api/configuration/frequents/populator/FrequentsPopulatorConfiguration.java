package org.brarimex.tm3.api.configuration.frequents.populator;

/**
 * Mutable holder of populator switches. There is no validation and every field is a primitive, so
 * no getter ever returns null.
 */
public class FrequentsPopulatorConfiguration {

  private boolean _ignoreWhitespace;

  private boolean _populateContextMatch;

  private boolean _populateExactMatch;

  private boolean _populateLockedSegment;

  private boolean _populateSegmentHistory;

  /**
   * A fresh instance populates context, exact and locked matches, and leaves whitespace ignoring
   * and segment history off. Any setting not changed later keeps these values.
   */
  public FrequentsPopulatorConfiguration() {
    super();
    _ignoreWhitespace = false;
    _populateContextMatch = true;
    _populateExactMatch = true;
    _populateLockedSegment = true;
    // Segment history is the only populate switch that is off by default.
    _populateSegmentHistory = false;
  }

  /**
   * @return the ignoreWhitespace
   */
  public boolean isIgnoreWhitespace() {
    return _ignoreWhitespace;
  }

  /**
   * @return the populateContextMatch
   */
  public boolean isPopulateContextMatch() {
    return _populateContextMatch;
  }

  /**
   * @return the populateExactMatch
   */
  public boolean isPopulateExactMatch() {
    return _populateExactMatch;
  }

  /**
   * @return the populateLockedSegment
   */
  public boolean isPopulateLockedSegment() {
    return _populateLockedSegment;
  }

  /**
   * @return the populateSegmentHistory
   */
  public boolean isPopulateSegmentHistory() {
    return _populateSegmentHistory;
  }

  /**
   * @param ignoreWhitespace
   *          the ignoreWhitespace to set
   */
  public void setIgnoreWhitespace(boolean ignoreWhitespace) {
    _ignoreWhitespace = ignoreWhitespace;
  }

  /**
   * @param populateContextMatch
   *          the populateContextMatch to set
   */
  public void setPopulateContextMatch(boolean populateContextMatch) {
    _populateContextMatch = populateContextMatch;
  }

  /**
   * @param populateExactMatch
   *          the populateExactMatch to set
   */
  public void setPopulateExactMatch(boolean populateExactMatch) {
    _populateExactMatch = populateExactMatch;
  }

  /**
   * @param populateLockedSegment
   *          the populateLockedSegment to set
   */
  public void setPopulateLockedSegment(boolean populateLockedSegment) {
    _populateLockedSegment = populateLockedSegment;
  }

  /**
   * @param populateSegmentHistory
   *          the populateSegmentHistory to set
   */
  public void setPopulateSegmentHistory(boolean populateSegmentHistory) {
    _populateSegmentHistory = populateSegmentHistory;
  }

}
