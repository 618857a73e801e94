/*
 * Gives each tag kind two strings: a type that serves as the lookup key for parse and isValid, and
 * a separate tag value. Only CLOSED differs between the two, with type "close" and tag value
 * "closed".
 */
package org.brarimex.tm3.transcheck.segmentchanges.data;

import java.util.HashMap;
import java.util.Map;

public enum TagType {

  // Closed Tag
  CLOSED("close", "closed"),

  // Open Tag
  OPEN("open", "open"),

  // Stand Alone Tag
  STANDALONE("standalone", "standalone");

  private static Map<String, TagType> map = new HashMap<String, TagType>();

  /**
   * Case-sensitive, unlike parse: isValid("OPEN") is false even though parse("OPEN") returns OPEN.
   */
  public static boolean isValid(String value) {
    return map.containsKey(value);
  }

  public static TagType parse(String value) {
    // Matches the lower-cased input against the type string, not the tag value. So "Close" parses
    // to CLOSED, but "closed", which is its tag value, throws IllegalArgumentException.
    TagType tagType = map.get(value.toLowerCase());
    if (tagType == null) {
      throw new IllegalArgumentException("TagType is null for value: " + value);
    }

    return tagType;
  }

  private final String _tagValue;

  private final String _type;

  static {
    for (TagType tagType : TagType.values()) {
      map.put(tagType.getType(), tagType);
    }
  }

  private TagType(String type, String tagValue) {
    _type = type;
    _tagValue = tagValue;
  }

  public String getTagValue() {
    return _tagValue;
  }

  public String getType() {
    return _type;
  }
}
