/*
 * Groups MistranslationRule objects for one source-to-target locale pair. The constructors that
 * take arguments reject null locales, or a null rule list, with InvalidArgumentException. The
 * no-argument constructor and the setters accept any value. add appends rules without checking for
 * duplicates.
 */
package org.brarimex.tm3.transcheck;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;

public class MistranslationRules
{

  private Locale sourceLocale;
  private Locale targetLocale;
  private List<MistranslationRule> rules = new ArrayList<MistranslationRule>();

  public MistranslationRules()
  {
  }

  public MistranslationRules(Locale sourceLocale, Locale targetLocale)
  {
    if (sourceLocale == null || targetLocale == null)
    {
      throw new InvalidArgumentException("Invalid mistranslation locales.");
    }
    this.sourceLocale = sourceLocale;
    this.targetLocale = targetLocale;
  }

  public MistranslationRules(Locale sourceLocale, Locale targetLocale, List<MistranslationRule> rules)
  {
    if (sourceLocale == null || targetLocale == null || rules == null)
    {
      throw new InvalidArgumentException("Invalid mistranslation rules config.");
    }
    this.sourceLocale = sourceLocale;
    this.targetLocale = targetLocale;
    // The caller's list is stored by reference, so add() also changes that list.
    this.rules = rules;
  }

  public void add(MistranslationRule rule)
  {
    rules.add(rule);
  }

  public List<MistranslationRule> getRules()
  {
    // Returns the live list; changes made to it change this rule set.
    return rules;
  }

  public Locale getSourceLocale()
  {
    return sourceLocale;
  }

  public void setSourceLocale(Locale sourceLocale)
  {
    this.sourceLocale = sourceLocale;
  }

  public Locale getTargetLocale()
  {
    return targetLocale;
  }

  public void setTargetLocale(Locale targetLocale)
  {
    this.targetLocale = targetLocale;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Prints "MistranslationRule[" plus the source locale, "->", the target locale and a count,
    // for example "... 3 rules]".
    sb.append("MistranslationRule[").append(sourceLocale).append("->").append(targetLocale).append(" ").append(rules.size()).append(" rules]");
    return sb.toString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((rules == null) ? 0 : rules.hashCode());
    result = prime * result + ((sourceLocale == null) ? 0 : sourceLocale.hashCode());
    result = prime * result + ((targetLocale == null) ? 0 : targetLocale.hashCode());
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
    MistranslationRules other = (MistranslationRules) obj;
    if (rules == null)
    {
      if (other.rules != null)
        return false;
    }
    else if (!rules.equals(other.rules))
      return false;
    if (sourceLocale == null)
    {
      if (other.sourceLocale != null)
        return false;
    }
    else if (!sourceLocale.equals(other.sourceLocale))
      return false;
    if (targetLocale == null)
    {
      if (other.targetLocale != null)
        return false;
    }
    else if (!targetLocale.equals(other.targetLocale))
      return false;
    return true;
  }

}
