package org.brarimex.tm3.solr.blacklist.model;

/**
 * List of supported protocols for url fields
 */
public enum BlacklistUrlProtocol {
	LOCAL("file://"), //$NON-NLS-1$
	TMGR("tmgr://"), //$NON-NLS-1$
	TMGRS("tmgrs://"); //$NON-NLS-1$

	private String _protocol;

	BlacklistUrlProtocol(String protocol) {
		_protocol = protocol;
	}

	public String getProtocol() {
		return _protocol;
	}
}
