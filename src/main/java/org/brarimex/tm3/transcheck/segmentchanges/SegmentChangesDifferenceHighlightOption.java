/*
 * Chooses whether difference highlighting compares single characters or whole words.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

public enum SegmentChangesDifferenceHighlightOption {
  
  CHARACTER_BASED, WORD_BASED,
  
}
