/*
 * Holds the string constants shared by the legacy TMS HTTP connector classes. They fall into three
 * groups: field names of stored translation-unit documents, which LegacyTmsSearchDocument binds
 * its fields to; paths and keys for the connect and disconnect requests; and keys that
 * LegacyTmsHttpConnector reads back from the connect response map. Nothing here is computed, so
 * renaming a value changes what is sent to the server or read from it.
 */
package org.brarimex.tm3.httpconnector.tms.legacy;

/**
 * Constants for {@link LegacyTmsHttpConnector}.
 * 
 */
public class LegacyTmsConnectorConstants {

	// fields suffixes
	public static final String SOURCE_CHECKSUM = "SOURCE_STRING_INDEX";
	public static final String SOURCE_PREFIX = "SOURCE";
	public static final String TARGET_PREFIX = "TARGET";
	public static final String NGRAM_SUFFIX = "NGRAM_INDEX";
	public static final String SORT_SUFFIX = "STRING_SORT";
	public static final String TU_SINGLE_SUFFIX = "TU_SINGLE_INDEX";
	public static final String TU_FULL_SUFFIX = "TU_FULL_INDEX";
	public static final String SUB_SUFFIX = "SUB_INDEX";
	public static final String SOURCE_TU_LENGTH = "SOURCE_TU_LENGTH";

	public static final String CREATION_USER = "CREATION_USER_STRING";
	public static final String MODIFICATION_USER = "MODIFICATION_USER_STRING";
	public static final String CREATION_DATE = "CREATION_DATE_LONG";
	public static final String MODIFICATION_DATE = "MODIFICATION_DATE_LONG";

	public static final String ID = "_id_";
	public static final String REVISION_FIELD = "_revision_";
	public static final String PREVIOUS_MD5_CHECKSUM = "PREVIOUS_MD5_CHECKSUM_STRING";
	public static final String NEXT_MD5_CHECKSUM = "NEXT_MD5_CHECKSUM_STRING";
	public static final String SOURCE = "SOURCE_STRING_STORE";
	public static final String TARGET = "TARGET_STRING_STORE";
	public static final String WORKGROUP = "WORKGROUP_STRING";
	public static final String ATTRIBUTES_STORED = "ATTRIBUTE_STRING_STORE";
	public static final String ATTRIBUTES_INDEX = "ATTRIBUTE_STRING_INDEX_MULTI";
	public static final String CLEANUP_COUNTER = "CLEANUP_COUNTER_INT";

	/**
	 * Lists ten stored field names: the two checksums, source, target, stored attributes,
	 * workgroup, and the creation and modification user and date. Unlike STANDARD_RETURN_SET
	 * below, it leaves out ID and CLEANUP_COUNTER.
	 */
	public static final String[] HISTORY_FIELDS_SET = { PREVIOUS_MD5_CHECKSUM, NEXT_MD5_CHECKSUM, SOURCE, TARGET,
	                                                    ATTRIBUTES_STORED, WORKGROUP, MODIFICATION_DATE, MODIFICATION_USER,
	                                                    CREATION_USER, CREATION_DATE };

	/**
	 * Lists twelve field names: ID, CLEANUP_COUNTER and the ten history fields. REVISION_FIELD is
	 * not among them, although LegacyTmsSearchDocument maps it, so a request limited to this set
	 * leaves the revision unset.
	 */
	public static final String[] STANDARD_RETURN_SET = { ID, SOURCE, TARGET, PREVIOUS_MD5_CHECKSUM, NEXT_MD5_CHECKSUM,
	                                                     MODIFICATION_USER, MODIFICATION_DATE, CREATION_USER,
	                                                     CREATION_DATE, WORKGROUP, ATTRIBUTES_STORED, CLEANUP_COUNTER };

	public static final String DEFAULT_FIELD_VALUE = "%%%";

	public static final String PUBLIC_WORKGROUP = "###";

	public static final String TM_UPDATE_CHAIN = "tmUpdateChain"; //$NON-NLS-1$

	public static final String CORE = "core"; //$NON-NLS-1$

	/**
	 * createConnectBaseRequest sets this path, and disconnectInternal sets DISCONNECT_PATH.
	 */
	public static final String CONNECT_PATH = "/connect"; //$NON-NLS-1$

	public static final String DISCONNECT_PATH = "/disconnect"; //$NON-NLS-1$

	/**
	 * makeServerInfoFromResponse looks up this key and the next five in the map built from the
	 * connect response.
	 */
	public static final String SOURCE_LOCALE_PARAM = "tm.source"; //$NON-NLS-1$

	public static final String TARGET_LOCALE_PARAM = "tm.target"; //$NON-NLS-1$

	public static final String VERSION_PARAM = "tm.version"; //$NON-NLS-1$

	public static final String READ_ONLY_PARAM = "tm.readonly"; //$NON-NLS-1$

	public static final String ATTRIBUTES_PARAM = "tm.attributes"; //$NON-NLS-1$

	public static final String CONTEXT_MODE_PARAM = "tm.context"; //$NON-NLS-1$

	/**
	 * The connector reads the ticket from the connect response under this key, but sends it on
	 * disconnect under SECURITY_TICKET_KEY, a different key.
	 */
	public static final String SECURITY_TICKET_PARAM = "tm.key"; //$NON-NLS-1$

	/**
	 * createConnectBaseRequest sends the user, password, location and comment on the connect
	 * request under this key and the next three.
	 */
	public static final String USER_NAME_KEY = "tm.user"; //$NON-NLS-1$

	public static final String PASSWORD_NAME_KEY = "tm.pass"; //$NON-NLS-1$

	public static final String TM_LOCATION_NAME_KEY = "tm.location"; //$NON-NLS-1$

	public static final String TM_SESSION_COMMENT_KEY = "tm.comment"; //$NON-NLS-1$

	public static final String SECURITY_TICKET_KEY = "tm.st"; //$NON-NLS-1$
	public static final String STRICT_WORKGROUP_KEY = "tm.sw"; //$NON-NLS-1$

	public static final String SEGMENT_USER_NAME_KEY = "tm.un"; //$NON-NLS-1$

	/**
	 * connectInternal throws unless the response value under this key parses as true.
	 */
	public static final String EXISTS_RESPONSE = "exists"; //$NON-NLS-1$

	public static final String SOURCE_STRING_LENGTH_V100 = "SOURCE_LENGTH_INT_INDEX";

	public static final String TU_SUFFIX_V100 = "TU_INDEX";

	public static final String V1_00 = "v1.00"; //$NON-NLS-1$

	public static final String ADD_REVISION_COMMAND = "add"; //$NON-NLS-1$

	public static final String SKIP_COMMAND = "skip"; //$NON-NLS-1$
}
