/*
 * Short keys under which XliffTmSegmentResolver both writes and reads segment fields, so changing
 * a value here changes both directions at once; EMPTY is the text used when source or target is
 * missing.
 */
package org.brarimex.tm3.httpconnector.resolver.model;

public class XliffSegmentConstants
{
    public static final String TARGET = "trg";

    public static final String SOURCE = "src";

    public static final String CREATEION_DATE = "cdate";

    public static final String CREATEION_USER = "cuser";

    public static final String MODIFICATION_DATE = "mdate";

    public static final String MODIFICATION_USER = "muser";

    public static final String PREVIOUS_CHECKSUM = "prev";

    public static final String NEXT_CHECKSUM = "next";

    public static final String WORKGROUP = "wg";

    public static final String ATTRIBUTES = "att";

    public static final String EMPTY = "";
}
