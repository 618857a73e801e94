/*
 * Builds a history-keeping update processor for each request. Its two field predicates share one
 * rule: a field takes part in both adding to and reverting from history when its name is in the
 * constant history set or ends with STRING_STORE_SORT, which matches by suffix and not only the
 * listed names.
 */
package org.brarimex.tm3.solr.tm.plugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;
import org.brarimex.foundation3.solr.history.HistoryUpdateProcessor;
import org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants;

public class TmHistoryUpdateProcessorFactory extends
                                            UpdateRequestProcessorFactory {

    /**
     * Built once from the constant array; the set drops duplicates and gives constant-time lookups
     * for both predicates.
     */
    private static final Set<String> HISTORY_SET = new HashSet<String>(Arrays.asList(SolrTmFieldConstants.HISTORY_FIELDS_SET));

    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req,
                                              SolrQueryResponse rsp,
                                              UpdateRequestProcessor next) {
        return new HistoryUpdateProcessor(next) {

            @Override
            protected boolean shouldAddToHistoryField(String fieldName) {
                return HISTORY_SET.contains(fieldName) ||
                       fieldName.endsWith("STRING_STORE_SORT");
            }

            @Override
            protected boolean
                    shouldRevertFromHistoryField(String fieldName) {
                return HISTORY_SET.contains(fieldName) ||
                       fieldName.endsWith("STRING_STORE_SORT");
            }

        };
    }
}
