/*
 * Builds a new `GlossaryPreDistributeUpdateProcessor` for each update request, passing it the
 * request, the response and the next processor in the chain.
 */
package org.brarimex.tm3.solr.glossary.bilingual.plugin;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

public class GlossaryPreDistributeUpdateProcessorFactory extends UpdateRequestProcessorFactory {

	@Override
	public UpdateRequestProcessor getInstance(
			final SolrQueryRequest request, final SolrQueryResponse response, final UpdateRequestProcessor next) {
		return new GlossaryPreDistributeUpdateProcessor(request, response, next);
	}

}
