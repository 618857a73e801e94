/*
 * Decides whether two locale codes are compatible under a LocaleAcceptanceLevel by counting how
 * many leading characters they share. check returns the verdict, and assertLevel turns a false
 * verdict into TmNonMatchingLocalesException, formatting the first locale's code into the message.
 */
package org.brarimex.tm3.commonlayer.util;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.LocaleAcceptanceLevel;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;

public class LocaleAcceptanceHelper {

  public static void assertLevel(Locale first, Locale second, LocaleAcceptanceLevel level)
      throws TmNonMatchingLocalesException {
    if (!check(first, second, level)) {
      throw new TmNonMatchingLocalesException(String.format(Messages.getString("LocaleAcceptanceHelper.0"), //$NON-NLS-1$
          first.getCode()));
    }
  }

  public static boolean check(Locale first, Locale second, LocaleAcceptanceLevel level) {
    return compareInternal(first, second, level);
  }

  private static boolean compareInternal(Locale searchField, Locale configurationField, LocaleAcceptanceLevel level) {
    String first = searchField.getCode();
    String second = configurationField.getCode();
    int min = Math.min(first.length(), second.length());
    int max = Math.max(first.length(), second.length());

    // The common prefix length, capped at the shorter code; e.g. "en-US" and "en-GB" share 3
    // characters.
    int matchCount = matchCount(min, first, second);

    boolean codesEquals = (matchCount == min) && (first.length() == second.length());

    // For that pair, LANGUAGE (needs 2) passes while COUNTRY (needs 5) and EXACT fail. A level
    // outside the listed cases yields false.
    switch (level) {
    case NONE:
      return true;
    case LANGUAGE:
      return codesEquals || (matchCount >= 2);
    case COUNTRY:
      return codesEquals || (matchCount >= 5);
    case PARTIAL:
      return codesEquals || isPartial(min, max, matchCount);
    case EXACT:
      return codesEquals;
    default:
      return false;
    }
  }

  /**
   * Partial match is a longer locale containing shorter locale as first part.
   * Minimal length of partial match is: Partial-language - 2 symbols;
   * Partial-country - 5 symbols
   */
  private static boolean isPartial(int min, int max, int matchCount) {
    // The lengths must differ. E.g. "en" against "en-US" gives min 2, max 5 and match 2, so
    // PARTIAL passes. "en-US" against "en-GB" fails because the lengths are equal.
    return (min < max && min >= 5 && matchCount >= 5) || (min < max && min == 2 && matchCount == 2);
  }

  private static int matchCount(int min, String first, String second) {
    int matchCount = 0;
    // Stops at the first differing character or at min, so charAt never reads past either string.
    while (matchCount < min && first.charAt(matchCount) == second.charAt(matchCount)) {
      matchCount++;
    }
    return matchCount;
  }
}
