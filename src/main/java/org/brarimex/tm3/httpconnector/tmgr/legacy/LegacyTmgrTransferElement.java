/*
 * Maps each constant to a fixed wire key, which getValue returns. The key is not derived from the
 * constant name: CASE_DIFF_FUZZY carries "markCaseDiffFuzzy" and MATCH_LOCATION carries
 * "MatchLocation". Callers building or reading messages must therefore use getValue rather than
 * name().
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

public enum LegacyTmgrTransferElement {
	CASE_DIFF_FUZZY("markCaseDiffFuzzy"), CASE_SENSITIVE("caseSensitive"), ENABLED("enabled"),
	EXACT_MATCH("exactMatch"), EXPORT_ALL_DESCRIPTIONS("exportAllDescriptions"), INCLUDE_FUZZY("includeFuzzy"),
	LOCALES("locales"), MATCH_LOCATION("MatchLocation"), MAX_RESULTS("maxResults"), OFFSET("offset"),
	PASSWORD("password"), PROJECT("project"), PROJECT_SHORT_CODE("projectShortcode"), SEGMENT("segment"),
	SEGMENTS("segments"), SHORT_CODE("shortCode"), SOURCE_DESCRIPTION("sourceDescription"),
	SOURCE_LOCALE("sourceLocale"), SOURCE_LOCALES("sourceLocales"), SOURCE_TERM("sourceTerm"),
	TARGET_DESCRIPTION("targetDescription"), TARGET_LOCALE("targetLocale"), TARGET_LOCALES("targetLocales"),
	TARGET_TERM("targetTerm"), TEXT("text"), USER_ID("userId"), USERNAME("username"), VERSION("version");

	/**
	 * Set once by the constructor, so each constant keeps the same key for the life of the
	 * program.
	 */
	private String _value;

	LegacyTmgrTransferElement(String value) {
		_value = value;
	}

	public String getValue() {
		return _value;
	}
}
