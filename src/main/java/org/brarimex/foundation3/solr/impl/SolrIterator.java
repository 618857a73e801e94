/*
 * Pages through Solr search results with cursor marks and returns one QueryResponse per page. The
 * constructor works on a copy of the request that has sorting suited to cursors. hasNext, next and
 * getTotalResult share the _cursor, _buffered, _done and _total state and call progress lazily.
 * progress sends the request with the current cursor, buffers the response and moves the cursor
 * forward. iterator() calls reset, so each for-each loop starts again from the first page.
 * Iteration ends when Solr returns the same cursor mark it was sent, or no mark at all.
 */
package org.brarimex.foundation3.solr.impl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.ISolrResultIterator;
import org.brarimex.foundation3.solr.model.client.SearchRequest;

class SolrIterator implements ISolrResultIterator {

	private final SearchRequest _request;

	private ISolrClient _client;

	private boolean _done;

	private String _cursor;

	private QueryResponse _buffered;

	private Long _total;

	SolrIterator(SearchRequest request, ISolrClient client) {
		_request = processQueryForSolrResultIterator(request);
		_client = client;
		reset();
	}

	@Override
	public long getTotalResult() {
		// The total comes from the fetched pages and is kept after exhaustion.
		if (_total == null) {
			if (_done) {
				return 0;
			} else {
				// This fetches the first page when nothing has been fetched yet. The page is also
				// buffered, so a later hasNext or next does not send a second request.
				progress();
			}
			return getTotalResult();
		}

		return _total;
	}

	@Override
	public boolean hasNext() {
		if (_buffered == null) {
			if (_done) {
				return false;
			} else {
				progress();
				// The recursion ends because progress either buffers a page or sets _done.
				return hasNext();
			}
		}
		return true;
	}

	@Override
	public Iterator<QueryResponse> iterator() {
		reset();
		return this;
	}

	@Override
	public QueryResponse next() {
		if (_buffered == null) {
			if (_done) {
				return null;
			} else {
				progress();
				return next();
			}
		}
		// The buffered page is cleared after it is handed out, so the next call fetches the
		// following page.
		final QueryResponse temp = _buffered;
		_buffered = null;

		return temp;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();

	}

	@Override
	public void reset() {
		// "*" is Solr's cursor mark for the start of a result set.
		_cursor = "*";
		_total = null;
		_buffered = null;
		_done = false;
	}

	private void progress() {
		if (_done) {
			return;
		}
		_request.set("cursorMark", _cursor);
		QueryResponse rsp = _client.search(_request);

		String nextCursorMark = rsp.getNextCursorMark();

		// An unchanged cursor mark means Solr has nothing more. That response is not buffered, but
		// its numFound is still kept for getTotalResult.
		if (_cursor.equals(nextCursorMark)) {
			_done = true;
			_total = rsp.getResults().getNumFound();
			_buffered = null;
			return;
		} else {
			_total = rsp.getResults().getNumFound();
			_buffered = rsp;
			_cursor = nextCursorMark;
		}

		// A null next mark still lets the page just buffered be returned, but no further request
		// is made.
		if (_cursor == null) {
			_done = true;
		}
	}

	protected SearchRequest getRequest() {
		return _request;
	}

	/**
	 * Works on a copy, so the caller's request keeps its start and sorts. Example: a request with
	 * no sorts ends up sorted by score desc, then _id_ asc. A request already sorted on _id_ is
	 * returned with no tiebreak added.
	 */
	protected SearchRequest processQueryForSolrResultIterator(SearchRequest request) {
		request = deepCopy(request);
		// Cursor cannot be used with start
		request.remove("start");
		List<SolrQuery.SortClause> sorts = request.getSorts();
		if (CollectionUtils.isEmpty(sorts)) {
			// Cursor needs sort parameter - first by score and then by unique key
			request.addSort("score", SolrQuery.ORDER.desc);
		}
		sorts = request.getSorts();
		for (SolrQuery.SortClause sort : sorts) {
			if ("_id_".equals(sort.getItem())) {
				return request;
			}
		}
		request.addOrUpdateSort("_id_", SolrQuery.ORDER.asc);
		return request;
	}

	private SearchRequest deepCopy(SearchRequest request) {
		final SearchRequest result = new SearchRequest();
		result.setPath(request.getPath());
		result.clear();
		for (Map.Entry<String, String[]> entry : request.getMap().entrySet()) {
			String[] value = entry.getValue();
			String key = entry.getKey();
			// Each parameter's value array is copied, so later edits to the copy's arrays do not
			// reach the caller's request.
			result.getMap().put(key, Arrays.copyOf(value, value.length));
		}
		result.setSorts(request.getSorts());
		return result;
	}

}
