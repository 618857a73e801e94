package org.brarimex.tm3.breakiterator;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.segmenter.srx.v1.Rule;
import org.brarimex.tm3.segmenter.srx.v1.SrxFile;

/**
 * Class to provide sentences from a string based on SRX rules. Breaking is set using setText(),
 * then iteration is performed using a combination of next() and current().
 */
public class SrxSentenceBreakIterator implements MyBreakIterator {

    public static final String KEY_SRX_ITERATOR_RULES = "breakiterator.strategy.sentence.srx.rules";

    /**
     * Used when a rule has only an afterbreak pattern; each period then becomes a candidate break.
     */
    private static Pattern DEFAULT_BEFOREBREAK_PATTERN =
        Pattern.compile("\\.", java.util.regex.Pattern.DOTALL);

    private Locale locale = null;

    private String text = null;

    /** Ordered set of rules to apply to text */
    private List<SrxBreakRule> rules = null;

    /**
     * Sorted break offsets, always ending with text.length(). They are rebuilt on every setText,
     * which also restarts iteration.
     */
    private ArrayList<SrxBreakPosition> positions = null;

    /**
     * Sometimes we might be asked for the current() without a next to start with. Otherwise this is a pointer into
     * position that tells which was the previous break position returned by next().
     */
    private int currentpos = -1;

    public SrxSentenceBreakIterator(Locale locale) {
        super();
        this.locale = locale;
    }

    /**
     * @return Returns the type of class, e.g. "jdk" or "icu"
     */
    public String getType() {
        return "srx";
    }

    @Override
    public void setConfiguration(Configuration config) {
        // Rules are read once here, while positions are computed in setText. Text set before this
        // call keeps the breaks it got from the old rules. A missing file or bad XML becomes a
        // RuntimeException.
        String srxFilename = config.getString(KEY_SRX_ITERATOR_RULES);
        SrxFile srxFile = new SrxFile();
        try {
            srxFile.loadFromFile(srxFilename);
        }
        catch (Exception ex) {
            throw new RuntimeException("SRX file `"
                                       + srxFilename
                                       + "' not found or invalid XML",
                                       ex);
        }

        // Copy the rules into a separate list from the srxFile
        rules = new ArrayList<>();

        // Rules keep the SRX file's order for this locale, and findBreakPositions depends on that
        // order.
        for (Rule rule : srxFile.getRules(getLocale()))
            rules.add(new SrxBreakRule(rule.isBreak(),
                                       rule.getBeforeBreak(),
                                       rule.getAfterBreak()));
    }

    private void reset() {
        positions = null;
        currentpos = -1;
    }

    /**
     * @param it Sets the input text for the next and current algorithms
     */
    @Override
    public void setText(CharacterIterator it) {
        // This is a bit ugly.
        StringBuffer sb = new StringBuffer();
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next())
            sb.append(c);
        text = sb.toString();
        // All breaks are computed up front; next() and current() only walk this list.
        positions = findBreakPositions(text);
    }

    /**
     * @param text Sets the input text for the next and current algorithms
     */
    @Override
    public void setText(String text) {
        this.text = text;
        positions = findBreakPositions(text);
    }

    /**
     * @return Returns the position in the text currently selected.
     */
    @Override
    public int current() {
        int ret = DONE;
        if ((positions != null) && (positions.size() != 0)) {
            // Before the first next(), the start of the text (0) is reported. Before any setText,
            // DONE is reported.
            if (currentpos == -1)
                ret = 0;
            else if (currentpos >= positions.size())
                ret = DONE;
            else {
                SrxBreakPosition position = positions.get(currentpos);
                ret = position.position;
            }
        }
        return ret;
    }

    /**
     * @return Returns the next break position in the text
     */
    @Override
    public int next() {
        int ret = DONE;
        if ((positions != null) && (positions.size() != 0)) {
            // currentpos keeps growing past the end, so once DONE is returned, next() keeps
            // returning DONE.
            currentpos++;
            if (currentpos >= positions.size())
                ret = DONE;
            else {
                SrxBreakPosition position = positions.get(currentpos);
                ret = position.position;
            }
        }
        return ret;
    }

    /**
     * This method scans the text using the set of break rules. Note it never returns null.
     *
     * @param text The text to scan.
     * @return ArrayList of <SrxBreakPosition>, always including the end of the text.
     */
    private ArrayList<SrxBreakPosition> findBreakPositions(String text) {
        // Clears the previous iteration state before the new list is built.
        reset();
        ArrayList<SrxBreakPosition> result = new ArrayList<>();
        if ((rules == null) || (rules.size() == 0)) {
            // No break rules - just return the end of sentence position
            result.add(getLastPosition(text));
        }
        else {
            // This set will contain all break positions discovered by rules.
            TreeSet<SrxBreakPosition> breakPositions =
                new TreeSet<SrxBreakPosition>();
            // This set will contain all found exceptions to break positions
            TreeSet<SrxBreakPosition> dontBreakPositions =
                new TreeSet<SrxBreakPosition>();
            // Apply the rules in reverse order.
            for (int i = rules.size() - 1; i >= 0; i--) {
                // Rules run last to first, so an earlier rule wins at the same offset. With rules
                // [no-break "Mr\.", break "\."], the break after "Mr. " is added first, then
                // removed.
                SrxBreakRule rule = rules.get(i);
                ArrayList<SrxBreakPosition> rulebreaks = getBreaks(text, rule);
                if (rule.isBreakRule()) {
                    // TreeSet compares by offset only, so an offset already present keeps its
                    // first-stored reason.
                    breakPositions.addAll(rulebreaks);
                    dontBreakPositions.removeAll(rulebreaks);
                }
                else {
                    dontBreakPositions.addAll(rulebreaks);
                    breakPositions.removeAll(rulebreaks);
                }
            }
            // Remove the exception positions from the positions list
            breakPositions.removeAll(dontBreakPositions);

            // Copy the found breaks into the result.
            result.addAll(breakPositions);

            // Add in the implicit break at the end of the sentence
            SrxBreakPosition last = getLastPosition(text);
            // contains compares offsets, so a rule break at the end is not duplicated. The list
            // stays sorted because no break lies past text.length().
            if (!result.contains(last))
                result.add(last);
        }
        return result;
    }

    /**
     * We have to add a break at the end of the sentence, everyone does it..
     */
    private SrxBreakPosition getLastPosition(String text) {
        return new SrxBreakPosition(text.length(), null);
    }

    /**
     * Finds the positions in the text where the given rule applies.
     *
     * @param text
     * @param rule
     * @return ArrayList of <SrxBreakPosition>
     */
    private ArrayList<SrxBreakPosition> getBreaks(String text, SrxBreakRule rule) {
        ArrayList<SrxBreakPosition> result = new ArrayList<>();
        Matcher beforeMatcher = null;
        if (rule.getBeforebreakPattern() != null)
            beforeMatcher = rule.getCompiledBeforebreak().matcher(text);
        Matcher afterMatcher = null;
        if (rule.getAfterbreakPattern() != null)
            afterMatcher = rule.getCompiledAfterbreak().matcher(text);
        if ((beforeMatcher == null) && (afterMatcher == null))
            return result;
        // This primes afterMatcher with its first match; the loop below only ever moves it
        // forward.
        if ((afterMatcher != null) && !afterMatcher.find())
            return result; // The afterbreak pattern never matches.
        if (beforeMatcher == null)
            // Put in a default to find the periods within the sentence. 
            beforeMatcher =
                DEFAULT_BEFOREBREAK_PATTERN.matcher(text);

        int endPos = 0; // Last position of comparision
        int startPos; // Current position of afterbreak
        // Each beforebreak match is paired with an afterbreak match starting exactly where it ends.
        while (beforeMatcher.find(endPos)) {
            // The next search resumes at the end of this beforebreak match.
            endPos = beforeMatcher.end();
            if (afterMatcher == null) {
                // The break is placed after any following whitespace. In "Hi. There" with "\.",
                // the break lands at 4, not 3.
                endPos += countWhitespace(text, endPos);
                result.add(new SrxBreakPosition(endPos, rule));
            }
            else {
                // Loop until we find the matching thing
                startPos = afterMatcher.start();
                // Before-matches come in increasing order, so afterMatcher never needs to go back.
                while (startPos < endPos) {
                    boolean found = afterMatcher.find();
                    if (found)
                        startPos = afterMatcher.start();
                    else
                        return result; // No need to continue, not gonna find anything.
                }
                // An afterbreak match that starts past endPos gives no break here, but it is kept
                // for later before-matches.
                if (startPos == endPos) {
                    endPos += countWhitespace(text, endPos);
                    result.add(new SrxBreakPosition(endPos, rule));
                }
            }
            // An empty beforebreak match with no following whitespace must not be found again.
            if (endPos == beforeMatcher.start()) {
                if (endPos >= text.length())
                    break;
                endPos++;
            }
        }
        return result;
    }

    /**
     * @param text
     * @param pos  Position to start counting at
     * @return Returns a count of the white space characters beginning at pos.
     */
    private int countWhitespace(String text, int pos) {
        int num = 0;
        while ((pos < text.length())
               && Character.isWhitespace(text.charAt(pos))) {
            pos++;
            num++;
        }

        return num;
    }

    /**
     * An internal struct to hold the position and reason for a break.
     */
    static class SrxBreakPosition implements Comparable<SrxBreakPosition> {
        /**
         * Equality, ordering and hash all use position only; reason is carried along for
         * information.
         */
        int position;

        SrxBreakRule reason;

        SrxBreakPosition(int pos, SrxBreakRule rule) {
            super();
            position = pos;
            reason = rule;
        }

        public boolean equals(SrxBreakPosition that) {
            if (that == null)
                return false;
            return (this.position == that.position);
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof SrxBreakPosition) && equals((SrxBreakPosition) obj);
        }

        @Override
        public int hashCode() {
            return position;
        }

        @Override
        public int compareTo(SrxBreakPosition that) {
            // Offsets are non-negative string indices, so this subtraction cannot overflow.
            return this.position - that.position;
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getText() {
        return text;
    }
}
