package org.brarimex.tm3.httpconnector.servlet.legacy;

/**
 * Enum for transfer elements
 */
public enum TransferElement {
	/**
	 * TM sorting transfer element
	 */
	ASCENDING,

	/**
	 * Attribute
	 */
	ATTRIBUTES,

	/**
	 * TM case sensitivity transfer element
	 */
	CASE_SENSITIVE,

	/**
	 * Cleanup
	 */
	CLEANUP_ALLOWED,

	/**
	 * Commited transfer element
	 */
	COMMITED,

	/**
	 * Document
	 */
	DOCUMENT,

	/**
	 * Error message
	 */
	ERROR_MESSAGES,

	/**
	 * Filter
	 */
	FILTER,

	/**
	 * Import ID
	 */
	IMPORT_ID,

	/**
	 * Location
	 */
	LOCATION,

	/**
	 * Match all terms
	 */
	MATCH_ALL_TERMS,

	/**
	 * Match whole words
	 */
	MATCH_WHOLE_WORDS,

	/**
	 * Min token matching
	 */
	MIN_TOKENS_MATCHING,

	/**
	 * Result header
	 */
	NUM_RESULTS,

	/**
	 * Offset header
	 */
	OFFSET,

	/**
	 * Pass
	 */
	PASS,

	/**
	 * Process
	 */
	PROCESS,

	/**
	 * Query
	 */
	QUERY,

	/**
	 * Read-only
	 */
	READ_ONLY,

	/**
	 * Score threshold
	 */
	SCORE_THRESHOLD,

	/**
	 * Search depth
	 */
	SEARCH_DEPTH,

	/**
	 * Session comment
	 */
	SESSION_COMMENT,

	/**
	 * Field
	 */
	TM_FIELD,

	/**
	 * TM location
	 */
	TM_LOCATION,

	/**
	 * Update option
	 */
	UPDATE_OPTION,

	/**
	 * User
	 */
	USER,

	/**
	 * User ID
	 */
	USER_ID,

	/**
	 * Version
	 */
	VERSION,

	/**
	 * Error code
	 */
	ERROR_CODE,

	/**
	 * Error message
	 */
	ERROR_MESSAGE,

	/**
	 * Header
	 */
	HEADER,

	/**
	 * Name
	 */
	NAME,

	/**
	 * Project short code
	 */
	PROJECT_SHORT_CODE,

	/**
	 * Repository type
	 */
	REPOSITORY_TYPE,

	/**
	 * Repository version
	 */
	REPOSITORY_VERSION,

	/**
	 * TM short code
	 */
	SHORT_CODE,

	/**
	 * Source locale.
	 */
	SOURCE_LOCALE,

	/**
	 * Target locale.
	 */
	TARGET_LOCALE,

	/**
	 * Workgroup
	 */
	WORKGROUP,

	/**
	 * Revision
	 */
	REVISION
}
