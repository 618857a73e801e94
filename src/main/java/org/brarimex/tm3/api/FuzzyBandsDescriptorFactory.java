/*
 * Chooses the fuzzy band set for a configuration and reads or writes custom bands as numbered
 * properties. getFuzzyBandsDescriptor tries these sources in a fixed order: a descriptor object
 * stored in the configuration, then the tool flags, then custom bands, and finally the default
 * set. persistCustomBands writes label, min, max and locked keys with a numeric suffix.
 * buildCustomBands reads them back by taking the suffix of each label key and looking up the
 * matching keys.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.configuration.ConfigurationHelper;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandDescriptor;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandsDescriptor;

public class FuzzyBandsDescriptorFactory
{

  public final static String CONFIG_ANALYZER_TRADOS_BANDS = "analyzer.tm.bands.trados";

  public final static String CONFIG_ANALYZER_SDLX_BANDS = "analyzer.tm.bands.sdlx";

  public final static String CONFIG_ANALYZER_WORDFAST_BANDS = "analyzer.tm.bands.wordfast";

  public final static String CONFIG_ANALYZER_WORLDSERVER_BANDS = "analyzer.tm.bands.worldserver";

  public final static String CONFIG_ANALYZER_WFP_BANDS = "analyzer.tm.bands.wfp";

  public final static String CONFIG_ANALYZER_FUZZYBAND_OBJECT = "analyzer.tm.bands.fuzzybandobject";

  public final static String CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LABEL = "analyzer.tm.bands.label";

  public final static String CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MAX = "analyzer.tm.bands.max";

  public final static String CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MIN = "analyzer.tm.bands.min";

  public final static String CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LOCKED = "analyzer.tm.bands.locked";

  public FuzzyBandsDescriptor getFuzzyBandsDescriptor( Configuration config )
  {
    // A descriptor object placed directly in the configuration wins over every flag.
    Object bands = config.getProperty( FuzzyBandsDescriptorFactory.CONFIG_ANALYZER_FUZZYBAND_OBJECT );
    if ( bands != null && bands instanceof FuzzyBandsDescriptor )
    {
      return (FuzzyBandsDescriptor) bands;
    }
    else if ( config.getBoolean( CONFIG_ANALYZER_WFP_BANDS, false ) )
    {
      return FuzzyBandsDescriptorImpl.DEFAULT_FUZZYBANDS;
    }
    else if ( config.getBoolean( CONFIG_ANALYZER_TRADOS_BANDS, false ) )
    {
      return FuzzyBandsDescriptorImpl.FUZZYBANDS_TRADOS;
    }
    else if ( config.getBoolean( CONFIG_ANALYZER_SDLX_BANDS, false ) )
    {
      return FuzzyBandsDescriptorImpl.FUZZYBANDS_SDLX;
    }
    else if ( config.getBoolean( CONFIG_ANALYZER_WORDFAST_BANDS, false ) )
    {
      return FuzzyBandsDescriptorImpl.FUZZYBANDS_WORDFAST;
    }
    else if ( config.getBoolean( CONFIG_ANALYZER_WORLDSERVER_BANDS, false ) )
    {
      return FuzzyBandsDescriptorImpl.FUZZYBANDS_WORLDSERVER;
    }

    // configure custom bands
    bands = buildCustomBands( config );
    // buildCustomBands returns null when it finds no usable band, and that case falls through to
    // the default set.
    if ( bands != null && bands instanceof FuzzyBandsDescriptor )
    {
      return (FuzzyBandsDescriptor) bands;
    }

    return FuzzyBandsDescriptorImpl.DEFAULT_FUZZYBANDS;
  }

  public static FuzzyBandsDescriptor buildCustomBands( Configuration config )
  {
    ArrayList<FuzzyBandDescriptor> bands = new ArrayList<FuzzyBandDescriptor>();
    // The iteration visits each key under the label prefix, such as "analyzer.tm.bands.label.2",
    // in the order the configuration yields them.
    for ( Iterator keys = config.getKeys( CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LABEL ); keys.hasNext(); )
    {
      String key = (String) keys.next();
      // For "analyzer.tm.bands.label.2" the extension is ".2", so the min value is read from
      // "analyzer.tm.bands.min.2".
      String extension = getNumberExtension( key, CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LABEL );

      String label = config.getString( key );
      // A -1 default marks a missing min or max. Such a band, or one with a stored negative value,
      // is skipped below. Locked defaults to false.
      int min = config.getInt( CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MIN + extension, -1 );
      int max = config.getInt( CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MAX + extension, -1 );
      boolean locked = config.getBoolean( CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LOCKED + extension, false );

      // if one of the pieces is lacking, ignore this band
      if ( StringUtils.isEmpty( label ) || min < 0 || max < 0 )
      {
        continue;
      }

      FuzzyBandDescriptorImpl band = new FuzzyBandDescriptorImpl( label, min, max, locked );
      bands.add( band );
    }

    // No valid band gives null rather than an empty descriptor.
    if ( bands.size() > 0 )
    {
      return new FuzzyBandsDescriptorImpl( bands );
    }

    return null;
  }

  public static void persistCustomBands( Configuration config, FuzzyBandsDescriptor bands )
  {
    // make sure to clear all entries first
    ConfigurationHelper.clearProperties( config, CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LABEL );
    // All four key groups are cleared, so no band left over from an earlier, longer list survives.
    ConfigurationHelper.clearProperties( config, CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MIN );
    ConfigurationHelper.clearProperties( config, CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MAX );
    ConfigurationHelper.clearProperties( config, CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LOCKED );

    int i = 0;
    for ( FuzzyBandDescriptor desc : bands.getFuzzyBands() )
    {
      // The counter is bumped before use, so the first band is written with suffix ".1".
      ++i;
      config.setProperty( CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LABEL + "." + i, desc.getLabel() );
      config.setProperty( CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MAX + "." + i, String.valueOf( desc.getMax() ) );
      config.setProperty( CONFIG_ANALYZER_FUZZYBAND_CUSTOM_MIN + "." + i, String.valueOf( desc.getMin() ) );
      config.setProperty( CONFIG_ANALYZER_FUZZYBAND_CUSTOM_LOCKED + "." + i, String.valueOf( desc.isLocked() ) );
    }
  }

  // ==========================================================
  // Private methods
  // ==========================================================

  private static String getNumberExtension( String key, String prefix )
  {
    // The part after the prefix is returned, including its leading dot, e.g. ".3".
    return key.substring( prefix.length() );
  }

}
