package org.brarimex.foundation3.solr.binder;

import java.util.List;

import org.apache.solr.client.solrj.beans.Field;
import org.apache.solr.common.SolrInputDocument;

/**
 * Binds the history documents the "[history]" transformer adds to a result.
 */
public class HistoryInternal {

	@Field("[history]")
	private List<SolrInputDocument> _history;

	public List<SolrInputDocument> getHistory() {
		return _history;
	}
}
