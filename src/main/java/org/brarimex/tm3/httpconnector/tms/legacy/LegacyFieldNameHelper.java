/*
 * Converts attribute maps to and from a single escaped string and builds locale-specific dynamic
 * field names. Pairs are written as key=value& with '^' escaping any '=', '&' or '^' inside a key
 * or value. implodeAttributes produces this form and explodeAttributes parses it back into a map.
 * tokenizeAttributes splits it into the whole string, each key and each still-escaped key=value
 * pair.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class LegacyFieldNameHelper {

  public static final String DEFAULT_FIELD = "DEAFAULT";

  private static final char CARET = '^';

  private static final char EQUALS = '=';

  private static final char AMP = '&';

  private static final String SEPARATOR = "_";

  /**
   * Returns null for null or empty text. A caret makes the next character literal, '=' ends a key
   * and '&' stores the pair; e.g. "a=1&b^=c=2&" gives a→1 and "b=c"→2. Text without a trailing
   * '&', a dangling key or text with no pairs at all throws a RuntimeException.
   */
  public static Map<String, String> explodeAttributes(String text) {

    if ((text == null) || (text.length() <= 0)) {
      return null;
    }

    Map<String, String> result = new HashMap<String, String>();
    StringBuilder builder = new StringBuilder();
    String key = null;
    for (int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      // The escaped character is appended as is, so it cannot end a key or a pair.
      if (c == CARET) {
        c = text.charAt(++i);
      } else if (c == AMP) {
        if (key == null) {
          throw new RuntimeException(
              Messages.getString("SolrFieldNameHelper.2")); //$NON-NLS-1$
        }
        result.put(key, builder.toString());
        key = null;
        builder.setLength(0);
        continue;
      } else if (c == EQUALS) {
        if (key != null) {
          throw new RuntimeException(
              Messages.getString("SolrFieldNameHelper.3")); //$NON-NLS-1$
        } else {
          key = builder.toString();
          builder.setLength(0);
          continue;
        }
      }
      builder.append(c);
    }

    if (result.isEmpty() || key != null || builder.length() > 0) {
      throw new RuntimeException(
          Messages.getString("SolrFieldNameHelper.4")); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * Keys are written in sorted order so equal maps give equal strings; pairs with an empty key or
   * value are dropped, and null is returned when nothing remains. Example: b→"2", a→"x=y" gives
   * "a=x^=y&b=2&".
   */
  public static String implodeAttributes(Map<String, String> attributes) {
    StringBuilder builder = new StringBuilder();
    if (MapUtils.isNotEmpty(attributes)) {
      // sort them
      Set<String> sorted = new TreeSet<String>();
      sorted.addAll(attributes.keySet());
      for (String key : sorted) {
        String val = attributes.get(key);
        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(val)) {
          escapeStringInternal(key, builder);
          builder.append(EQUALS);
          escapeStringInternal(val, builder);
          builder.append(AMP);
        }
      }
    }
    return builder.length() > 0 ? builder.toString() : null;
  }

  /**
   * Uses the same escaping as implodeAttributes but writes a single pair with no trailing '&';
   * e.g. ("k", "v&w") gives "k=v^&w".
   */
  public static String makeAttributeForFilter(String key, String val) {
    StringBuilder builder = new StringBuilder();
    escapeStringInternal(key, builder);
    builder.append(EQUALS);
    escapeStringInternal(val, builder);
    return builder.toString();
  }

  /**
   * Joins the parts as prefix_locale_suffix; e.g. ("SOURCE", "NGRAM_INDEX", "en") gives
   * "SOURCE_en_NGRAM_INDEX".
   */
  public static String makeFullDynamicFieldName(
      String prefix, String suffix, String localeLanguageCode) {

    return new StringBuilder(prefix).append(SEPARATOR).append(localeLanguageCode)
        .append(SEPARATOR).append(suffix).toString();
  }

  /**
   * Null or empty text yields only the marker "%%%". Otherwise the list starts with the whole
   * text, followed by each key and each key=value pair with carets kept; "a=1&b=2&" gives
   * [a=1&b=2&, a, a=1, b, b=2].
   */
  public static List<String> tokenizeAttributes(String text) {

    List<String> result = new ArrayList<String>();
    if ((text == null) || (text.length() <= 0)) {
      result.add("%%%"); //$NON-NLS-1$
      return result;
    } else {
      result.add(text);
    }

    StringBuilder builder = new StringBuilder();
    String key = null;
    for (int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      if (c == CARET) {
        builder.append(c);
        c = text.charAt(++i);
      } else if (c == AMP) {
        if (key == null) {
          throw new RuntimeException(
              Messages.getString("SolrFieldNameHelper.5")); //$NON-NLS-1$
        }
        result.add(builder.toString());
        key = null;
        builder.setLength(0);
        continue;
      } else if (c == EQUALS) {
        if (key != null) {
          throw new RuntimeException(
              Messages.getString("SolrFieldNameHelper.6")); //$NON-NLS-1$
        } else {
          key = builder.toString();
          // Unlike explodeAttributes, the builder is not cleared here, so the '=' is appended and
          // the token stored at '&' holds the whole pair.
          result.add(key);
        }
      }
      builder.append(c);
    }

    if (key != null || builder.length() > 0) {
      throw new RuntimeException(
          Messages.getString("SolrFieldNameHelper.7")); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * Puts '^' before each '=', '&' or '^', which is the inverse of the caret handling in
   * explodeAttributes.
   */
  private static void escapeStringInternal(String text, StringBuilder builder) {
    for (int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      if ((c == EQUALS) || (c == AMP) || (c == CARET)) {
        builder.append(CARET);
      }
      builder.append(c);
    }
  }
}
