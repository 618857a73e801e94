/*
 * Mutable bean that holds auto-correction switches, three default regex strings and a list of user
 * regexes. Every getter returns its field as stored, and every setter overwrites it with no check.
 * All boolean flags start false except removeTagsFromTmTarget, which starts true, so a new
 * instance corrects nothing until a caller enables it.
 */
package org.brarimex.tm3.api.configuration.penalizer;

import java.util.ArrayList;
import java.util.List;

public class AutoCorrectionInfo
{

    /**
     * The list starts empty rather than null, so a new instance can be iterated without a null
     * check.
     */
    private List<String> _autoCorrectionUserRegexps = new ArrayList<String>();

    private boolean _correctEmailAddress = false;

    private boolean _correctNumber = false;

    private boolean _correctPunctuation = false;

    private boolean _correctTags = false;

    private boolean _correctUrl = false;

    /**
     * The two tag-count flags are independent, and both can be true at once.
     */
    private boolean _correctWhenDifferentNumberOfTags = false;
    private boolean _correctWhenSameNumberOfTags = false;

    /**
     * The three default regex strings start null and stay null until their setters are called.
     */
    private String _defaultEmailRegex;

    private String _defaultNumberRegex;

    private String _defaultUrlRegex;

    private boolean _insertSourceTagsToTarget = false;

    /**
     * This is the only flag here that defaults to true, so tags are removed from the TM target
     * unless a caller turns this off.
     */
    private boolean _removeTagsFromTmTarget = true;

    /**
     * Returns the stored list itself, so adding to the result changes this object's list.
     */
    public List<String> getAutoCorrectionUserRegexps()
    {
        return _autoCorrectionUserRegexps;
    }

    public String getDefaultEmailRegex()
    {
        return _defaultEmailRegex;
    }

    public String getDefaultNumberRegex()
    {
        return _defaultNumberRegex;
    }

    public String getDefaultUrlRegex()
    {
        return _defaultUrlRegex;
    }

    public boolean isCorrectEmailAddress()
    {
        return _correctEmailAddress;
    }

    public boolean isCorrectNumber()
    {
        return _correctNumber;
    }

    public boolean isCorrectPunctuation()
    {
        return _correctPunctuation;
    }

    public boolean isCorrectTags()
    {
        return _correctTags;
    }

    public boolean isCorrectUrl()
    {
        return _correctUrl;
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

    /**
     * Stores the given reference as is, without a copy. Passing null makes the getter return null
     * from then on.
     */
    public void setAutoCorrectionUserRegexps(final List<String> autoCorrectionUserRegexps)
    {
        _autoCorrectionUserRegexps = autoCorrectionUserRegexps;
    }

    public void setCorrectEmailAddress(final boolean correctEmailAddress)
    {
        _correctEmailAddress = correctEmailAddress;
    }

    public void setCorrectNumber(final boolean correctNumber)
    {
        _correctNumber = correctNumber;
    }

    public void setCorrectPunctuation(final boolean correctPunctuation)
    {
        _correctPunctuation = correctPunctuation;
    }

    public void setCorrectTags(final boolean correctTags)
    {
        _correctTags = correctTags;
    }

    public void setCorrectUrl(final boolean correctUrl)
    {
        _correctUrl = correctUrl;
    }

    public void setCorrectWhenDifferentNumberOfTags(final boolean correctWhenDifferentNumberOfTags)
    {
        _correctWhenDifferentNumberOfTags = correctWhenDifferentNumberOfTags;
    }
    
    public void setCorrectWhenSameNumberOfTags(final boolean correctWhenSameNumberOfTags)
    {
        _correctWhenSameNumberOfTags = correctWhenSameNumberOfTags;
    }

    public void setDefaultEmailRegex(final String defaultEmailRegex)
    {
        _defaultEmailRegex = defaultEmailRegex;
    }

    public void setDefaultNumberRegex(final String defaultNumberRegex)
    {
        _defaultNumberRegex = defaultNumberRegex;
    }

    public void setDefaultUrlRegex(final String defaultUrlRegex)
    {
        _defaultUrlRegex = defaultUrlRegex;
    }

    public void setInsertSourceTagsToTarget(final boolean insertSourceTagsToTarget)
    {
        _insertSourceTagsToTarget = insertSourceTagsToTarget;
    }

    public void setRemoveTagsFromTmTarget(final boolean removeTagsFromTmTarget)
    {
        _removeTagsFromTmTarget = removeTagsFromTmTarget;
    }
}
