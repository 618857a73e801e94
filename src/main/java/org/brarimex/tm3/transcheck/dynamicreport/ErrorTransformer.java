/*
 * Turns one segment error into the fields shown under its check type in a segment's errors map.
 */
package org.brarimex.tm3.transcheck.dynamicreport;

import java.util.Map;

import org.brarimex.tm3.api.transcheck.SegmentError;

public interface ErrorTransformer {
  Map<String, Object> transform(SegmentError error);
}
