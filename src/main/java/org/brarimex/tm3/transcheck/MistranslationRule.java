/*
 * One mistranslation rule: a source word with its expected target word, a regex that finds it in
 * the source, and lists of regexes that mark a correct or an incorrect target. The constructor
 * checks and compiles every regex with DOTALL and UNICODE_CASE. Compiled patterns are kept in
 * transient caches that setters empty and getters refill on demand. Equality and hash use only the
 * five content fields, never the caches.
 */
package org.brarimex.tm3.transcheck;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;

public class MistranslationRule
{

  // mistranslation content
  private String correctSourceWord;
  private String correctTargetWord;
  private String sourceRegexp;
  private List<String> correctTargetRegexps;
  private List<String> incorrectTargetRegexps;

  // compiled regular expression
  private transient Pattern sourcePattern;
  /**
   * A cache counts as stale whenever it is empty, so getters rebuild it from the matching regex
   * list.
   */
  private transient List<Pattern> correctTargetPatterns = new ArrayList<Pattern>();
  private transient List<Pattern> incorrectTargetPatterns = new ArrayList<Pattern>();

  public MistranslationRule()
  {
  }

  public MistranslationRule(String correctSourceWord, String correctTargetWord, String sourceRegexp, List<String> correctTargetRegexps,
      List<String> incorrectTargetRegexps)
  {
    // Blank words or a blank source regex are rejected, and so are null lists. Empty lists are
    // allowed and give rules with no target patterns.
    if (StringUtils.isBlank(correctSourceWord) || StringUtils.isBlank(correctTargetWord) || StringUtils.isBlank(sourceRegexp)
        || correctTargetRegexps == null || incorrectTargetRegexps == null)
    {
      throw new InvalidArgumentException("Invalid mistranslation rule config.");
    }

    // Every regex is compiled before any content field is set. A syntax error in any of them ends
    // as InvalidArgumentException, and no object is returned.
    try
    {
      // check that these are valid regexps
      this.sourcePattern = Pattern.compile(sourceRegexp, Pattern.DOTALL | Pattern.UNICODE_CASE);
      for (String regexp : correctTargetRegexps)
      {
        correctTargetPatterns.add(Pattern.compile(regexp, Pattern.DOTALL | Pattern.UNICODE_CASE));
      }
      for (String regexp : incorrectTargetRegexps)
      {
        incorrectTargetPatterns.add(Pattern.compile(regexp, Pattern.DOTALL | Pattern.UNICODE_CASE));
      }

      this.correctSourceWord = correctSourceWord;
      this.correctTargetWord = correctTargetWord;
      this.sourceRegexp = sourceRegexp;
      this.correctTargetRegexps = correctTargetRegexps;
      this.incorrectTargetRegexps = incorrectTargetRegexps;
    }
    catch (Throwable x)
    {
      throw new InvalidArgumentException("Invalid regexps in mistranslation rule config.");
    }
  }

  public String getCorrectSourceWord()
  {
    return correctSourceWord;
  }

  public void setCorrectSourceWord(String word)
  {
    this.correctSourceWord = word;
  }

  public String getCorrectTargetWord()
  {
    return correctTargetWord;
  }

  public void setCorrectTargetWord(String word)
  {
    this.correctTargetWord = word;
  }

  public String getSourceRegexp()
  {
    return sourceRegexp;
  }

  public void setSourceRegexp(String regexp)
  {
    // Clearing the cached pattern makes the next getSourcePattern call compile the new regexp.
    sourcePattern = null;
    this.sourceRegexp = regexp;
  }

  public List<String> getCorrectTargetRegexps()
  {
    return correctTargetRegexps;
  }

  public void setCorrectTargetRegexps(List<String> regexps)
  {
    // Emptying the cache makes getCorrectTargetPatterns rebuild it from the new list.
    correctTargetPatterns.clear();
    this.correctTargetRegexps = regexps;
  }

  public List<String> getIncorrectTargetRegexps()
  {
    return incorrectTargetRegexps;
  }

  public void setIncorrectTargetRegexps(List<String> regexps)
  {
    incorrectTargetPatterns.clear();
    this.incorrectTargetRegexps = regexps;
  }

  public Pattern getSourcePattern()
  {
    if (sourcePattern == null)
    {
      sourcePattern = Pattern.compile(sourceRegexp, Pattern.DOTALL | Pattern.UNICODE_CASE);
    }
    return sourcePattern;
  }

  public List<Pattern> getCorrectTargetPatterns()
  {
    // A null cache is replaced by a new list before it is filled.
    if (correctTargetPatterns == null)
    {
      correctTargetPatterns = new ArrayList<Pattern>();
    }
    // Only an empty cache is rebuilt. Changes made to the stored regex list after the cache was
    // filled stay hidden until a setter is called.
    if (correctTargetPatterns.isEmpty())
    {
      for (String regexp : correctTargetRegexps)
      {
        correctTargetPatterns.add(Pattern.compile(regexp, Pattern.DOTALL | Pattern.UNICODE_CASE));
      }
    }
    return correctTargetPatterns;
  }

  public List<Pattern> getIncorrectTargetPatterns()
  {
    if (incorrectTargetPatterns == null)
    {
      incorrectTargetPatterns = new ArrayList<Pattern>();
    }
    if (incorrectTargetPatterns.isEmpty())
    {
      for (String regexp : incorrectTargetRegexps)
      {
        incorrectTargetPatterns.add(Pattern.compile(regexp, Pattern.DOTALL | Pattern.UNICODE_CASE));
      }
    }
    return incorrectTargetPatterns;
  }

  @Override
  public int hashCode()
  {
    // Uses the same five fields as equals, so equal rules get equal hashes.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((correctSourceWord == null) ? 0 : correctSourceWord.hashCode());
    result = prime * result + ((correctTargetRegexps == null) ? 0 : correctTargetRegexps.hashCode());
    result = prime * result + ((correctTargetWord == null) ? 0 : correctTargetWord.hashCode());
    result = prime * result + ((incorrectTargetRegexps == null) ? 0 : incorrectTargetRegexps.hashCode());
    result = prime * result + ((sourceRegexp == null) ? 0 : sourceRegexp.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MistranslationRule other = (MistranslationRule) obj;
    if (correctSourceWord == null)
    {
      if (other.correctSourceWord != null)
        return false;
    }
    else if (!correctSourceWord.equals(other.correctSourceWord))
      return false;
    if (correctTargetRegexps == null)
    {
      if (other.correctTargetRegexps != null)
        return false;
    }
    else if (!correctTargetRegexps.equals(other.correctTargetRegexps))
      return false;
    if (correctTargetWord == null)
    {
      if (other.correctTargetWord != null)
        return false;
    }
    else if (!correctTargetWord.equals(other.correctTargetWord))
      return false;
    if (incorrectTargetRegexps == null)
    {
      if (other.incorrectTargetRegexps != null)
        return false;
    }
    else if (!incorrectTargetRegexps.equals(other.incorrectTargetRegexps))
      return false;
    if (sourceRegexp == null)
    {
      if (other.sourceRegexp != null)
        return false;
    }
    else if (!sourceRegexp.equals(other.sourceRegexp))
      return false;
    return true;
  }
}
