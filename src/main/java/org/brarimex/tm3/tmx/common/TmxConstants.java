package org.brarimex.tm3.tmx.common;

/**
 * Names of the TMX format. Tu, Tuv and TmxHeader implement this interface so the names can be used
 * without qualification.
 */
public interface TmxConstants
{
    /** Version of TMX written when none is given; the versions before it use lang instead of xml:lang. */
    public static final String TMX_14 = "1.4";

    public static final String TUV = "tuv";
    public static final String SEG = "seg";
    public static final String PROP = "prop";
    public static final String NOTE = "note";
    public static final String TYPE = "type";
    public static final String LANG = "lang";
    public static final String XML_LANG = "xml:lang";

    public static final String TUID = "tuid";
    public static final String SRCLANG = "srclang";
    public static final String DATATYPE = "datatype";
    public static final String USAGECOUNT = "usagecount";
    public static final String CREATIONDATE = "creationdate";
    public static final String CREATIONID = "creationid";
    public static final String CHANGEDATE = "changedate";
    public static final String CHANGEID = "changeid";
    public static final String CREATIONTOOL = "creationtool";
    public static final String CREATIONTOOLVERSION = "creationtoolversion";
    public static final String SEGTYPE = "segtype";
    public static final String O_TMF = "o-tmf";
    public static final String ADMINLANG = "adminlang";
    public static final String O_ENCODING = "o-encoding";
}
