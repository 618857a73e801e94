/*
 * Pairs each content type constant with its MIME string, which getValue returns.
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

public enum LegacyTmgrContentType {
	APPLICATION_WWW_FORM("application/x-www-form-urlencoded"), TEXT_PLAIN("text/plain"); //$NON-NLS-1$ //$NON-NLS-1$

	private String _value;

	private LegacyTmgrContentType(String value) {
		_value = value;
	}

	public String getValue() {
		return _value;
	}
}
