/*
 * Pairs a numeric id with segment text. equals and hashCode both use both fields, so two holders
 * with the same id but different text are distinct hash keys.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

import java.io.Serializable;

public class SegmentTextHolder implements Serializable {

  private static final long serialVersionUID = 1L;

  private long _id;

  private String _segment;

  public SegmentTextHolder() {
  }

  public SegmentTextHolder(long id, String segment) {
    _id = id;
    _segment = segment;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    SegmentTextHolder other = (SegmentTextHolder) obj;
    if (_id != other._id)
      return false;
    // Two null segments count as equal; a null and a non-null segment do not.
    if (_segment == null) {
      if (other._segment != null)
        return false;
    } else if (!_segment.equals(other._segment))
      return false;
    return true;
  }

  public long getId() {
    return _id;
  }

  public String getSegment() {
    return _segment;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the high 32 bits of the long id into the low ones before narrowing, so ids that differ
    // only in the high word still hash differently.
    result = prime * result + (int) (_id ^ (_id >>> 32));
    result = prime * result + ((_segment == null) ? 0 : _segment.hashCode());
    return result;
  }

  public void setId(long id) {
    _id = id;
  }

  public void setSegment(String segment) {
    _segment = segment;
  }

  @Override
  public String toString() {
    return "SegmentTextHolder [_id=" + _id + ", _segment=" + _segment + "]";
  }
}
