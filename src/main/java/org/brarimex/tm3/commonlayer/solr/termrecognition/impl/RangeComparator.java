/*
 * Orders ranges by offset, then by length, both ascending; Recognition uses it to key its hit
 * maps.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition.impl;

import java.util.Comparator;

import org.brarimex.foundation3.xliff.differences.Range;

public class RangeComparator implements Comparator<Range> {

  @Override
  public int compare(Range range1, Range range2) {
    int off1 = range1.getOffset();
    int off2 = range2.getOffset();

    // For example, (3,5) sorts before (3,7), which sorts before (4,1); equal offset and length
    // give 0.
    int diff = 0;
    if (off1 != off2) {
      diff = (off1 > off2) ? 1 : -1;
    }
    else {
      int l1 = range1.getLength();
      int l2 = range2.getLength();
      diff = (l1 != l2) ? (l1 > l2) ? 1 : -1 : 0;
    }
    return diff;
  }
}
