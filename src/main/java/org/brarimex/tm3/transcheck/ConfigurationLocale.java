package org.brarimex.tm3.transcheck;

import org.brarimex.foundation.locale.Locale;

/**
 * A locale of a number-check setting, kept as its code, that the user can switch off.
 */
public class ConfigurationLocale
{
   private String code;

   private boolean enabled = true;

   public ConfigurationLocale(String code)
   {
      this.code = code;
   }

   public Locale getLocale()
   {
      return Locale.makeLocale(code);
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }
}
