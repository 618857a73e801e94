/*
 * Plugs TM field rules into the history processor: a field is saved into history and restored from
 * it when it is in HISTORY_FIELDS_SET or its name ends with STRING_STORE_SORT, the suffix of the
 * locale-specific stored source and target text. Both checks use the same rule, so whatever is
 * saved can be reverted.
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

public class TmHistoryUpdateProcessorFactory extends UpdateRequestProcessorFactory {
	/**
	 * Built once when the class loads; lookups are hash-based.
	 */
	private static final Set<String> HISTORY_SET = new HashSet<String>(
			Arrays.asList(SolrTmFieldConstants.HISTORY_FIELDS_SET));

	@Override
	public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp,
			UpdateRequestProcessor next) {
		return new HistoryUpdateProcessor(next) {
			@Override
			protected boolean shouldAddToHistoryField(String fieldName) {
				return (HISTORY_SET.contains(fieldName) || fieldName.endsWith("STRING_STORE_SORT"));
			}

			@Override
			protected boolean shouldRevertFromHistoryField(String fieldName) {
				return (HISTORY_SET.contains(fieldName) || fieldName.endsWith("STRING_STORE_SORT"));
			}
		};
	}
}
