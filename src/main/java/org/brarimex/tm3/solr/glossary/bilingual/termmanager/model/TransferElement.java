/*
 * Defines a fixed set of named transfer keys; each constant's constructor stores one string, and
 * getValue() returns that string unchanged.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

/**
 * getValue() holds the camel-case parameter name, but ServletUtils.writeServerInfo sends name()
 * instead, so both spellings are in use. Values are case-sensitive.
 */
public enum TransferElement {

	AFTER_DATE("afterDate"),
	BLACKLIST_TERMS_COUNT("blacklistTermsCount"),
	CASE_DIFF_FUZZY("markCaseDiffFuzzy"),
	CASE_SENSITIVE("caseSensitive"),
	ENABLED("enabled"),
	EXACT_MATCH("exactMatch"),
	EXPORT_ALL_DESCRIPTIONS("exportAllDescriptions"),
	EXPORT_FORBIDDEN_TERMS("exportForbiddenTerms"),
	EXPORT_FORMAT("exportFormat"),
	INCLUDE_FUZZY("includeFuzzy"),
	LOCALES("locales"),
	/**
	 * This is the only value here that begins with a capital letter, so it must be matched exactly
	 * as written.
	 */
	MATCH_LOCATION("MatchLocation"),
	MAX_RESULTS("maxResults"),
	OFFSET("offset"),
	PASSWORD("password"),
	PROJECT("project"),
	PROJECT_INFO("projectInfo"),
	PROJECT_SHORT_CODE("projectShortcode"),
	PROJECT_TICKET("projectTicket"),
	SEGMENT("segment"),
	SEGMENTS("segments"),
	SHORT_CODE("shortCode"),
	SOURCE_DESCRIPTION("sourceDescription"),
	SOURCE_LOCALE("sourceLocale"),
	SOURCE_LOCALES("sourceLocales"),
	SOURCE_TERM("sourceTerm"),
	TARGET_DESCRIPTION("targetDescription"),
	TARGET_LOCALE("targetLocale"),
	TARGET_LOCALES("targetLocales"),
	TARGET_TERM("targetTerm"),
	TEXT("text"),
	TICKET("ticket"),
	USER_ID("userId"),
	USERNAME("username"),
	VERSION("version");

	/**
	 * Assigned only by the constructor and never written again in this enum, so each constant's
	 * value stays fixed after class initialization.
	 */
	private String _value;

	private TransferElement(String value) {
		_value = value;
	}

	public String getValue() {
		return _value;
	}

}
