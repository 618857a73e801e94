/*
 * Maps each typed add, delete, search or generic request onto the SolrJ request it wraps. It runs
 * that request through the subclass's client() against the collection the request names, then
 * casts the SolrJ response back to the typed response. Every sending path goes through process, so
 * failures leave only as unchecked exceptions.
 */
package org.brarimex.foundation3.solr.impl;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrResponse;
import org.apache.solr.common.SolrException;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.ISolrResultIterator;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.AddResponse;
import org.brarimex.foundation3.solr.model.client.BaseRequest;
import org.brarimex.foundation3.solr.model.client.BaseResponse;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.DeleteResponse;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.model.client.SearchResponse;

/**
 * Sends each request through the SolrJ client of the subclass, to the collection the request
 * names. The response types come from the requests themselves.
 */
public abstract class AbstractSolrClient implements ISolrClient {

	@Override
	public AddResponse add(AddRequest request) {
		// The cast holds only when the wrapped request produces an AddResponse; any other response
		// type raises ClassCastException.
		return (AddResponse) process(request.getInternal(), request.getCollection());
	}

	@Override
	public DeleteResponse delete(DeleteRequest request) {
		return (DeleteResponse) process(request.getInternal(), request.getCollection());
	}

	@Override
	public ISolrResultIterator iterator(SearchRequest request) {
		// No request is sent here; the iterator is handed the request and this client.
		return new SolrIterator(request, this);
	}

	@Override
	public BaseResponse request(BaseRequest request) {
		return (BaseResponse) process(request.getInternal(), request.getCollection());
	}

	@Override
	public SearchResponse search(SearchRequest request) {
		return (SearchResponse) process(request.getInternal(), request.getCollection());
	}

	/**
	 * Runtime exceptions, Solr's own among them, pass unchanged; checked ones are wrapped.
	 */
	private SolrResponse process(SolrRequest<?> request, String collection) {
		try {
			// client() is called on every request, so the subclass decides which SolrJ client
			// serves each one.
			return request.process(client(), collection);
		} catch (RuntimeException e) {
			// This catch comes first so that the broader catch below does not wrap unchecked
			// exceptions.
			throw e;
		} catch (Exception e) {
			// Checked failures such as IOException or SolrServerException become a SolrException
			// with SERVER_ERROR (code 500), keeping their message and cause.
			throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, e.getMessage(), e);
		}
	}
}
