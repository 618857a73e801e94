package org.brarimex.tm3.api.blacklist;

import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ExecutionTime;

/**
 * Hit data structure for a blacklist term found in a segment.
 */
public class SegmentBlacklistTermHit {

  /**
   * Execution time for the term
   */
  private ExecutionTime _executionTime;

  /**
   * Contains the range for the term segment.
   */
  private Range _range;

  /**
   * Contains the Xliff segment.
   */
  private XliffSegment _segment;

  /**
   * Contains the array of suggestions.
   */
  private BlacklistTerm[] _suggestions;

  /**
   * Set only through its setter and null otherwise, including for hits built by the constructor.
   */
  private String _textFromTextQuery;

  /**
   * Creates a hit for the given segment, range and suggestions.
   */
  public SegmentBlacklistTermHit(XliffSegment segment, Range range, BlacklistTerm[] suggestions) {
    // Execution time and query text stay null until their setters are called. Arguments are stored
    // unchecked.
    _segment = segment;
    _range = range;
    _suggestions = suggestions;
  }

  public ExecutionTime getExecutionTime() {
    return _executionTime;
  }

  /**
   * Returns the term's range.
   *
   * @return Term's range.
   */
  public Range getRange() {
    return _range;
  }

  /**
   * Returns the segment containing the term.
   *
   * @return Segment.
   */
  public XliffSegment getSegment() {
    return _segment;
  }

  /**
   * The ID of the segment containing the term.
   * 
   * @return The ID for the segment.
   */
  public String getSegmentId() {
    // Returns null when no segment is set, instead of throwing.
    if (_segment != null) {
      return _segment.getId();
    }

    return null;
  }

  /**
   * Returns the suggestions for the term.
   *
   * @return Segment suggestions.
   */
  public BlacklistTerm[] getSuggestions() {
    // The stored array itself is returned, so changes to it affect this hit.
    return _suggestions;
  }

  public String getTextFromTextQuery() {
    return _textFromTextQuery;
  }

  public void setExecutionTime(ExecutionTime executionTime) {
    _executionTime = executionTime;
  }

  /**
   * Sets term's range.
   *
   * @param range
   *          Term's range.
   */
  public void setRange(Range range) {
    _range = range;
  }

  /**
   * Sets segment, containing the term.
   *
   * @param segment
   *          Segment.
   */
  public void setSegment(XliffSegment segment) {
    _segment = segment;
  }

  /**
   * Sets suggestions for the term.
   *
   * @param suggestions
   *          An array with suggestion terms.
   */
  public void setSuggestions(BlacklistTerm[] suggestions) {
    _suggestions = suggestions;
  }

  public void setTextFromTextQuery(String textFromTextQuery) {
    _textFromTextQuery = textFromTextQuery;
  }
}
