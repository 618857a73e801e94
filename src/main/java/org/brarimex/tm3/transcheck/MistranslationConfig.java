/*
 * Holds a list of MistranslationRules sets, one per language pair. Equality and hash depend only
 * on that list.
 */
package org.brarimex.tm3.transcheck;

import java.util.ArrayList;
import java.util.List;

public class MistranslationConfig
{

  private List<MistranslationRules> rulesPerLanguage = new ArrayList<MistranslationRules>();

  public List<MistranslationRules> getRulesPerLanguage()
  {
    return rulesPerLanguage;
  }

  public void setRulesPerLanguage(List<MistranslationRules> rulesPerLanguage)
  {
    // The list is stored by reference, so later changes the caller makes to it are visible here.
    this.rulesPerLanguage = rulesPerLanguage;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((rulesPerLanguage == null) ? 0 : rulesPerLanguage.hashCode());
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
    MistranslationConfig other = (MistranslationConfig) obj;
    if (rulesPerLanguage == null)
    {
      if (other.rulesPerLanguage != null)
        return false;
    }
    else if (!rulesPerLanguage.equals(other.rulesPerLanguage))
      return false;
    return true;
  }

}
