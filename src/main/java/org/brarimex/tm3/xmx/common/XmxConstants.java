/*
 * Defines the XMX names shared by the reader and the translation-unit classes: element and
 * attribute names, fixed attribute values, property names, and default language, user and
 * application values. Classes implement this interface so they can use the names without
 * qualifying them. For example, XmxFileReader reads the root's VERSION attribute, and XmxTu looks
 * up TUID, SRCLANG and PROP children. Every field in an interface is implicitly public, static and
 * final, so each one is a compile-time constant.
 */
package org.brarimex.tm3.xmx.common;

/**
 * Implementers such as XmxFileReader and XmxTu inherit every constant below as an unqualified
 * name.
 */
public interface XmxConstants
{
    /**
     * Supported TRADOS XMX versions.
     */
    public static final String XMX_10 = "1.0";
    /**
     * Name of the DTD file for XMX 1.0, kept next to the version string it belongs to.
     */
    public static final String XMX_DTD_10 = "xmx10.dtd";
    public static final int XMX_VERSION_10 = 100;


    /**
     * XMX elements and attributes.
     */
    public static final String ROOT = "xmx";
    /**
     * dom4j matches element names case-sensitively, so these values must match the document's
     * lowercase tags exactly.
     */
    public static final String HEADER = "header";
    public static final String MAP = "map";
    public static final String UDE = "ude";
    public static final String BODY = "body";
    public static final String TU = "tu";
    public static final String TUV = "tuv";
    public static final String SEG = "seg";
    public static final String PROP = "prop";
    public static final String NOTE = "note";
    public static final String BPT = "bpt";
    public static final String EPT = "ept";
    public static final String BX = "bx";
    public static final String EX = "ex";
    public static final String PH = "ph";
    public static final String IT = "it";
    public static final String X = "x";
    /**
     * Attribute names are used with attributeValue, which returns null when the attribute is
     * absent.
     */
    public static final String ADMINLANG = "adminlang";
    public static final String CHANGEDATE = "changedate";
    public static final String CHANGEID = "changeid";
    public static final String CREATIONDATE = "creationdate";
    public static final String CREATIONID = "creationid";
    public static final String CREATIONTOOL = "creationtool";
    public static final String CREATIONTOOLVERSION = "creationtoolversion";
    public static final String DATATYPE = "datatype";
    public static final String LASTUSAGEDATE = "lastusagedate";
    public static final String O_ENCODING = "o-encoding";
    public static final String O_TMF = "o-tmf";
    public static final String SEGTYPE = "segtype";
    public static final String SRCLANG = "srclang";
    /**
     * XmxTu.init reads this name, while XmxTu.getXml writes the literal "tuid". Changing the value
     * here alone would make reading and writing disagree.
     */
    public static final String TUID = "tuid";
    public static final String TYPE = "type";
    public static final String USAGECOUNT = "usagecount";
    public static final String VERSION = "version";
    public static final String ID = "id";
    public static final String RID = "rid";
    public static final String POS = "pos";
    /**
     * The two allowed values of the POS attribute.
     */
    public static final String POS_OPEN = "open";
    public static final String POS_CLOSE = "close";
    /**
     * The three allowed values of the ASSOC attribute.
     */
    public static final String ASSOC = "assoc";
    public static final String ASSOC_PRECEDING = "preceding";
    public static final String ASSOC_FOLLOWING = "following";
    public static final String ASSOC_BOTH = "both";
    public static final String LANG = "lang";
    /**
     * Values expected in the type of prop elements, with the two TU type values that follow.
     */
    public static final String PROP_SEGMENTTYPE = "tdc-segment-type";
    public static final String PROP_TUTYPE = "tdc-tu-type";
    public static final String VAL_TU_LOCALIZABLE = "localizable";
    public static final String VAL_TU_TRANSLATABLE = "translatable";
    public static final String APPNAME = "TDC TM Server";
    public static final String APPVERSION = "1.0";
    /**
     * The segmentation granularities, from the largest unit to the smallest.
     */
    public static final String SEGMENTATION_BLOCK = "block";
    public static final String SEGMENTATION_PARAGRAPH = "paragraph";
    public static final String SEGMENTATION_SENTENCE = "sentence";
    public static final String SEGMENTATION_PHRASE = "phrase";
    public static final String TMF_TXML = "txml";
    /**
     * Fallback language, user and tool values.
     */
    public static final String DEFAULT_ADMINLANG = "EN-US";
    public static final String DATATYPE_HTML = "html";
    public static final String DEFAULT_SOURCELANG = "EN-US";
    public static final String DEFAULT_USER = "system";
}
