/*
 * Describes one named fuzzy-match band by a lower bound, an upper bound and a locked flag, all
 * fixed at construction and exposed through both band interfaces.
 */
package org.brarimex.tm3.api;

/**
 * One fuzzy band with inclusive bounds; immutable, so the shared band sets can hand it out.
 */
public class FuzzyBandDescriptorImpl
    implements FuzzyBandDescriptor, org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandDescriptor
{
  private final String _label;

  private final int _min;

  private final int _max;

  private final boolean _locked;

  public FuzzyBandDescriptorImpl( String label, int min, int max )
  {
    // Bands made with this constructor are unlocked.
    this( label, min, max, false );
  }

  public FuzzyBandDescriptorImpl( String label, int min, int max, boolean locked )
  {
    // min and max are stored without checking that min is not above max.
    _label = label;
    _min = min;
    _max = max;
    _locked = locked;
  }

  @Override
  public boolean isLocked()
  {
    return _locked;
  }

  @Override
  public int getMax()
  {
    return _max;
  }

  @Override
  public int getMin()
  {
    return _min;
  }

  @Override
  public String getLabel()
  {
    return _label;
  }
}
