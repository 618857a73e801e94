/*
 * Holds one attribute rule, made of a name, a list of values and an integer fuzzy threshold, with
 * plain getters and setters and no checks.
 */
package org.brarimex.tm3.api.configuration.leverage.compare;

import java.util.List;

public class TuAttributeCompareConfiguration {

  private String _attributeName;

  /**
   * The setter stores the caller's list reference and the getter returns that same list, so
   * changes are shared; it is null until set.
   */
  private List<String> _attributeValues;

  private int _fuzzyThreshold = 0;

  public String getAttributeName() {
    return _attributeName;
  }

  public List<String> getAttributeValues() {
    return _attributeValues;
  }

  public int getFuzzyThreshold() {
    return _fuzzyThreshold;
  }

  public void setAttributeName(String attributeName) {
    _attributeName = attributeName;
  }

  public void setAttributeValues(List<String> attributeValues) {
    _attributeValues = attributeValues;
  }

  public void setFuzzyThreshold(int fuzzyThreshold) {
    _fuzzyThreshold = fuzzyThreshold;
  }
}
