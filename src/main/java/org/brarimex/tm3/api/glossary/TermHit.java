/*
 * Mutable holder pairing a numeric id with the ranges where a term matched in source and in target
 * text. Both range lists stay null until set and are stored and returned as given, without
 * copying.
 */
package org.brarimex.tm3.api.glossary;

import java.io.Serializable;
import java.util.List;

import org.brarimex.foundation3.xliff.differences.Range;

public class TermHit implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * A primitive long, so it reads 0 until setId is called.
   */
  private long _id;
  private List<Range> _sourceRanges;
  private List<Range> _targetRanges;

  public long getId() {
    return _id;
  }

  public List<Range> getSourceRanges() {
    return _sourceRanges;
  }

  public List<Range> getTargetRanges() {
    return _targetRanges;
  }

  public void setId(long id) {
    _id = id;
  }

  public void setSourceRanges(List<Range> sourceRanges) {
    _sourceRanges = sourceRanges;
  }

  public void setTargetRanges(List<Range> targetRanges) {
    _targetRanges = targetRanges;
  }
}
