/*
 * Lists the state qualifier strings that a segment or target revision can carry, from exact and
 * fuzzy matches to machine-translation suggestions and client-provided variants. A static map
 * filled from the constants turns each string back into its constant.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

import java.util.HashMap;
import java.util.Map;

public enum StateQualifierType {

  ALIGNED("x-aligned"),

  CLIENT_PROVIDED("x-client-provided"),

  CLIENT_PROVIDED_0("x-client-provided-0"),

  CLIENT_PROVIDED_75("x-client-provided-75"),

  CLIENT_PROVIDED_100("x-client-provided-100"),

  EXACT_MATCH("exact-match"),

  FUZZY_MATCH("fuzzy-match"),

  GOLDEN_MATCH("x-golden-match"),

  IN_CONTEXT_MATCH("x-in-context-match"),

  MT_SUGGESTION("mt-suggestion"),

  NO_MATCH("x-no-match");

  private static Map<String, StateQualifierType> map = new HashMap<String, StateQualifierType>();

  public static boolean isValid(String value) {
    return map.containsKey(value);
  }

  /**
   * Case-sensitive exact match: "exact-match" parses but "EXACT-MATCH" throws. TagNameType and
   * TagType, by contrast, lower-case their input first.
   */
  public static StateQualifierType parse(String value) {
    StateQualifierType tagType = map.get(value);
    if (tagType == null) {
      throw new IllegalArgumentException("StateQualifierType is null for value: " + value);
    }

    return tagType;
  }

  private String _type;

  static {
    for (StateQualifierType tagType : StateQualifierType.values()) {
      map.put(tagType.getType(), tagType);
    }
  }

  private StateQualifierType(String type) {
    _type = type;
  }

  public String getType() {
    return _type;
  }

  /**
   * Returns the qualifier string, so "x-no-match" rather than "NO_MATCH" appears when the constant
   * is printed.
   */
  @Override
  public String toString() {
    return getType();
  }
}
