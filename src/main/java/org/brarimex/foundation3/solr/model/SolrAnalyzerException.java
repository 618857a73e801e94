package org.brarimex.foundation3.solr.model;

/**
 * Failure while building or running an analysis chain.
 */
public class SolrAnalyzerException extends RuntimeException {

	private static final long serialVersionUID = 2811503935436366409L;

	public SolrAnalyzerException(String message) {
		super(message);
	}

	public SolrAnalyzerException(String message, Throwable cause) {
		super(message, cause);
	}
}
