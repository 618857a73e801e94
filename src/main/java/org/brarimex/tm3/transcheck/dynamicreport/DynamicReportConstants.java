/*
 * Holds the key names used in the nested maps that DynamicReportDataPreparer builds for each file
 * and segment, so the report code and its consumers read and write the same keys.
 */
package org.brarimex.tm3.transcheck.dynamicreport;

public class DynamicReportConstants {

  public static final String SOURCE_RTL = "sourceRtl";

  public static final String TARGET_RTL = "targetRtl";

  public static final String SEGMENTS = "segments";

  public static final String SEGMENT_ID = "segmentId";

  public static final String ORDINAL = "ordinal";

  public static final String SOURCE = "source";

  public static final String CONTENT = "content";

  public static final String TAG = "tag";

  public static final String TEXT = "text";

  public static final String TARGET = "target";

  public static final String ERRORS = "errors";

  public static final String ID = "id";

  public static final String ERROR_MESSAGE = "errorMessage";

  public static final String HEADER = "header";

  public static final String SCORE = "score";

  /**
   * The private constructor keeps this holder of constants from being instantiated.
   */
  private DynamicReportConstants() {
  }
}
