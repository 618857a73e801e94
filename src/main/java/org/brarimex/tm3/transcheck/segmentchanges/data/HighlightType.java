/*
 * Names three highlight states and pairs each with a short string such as "add". A static map
 * built from the constants lets parse and isValid turn those strings back into constants, and
 * toString returns the same string.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

import java.util.HashMap;
import java.util.Map;

public enum HighlightType {

  ADDED("add"),

  DELETED("delete"),

  NONE("none");

  private static Map<String, HighlightType> map = new HashMap<String, HighlightType>();

  public static boolean isValid(String value) {
    return map.containsKey(value);
  }

  /**
   * Exact, case-sensitive lookup: "add" gives ADDED, while "ADDED" or null throws
   * IllegalArgumentException.
   */
  public static HighlightType parse(String value) {
    HighlightType highlightType = map.get(value);
    if (highlightType == null) {
      throw new IllegalArgumentException("HighlightType is null for value: " + value);
    }

    return highlightType;
  }

  private String _type;

  static {
    for (HighlightType highlightType : HighlightType.values()) {
      map.put(highlightType.getType(), highlightType);
    }
  }

  private HighlightType(String type) {
    _type = type;
  }

  public String getType() {
    return _type;
  }

  /**
   * Overridden so that printing or concatenating a constant yields "add" rather than the constant
   * name "ADDED".
   */
  @Override
  public String toString() {
    return getType();
  }
}
