/*
 * Hands Solr a new BlacklistAdditionalFieldsUpdateProcessor for each getInstance call, chaining it
 * to the next processor; the request and response are not passed on.
 */
package org.brarimex.tm3.solr.blacklist.plugin;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

public class BlacklistAdditionalFieldsUpdateProcessorFactory
        extends UpdateRequestProcessorFactory {

    @Override
    public UpdateRequestProcessor getInstance(final SolrQueryRequest req,
            SolrQueryResponse rsp, final UpdateRequestProcessor next) {

        return new BlacklistAdditionalFieldsUpdateProcessor(next);
    }

}
