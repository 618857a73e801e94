/*
 * Pairs a list of configuration locales with the number-to-text rules that apply to them. Both
 * lists start empty, and the setters replace them by reference.
 */
package org.brarimex.tm3.transcheck;

import java.util.ArrayList;
import java.util.List;

public class NumberCheckNumberToTextMapLocale
{
   private List<ConfigurationLocale>  locales;
   
   private List<NumberToTextRule> numberToTextRules;
   
   public NumberCheckNumberToTextMapLocale()
   {
      locales = new ArrayList<ConfigurationLocale>();
      numberToTextRules = new ArrayList<NumberToTextRule>();
   }

   public List<ConfigurationLocale> getLocales()
   {
      return locales;
   }

   public void setLocales(List<ConfigurationLocale> locales)
   {
      this.locales = locales;
   }

   public List<NumberToTextRule> getNumberToTextRules()
   {
      return numberToTextRules;
   }

   public void setNumberToTextRules(List<NumberToTextRule> numberToTextRules)
   {
      this.numberToTextRules = numberToTextRules;
   }   

}
