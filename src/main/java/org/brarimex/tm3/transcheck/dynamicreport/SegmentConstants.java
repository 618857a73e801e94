/*
 * Holds the key names for the content maps built by DynamicReportDataPreparer. Each text or tag
 * part is stored under these keys, and tag attributes sit inside the map stored under TAG. The
 * fields are protected, so only this package and subclasses can use them.
 */
package org.brarimex.tm3.transcheck.dynamicreport;

public class SegmentConstants {
  protected static final String CTYPE = "ctype";
  protected static final String TAG_TYPE = "tagType";
  protected static final String CLOSING_TYPE = "closingType";
  protected static final String INDEX = "index";
  protected static final String DISPLAY_ID = "displayId";
  protected static final String TAG = "tag";
  protected static final String TEXT = "text";
  protected static final String CONTENT = "content";
  protected static final String SOURCE = "source";
  protected static final String TARGET = "target";
  protected static final String EQUIV_TEXT = "equivText";
}
