/*
 * Read-only view of an ordered list of fuzzy bands.
 */
package org.brarimex.tm3.api;

import java.util.List;

public interface FuzzyBandsDescriptor
{
  List<FuzzyBandDescriptor> getFuzzyBands();
}
