/*
 * Hands Solr a new BlacklistPreDistributeUpdateProcessor for each getInstance call, passing on the
 * request, the response and the next processor in the chain.
 */
package org.brarimex.tm3.solr.blacklist.plugin;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

public class BlacklistPreDistributeUpdateProcessorFactory
        extends UpdateRequestProcessorFactory {

    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req,
            SolrQueryResponse rsp, UpdateRequestProcessor next) {

        return new BlacklistPreDistributeUpdateProcessor(req, rsp, next);
    }
}
