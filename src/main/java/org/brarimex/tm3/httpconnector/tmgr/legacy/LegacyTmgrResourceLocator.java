/*
 * Names each operation of the legacy glossary server and holds its path string, which getValue
 * returns. Callers pass a constant to LegacyTmgrHttpUtils.getConnection together with the
 * connected URL.
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

public enum LegacyTmgrResourceLocator {
	ADD_TERM("/addTerm"), //$NON-NLS-1$
	BATCH_SEGMENT_TERMS_SEARCH("/batchSegmentTermsSearch"), //$NON-NLS-1$
	CONCORDANCE_SEARCH("/concordanceSearch"), //$NON-NLS-1$
	CONNECT("/connect"), //$NON-NLS-1$
	DETAILED_EXPORT("/rest/detailedExport"), //$NON-NLS-1$
	DISCONNECT("/disconnect"), //$NON-NLS-1$
	GLOSSARY_SERVER("/glossary"), //$NON-NLS-1$
	LOGIN("/rest/login"), //$NON-NLS-1$
	LOGOUT("/rest/logout"), //$NON-NLS-1$
	PROJECT_BY_SHORT_CODE("/rest/projectByShortcode"), //$NON-NLS-1$
	SEARCH_SEGMENT_BLACKLIST_TERMS("/searchSegmentBlacklistTerms"), //$NON-NLS-1$
	SEARCH_SEGMENT_TERMS("/searchSegmentTerms"), //$NON-NLS-1$
	USER_PROJECTS("/rest/userProjects"); //$NON-NLS-1$

	/**
	 * Set once per constant by the constructor and returned unchanged by getValue.
	 */
	private String _value;

	private LegacyTmgrResourceLocator(String value) {
		_value = value;
	}

	public String getValue() {
		return _value;
	}

}
