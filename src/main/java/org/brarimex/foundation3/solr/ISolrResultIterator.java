package org.brarimex.foundation3.solr;

import java.util.Iterator;

import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * Iterates a search page by page; each element is one response page.
 */
public interface ISolrResultIterator extends Iterator<QueryResponse>, Iterable<QueryResponse> {

	long getTotalResult();

	/**
	 * Rewinds to the first page.
	 */
	void reset();
}
