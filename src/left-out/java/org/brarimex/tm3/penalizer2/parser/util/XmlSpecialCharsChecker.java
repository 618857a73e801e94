/*
 * Recognises the five XML entities amp, nbsp, quot, lt and gt inside a char array. Forward checks
 * take the index just after '&'. On a match they leave getCurrentPosition at the index just past
 * the ';', so a caller can skip the entity. Backward checks take the index of the entity's last
 * letter, need no ';', and only answer yes or no. Both scans choose the entity from the first
 * telling letter they find, then match the rest at fixed offsets from the given position, not from
 * that letter. The position field is the only state, and each forward call rewrites it.
 */
package org.brarimex.tm3.penalizer2.parser.util;

public class XmlSpecialCharsChecker {

  private static final char AMP = '&';

  private static final char SEMICOLON = ';';

  /**
   * Set only by processForward. It equals the position passed in when nothing matched. After a
   * match it is that position plus the entity's length from its first letter through ';': 4 for
   * amp, 3 for lt and gt, 5 for nbsp and quot.
   */
  private int _currentPosition;

  public int getCurrentPosition() {
    return _currentPosition;
  }

  public boolean isAmp(char c) {
    return AMP == c;
  }

  public boolean isSemicolon(char c) {
    return SEMICOLON == c;
  }

  /**
   * position is the index of the entity's last letter, such as the 'p' of "&amp" or the 't' of
   * "&lt". The scan walks down to the first 'p' or 't' only to choose which group to test, and
   * returns false if neither appears at or before position. The cursor field is left untouched.
   * Example: "&lt" with position 2 fails the gt test and passes the lt test.
   */
  public boolean processBackward(char[] chars, int position) {
    int i = position;
    while (i >= 0) {
      char c = chars[i];
      switch (c) {
        case 'p':
          return processAmpBackward(chars, position);
        case 't':
          return processQuoteBackward(chars, position);
        default:
          i--;
          continue;
      }
    }
    return false;
  }

  /**
   * position is the index just after '&'. The first a, n, q, l or g at or after it picks the
   * entity, but matching is relative to position. Example: "&amp;x" with '&' at 0, so position 1
   * gives currentPosition 5, the 'x'.
   */
  public boolean processForward(char[] chars, int position) {
    // Starts at position and the matching helper adds the entity length, so a call that matches
    // nothing leaves it equal to position.
    _currentPosition = position;
    int i = position;
    while (i < chars.length) {
      char c = chars[i];
      switch (c) {
        case 'a':
          return processAmpForward(chars, position);
        case 'n':
          return processNonBreakingSpaceForward(chars, position);
        case 'q':
          return processQuoteForward(chars, position);
        case 'l':
          return processLessForward(chars, position);
        case 'g':
          return processGreaterForward(chars, position);
        default:
          i++;
          continue;
      }
    }
    return false;
  }

  /**
   * nbsp also ends in 'p', so it is tried first. After that, the three cells before position must
   * read "&am".
   */
  private boolean processAmpBackward(char[] chars, int position) {
    if (processNonBreakingSpaceBackward(chars, position)) {
      return true;
    }

    if ((position - 3) < 0) {
      return false;
    }

    if (chars[position - 1] == 'm' &&
        chars[position - 2] == 'a' &&
        chars[position - 3] == AMP) {
      return true;
    }

    return false;
  }

  /**
   * The length check keeps position + 3 in range. chars[position] itself is never read and is
   * taken to be the 'a'.
   */
  private boolean processAmpForward(char[] chars, int position) {
    if (chars.length - position < 4) {
      return false;
    }

    if (chars[position + 1] == 'm' &&
        chars[position + 2] == 'p' &&
        chars[position + 3] == SEMICOLON) {
      _currentPosition = _currentPosition + 4;
      return true;
    }

    return false;
  }

  /**
   * Needs 'g' and then '&' in the two cells right before position, so position must be at least 2;
   * processLessBackward does the same with 'l'.
   */
  private boolean processGreaterBackward(char[] chars, int position) {
    if ((position - 2) < 0) {
      return false;
    }

    if ((chars[position - 1] == 'g') &&
        (chars[position - 2] == AMP)) {
      return true;
    }

    return false;
  }

  /**
   * Uses the same offsets as processLessForward: the two cells after position must read "t;",
   * which gives an advance of 3.
   */
  private boolean processGreaterForward(char[] chars, int position) {
    int length = chars.length;
    if ((length - position) < 3) {
      return false;
    }

    if (chars[position + 1] == 't' &&
        chars[position + 2] == SEMICOLON) {
      _currentPosition = _currentPosition + 3;
      return true;
    }

    return false;
  }

  private boolean processLessBackward(char[] chars, int position) {
    if ((position - 2) < 0) {
      return false;
    }

    if ((chars[position - 1] == 'l') &&
        (chars[position - 2] == AMP)) {
      return true;
    }

    return false;
  }

  private boolean processLessForward(char[] chars, int position) {
    int length = chars.length;
    if ((length - position) < 3) {
      return false;
    }

    if (chars[position + 1] == 't' &&
        chars[position + 2] == SEMICOLON) {
      _currentPosition = _currentPosition + 3;
      return true;
    }

    return false;
  }

  /**
   * The four cells before position must read "&nbs", so position must be at least 4.
   */
  private boolean processNonBreakingSpaceBackward(char[] chars, int position) {
    if ((position - 4) < 0) {
      return false;
    }

    if (chars[position - 1] == 's' &&
        chars[position - 2] == 'b' &&
        chars[position - 3] == 'n' &&
        chars[position - 4] == AMP) {
      return true;
    }

    return false;
  }

  /**
   * Needs five cells from position. The four after it must read "bsp;", and the cursor then
   * advances by 5.
   */
  private boolean processNonBreakingSpaceForward(char[] chars, int position) {
    if (chars.length - position < 5) {
      return false;
    }

    if (chars[position + 1] == 'b' &&
        chars[position + 2] == 's' &&
        chars[position + 3] == 'p' &&
        chars[position + 4] == SEMICOLON) {
      _currentPosition = _currentPosition + 5;
      return true;
    }

    return false;
  }

  /**
   * Every entity whose last letter is 't' is tried here, in the order gt, lt, quot, and the first
   * hit wins.
   */
  private boolean processQuoteBackward(char[] chars, int position) {
    if (processGreaterBackward(chars, position)) {
      return true;
    }

    if (processLessBackward(chars, position)) {
      return true;
    }

    if ((position - 4) < 0) {
      return false;
    }

    if (chars[position - 1] == 'o' &&
        chars[position - 2] == 'u' &&
        chars[position - 3] == 'q' &&
        chars[position - 4] == AMP) {
      return true;
    }

    return false;
  }

  /**
   * The four cells after position must read "uot;". Like nbsp, a match advances the cursor by 5.
   */
  private boolean processQuoteForward(char[] chars, int position) {
    if (chars.length - position < 5) {
      return false;
    }

    if (chars[position + 1] == 'u' &&
        chars[position + 2] == 'o' &&
        chars[position + 3] == 't' &&
        chars[position + 4] == SEMICOLON) {
      _currentPosition = _currentPosition + 5;
      return true;
    }

    return false;
  }
}
