/*
 * Maps an XLIFF target state to report text: null becomes "-", TSRREVIEWED becomes "reviewed", and
 * any other state gives its own getState() value.
 */
package org.brarimex.tm3.transcheck.segmentchanges;

import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;

public class XliffTargetStateReportEnumParser {

  public static final String REVIEWED = "reviewed"; //$NON-NLS-1$

  public static final String UNDEFINED_STATE_VALUE = "-"; //$NON-NLS-1$

  public String parse(XliffTargetStateEnum state) {
    String stateValue;
    if (state == null) {
      stateValue = UNDEFINED_STATE_VALUE;
    } else if (state == XliffTargetStateEnum.TSRREVIEWED) {
      stateValue = REVIEWED;
    } else {
      stateValue = state.getState();
    }
    return stateValue;
  }

}
