/*
 * Base type of the batch failure exceptions; TmMultiException.throwRealException picks instances
 * out of an aggregate to rethrow.
 */
package org.brarimex.tm3.api;

/**
 * Update exception base class
 */
public class TmUpdateException extends TmException {

	private static final long serialVersionUID = 4489825L;

	public TmUpdateException(String message) {
		super(message);
	}

	public TmUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
