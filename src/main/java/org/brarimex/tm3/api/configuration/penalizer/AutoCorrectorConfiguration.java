/*
 * Mutable settings object for the auto-corrector: tag-handling flags plus an ordered list of
 * AutoCorrectionRegexp entries. Callers add regexes through the addRegexp overloads, which append
 * in call order, and read them back through getRegexps. Defaults come from the field initializers:
 * removeTagsFromTmTarget and skipTargetDiff start true, and every other flag starts false.
 */
package org.brarimex.tm3.api.configuration.penalizer;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.tm3.api.AutoCorrectionRegexp;

public class AutoCorrectorConfiguration
{
    private boolean _correctWhenDifferentNumberOfTags = false;
    private boolean _correctWhenSameNumberOfTags = false;

    private boolean _insertSourceTagsToTarget = false;
    /**
     * Two flags default to true here, removing tags from the TM target and skipping the target
     * diff. A caller that wants either behaviour off must set it explicitly.
     */
    private boolean _removeTagsFromTmTarget = true;
    private boolean _skipTargetDiff = true;

    private boolean correctSpecialChars = false;
    private boolean correctTags = false;

    /**
     * The list starts empty. Duplicates are kept, because add does no membership check.
     */
    private ArrayList<AutoCorrectionRegexp> regexps = new ArrayList<>();

    public void addRegexp(AutoCorrectionRegexp regexp)
    {
        regexps.add(regexp);
    }

    /**
     * Wraps the raw pattern with the one-argument AutoCorrectionRegexp constructor, so it carries
     * no XliffTargetReplacement type.
     */
    public void addRegexp(String regexp)
    {
        regexps.add(new AutoCorrectionRegexp(regexp));
    }

    /**
     * Pairs the pattern with a replacement type. For example, adding "a" and then "b" yields a
     * list in the order a, b.
     */
    public void addRegexp(String regexp, XliffTargetReplacement type)
    {
        regexps.add(new AutoCorrectionRegexp(regexp, type));
    }

    /**
     * Returns the live list rather than a copy, so changes through the result appear in later
     * calls.
     */
    public List<AutoCorrectionRegexp> getRegexps()
    {
        return regexps;
    }

    public boolean isCorrectSpecialChars()
    {
        return correctSpecialChars;
    }

    public boolean isCorrectTags()
    {
        return correctTags;
    }

    public boolean isCorrectWhenDifferentNumberOfTags()
    {
        return _correctWhenDifferentNumberOfTags;
    }

    public boolean isCorrectWhenSameNumberOfTags()
    {
        return _correctWhenSameNumberOfTags;
    }

    public boolean isInsertSourceTagsToTarget()
    {
        return _insertSourceTagsToTarget;
    }

    public boolean isRemoveTagsFromTmTarget()
    {
        return _removeTagsFromTmTarget;
    }

    public boolean isSkipTargetDiff()
    {
        return _skipTargetDiff;
    }

    public void setCorrectSpecialChars(boolean correctSpecialChars)
    {
        this.correctSpecialChars = correctSpecialChars;
    }

    public void setCorrectTags(boolean correctTags)
    {
        this.correctTags = correctTags;
    }

    public void setCorrectWhenDifferentNumberOfTags(final boolean correctWhenDifferentNumberOfTags)
    {
        _correctWhenDifferentNumberOfTags = correctWhenDifferentNumberOfTags;
    }

    public void setCorrectWhenSameNumberOfTags(final boolean correctWhenSameNumberOfTags)
    {
        _correctWhenSameNumberOfTags = correctWhenSameNumberOfTags;
    }

    public void setInsertSourceTagsToTarget(final boolean insertSourceTagsToTarget)
    {
        _insertSourceTagsToTarget = insertSourceTagsToTarget;
    }

    public void setRemoveTagsFromTmTarget(final boolean removeTagsFromTmTarget)
    {
        _removeTagsFromTmTarget = removeTagsFromTmTarget;
    }

    public void setSkipTargetDiff(final boolean skipTargetDiff)
    {
        _skipTargetDiff = skipTargetDiff;
    }
}
