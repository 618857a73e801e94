/*
 * Maps each constant to the literal attribute name written in TXLF markup, returned by
 * attribute(). Names with the gs4tr: prefix are qualified names and need the namespace declared by
 * GS4TR_NAMESPACE in scope. Enum valueOf takes the constant name, not the attribute name, and no
 * reverse lookup from attribute name to constant exists here.
 */
package org.brarimex.foundation3.xliff;

/**
 * Attribute names of the TXLF format; extension ones carry their literal prefix.
 */
public enum XliffAttribute {
    ALT_TRANS_TYPE("alttranstype"),
    ANNOTATES("annotates"),
    APPROVED("approved"),
    CAN_MERGE("gs4tr:can-merge"),
    COMPANY_NAME("company-name"),
    CONTACT_EMAIL("contact-email"),
    CONTACT_NAME("contact-name"),
    CONTACT_PHONE("contact-phone"),
    CTYPE("ctype"),
    DATATYPE("datatype"),
    DATE("date"),
    /**
     * Value xmlns declares the default namespace; it is written like an attribute although XML
     * treats it as a namespace declaration.
     */
    DEFAULT_NAMESPACE("xmlns"),
    DISPLAY_TEXT("display-text"),
    EDITOR_OPTIONS("gs4tr:editor-options"),
    EDIT_STATUS("gs4tr:editStatus"),
    EMPTY("gs4tr:empty"),
    ENGINE("gs4tr:engine"),
    EQUIVALENT_TEXT("equiv-text"),
    EXTRADATA("extradata"),
    EXTYPE("extype"),
    FILTERS_VERSION("gs4tr:filters-version"),
    FILTER_CONFIGURATION("gs4tr:filter-configuration"),
    FROM("from"),
    GS4TR_DISPLAY_TEXT("gs4tr:display-text"),
    GS4TR_HIDDEN("gs4tr:hidden"),
    /**
     * Declares the gs4tr prefix that every gs4tr:-named constant relies on; without it those names
     * are unbound for a namespace-aware parser.
     */
    GS4TR_NAMESPACE("xmlns:gs4tr"),
    /**
     * Prefixed twin of PLACEABLE_FAKE; the two are distinct attribute names, so reading one does
     * not see a value written under the other.
     */
    GS4TR_PLACEABLE_FAKE("gs4tr:fake"),
    GS4TR_PLACEABLE_REQUIRED("gs4tr:required"),
    GS4TR_STATE("gs4tr:state"),
    GS4TR_STATE_QUALIFIER("gs4tr:state-qualifier"),
    /**
     * Same name id as REVIEW_GRADE_ID, so comparing these two constants by attribute() or
     * toString() treats them as equal.
     */
    ID_ATTRIBUTE("id"),
    JOB_ID("job-id"),
    LOCKED("gs4tr:locked"),
    MARKED_FOR_MT("gs4tr:marked-for-mt"),
    MATCH_QUALITY("match-quality"),
    MAXLEN("gs4tr:maxlen"),
    MD5CHECKSUM("gs4tr:md5checksum"),
    MERGED("gs4tr:merged"),
    MIF_NONPARAID("gs4tr:mif-nonparaid"),
    MIF_PARAID("gs4tr:mif-paraid"),
    MIF_PARAPLACEABLESTART("gs4tr:mif-paraplaceablestart"),
    MIF_PARASPLIT("gs4tr:mif-parasplit"),
    MIF_PARASTRINGEND("gs4tr:mif-parastringend"),
    MIF_PARASTRINGSTART("gs4tr:mif-parastringstart"),
    MODIFIED("gs4tr:modified"),
    OFFLINE_TM("gs4tr:offline-tm"),
    ORIGINALBLOCK("gs4tr:originalblock"),
    ORIGINAL_FILE("original"),
    OUT_FOR_REVIEW("gs4tr:out-for-review"),
    PHASE_NAME("phase-name"),
    PLACEABLE_FAKE("fake"),
    PLACEABLE_REQUIRED("required"),
    POS("pos"),
    PROCCES_NAME("process-name"),
    QA_MODEL("gs4tr:qa-model"),
    REFERENCE_ID("rid"),
    REPETITION("gs4tr:repetition"),
    REPLACEMENT("gs4tr:replacement"),
    REPSCORE("gs4tr:repscore"),
    RESOURCE_TYPE("restype"),
    REVIEW_GRADE("grade"),
    REVIEW_GRADE_ID("id"),
    REVIEW_SCORE("score"),
    SCORE("gs4tr:score"),
    SECONDARY("gs4tr:secondary"),
    SEGMENTED("gs4tr:segmented"),
    SEGMENT_NOTE_ID("nid"),
    SEGMENT_NOTE_TYPE("type"),
    SEGTYPE("gs4tr:segtype"),
    SIMPLIFIER("gs4tr:simplifier"),
    SKELETON_HREF_ATTRIBUTE("href"),
    SOURCE_LOCALE("source-language"),
    SPLIT_FILE("gs4tr:split-file"),
    SPLIT_FILE_SEQUENCE("gs4tr:split-file-sequence"),
    STATE("state"),
    STATE_QUALIFIER("state-qualifier"),
    SUBID("xid"),
    SYSTEM_ATTRIBUTES("gs4tr:system-attributes"),
    TARGETENCODING("gs4tr:target-encoding"),
    TARGETEOL("gs4tr:target-eol"),
    TARGET_LOCALE("target-language"),
    TIMESTAMP("timestamp"),
    TOOL_ID("tool-id"),
    TOOL_NAME("tool-name"),
    TOOL_VERSION("tool-version"),
    TOTAL_HIDDEN_SEGMENT_COUNT("gs4tr:total-hidden-segment-count"),
    TOTAL_HIDDEN_SEGMENT_WORDCOUNT("gs4tr:total-hidden-segment-wordcount"),
    TOTAL_SEGMENT_COUNT("gs4tr:total-segment-count"),
    TOTAL_TRANSLATED_HIDDEN_SEGMENT_COUNT("gs4tr:total-translated-hidden-segment-count"),
    TRANSLATE("translate"),
    TRANSLATED_SEGMENT_COUNT("gs4tr:translated-segment-count"),
    UNCONFIRMED("gs4tr:unconfirmed"),
    USER_ATTRIBUTES("gs4tr:user-attributes"),
    UUID("gs4tr:uuid"),
    VERSION("version"),
    WORDCOUNT("gs4tr:wordcount"),
    XLIFF_MODULE_VERSION("gs4tr:xliff-module-version");

    private final String _attribute;

    XliffAttribute(String attribute) {
        _attribute = attribute;
    }

    public String attribute() {
        return _attribute;
    }

    /**
     * Returning the attribute name instead of the constant name lets a constant go straight into
     * string building, e.g. "" + STATE gives "state", and into String.format with %s.
     */
    @Override
    public String toString() {
        return _attribute;
    }
}
