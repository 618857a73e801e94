/*
 * Records one term hit: an id, the matched text, the Range it covers and whether the match was
 * fuzzy. equals and hashCode cover all four fields, so hits that differ only in the fuzzy flag are
 * distinct in sets and maps.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

import java.io.Serializable;

import org.brarimex.foundation3.xliff.differences.Range;

public class TermHitInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Defaults to false, so both the no-argument constructor and deserialization of an object
   * without the flag produce an exact hit.
   */
  private boolean _fuzzy = false;

  private long _id;

  private String _match;

  private Range _range;

  public TermHitInfo() {
  }

  public TermHitInfo(long id, String match, Range range, boolean fuzzy) {
    _id = id;
    _match = match;
    _range = range;
    _fuzzy = fuzzy;
  }

  /**
   * The fields are compared cheapest first: flag, id, then the nullable match and range. A null
   * match or range is equal only to another null.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TermHitInfo other = (TermHitInfo) obj;
    if (_fuzzy != other._fuzzy)
      return false;
    if (_id != other._id)
      return false;
    if (_match == null) {
      if (other._match != null)
        return false;
    } else if (!_match.equals(other._match))
      return false;
    if (_range == null) {
      if (other._range != null)
        return false;
    } else if (!_range.equals(other._range))
      return false;
    return true;
  }

  public long getId() {
    return _id;
  }

  public String getMatch() {
    return _match;
  }

  public Range getRange() {
    return _range;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so this hash
    // agrees with hashing the flag as a Boolean.
    result = prime * result + (_fuzzy ? 1231 : 1237);
    result = prime * result + (int) (_id ^ (_id >>> 32));
    result = prime * result + ((_match == null) ? 0 : _match.hashCode());
    result = prime * result + ((_range == null) ? 0 : _range.hashCode());
    return result;
  }

  public boolean isFuzzy() {
    return _fuzzy;
  }

  public void setFuzzy(boolean fuzzy) {
    _fuzzy = fuzzy;
  }

  public void setId(long id) {
    _id = id;
  }

  public void setMatch(String match) {
    _match = match;
  }

  public void setRange(Range range) {
    _range = range;
  }

  @Override
  public String toString() {
    return "TermHitInfo [_id=" + _id + ", _match=" + _match + ", _range=" + _range + ", _fuzzy=" + _fuzzy + "]";
  }
}
