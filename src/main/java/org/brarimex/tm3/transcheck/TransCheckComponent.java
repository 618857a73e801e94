/*
 * Defines one translation check: checkSegment returns the SegmentError list for a single
 * XliffSegment under a TransCheckConfig, and the other methods give its names, description and
 * possible configurations keyed by String.
 */
package org.brarimex.tm3.transcheck;

import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.transcheck.ConfigurationValueHolder;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationResultType;

public interface TransCheckComponent {

  List<SegmentError> checkSegment(ValidationResultType validationResult, XliffSegment segment,
      TransCheckConfig config);

  String getName();

  String getDisplayName();

  String getDescription();

  Map<String, ConfigurationValueHolder> getPossibleConfigurations();
}
