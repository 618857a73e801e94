/*
 * Read-only view of one fuzzy band: label, score range, locked flag.
 */
package org.brarimex.tm3.api;

public interface FuzzyBandDescriptor
{
  boolean isLocked();

  int getMax();

  int getMin();

  String getLabel();
}
