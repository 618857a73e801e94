/*
 * Holds the autocorrection settings: a special-character flag, a deprecated tag flag, and an
 * ordered list of regular expressions.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * <b>SYNOPSIS</b><br/>
 * <br/>
 * Settings of the autocorrection module.
 * 
 */

public class AutoCorrectorConfiguration
{
  private boolean correctSpecialChars = false;

  @Deprecated
  private boolean correctTags = false;

  /**
   * Expressions keep their insertion order. getRegexps returns this live list, so a caller's
   * changes to it affect this object.
   */
  private ArrayList<AutoCorrectionRegexp> regexps = new ArrayList<AutoCorrectionRegexp>();

  public AutoCorrectorConfiguration()
  {

  }

  public void addRegexp( AutoCorrectionRegexp regexp )
  {
    regexps.add( regexp );
  }

  public void addRegexp( String regexp )
  {
    // The string is wrapped in a new AutoCorrectionRegexp.
    regexps.add( new AutoCorrectionRegexp( regexp ) );
  }

  public List<AutoCorrectionRegexp> getRegexps()
  {
    return regexps;
  }

  public boolean isCorrectSpecialChars()
  {
    return correctSpecialChars;
  }

  @Deprecated
  public boolean isCorrectTags()
  {
    return correctTags;
  }

  public void setCorrectSpecialChars( boolean correctSpecialChars )
  {
    this.correctSpecialChars = correctSpecialChars;
  }

  @Deprecated
  public void setCorrectTags( boolean correctTags )
  {
    this.correctTags = correctTags;
  }
}
