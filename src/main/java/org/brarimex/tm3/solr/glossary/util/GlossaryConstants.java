/*
 * Collects punctuation strings, the PARENT and CHILD markers, the RS character and a type field
 * name as shared constants.
 */
package org.brarimex.tm3.solr.glossary.util;

public class GlossaryConstants {
  public static final String ASTERISK = "*";

  public static final String CHILD = "CHILD";

  public static final String CLOSE = ")";

  public static final String COLON = ":";

  public static final String COMMA = ",";

  public static final String DASH = "-";

  public static final String HASHTAG = "#";

  public static final String OPEN = "(";

  public static final String PARENT = "PARENT";

  /**
   * RS is a char, not a String like every other constant here, so concatenation appends a single
   * character.
   */
  public static final char RS = '\u241e';

  public static final String SPACE = " ";

  public static final String TYPE_INDEX = "type_STRING_INDEX";

  public static final String UNDERSCORE = "_";
}
