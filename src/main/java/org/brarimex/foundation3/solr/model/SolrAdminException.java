package org.brarimex.foundation3.solr.model;

/**
 * Failure of an administrative operation of the embedded client; the action tells which one.
 */
public class SolrAdminException extends RuntimeException {

	private static final long serialVersionUID = -3327546012316735810L;

	private final AdminAction _action;

	public SolrAdminException(String message, Throwable cause, AdminAction action) {
		super(message, cause);
		_action = action;
	}

	public AdminAction getAction() {
		return _action;
	}
}
