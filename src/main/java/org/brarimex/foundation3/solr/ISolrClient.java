package org.brarimex.foundation3.solr;

import java.io.Closeable;

import org.apache.solr.client.solrj.SolrClient;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.AddResponse;
import org.brarimex.foundation3.solr.model.client.BaseRequest;
import org.brarimex.foundation3.solr.model.client.BaseResponse;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.DeleteResponse;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.model.client.SearchResponse;

/**
 * Runs the request types of this package against one SolrJ client. Each request carries its
 * collection; failures are thrown unchecked, with the Solr exception in the cause chain.
 */
public interface ISolrClient extends Closeable {

	AddResponse add(AddRequest request);

	SolrClient client();

	@Override
	void close();

	DeleteResponse delete(DeleteRequest request);

	/**
	 * Pages through all results of the request with a cursor.
	 */
	ISolrResultIterator iterator(SearchRequest request);

	BaseResponse request(BaseRequest request);

	SearchResponse search(SearchRequest request);
}
