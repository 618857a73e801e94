/*
 * Unchecked exception carrying the message and underlying cause of a failed match post-processing
 * step.
 */
package org.brarimex.foundation3.solr.model;

/**
 * Failure while post-processing (highlighting) a match.
 */
public class MatchPostProcessorException extends RuntimeException {

	private static final long serialVersionUID = -4655018315432870122L;

	public MatchPostProcessorException(String message, Throwable cause) {
		super(message, cause);
	}
}
