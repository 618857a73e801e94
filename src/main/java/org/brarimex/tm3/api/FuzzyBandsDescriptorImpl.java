/*
 * Immutable list of fuzzy bands, plus the preset band sets that FuzzyBandsDescriptorFactory
 * returns. It can be built from a list or an array.
 */
package org.brarimex.tm3.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandDescriptor;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandsDescriptor;

public class FuzzyBandsDescriptorImpl implements FuzzyBandsDescriptor
{

  /**
   * Four bands from 95-99 down to 50-74, with no band below 50. The factory returns this set for
   * the wfp flag and as its final fallback.
   */
  public final static FuzzyBandsDescriptorImpl DEFAULT_FUZZYBANDS = new FuzzyBandsDescriptorImpl(
      new FuzzyBandDescriptor[] { new FuzzyBandDescriptorImpl( "95%-99%", 95, 99 ),
          new FuzzyBandDescriptorImpl( "85%-94%", 85, 94 ), new FuzzyBandDescriptorImpl( "75%-84%", 75, 84 ),
          new FuzzyBandDescriptorImpl( "50%-74%", 50, 74 ) } );

  /**
   * Like the default set, but a fifth "No Match" band covers 0-49, so the bands span 0 to 99 with
   * no gap.
   */
  public final static FuzzyBandsDescriptorImpl FUZZYBANDS_TRADOS = new FuzzyBandsDescriptorImpl(
      new FuzzyBandDescriptorImpl[] { new FuzzyBandDescriptorImpl( "95% - 99%", 95, 99 ),
          new FuzzyBandDescriptorImpl( "85% - 94%", 85, 94 ), new FuzzyBandDescriptorImpl( "75% - 84%", 75, 84 ),
          new FuzzyBandDescriptorImpl( "50% - 74%", 50, 74 ), new FuzzyBandDescriptorImpl( "No Match", 0, 49 ) } );

  /**
   * The last band reaches down to 0, covering 0-74 in one band.
   */
  public final static FuzzyBandsDescriptorImpl FUZZYBANDS_WORDFAST = new FuzzyBandsDescriptorImpl(
      new FuzzyBandDescriptorImpl[] { new FuzzyBandDescriptorImpl( "95% - 99%", 95, 99 ),
          new FuzzyBandDescriptorImpl( "85% - 94%", 85, 94 ), new FuzzyBandDescriptorImpl( "75% - 84%", 75, 84 ),
          new FuzzyBandDescriptorImpl( "_0% - 74%", 0, 74 ) } );

  /**
   * Three bands: 95-99, 75-94 and 0-74.
   */
  public final static FuzzyBandsDescriptorImpl FUZZYBANDS_WORLDSERVER = new FuzzyBandsDescriptorImpl(
      new FuzzyBandDescriptorImpl[] { new FuzzyBandDescriptorImpl( "100-95%", 95, 99 ),
          new FuzzyBandDescriptorImpl( "95-75%", 75, 94 ), new FuzzyBandDescriptorImpl( "75-0%", 0, 74 ) } );

  /**
   * Its last band, labelled "Untranslated", covers 0-74.
   */
  public final static FuzzyBandsDescriptor FUZZYBANDS_SDLX = new FuzzyBandsDescriptorImpl(
      new FuzzyBandDescriptor[] { new FuzzyBandDescriptorImpl( "95% - 99% (TM)", 95, 99 ),
          new FuzzyBandDescriptorImpl( "85% - 94% (TM)", 85, 94 ), new FuzzyBandDescriptorImpl( "75% - 84% (TM)", 75, 84 ),
          new FuzzyBandDescriptorImpl( "Untranslated", 0, 74 ) } );

  /**
   * Unmodifiable and assigned once in the constructor.
   */
  private List<FuzzyBandDescriptor> fuzzyBands;

  public FuzzyBandsDescriptorImpl( List<FuzzyBandDescriptor> bands )
  {
    // The bands are copied into a new ArrayList, so later changes to the caller's list do not show
    // here.
    this.fuzzyBands = Collections.unmodifiableList( new ArrayList<FuzzyBandDescriptor>( bands ) );
  }

  public FuzzyBandsDescriptorImpl( FuzzyBandDescriptor[] bands )
  {
    // Arrays.asList views the given array without copying it. The wrapper blocks add, remove and
    // set through this list.
    this.fuzzyBands = Collections.unmodifiableList( Arrays.asList( bands ) );
  }

  @Override
  public List<FuzzyBandDescriptor> getFuzzyBands()
  {
    return fuzzyBands;
  }

}
