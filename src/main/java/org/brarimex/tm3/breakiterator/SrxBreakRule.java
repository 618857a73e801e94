/*
 * Holds one SRX segmentation rule: a flag saying whether a match is a break or an exception, plus
 * optional before-break and after-break regular expressions. Each pattern is compiled once by
 * compilePattern when it is set, and the constructor sets both. Equality, hashing and toString use
 * the pattern source strings, not the compiled objects.
 */
package org.brarimex.tm3.breakiterator;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Simple struct to hold all of the information for a given break rule
 */
public class SrxBreakRule implements Serializable {

    private static final long serialVersionUID = 1977955587959737112L;

    private boolean breakRule = true; // Break (true) or Don't Break (false)

    private Pattern beforebreak = null; // perl-style pattern

    private Pattern afterbreak = null; // perl-style pattern

    /**
     * Both patterns are compiled here, so an invalid expression throws PatternSyntaxException
     * during construction.
     */
    public SrxBreakRule(boolean breakrule, String beforebreak, String afterbreak) {
        setBreakRule(breakrule);
        setBeforebreak(beforebreak);
        setAfterbreak(afterbreak);
    }

    public boolean isBreakRule() {
        return breakRule;
    }

    public void setBreakRule(boolean breakRule) {
        this.breakRule = breakRule;
    }

    /**
     * Returns the source text of the compiled pattern, or null when the given text was blank or
     * null.
     */
    public String getBeforebreakPattern() {
        String pat = null;
        if (beforebreak != null)
            pat = beforebreak.pattern();
        return pat;
    }

    public Pattern getCompiledBeforebreak() {
        return beforebreak;
    }

    public void setBeforebreak(String beforebreak) {
        this.beforebreak = compilePattern(beforebreak);
    }

    public String getAfterbreakPattern() {
        String pat = null;
        if (afterbreak != null)
            pat = afterbreak.pattern();
        return pat;
    }

    public Pattern getCompiledAfterbreak() {
        return afterbreak;
    }

    public void setAfterbreak(String afterbreak) {
        this.afterbreak = compilePattern(afterbreak);
    }

    /**
     * Every compiled pattern gets UNICODE_CHARACTER_CLASS and DOTALL. The first compile only reads
     * back the flags to decide whether UNICODE_CASE is also added.
     */
    private Pattern compilePattern(String pattern) {
        Pattern pat = null;
        // A blank side leaves the pattern null. In SrxSentenceBreakIterator.getBreaks, a null
        // before-break side falls back to a default "." pattern, and a rule with both sides null
        // yields no breaks.
        if (!StringUtils.isBlank(pattern)) {
            Pattern testFlags = Pattern.compile(pattern, java.util.regex.Pattern.UNICODE_CHARACTER_CLASS);

            /* A case-insensitive pattern also gets Unicode-aware case folding; DOTALL lets . match \r or \n */
            if (((testFlags.flags() & Pattern.CASE_INSENSITIVE) == Pattern.CASE_INSENSITIVE))
                pat =
                    Pattern.compile(pattern,
                                    java.util.regex.Pattern.UNICODE_CHARACTER_CLASS
                                        + java.util.regex.Pattern.UNICODE_CASE
                                        + java.util.regex.Pattern.DOTALL);
            else
                pat =
                    Pattern.compile(pattern,
                                    java.util.regex.Pattern.UNICODE_CHARACTER_CLASS
                                        + java.util.regex.Pattern.DOTALL);
        }
        return pat;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        SrxBreakRule other = (SrxBreakRule) obj;
        // StringUtils.equals treats two null sources as equal, so two break rules with only the
        // same before pattern compare equal.
        return (this.breakRule == other.breakRule)
               && (StringUtils.equals(getBeforebreakPattern(), other.getBeforebreakPattern()))
               && (StringUtils.equals(getAfterbreakPattern(), other.getAfterbreakPattern()));
    }

    @Override
    public int hashCode() {
        // Break rules add 1 and exceptions add -1, and the after-break hash is subtracted. For
        // example, a break rule with only a before pattern hashes to 1 plus that source's
        // hashCode, since Objects.hashCode(null) is 0.
        return (isBreakRule() ? 1 : -1) + Objects.hashCode(getBeforebreakPattern())
               - Objects.hashCode(getAfterbreakPattern());
    }

    @Override
    public String toString() {
        // A missing pattern prints as the word null through string concatenation.
        return (isBreakRule() ? "Break " : "Exception ") + "Before: "
               + getBeforebreakPattern()
               + "After: "
               + getAfterbreakPattern();
    }

}
