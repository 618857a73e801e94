/*
 * Decides whether two locales are close enough for a required acceptance level by measuring how
 * many leading characters their codes share. check returns the verdict. assertLevel throws
 * TmNonMatchingLocalesException, carrying the first locale's code in the message, when check
 * fails.
 */
package org.brarimex.tm3.commonlayer.util;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;

public class LocaleAcceptanceHelper {

  public static void assertLevel(Locale l1, Locale l2, LocaleAcceptanceLevel minLevel)
      throws TmNonMatchingLocalesException {
    if (!check(l1, l2, minLevel)) {
      throw new TmNonMatchingLocalesException(String.format(Messages.getString("LocaleAcceptanceHelper.0"), l1.getCode()));
    }
  }

  public static boolean check(Locale l1, Locale l2, LocaleAcceptanceLevel minLevel) {
    return compareInternal(l1, l2, minLevel);
  }

  /**
   * Example: "en-US" against "en-GB" gives min 5 and a match of 3. That passes LANGUAGE (at least
   * 2), fails COUNTRY (needs 5) and is not exact. "en" against "en-US" gives min 2, max 5 and a
   * match of 2, which passes PARTIAL through its second clause.
   */
  private static boolean compareInternal(Locale l1, Locale l2, LocaleAcceptanceLevel minLevel) {
    String l1Code = l1.getCode();
    String l2Code = l2.getCode();

    int min = Math.min(l1Code.length(), l2Code.length());
    int max = Math.max(l1Code.length(), l2Code.length());

    int matchCount = matchCount(min, l1Code, l2Code);
    boolean isExact = (matchCount == min && l1Code.length() == l2Code.length());

    switch (minLevel) {
      case COUNTRY:
        return isExact || matchCount >= 5;

      case EXACT:
        return isExact;

      case PARTIAL:
        return isExact || isPartial(min, max, matchCount);

      case LANGUAGE:
        return isExact || matchCount >= 2;

      case NONE:
        return true;

      default:
        return false;
    }
  }

  /**
   * Codes of equal length never count as partial. Otherwise, either the shorter code has at least
   * 5 characters and the first 5 or more of them match, or the shorter code is 2 characters,
   * matches fully and the longer code has at most 5 characters.
   */
  private static boolean isPartial(int min, int max, int match) {
    return (min < max && min >= 5 && match >= 5) || (min < max && min == 2 && match == 2 && max <= 5);
  }

  /**
   * Returns the length of the common prefix. It stops at the first mismatch and never reads past
   * the shorter code.
   */
  private static int matchCount(int min, String l1Code, String l2Code) {
    int match = 0;

    while (match < min) {
      if (l1Code.charAt(match) == l2Code.charAt(match)) {
        match++;
      } else {
        break;
      }
    }
    return match;
  }
}
