/*
 * Read-only view of one band: a label, integer min and max bounds, and a locked flag.
 */
package org.brarimex.tm3.api.configuration.leverage.fuzzyBands;

public interface FuzzyBandDescriptor
{
    String getLabel();

    int getMin();

    int getMax();

    boolean isLocked();
}
