/*
 * Holds the XLIFF element and attribute names as string constants, grouped into nested interfaces,
 * so XML code can refer to them by name.
 */
package org.brarimex.tm3.xliff.common;

public interface XliffConstants
{
    static interface Element
    {
        String ROOT = "xliff";
        String FILE = "file";
        String HEADER = "header";
        String BODY = "body";
        String TRANSUNIT = "trans-unit";
        String SOURCE = "source";
        String SEGSOURCE = "seg-source";
        String TARGET = "target";
        String BPT = "bpt";
        String EPT = "ept";
        String BX = "bx";
        String EX = "ex";
        String PH = "ph";
        String IT = "it";
        String X = "x";
        String G = "g";
        /**
         * Tags from the list above that are empty elements, with no content between opening and
         * closing.
         */
        String[] s_emptyTags = { "bx", "ex", "x" };
    }

    static interface Attribute
    {
        String VERSION = "version";
        /**
         * The XLIFF version value that goes with the VERSION attribute.
         */
        String VERSION_VALUE = "1.2";
        String SOURCELOCALE = "source-language";
        String TARGETLOCALE = "target-language";
        String DATATYPE = "datatype";
        /**
         * This attribute name carries a namespace prefix, unlike the others.
         */
        String SCORE = "gs4tr:score";
        String ID = "id";
        String RID = "rid";
        String CTYPE = "ctype";
    }
}
