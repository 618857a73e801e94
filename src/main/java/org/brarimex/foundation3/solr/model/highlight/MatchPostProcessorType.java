package org.brarimex.foundation3.solr.model.highlight;

/**
 * The match post-processor kinds MatchPostProcessor.newInstance creates.
 */
public enum MatchPostProcessorType {
	CONCORDANCE, SUBDOCUMENT
}
