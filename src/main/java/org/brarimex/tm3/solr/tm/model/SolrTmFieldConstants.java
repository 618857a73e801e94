/*
 * Defines the Solr field names, wildcard patterns and sort settings that the TM document beans
 * bind to and query with. The search and update documents use these names in their @Field
 * annotations. Suffix constants combine with prefixes into patterns: SOURCE_PREFIX + "*" +
 * SORT_STORE_SUFFIX gives SOURCE*STRING_STORE_SORT. Two arrays list the fields to return for a
 * normal read and for a history read.
 */
package org.brarimex.tm3.solr.tm.model;

public class SolrTmFieldConstants {

    public static final String ATTRIBUTES_INDEX = "ATTRIBUTE_STRING_INDEX_MULTI";

    public static final String ATTRIBUTES_STORED = "ATTRIBUTE_STRING_STORE";

    public static final String CLEANUP_COUNTER = "CLEANUP_COUNTER_INT";

    public static final String CREATION_DATE = "CREATION_DATE_LONG";

    public static final String CREATION_USER = "CREATION_USER_STRING";

    public static final String DEFAULT_FIELD_VALUE = "%%%";

    public static final String GROUP_FIELD = "GROUP_UUID_FIELD";

    public static final String ID = "_id_";

    public static final String MODIFICATION_DATE = "MODIFICATION_DATE_LONG";

    public static final String MODIFICATION_USER = "MODIFICATION_USER_STRING";

    public static final String NEXT_MD5_CHECKSUM = "NEXT_MD5_CHECKSUM_STRING";

    public static final String NGRAM_SUFFIX = "NGRAM_INDEX";

    public static final String PREVIOUS_MD5_CHECKSUM = "PREVIOUS_MD5_CHECKSUM_STRING";

    public static final String REVISION = "_revision_";

    public static final String SESSION = "_session_";

    /**
     * This evaluates to "score desc,MODIFICATION_DATE_LONG desc". Entries within a group rank by
     * score, and among equal scores the most recently modified comes first. It pairs with
     * SOLR_GROUP_SORT_KEY, which holds Solr's group.sort parameter name.
     */
    public static final String SOLR_GROUP_SORT_CLAUSES = "score desc" + "," + MODIFICATION_DATE + " desc";

    public static final String SOLR_GROUP_SORT_KEY = "group.sort";

    public static final String SORT_STORE_SUFFIX = "STRING_STORE_SORT";

    /**
     * SOURCE and TARGET are the single stored fields that the update document writes. The search
     * document reads source and target back through the SOURCE or TARGET prefix joined to the
     * sort-store suffix by a wildcard.
     */
    public static final String SOURCE = "SOURCE_STRING_STORE";

    public static final String SOURCE_CHECKSUM = "SOURCE_STRING_INDEX";

    public static final String SOURCE_LANGUAGE_INTERNAL = "SL_INTERNAL";

    public static final String SOURCE_PREFIX = "SOURCE";

    public static final String SOURCE_STORED_VALUES = "SOURCE_STORED_VALUES";

    public static final String SOURCE_TU_LENGTH = "SOURCE_TU_LENGTH";

    public static final String SOURCE_WITHOUT_TAG_ID_RID = "SOURCE_WITHOUT_TAG_ID_RID_STRING";

    public static final String SUBCOLLECTION_ID = "SUBCOLLECTION_ID_STRING";

    public static final String SUB_SUFFIX = "SUB_INDEX";

    public static final String TARGET = "TARGET_STRING_STORE";

    public static final String TARGET_LANGUAGE_INTERNAL = "TL_INTERNAL";

    public static final String TARGET_PREFIX = "TARGET";

    public static final String TU_FULL_SUFFIX = "TU_FULL_INDEX";

    public static final String TU_SINGLE_SUFFIX = "TU_SINGLE_INDEX";

    public static final String WORKGROUP = "WORKGROUP_STRING";

    /**
     * There are nine entries. The "*STRING_STORE_SORT" entry is a wildcard that matches every
     * field name ending in that suffix, such as the source and target sort-store fields. Compared
     * with STANDARD_RETURN_SET, this set lacks ID and CLEANUP_COUNTER.
     */
    public static final String[] HISTORY_FIELDS_SET = {
                                                       PREVIOUS_MD5_CHECKSUM,
                                                       NEXT_MD5_CHECKSUM,
                                                       "*" + SORT_STORE_SUFFIX,
                                                       ATTRIBUTES_STORED,
                                                       WORKGROUP,
                                                       MODIFICATION_DATE,
                                                       MODIFICATION_USER,
                                                       CREATION_USER,
                                                       CREATION_DATE };

    /**
     * There are eleven entries: the nine history fields plus ID and CLEANUP_COUNTER, in a
     * different order.
     */
    public static final String[] STANDARD_RETURN_SET = { ID,
                                                        "*" + SORT_STORE_SUFFIX,
                                                        PREVIOUS_MD5_CHECKSUM,
                                                        NEXT_MD5_CHECKSUM,
                                                        MODIFICATION_USER,
                                                        MODIFICATION_DATE,
                                                        CREATION_USER,
                                                        CREATION_DATE,
                                                        WORKGROUP,
                                                        ATTRIBUTES_STORED,
                                                        CLEANUP_COUNTER };

}
