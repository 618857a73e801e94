/*
 * Converts AP2-style custom attribute settings in a Configuration into the AP4 form. The four
 * "analyzer.customN" display keys are moved to "tm.custom.attribute." keys named after
 * SystemAttributeEnum attributes. The "penalizer.tm.attributes" and "penalizer.tm.golden" lists
 * have their "customN" tokens rewritten to those same attribute names. The passed configuration is
 * changed in place and returned.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * This class is used to convert AP2 system attribute configuration to AP4 system attribute
 * configuration. There are two aspects for AP2 custom attribute configuration: 
 * 1) Settings for "Custom" "Filename" "Project" and "Status" display properties. 
 * 2) "penalizer.tm.attributes" and "penalizer.tm.golden" properties for system attributes.
 */
public class AP2AttributeConfigToAP4Config
{

  public final static String CONFIG_ANALYZER_CUSTOMATTR_CUSTOM = "analyzer.custom1.custom";

  public final static String CONFIG_ANALYZER_CUSTOMATTR_FILENAME = "analyzer.custom2.filename";

  public final static String CONFIG_ANALYZER_CUSTOMATTR_PROJECT = "analyzer.custom3.project";

  public final static String CONFIG_ANALYZER_CUSTOMATTR_STATUS = "analyzer.custom4.status";

  /**
   * A null input yields a new empty BaseConfiguration; any other input is the same object,
   * returned after it has been modified.
   */
  public static Configuration oldToNew( Configuration config )
  {
    if ( config == null )
    {
      return new BaseConfiguration();
    }

    // All four old values are read before any key is cleared, since clearing first would lose
    // them.
    String customName = config.getString( CONFIG_ANALYZER_CUSTOMATTR_CUSTOM, null );
    // With a null default this yields null when the key is absent, so a null here means "not set"
    // and no FILENAME key is written.
    Boolean useFileName = config.getBoolean( CONFIG_ANALYZER_CUSTOMATTR_FILENAME, null );
    String projectName = config.getString( CONFIG_ANALYZER_CUSTOMATTR_PROJECT, null );
    String statusName = config.getString( CONFIG_ANALYZER_CUSTOMATTR_STATUS, null );

    config.clearProperty( CONFIG_ANALYZER_CUSTOMATTR_CUSTOM );
    config.clearProperty( CONFIG_ANALYZER_CUSTOMATTR_FILENAME );
    config.clearProperty( CONFIG_ANALYZER_CUSTOMATTR_PROJECT );
    config.clearProperty( CONFIG_ANALYZER_CUSTOMATTR_STATUS );

    // Blank names are skipped, so an old key holding only spaces is dropped without being
    // replaced.
    if ( StringUtils.isNotBlank( customName ) )
    {
      config.setProperty( "tm.custom.attribute."
          + SystemAttributeEnum.CUSTOM.attribute(), customName );
    }
    if ( useFileName != null )
    {
      // The flag is stored as the string "true" or "false".
      config.setProperty( "tm.custom.attribute."
          + SystemAttributeEnum.FILENAME.attribute(), useFileName.toString() );
    }
    if ( StringUtils.isNotBlank( projectName ) )
    {
      config.setProperty( "tm.custom.attribute."
          + SystemAttributeEnum.PROJECT.attribute(), projectName );
    }
    if ( StringUtils.isNotBlank( statusName ) )
    {
      config.setProperty( "tm.custom.attribute."
          + SystemAttributeEnum.STATUS.attribute(), statusName );
    }

    String value = "";
    // A list-valued property comes back as several strings and is joined with commas; otherwise
    // the raw string is used.
    String[] values = config.getStringArray( "penalizer.tm.attributes" );
    if ( values != null && values.length > 0 && values[0].length() > 0 )
    {
      value = StringUtils.join( values, "," );
    }
    else
    {
      value = config.getString( "penalizer.tm.attributes", "" );
    }

    if ( StringUtils.isBlank( value ) )
    {
      config.clearProperty( "penalizer.tm.attributes" );
    }
    else
    {
      List<String> newValues = new ArrayList<String>();

      // Matching is by substring, and the output order is fixed at CUSTOM, FILENAME, PROJECT,
      // STATUS. For example, "custom3,custom1" becomes [CUSTOM, PROJECT]. A non-blank value with
      // no token stores an empty list.
      if ( value.indexOf( "custom1" ) >= 0 )
      {
        newValues.add( SystemAttributeEnum.CUSTOM.attribute() );
      }
      if ( value.indexOf( "custom2" ) >= 0 )
      {
        newValues.add( SystemAttributeEnum.FILENAME.attribute() );
      }
      if ( value.indexOf( "custom3" ) >= 0 )
      {
        newValues.add( SystemAttributeEnum.PROJECT.attribute() );
      }
      if ( value.indexOf( "custom4" ) >= 0 )
      {
        newValues.add( SystemAttributeEnum.STATUS.attribute() );
      }

      config.setProperty( "penalizer.tm.attributes", newValues );
    }

    // The golden list goes through the same steps, reusing value and values from the attribute
    // list.
    values = config.getStringArray( "penalizer.tm.golden" );
    if ( values != null && values.length > 0 && values[0].length() > 0 )
    {
      value = StringUtils.join( values, "," );
    }
    else
    {
      value = config.getString( "penalizer.tm.golden", "" );
    }

    if ( StringUtils.isBlank( value ) )
    {
      config.clearProperty( "penalizer.tm.golden" );
    }
    else
    {
      List<String> newValues = new ArrayList<String>();

      if ( value.indexOf( "custom1" ) >= 0 )
      {
        newValues.add( SystemAttributeEnum.CUSTOM.attribute() );
      }
      if ( value.indexOf( "custom2" ) >= 0 )
      {
        newValues.add( SystemAttributeEnum.FILENAME.attribute() );
      }
      if ( value.indexOf( "custom3" ) >= 0 )
      {
        newValues.add( SystemAttributeEnum.PROJECT.attribute() );
      }
      if ( value.indexOf( "custom4" ) >= 0 )
      {
        newValues.add( SystemAttributeEnum.STATUS.attribute() );
      }

      config.setProperty( "penalizer.tm.golden", newValues );
    }

    return config;
  }
}
