package org.brarimex.tm3.transcheck;

import java.util.ArrayList;
import java.util.List;

/**
 * A number and the words that may stand for it in a target text.
 */
public class NumberToTextRule
{
   private String number;

   private List<String> texts = new ArrayList<String>();

   public NumberToTextRule(String number, List<String> texts)
   {
      this.number = number;
      this.texts = texts;
   }

   public String getNumber()
   {
      return number;
   }

   public List<String> getTexts()
   {
      return texts;
   }
}
