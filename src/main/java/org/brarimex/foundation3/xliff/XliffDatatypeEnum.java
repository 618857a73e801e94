/*
 * Lists the XLIFF 1.2 datatype values, each holding its lowercase spelling. get matches a string
 * against them case-insensitively, and normalizeDatatype builds on it to produce a value fit for a
 * datatype attribute.
 */
package org.brarimex.foundation3.xliff;

import java.util.Locale;

/**
 * The datatype values XLIFF 1.2 defines. Any other datatype is written with the x- prefix.
 */
public enum XliffDatatypeEnum {
    ASP("asp"),
    C("c"),
    CDF("cdf"),
    CFM("cfm"),
    CPP("cpp"),
    CSHARP("csharp"),
    CSTRING("cstring"),
    CSV("csv"),
    DATABASE("database"),
    DOCUMENTFOOTER("documentfooter"),
    DOCUMENTHEADER("documentheader"),
    FILEDIALOG("filedialog"),
    FORM("form"),
    HTML("html"),
    HTMLBODY("htmlbody"),
    INI("ini"),
    INTERLEAF("interleaf"),
    JAVACLASS("javaclass"),
    JAVAPROPERTYRESOURCEBUNDLE("javapropertyresourcebundle"),
    JAVALISTRESOURCEBUNDLE("javalistresourcebundle"),
    JAVASCRIPT("javascript"),
    JSCRIPT("jscript"),
    LAYOUT("layout"),
    LISP("lisp"),
    MARGIN("margin"),
    MENUFILE("menufile"),
    MESSAGEFILE("messagefile"),
    MIF("mif"),
    MIMETYPE("mimetype"),
    MO("mo"),
    MSGLIB("msglib"),
    PAGEFOOTER("pagefooter"),
    PAGEHEADER("pageheader"),
    PARAMETERS("parameters"),
    PASCAL("pascal"),
    PHP("php"),
    PLAINTEXT("plaintext"),
    PO("po"),
    REPORT("report"),
    RESOURCES("resources"),
    RESX("resx"),
    RTF("rtf"),
    SGML("sgml"),
    SGMLDTD("sgmldtd"),
    SVG("svg"),
    VBSCRIPT("vbscript"),
    WARNING("warning"),
    WINRES("winres"),
    XHTML("xhtml"),
    XML("xml"),
    XMLDTD("xmldtd"),
    XSL("xsl"),
    XUL("xul");

    private final String _dataType;

    XliffDatatypeEnum(String dataType) {
        _dataType = dataType;
    }

    public String dataType() {
        return _dataType;
    }

    /**
     * The datatype for the value in any case, or null.
     */
    public static XliffDatatypeEnum get(String dataType) {
        if (dataType == null) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale; under a Turkish default
        // "INI".toLowerCase() would give dotless letters and miss "ini".
        String lower = dataType.toLowerCase(Locale.ROOT);
        // Linear scan over all constants, comparing with each stored lowercase value; e.g. "RESX"
        // becomes "resx" and returns RESX.
        for (XliffDatatypeEnum value : values()) {
            if (value._dataType.equals(lower)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Known datatypes in their XLIFF form; others get an x- prefix unless they have one.
     */
    public static String normalizeDatatype(String dataType) {
        XliffDatatypeEnum value = get(dataType);
        // Known values come back in canonical lowercase, e.g. "Html" gives "html".
        if (value != null) {
            return value.dataType();
        }
        // Unknown values keep their case: "Foo" becomes "x-Foo" while "x-foo" is kept; the prefix
        // check is case-sensitive, so "X-foo" turns into "x-X-foo".
        return dataType.startsWith("x-") ? dataType : "x-" + dataType;
    }
}
