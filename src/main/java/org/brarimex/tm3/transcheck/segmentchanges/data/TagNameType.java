/*
 * Enumerates seven inline tag names and looks them up by their lower-case strings through a map
 * built once from the constants.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

import java.util.HashMap;
import java.util.Map;

public enum TagNameType {

  BPT("bpt"),
  BX("bx"),
  EPT("ept"),
  EX("ex"),
  IT("it"),
  PH("ph"),
  X("x");

  private static Map<String, TagNameType> map = new HashMap<String, TagNameType>();

  /**
   * Does not lower-case its input, unlike parse: isValid("PH") is false while parse("PH") returns
   * PH.
   */
  public static boolean isValid(String value) {
    return map.containsKey(value);
  }

  public static TagNameType parse(String value) {
    // Lower-cases before the lookup, so "BPT" and "bpt" both give BPT. A null value throws
    // NullPointerException from toLowerCase rather than IllegalArgumentException.
    TagNameType tagNameType = map.get(value.toLowerCase());
    if (tagNameType == null) {
      throw new IllegalArgumentException("TagNameType is null for value: " + value);
    }

    return tagNameType;
  }

  private String _type;

  static {
    for (TagNameType tagNameType : TagNameType.values()) {
      map.put(tagNameType.getType(), tagNameType);
    }
  }

  private TagNameType(String type) {
    _type = type;
  }

  public String getType() {
    return _type;
  }
}
