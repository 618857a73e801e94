/*
 * Creates a new TmPredistributeUpdateProcessor per request, which fills workgroup, subcollection,
 * locale and modification fields and a deterministic _id_ from request parameters.
 */
package org.brarimex.tm3.solr.tm.plugin;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

public class TmPredistributeUpdateProcessorFactory extends UpdateRequestProcessorFactory {
    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp,
            UpdateRequestProcessor next) {
        return new TmPredistributeUpdateProcessor(req, rsp, next);
    }
}
