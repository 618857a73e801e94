package org.brarimex.foundation3.solr;

import org.brarimex.foundation3.solr.model.highlight.MatchPostProcessorContext;

/**
 * Finds where a query occurs in a match text: set the match and the query, then process fills the
 * context with the tagged ranges.
 */
public interface IMatchPostProcessor {

	IMatchPostProcessor match(String text);

	IMatchPostProcessor process(MatchPostProcessorContext context);

	IMatchPostProcessor query(String text);
}
