/*
 * Holds the Solr field names of the blacklist collection. Some are complete names for the id,
 * text, suggestion, user, date and language fields. Others are prefixes and suffixes that are
 * joined into dynamic field names.
 */
package org.brarimex.tm3.solr.blacklist.model;

/**
 * Constants for Solr field names in Solr index collection
 */
public class SolrBlacklistFieldConstants {
	public static final String ID = "_id_";//$NON-NLS-1$

	public static final String TEXT = "TEXT_STRING_STORE";//$NON-NLS-1$

	public static final String SUGGESTION = "SUGGESTION_STRING_STORE_MULTI";//$NON-NLS-1$

	/**
	 * The prefixes are joined with the suffixes below; for example, the search document binds TEXT
	 * + "*" + STRING_BASIC_SORT as one wildcard field.
	 */
	public static final String TEXT_PREFIX = "TEXT";//$NON-NLS-1$

	public static final String SUGGESTION_PREFIX = "SUGGESTION";//$NON-NLS-1$

	public static final String NGRAM_SUFFIX = "NGRAM_INDEX";//$NON-NLS-1$

	public static final String STORE_SORT_SUFFIX = "STRING_BASIC_SORT";//$NON-NLS-1$

	public static final String SUB_SUFFIX = "SUB_INDEX";//$NON-NLS-1$

	public static final String SUB_FUZZY_SUFFIX = "SUB-STEMMED_INDEX";//$NON-NLS-1$

	public static final String NGRAM_MULTI_SUFFIX = "NGRAM_INDEX_MULTI";//$NON-NLS-1$

	public static final String TEXT_CHECKSUM = "TEXT_STRING_INDEX";//$NON-NLS-1$

	public static final String CREATION_USER = "CREATION_USER_STRING";//$NON-NLS-1$

	public static final String MODIFICATION_USER = "MODIFICATION_USER_STRING";//$NON-NLS-1$

	/**
	 * Both date fields hold Long values, matching the Long fields they bind to in the search
	 * document.
	 */
	public static final String CREATION_DATE = "CREATION_DATE_LONG";//$NON-NLS-1$

	public static final String MODIFICATION_DATE = "MODIFICATION_DATE_LONG";//$NON-NLS-1$

	public static final String LANGUAGE_INTERNAL = "LANGUAGE_INTERNAL";//$NON-NLS-1$
}
