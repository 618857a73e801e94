/*
 * Holds the switches and regular-expression rules for automatic correction as a mutable bean. It
 * has six boolean flags, of which only _removeTagsFromTmTarget starts true, and an ordered list of
 * AutoCorrectionRegexp entries. Setters and getters only store and return values, with no checks.
 * All three addRegexp overloads append to the same list.
 */
package org.brarimex.tm3.api.configuration.penalizer;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffTargetReplacement;
import org.brarimex.tm3.api.AutoCorrectionRegexp;

public class AutoCorrectorConfiguration
{
  private boolean                             _correctWhenDifferentNumberOfTags = false;

  private boolean                             _correctWhenSameNumberOfTags      = false;

  private boolean                             _insertSourceTagsToTarget         = false;

  // Is set to true by default.
  private boolean                             _removeTagsFromTmTarget           = true;

  private boolean                             correctSpecialChars               = false;

  private boolean                             correctTags                       = false;

  /**
   * Keeps rules in the order they were added and accepts duplicates. The overload taking an
   * AutoCorrectionRegexp does not check for null, so a null rule is stored as given.
   */
  private ArrayList<AutoCorrectionRegexp> regexps                           = new ArrayList<AutoCorrectionRegexp>();

  public void addRegexp(AutoCorrectionRegexp regexp)
  {
    regexps.add(regexp);
  }

  public void addRegexp(String regexp)
  {
    regexps.add(new AutoCorrectionRegexp(regexp));
  }

  /**
   * Like the one-argument string form, but also hands the replacement type to the new rule.
   */
  public void addRegexp(String regexp, XliffTargetReplacement type)
  {
    regexps.add(new AutoCorrectionRegexp(regexp, type));
  }

  /**
   * Returns the stored list itself, not a copy, so any change a caller makes to it alters this
   * configuration.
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

  public void setCorrectSpecialChars(boolean correctSpecialChars)
  {
    this.correctSpecialChars = correctSpecialChars;
  }

  public void setCorrectTags(boolean correctTags)
  {
    this.correctTags = correctTags;
  }

  public void setCorrectWhenDifferentNumberOfTags(boolean correctWhenDifferentNumberOfTags)
  {
    _correctWhenDifferentNumberOfTags = correctWhenDifferentNumberOfTags;
  }

  public void setCorrectWhenSameNumberOfTags(boolean correctWhenSameNumberOfTags)
  {
    _correctWhenSameNumberOfTags = correctWhenSameNumberOfTags;
  }

  public void setInsertSourceTagsToTarget(boolean insertSourceTagsToTarget)
  {
    _insertSourceTagsToTarget = insertSourceTagsToTarget;
  }

  public void setRemoveTagsFromTmTarget(boolean removeTagsFromTmTarget)
  {
    _removeTagsFromTmTarget = removeTagsFromTmTarget;
  }
}
