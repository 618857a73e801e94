/*
 * String constants for attribute names, configuration keys and value notations, several of them
 * marked deprecated.
 */
package org.brarimex.tm3.api.configuration.attributes;

public class AttributesConstants {

    /**
     * TxlfAttributes.isExtractDatatype looks for this exact, case-sensitive name in its attribute
     * names list.
     */
    public static final String DATATYPE = "datatype";

    /**
     * The deprecated keys are OLD_CUSTOM_ATTRIBUTE_ROOT followed by a dot and a suffix; for
     * example, DATATYPE_KEY is that root plus ".datatype" and FILENAME_KEY is that root plus
     * ".filename".
     */
    @Deprecated
    public static final String DATATYPE_KEY = "tm.custom.attribute.datatype";

    /**
     * The notations are literal strings wrapped in percent signs, so each must be matched exactly,
     * including the signs.
     */
    public static final String EMPTY_VALUE_NOTATION = "%empty%";

    @Deprecated
    public static final String EXTRACT_ALL = "*";

    public static final String FILENAME = "filename";

    @Deprecated
    public static final String FILENAME_KEY = "tm.custom.attribute.filename";

    public static final String NEXT_PREVIOUS_KEY = "cleaner.addPrevNextSegmentAttributes";

    public static final String NEXT_SEGMENT = "nextMd5Segment";

    public static final String NOT_EMPTY_VALUE_NOTATION = "%notempty%";

    @Deprecated
    public static final String OLD_CUSTOM_ATTRIBUTE_ROOT = "tm.custom.attribute";

    public static final String PREVIOUS_SEGMENT = "previousMd5Segment";

    public static final String STATE = "state";

    @Deprecated
    public static final String TM_CUSTOM_USER_ATTRIBUTES_NAMES = "tm.custom.attribute.user-attributes.names";

    public static final String TXLF_VALUE_NOTATION = "%value%";

    public static final String UNKNOWN_DATATYPE = "unknown";
}
