/*
 * Holds one term-lookup result: the text range that matched and the candidate terms for it,
 * optionally tied to the XLIFF segment where it was found. Execution time and the query text start
 * null and are filled in through setters after construction. All fields are stored and returned as
 * given, with no copying.
 */
package org.brarimex.tm3.api.glossary;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ExecutionTime;

public class SegmentTermHit implements Serializable {

  private static final long serialVersionUID = 1L;

  private ExecutionTime _executionTime;
  private Range _range;
  private XliffSegment _segment;
  private Term[] _suggestions;
  private String _textFromTextQuery;

  /**
   * Leaves the segment null, so getSegmentId returns null until setSegment is called.
   */
  public SegmentTermHit(Range range, Term[] suggestions) {
    _range = range;
    _suggestions = suggestions;
  }

  public SegmentTermHit(XliffSegment segment, Range range, Term[] suggestions) {
    _segment = segment;
    _range = range;
    _suggestions = suggestions;
  }

  public ExecutionTime getExecutionTime() {
    return _executionTime;
  }

  public Range getRange() {
    return _range;
  }

  public XliffSegment getSegment() {
    return _segment;
  }

  /**
   * Null-safe: a hit built without a segment has no id rather than throwing.
   */
  public String getSegmentId() {
    if(_segment != null) {
      return _segment.getId();
    }

    return null;
  }

  public Term[] getSuggestions() {
    return _suggestions;
  }

  public String getTextFromTextQuery() {
    return _textFromTextQuery;
  }

  public void setExecutionTime(ExecutionTime executionTime) {
    _executionTime = executionTime;
  }

  public void setRange(Range range) {
    _range = range;
  }

  public void setSegment(XliffSegment segment) {
    _segment = segment;
  }

  public void setSuggestions(Term[] suggestions) {
    _suggestions = suggestions;
  }

  public void setTextFromTextQuery(String textFromTextQuery) {
    _textFromTextQuery = textFromTextQuery;
  }

  @Override
  public String toString() {
    // The range is appended through its own toString, so a null range prints as "null".
    StringBuilder buffer = new StringBuilder("SegmentTermHit(");
    buffer.append(getRange()).append("; ");
    // Each suggestion is rendered by Term.toString and joined with single spaces, e.g.
    // "SegmentTermHit(<range>; Term [_source=cat, _target=chat] Term [_source=dog,
    // _target=chien])"; a null array prints "<no terms>", while an empty array yields an empty
    // string.
    String t = _suggestions == null ? "<no terms>" : StringUtils.join(_suggestions, " ");
    buffer.append(t).append(")");

    return buffer.toString();
  }
}
