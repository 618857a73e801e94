/*
 * Entity tests on char arrays come in two directions: processForward looks ahead from just after
 * an '&', and processBackward looks back from an entity's last letter. TagAutoCorrector's letter
 * counter calls processForward and then reads getCurrentPosition to jump past the entity. Backward
 * tests return only a boolean and leave the stored position alone.
 */
package org.brarimex.tm3.penalizer2.parser.util;

/**
 * Recognises the XML entities &amp; &gt; &lt; &nbsp; and &quot; around an index of a char array.
 * Forward results are read through getCurrentPosition after the call, so each call overwrites the
 * position left by the previous one.
 */
public class XmlSpecialCharsChecker {

    private static final char AMP = '&';

    private static final char SEMICOLON = ';';

    /**
     * processForward sets this to its start index and advances it by the entity's length only on a
     * match.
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
     * Scans down from position to the first 'p' or 't', which picks the entity family: 'p' ends
     * &amp and &nbsp, while 't' ends &gt, &lt and &quot. The chosen test reads the chars before
     * position itself, not before the char found, so position is expected on that last letter. If
     * neither char is found, the result is false.
     */
    public boolean processBackward(char[] chars, int position) {
        for (int i = position; i >= 0; i--) {
            switch (chars[i]) {
                case 'p':
                    return processAmpBackward(chars, position);
                case 't':
                    return processQuoteBackward(chars, position);
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * position is the index just after '&'. On a match _currentPosition moves past the ';',
     * otherwise it stays at position. For "a&amp;b" with position 2 it becomes 6, the index of
     * 'b'.
     */
    public boolean processForward(char[] chars, int position) {
        // Reset first, so a failed test leaves the position at the start index.
        _currentPosition = position;

        // The first of 'a', 'g', 'l', 'n' or 'q' at or after position picks the test, which then
        // reads the chars following position itself; other chars are passed over.
        for (int i = position; i < chars.length; i++) {
            switch (chars[i]) {
                case 'a':
                    return processAmpForward(chars, position);
                case 'g':
                    return processGreaterForward(chars, position);
                case 'l':
                    return processLessForward(chars, position);
                case 'n':
                    return processNonBreakingSpaceForward(chars, position);
                case 'q':
                    return processQuoteForward(chars, position);
                default:
                    break;
            }
        }

        return false;
    }

    private boolean processAmpBackward(char[] chars, int position) {
        // &nbsp also ends in 'p', so it is tried before &amp.
        if (processNonBreakingSpaceBackward(chars, position)) {
            return true;
        }
        if (position - 3 < 0) {
            return false;
        }
        if ((chars[position - 1] == 'm') && (chars[position - 2] == 'a') && (chars[position - 3] == '&')) {
            return true;
        }

        return false;
    }

    private boolean processAmpForward(char[] chars, int position) {

        // Needs position+3 in range: for "&amp;" with position 1, the length gap is exactly 4 and
        // indexes 2 to 4 are read. chars[position] itself is not re-read.
        if (chars.length - position < 4) {
            return false;
        }

        if ((chars[position + 1] == 'm') && (chars[position + 2] == 'p') && (chars[position + 3] == ';')) {
            // The four chars after '&' are "amp;", so the new position lands just past the ';'.
            _currentPosition += 4;
            return true;
        }

        return false;
    }

    private boolean processGreaterBackward(char[] chars, int position) {
        if (position - 2 < 0) {
            return false;
        }

        if ((chars[position - 1] == 'g') && (chars[position - 2] == '&')) {
            return true;
        }

        return false;
    }

    private boolean processGreaterForward(char[] chars, int position) {
        int length = chars.length;
        // Needs position+2 in range, covering the 't' and the ';' after it.
        if (length - position < 3) {
            return false;
        }
        if ((chars[position + 1] == 't') && (chars[position + 2] == ';')) {
            _currentPosition += 3;
            return true;
        }

        return false;
    }

    private boolean processLessBackward(char[] chars, int position) {
        if (position - 2 < 0) {
            return false;
        }

        if ((chars[position - 1] == 'l') && (chars[position - 2] == '&')) {
            return true;
        }

        return false;
    }

    private boolean processLessForward(char[] chars, int position) {
        int length = chars.length;

        if (length - position < 3) {
            return false;
        }

        if ((chars[position + 1] == 't') && (chars[position + 2] == ';')) {
            _currentPosition += 3;
            return true;
        }

        return false;
    }

    private boolean processNonBreakingSpaceBackward(char[] chars, int position) {
        // position sits on the 'p' of "&nbsp", so the four chars before it must exist.
        if (position - 4 < 0) {
            return false;
        }

        if ((chars[position - 1] == 's') && (chars[position - 2] == 'b') && (chars[position - 3] == 'n') &&
                (chars[position - 4] == '&')) {
            return true;
        }

        return false;
    }

    private boolean processNonBreakingSpaceForward(char[] chars, int position) {
        // Five chars from position are needed for "nbsp;", and the position then advances by those
        // same five.
        if (chars.length - position < 5) {
            return false;
        }

        if ((chars[position + 1] == 'b') && (chars[position + 2] == 's') && (chars[position + 3] == 'p') &&
                (chars[position + 4] == ';')) {
            _currentPosition += 5;
            return true;
        }

        return false;
    }

    private boolean processQuoteBackward(char[] chars, int position) {

        // &gt and &lt also end in 't', so they are tested before &quot.
        if (processGreaterBackward(chars, position)) {
            return true;
        }

        if (processLessBackward(chars, position)) {
            return true;
        }

        if (position - 4 < 0) {
            return false;
        }

        if ((chars[position - 1] == 'o') && (chars[position - 2] == 'u') && (chars[position - 3] == 'q') &&
                (chars[position - 4] == '&')) {
            return true;
        }

        return false;
    }

    private boolean processQuoteForward(char[] chars, int position) {
        if (chars.length - position < 5) {
            return false;
        }

        if ((chars[position + 1] == 'u') && (chars[position + 2] == 'o') && (chars[position + 3] == 't') &&
                (chars[position + 4] == ';')) {
            _currentPosition += 5;
            return true;
        }

        return false;
    }

}
