/*
 * A serializable pair of type and value strings describing a term, compared on both fields with
 * null equal only to null, and printed as type=value.
 */
package org.brarimex.tm3.api.glossary;

import java.io.Serializable;

/**
 * A typed description of a term, e.g. type "definition" with its text.
 */
public class TermAttribute implements Serializable {

  private static final long serialVersionUID = 1L;

  private String _type;

  private String _value;

  public TermAttribute() {
  }

  public TermAttribute(String type, String value) {
    _type = type;
    _value = value;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing getClass makes instances of different subclasses unequal even when their fields
    // match.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    TermAttribute other = (TermAttribute) obj;
    return (_type == null ? other._type == null : _type.equals(other._type))
        && (_value == null ? other._value == null : _value.equals(other._value));
  }

  public String getType() {
    return _type;
  }

  public String getValue() {
    return _value;
  }

  @Override
  public int hashCode() {
    // A null field counts as 0, so a pair with both fields null hashes to 0.
    return 31 * (_type == null ? 0 : _type.hashCode()) + (_value == null ? 0 : _value.hashCode());
  }

  public void setType(String type) {
    _type = type;
  }

  public void setValue(String value) {
    _value = value;
  }

  @Override
  public String toString() {
    // Null fields print as "null", so an empty pair gives "null=null".
    return _type + "=" + _value;
  }
}
