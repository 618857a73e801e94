/*
 * Exposes a set of bands as a List of FuzzyBandDescriptor entries, kept in list order.
 */
package org.brarimex.tm3.api.configuration.leverage.fuzzyBands;

import java.util.List;

public interface FuzzyBandsDescriptor
{
    List<FuzzyBandDescriptor> getFuzzyBands();
}
