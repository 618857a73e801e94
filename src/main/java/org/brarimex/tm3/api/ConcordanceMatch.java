package org.brarimex.tm3.api;

import java.util.List;

import org.brarimex.foundation3.xliff.differences.Range;

/**
 * Contains the matched ranges in the source and the target
 */
public class ConcordanceMatch {
  /**
   * The match score.
   */
  private float _score;

  /**
   * The ranges of the match in the source.
   */
  private List<Range> _sourceRanges;

  /**
   * The ranges of the match in the target.
   */
  private List<Range> _targetRanges;

  /**
   * Both range lists stay null and the score stays 0.
   */
  public ConcordanceMatch() {
    // default constructor
  }

  /**
   * General constructor for creating objects of ConcordanceMatch class.
   * 
   * @param sourceRanges
   *          source ranges
   * @param targetRanges
   *          target ranges
   */
  public ConcordanceMatch(final List<Range> sourceRanges,
      final List<Range> targetRanges) {
    // The score is not set here and stays 0 until setScore is called.
    super();
    _sourceRanges = sourceRanges;
    _targetRanges = targetRanges;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }

    // type check and cast
    final ConcordanceMatch other = (ConcordanceMatch) obj;

    // Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0. This matches
    // hashCode.
    if (Float.floatToIntBits(_score) != Float.floatToIntBits(other._score)) {
      return false;
    }
    // Two null lists count as equal. A null list and an empty list do not.
    if (_sourceRanges == null) {
      if (other._sourceRanges != null) {
        return false;
      }
    } else if (!_sourceRanges.equals(other._sourceRanges)) {
      return false;
    }
    if (_targetRanges == null) {
      if (other._targetRanges != null) {
        return false;
      }
    } else if (!_targetRanges.equals(other._targetRanges)) {
      return false;
    }

    return true;
  }

  /**
   * Get the score
   * 
   * @return the score
   */
  public float getScore() {
    return _score;
  }

  /**
   * Get the ranges of the match in the source
   * 
   * @return the sourceRanges
   */
  public List<Range> getSourceRanges() {
    return _sourceRanges;
  }

  /**
   * Get the ranges of the match in the target
   * 
   * @return the targetRanges
   */
  public List<Range> getTargetRanges() {
    return _targetRanges;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // This uses the same three fields as equals, so keep the two methods in step. The fields are
    // mutable, so changing them after the object is put in a hash collection makes it unreachable
    // there.
    result = prime * result + Float.floatToIntBits(_score);
    result = prime * result
        + (_sourceRanges == null ? 0 : _sourceRanges.hashCode());
    result = prime * result
        + (_targetRanges == null ? 0 : _targetRanges.hashCode());
    return result;
  }

  /**
   * Set the score
   * 
   * @param score
   *          the score to set
   */
  public void setScore(final float score) {
    _score = score;
  }

  /**
   * Set the ranges of the match in the source
   * 
   * @param sourceRanges
   *          the sourceRanges to set
   */
  public void setSourceRanges(final List<Range> sourceRanges) {
    _sourceRanges = sourceRanges;
  }

  /**
   * Set the ranges of the match in the target
   * 
   * @param targetRanges
   *          the targetRanges to set
   */
  public void setTargetRanges(final List<Range> targetRanges) {
    _targetRanges = targetRanges;
  }
}
