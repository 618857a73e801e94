/*
 * Maps each supported check type to its error transformer; the preparer looks up every error here
 * and skips any whose type has no entry.
 */
package org.brarimex.tm3.transcheck.dynamicreport;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;

public class ErrorTransformerHolder {
  private final Map<ValidationCheckType, ErrorTransformer> _tranformers;

  public ErrorTransformerHolder() {
    _tranformers = new HashMap<>();
    _tranformers.put(ValidationCheckType.CHECKTERMINOLOGY, new TerminologyErrorTransformer());
    _tranformers.put(ValidationCheckType.CHECKTRACKCHANGES, new TrackChangesErrorTransformer());
  }

  /**
   * Looks up by the error's check type, returning null for unregistered types such as any check
   * other than terminology or track changes.
   */
  public ErrorTransformer get(SegmentError error) {
    ValidationCheckType errorType = error.getErrorType();
    return _tranformers.get(errorType);
  }
}
