/*
 * Rewrites text so that carriage returns and line feeds between '<' and '>' become XML character
 * references, while characters outside those brackets are copied as they are.
 */
package org.brarimex.tm3.api.util;

public class XmlNewLineCharacterHandler {

  private static final String XML_LINE_FEED = "&#10;";

  private static final String XML_NEWLINE = "&#13;";

  private static final String XML_WINDOWS_NEW_LINE = XML_NEWLINE + XML_LINE_FEED;

  public static String convertLineBreaksCharactersInEquivText(String content) {

    StringBuilder result = new StringBuilder();
    char[] charArray = content.toCharArray();

    // Set on '<' and cleared on '>', with no nesting, so "<a\r\nb>" becomes "<a&#13;&#10;b>".
    boolean isInsideTag = false;
    for (int i = 0; i < charArray.length; i++) {

      if (charArray[i] == '<') {
        isInsideTag = true;
      }
      if (charArray[i] == '>') {
        isInsideTag = false;
      }

      if (isInsideTag && charArray[i] == '\r') {
        if (i < (content.length() - 1) && charArray[i + 1] == '\n') {
          // The (i < (content.length() - 1)) condition is to ensure that we don't try to get a character that does not
          // exist
          result.append(XML_WINDOWS_NEW_LINE);
          // Skips the '\n' already covered by the combined reference, so it is not encoded a
          // second time.
          i++;
        } else {
          result.append(XML_NEWLINE);
        }
      } else if (isInsideTag && charArray[i] == '\n') {
        result.append(XML_LINE_FEED);
      } else {
        result.append(charArray[i]);
      }
    }

    return result.toString();
  }

  /**
   * Keeps this static-only helper from being instantiated.
   */
  private XmlNewLineCharacterHandler() {
  }
}
