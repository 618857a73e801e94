/*
 * Maps three lower-case status strings to enum constants through a lookup map that the static
 * block fills once. Both parse and isValid match only exact strings.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

import java.util.HashMap;
import java.util.Map;

public enum EditStatusType {

  AUTO_PROPAGATED("autopropagated"),

  LEVERAGED("leveraged"),

  MODIFIED("modified");

  private static Map<String, EditStatusType> map = new HashMap<String, EditStatusType>();

  public static boolean isValid(String value) {
    return map.containsKey(value);
  }

  /**
   * Throws IllegalArgumentException for any string that is not in the map, including null. The
   * lookup is case-sensitive, so "Modified" fails where "modified" succeeds.
   */
  public static EditStatusType parse(String value) {
    EditStatusType tagType = map.get(value);
    if (tagType == null) {
      throw new IllegalArgumentException("EditStatusType is null for value: " + value);
    }

    return tagType;
  }

  private String _type;

  static {
    // The map is declared above this block, so it already exists here. If its initializer came
    // after the block, it would replace the filled map with an empty one.
    for (EditStatusType tagType : EditStatusType.values()) {
      map.put(tagType.getType(), tagType);
    }
  }

  private EditStatusType(String type) {
    _type = type;
  }

  public String getType() {
    return _type;
  }
}
