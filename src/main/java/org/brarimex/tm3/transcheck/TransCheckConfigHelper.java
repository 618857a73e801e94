/*
 * Parses a number-to-text XML stream with dom4j into a NumberCheckNumberToTextMap, turning each
 * group into one locale entry that holds its locale settings and number-to-text rules; groups,
 * locales, rules and texts keep document order.
 */
package org.brarimex.tm3.transcheck;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads a number-to-text map:
 * {@code <numberToTextMap><group><locale code="ja"/>...<rule number="1"><text>一</text>...</rule>...</group>...</numberToTextMap>}.
 * A locale is enabled unless it says {@code enabled="false"}.
 */
public class TransCheckConfigHelper
{
   public static NumberCheckNumberToTextMap getNumberCheckNumberToTextMapFromStream(InputStream inputStream)
            throws IOException
   {
      // A null stream is reported as an IOException, so callers handle it like a read failure.
      if (inputStream == null)
      {
         throw new IOException("Number-to-text map not found");
      }
      Document document;
      try
      {
         document = new SAXReader().read(inputStream);
      }
      catch (DocumentException e)
      {
         // Parse errors are wrapped so that the method throws only IOException.
         throw new IOException(e);
      }
      List<NumberCheckNumberToTextMapLocale> groups = new ArrayList<NumberCheckNumberToTextMapLocale>();
      // Only direct children of the root named group are read; the root's own name is not checked.
      for (Object g : document.getRootElement().elements("group"))
      {
         Element group = (Element) g;
         NumberCheckNumberToTextMapLocale mapLocale = new NumberCheckNumberToTextMapLocale();
         for (Object l : group.elements("locale"))
         {
            Element locale = (Element) l;
            ConfigurationLocale configurationLocale = new ConfigurationLocale(locale.attributeValue("code"));
            // Only the exact value "false" disables a locale; a missing attribute, "False" or "no"
            // leave it enabled.
            configurationLocale.setEnabled(!"false".equals(locale.attributeValue("enabled")));
            mapLocale.getLocales().add(configurationLocale);
         }
         for (Object r : group.elements("rule"))
         {
            Element rule = (Element) r;
            List<String> texts = new ArrayList<String>();
            for (Object t : rule.elements("text"))
            {
               texts.add(((Element) t).getText());
            }
            // A rule without a number attribute is stored with a null number.
            mapLocale.getNumberToTextRules().add(new NumberToTextRule(rule.attributeValue("number"), texts));
         }
         groups.add(mapLocale);
      }
      NumberCheckNumberToTextMap result = new NumberCheckNumberToTextMap();
      result.setNumberCheckNumberToTextMapLocales(groups);
      return result;
   }
}
