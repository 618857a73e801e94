/*
 * Holds number-to-text rule groups, each for a set of locales.
 * getDefaultNumberCheckNumberToTextMap ignores this instance and returns a new map parsed from a
 * classpath XML resource by TransCheckConfigHelper. Read errors are rethrown as RuntimeException.
 */
package org.brarimex.tm3.transcheck;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NumberCheckNumberToTextMap
{
   
   private static final String 
          NUMBER_CHECK_NUMBER_TO_TEXT_DEFAULT_MAP_XML = "numberCheckNumberToTextDefaultMap.xml";  
   
   private List<NumberCheckNumberToTextMapLocale> 
           numberCheckNumberToTextMapLocales;
   
   public NumberCheckNumberToTextMap()
   {
      numberCheckNumberToTextMapLocales = new ArrayList<NumberCheckNumberToTextMapLocale>();   
   }
   
   public List<NumberCheckNumberToTextMapLocale> getNumberCheckNumberToTextMapLocales() 
   {
      return numberCheckNumberToTextMapLocales;
   }

   public void setNumberCheckNumberToTextMapLocales(
                     List<NumberCheckNumberToTextMapLocale> 
                                           numberCheckNumberToTextMapLocales) 
   {
      this.numberCheckNumberToTextMapLocales = numberCheckNumberToTextMapLocales;
   }
   
   public NumberCheckNumberToTextMap getDefaultNumberCheckNumberToTextMap()
   {
      // This empty map is replaced by the parsed result whenever parsing returns normally.
      NumberCheckNumberToTextMap defaultNumberToTextMap = 
                                                new NumberCheckNumberToTextMap();
      
      try
      {
         // try-with-resources closes the resource stream once parsing finishes, even if it fails.
         try (   
               InputStream inputStream = getClass()
                                            .getClassLoader()
                                               .getResourceAsStream
                                   (NUMBER_CHECK_NUMBER_TO_TEXT_DEFAULT_MAP_XML);
              )
         {
            defaultNumberToTextMap = TransCheckConfigHelper
                                     .getNumberCheckNumberToTextMapFromStream(inputStream);
         }
         
         return defaultNumberToTextMap;
      }
      catch (FileNotFoundException e)
      {
         throw new RuntimeException(e);
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }  
   }

}
