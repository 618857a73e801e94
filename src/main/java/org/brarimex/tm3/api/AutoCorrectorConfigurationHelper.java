/*
 * Moves autocorrection settings between a Configuration and an AutoCorrectorConfiguration.
 * createAutoCorrectorConfiguration reads the special-character flag and the enabled regexp keys.
 * persistConfiguration writes them back as indexed keys. The instance method first merges a user
 * configuration with the system configuration held by SystemConfigurable.
 */
package org.brarimex.tm3.api;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.configuration.ConfigurationHelper;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;

/**
 * <p/>
 * <b>SYNOPSIS</b><br/>
 * <br/>
 * This is helper class to facilitate the loading and saving of configuration
 * 
 */
public class AutoCorrectorConfigurationHelper extends SystemConfigurable
{

  public final static String CONFIG_AUTOCORRECT_SPECIALCHARS = "penalizer.autocorrection.specialchars";

  public final static String CONFIG_AUTOCORRECT_REGEXP_PREFIX = "penalizer.autocorrection.regexp";

  public final static String CONFIG_AUTOCORRECT_REGEXP_ENABLED_SUFFIX = ".enabled";

  public AutoCorrectorConfigurationHelper()
  {
    // The system settings come from this properties path, which is handed to the superclass.
    super( "properties/penalizer/autocorrector.properties" );
  }

  public AutoCorrectorConfigurationHelper( Configuration systemConfig )
  {
    super( systemConfig );
  }

  public static AutoCorrectorConfiguration createAutoCorrectorConfiguration( Configuration config )
  {
    AutoCorrectorConfiguration result = new AutoCorrectorConfiguration();

    // When the key is missing, the object's own default (false) is kept.
    result.setCorrectSpecialChars( config.getBoolean( CONFIG_AUTOCORRECT_SPECIALCHARS,
        result.isCorrectSpecialChars() ) );

    // Only the keys under the regexp prefix that ConfigurationHelper reports as enabled are read,
    // in the order it returns them.
    List<String> enabledRegexps = ConfigurationHelper.getEnabledKeys( config, CONFIG_AUTOCORRECT_REGEXP_PREFIX );
    for ( int i = 0, max = enabledRegexps.size(); i < max; ++i )
    {
      String regexp = ConfigurationHelper.getStringArrayAsString( config, enabledRegexps.get( i ), null );
      // A key that yields no value adds no regexp.
      if ( regexp != null )
      {
        result.addRegexp( regexp );
      }
    }

    return result;
  }

  /**
   * Regexps are written at indexes counting from 0, e.g. "penalizer.autocorrection.regexp.0". Each
   * is paired with ".enabled" = "true", so every stored regexp reads back as enabled. Indexed
   * entries left from an earlier, longer list are removed.
   */
  public static void persistConfiguration( Configuration result, AutoCorrectorConfiguration config )
  {
    // The flag is written as the string "true" or "false".
    result.setProperty( CONFIG_AUTOCORRECT_SPECIALCHARS, String.valueOf( config.isCorrectSpecialChars() ) );

    List<AutoCorrectionRegexp> regexps = config.getRegexps();

    for ( int i = 0, max = regexps.size(); i < max; ++i )
    {
      AutoCorrectionRegexp regexp = regexps.get( i );
      result.setProperty( CONFIG_AUTOCORRECT_REGEXP_PREFIX + "." + i, regexp.getRegexp() );
      result.setProperty( CONFIG_AUTOCORRECT_REGEXP_PREFIX + "." + i + CONFIG_AUTOCORRECT_REGEXP_ENABLED_SUFFIX,
          "true" );
    }      
    // The loop stops at the first missing index. For example, if 5 regexps were stored earlier at
    // 0..4 and 3 are stored now, it clears indexes 3 and 4 and then stops at 5.
    for ( int i = regexps.size(); result.containsKey( CONFIG_AUTOCORRECT_REGEXP_PREFIX + "." + i ); ++i )
    {
      result.clearProperty( CONFIG_AUTOCORRECT_REGEXP_PREFIX + "." + i );
      result.clearProperty( CONFIG_AUTOCORRECT_REGEXP_PREFIX + "." + i + CONFIG_AUTOCORRECT_REGEXP_ENABLED_SUFFIX );
    }
  }

  public AutoCorrectorConfiguration createSystemAutoCorrectorConfiguration( Configuration userConfig )
  {
    // User settings are combined with the system settings before parsing, so both feed the result.
    Configuration config = mergeConfigs( userConfig );
    return AutoCorrectorConfigurationHelper.createAutoCorrectorConfiguration( config );
  }
}
