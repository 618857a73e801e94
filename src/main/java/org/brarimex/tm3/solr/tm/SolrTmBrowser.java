/*
 * Reads, counts, deletes and rewrites translation memory segments in a Solr collection. The
 * adapter builds every query and converts between search documents and segments. Client and
 * adapter are copied from the connector when the browser is built. Every writing method checks the
 * adapter's read-only flag first and then returns false or an empty result. The find methods and
 * removeSegmentById wrap failures in TmException, while the batch methods put a client failure
 * inside the BatchProcessResult instead of throwing.
 */
package org.brarimex.tm3.solr.tm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.DeleteResponse;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.model.client.SearchResponse;
import org.brarimex.foundation3.solr.util.SolrExceptionMapper;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmBrowser;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmField;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants;
import org.brarimex.tm3.solr.tm.model.SolrTmSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.solr.util.TimeMeasureDebugWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrTmBrowser implements ITmBrowser {

	/**
	 * Page size used by browseSegments when no query is given.
	 */
	private static final int DEFAULT_BROWSE_MAX_RESULTS = 50;

	private static final Logger LOG = LoggerFactory.getLogger(SolrTmBrowser.class);

	private SolrTmRequestAdapter _adapter;

	private ISolrClient _client;

	/**
	 * The adapter is captured now; a browser made before connecting holds null, and a later
	 * reconnect does not update it.
	 */
	protected SolrTmBrowser(AbstractSolrTmConnector<?> connector) {
		_client = connector.getClient();
		_adapter = connector.getAdapter();
	}

	public Page<XliffTmSegment> browseSegments(TmField tmField, boolean ascending, TmConcordanceQuery query)
																											throws TmException {
		try {
			SolrTmRequestAdapter adapter = getAdapter();
			SearchRequest solrQuery = new SearchRequest();
			solrQuery.setCollection(adapter.getCollection());
			// The concordance query is built even for a null query; filter, offset and max results
			// are read only when it is non-null.
			adapter.createConcordanceQuery(solrQuery, query);
			int offset = 0;
			if (query != null) {
				adapter.createFilterQuery(solrQuery, query.getFilter());
				offset = query.getOffset();
				adapter.createQueryParams(solrQuery, offset, query.getMaxResults(),
						SolrTmFieldConstants.STANDARD_RETURN_SET);
			} else {
				// With no query the page starts at 0 and holds at most 50 segments.
				adapter.createQueryParams(solrQuery, offset, DEFAULT_BROWSE_MAX_RESULTS,
						SolrTmFieldConstants.STANDARD_RETURN_SET);
			}
			// The sort is applied last, on top of the query params, by the given field and
			// direction.
			adapter.createSort(solrQuery, tmField, ascending);

			SearchResponse response = TimeMeasureDebugWrapper.execute(LOG,
					Messages.getString("SolrTmBrowser.18"), new TimeMeasureDebugWrapper.ExecutionCallback<SearchResponse>() { //$NON-NLS-1$

						@Override
						public SearchResponse call() {
							return getClient().search(solrQuery);
						}
					});
			List<XliffTmSegment> segments = new ArrayList<>();
			List<SolrTmSearchDocument> docs = response.getBeans(SolrTmSearchDocument.class);
			// An empty page still reports the real total and the requested offset, also when the
			// offset is past the last hit.
			if (CollectionUtils.isEmpty(docs)) {
				return new Page<>((int) response.getResults().getNumFound(), offset, 0, new ArrayList<XliffTmSegment>(0));
			}
			for (SolrTmSearchDocument doc : docs) {
				segments.add(adapter.buildSegmentFromSearchDocument(doc));
			}
			// The page carries the total hit count, the requested offset and this page's size; for
			// example, 120 hits with offset 50 and max 50 give Page(120, 50, 50, segments).
			return new Page<>((int) response.getResults().getNumFound(), offset, segments.size(), segments);
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrTmBrowser.5")); //$NON-NLS-1$
		}
	}

	@Override
	public long countSegments() throws TmException {
		// Delegates with a null query, so no filter is added.
		return countSegments(null);
	}

	public long countSegments(TmConcordanceQuery tmQuery) throws TmException {
		SolrTmRequestAdapter adapter = getAdapter();
		SearchRequest query = new SearchRequest();
		query.setCollection(adapter.getCollection());
		adapter.createConcordanceQuery(query, tmQuery);
		// Zero rows are asked for, because only numFound is needed and no documents have to come
		// back.
		adapter.createQueryParams(query, 0, 0);
		if (tmQuery != null) {
			adapter.createFilterQuery(query, tmQuery.getFilter());
		}
		try {
			return getClient().search(query).getResults().getNumFound();
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrTmBrowser.19")); //$NON-NLS-1$
		}
	}

	/**
	 * Returns null for a null id, when nothing matches or when the unit has no attributes. Only the
	 * stored attribute string is fetched, and at most one row.
	 */
	public Map<String, String> findAttributesBySegmentId(String id) throws TmException {
		try {
			if (id == null) {
				return null;
			}
			SolrTmRequestAdapter adapter = getAdapter();
			SearchRequest query = new SearchRequest();
			query.setCollection(adapter.getCollection());
			adapter.createIdQuery(query, id);
			// Only the stored attribute string is requested, and at most one row.
			adapter.createQueryParams(query, 0, 1, "ATTRIBUTE_STRING_STORE"); //$NON-NLS-1$
			SolrDocumentList result = getClient().search(query).getResults();
			if (result.size() <= 0) {
				return null;
			}
			return SolrFieldNameHelper.explodeAttributes((String) result.get(0)
					.getFieldValue("ATTRIBUTE_STRING_STORE")); //$NON-NLS-1$
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrTmBrowser.6")); //$NON-NLS-1$
		}
	}

	public XliffTmSegment findSegmentById(String id) throws TmException {
		try {
			if (id == null) {
				return null;
			}
			SolrTmRequestAdapter adapter = getAdapter();
			SearchRequest query = new SearchRequest();
			query.setCollection(adapter.getCollection());
			adapter.createIdQuery(query, id);
			// The id query is limited to one row; if several documents matched, only the first
			// would be converted.
			adapter.createQueryParams(query, 0, 1, SolrTmFieldConstants.STANDARD_RETURN_SET);
			List<SolrTmSearchDocument> result = getClient().search(query).getBeans(SolrTmSearchDocument.class);
			if (CollectionUtils.isEmpty(result)) {
				return null;
			}
			return adapter.buildSegmentFromSearchDocument(result.get(0));
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrTmBrowser.8")); //$NON-NLS-1$
		}
	}

	public boolean removeSegmentById(String id) throws TmException {
		try {
			// The read-only check comes first, so in read-only mode any id, null included, gives
			// false without touching Solr.
			if (getAdapter().isReadOnly()) {
				return false;
			}
			if (id == null) {
				return false;
			}
			SolrTmRequestAdapter adapter = getAdapter();
			DeleteRequest query = new DeleteRequest();
			query.setCollection(adapter.getCollection());
			adapter.createIdQuery(query, id);
			adapter.createUpdateParams(query);
			DeleteResponse res = getClient().delete(query);
			// true is returned only when handleSingleException returns normally for this response.
			ExceptionHelper.handleSingleException(res);
			return true;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrTmBrowser.9")); //$NON-NLS-1$
		}
	}

	public BatchProcessResult removeSegmentsByIds(List<String> ids) {
		if (getAdapter().isReadOnly()) {
			// Read-only mode gives zero counts and no exception rather than throwing.
			return new BatchProcessResult(0, 0, null);
		}
		UpdateResponse res = null;
		SolrTmRequestAdapter adapter = getAdapter();
		DeleteRequest query = new DeleteRequest();
		query.setCollection(adapter.getCollection());
		adapter.createUpdateParams(query);
		query.setIds(ids);
		try {
			res = getClient().delete(query);
		} catch (Exception e) {
			// A client failure is returned inside the result with zero counts, not thrown.
			return new BatchProcessResult(0, 0, new TmException(Messages.getString("SolrTmBrowser.1"), e)); //$NON-NLS-1$
		}
		TmBatchOperationException exc = new TmBatchOperationException(Messages.getString("SolrTmBrowser.10")); //$NON-NLS-1$
		// The number of ids requested and the response are passed to makeBatchProcessResult along
		// with a batch exception for it to use.
		return ExceptionHelper.makeBatchProcessResult(ids.size(), 0, res, exc);
	}

	/**
	 * Read-only mode and an update error in the response return false. Errors from building or
	 * adding the document are not wrapped in TmException here.
	 */
	public boolean updateSegmentById(XliffTmSegment segment) throws TmException {
		if (getAdapter().isReadOnly()) {
			return false;
		}
		SolrInputDocument doc = getAdapter().buildDocumentFromSegment(segment);
		// The same marker is set on each document by updateSegmentsByIds.
		doc.setField("_revision_", "add");
		return !SolrExceptionMapper.hasUpdateException(addDocInternal(doc).getResponse());
	}

	public BatchProcessResult updateSegmentsByIds(List<XliffTmSegment> segments) {
		if (getAdapter().isReadOnly()) {
			return new BatchProcessResult(0, 0, null);
		}
		AddRequest req = new AddRequest();
		// All documents are built before anything is sent, so a build failure throws out of the
		// method (it is outside the try) before Solr is called.
		for (XliffTmSegment segment : segments) {
			SolrInputDocument doc = getAdapter().buildDocumentFromSegment(segment);
			doc.setField("_revision_", "add");
			req.addDoc(doc);
		}
		UpdateResponse res = null;

		try {
			res = updateDocsInternal(req);
		} catch (Exception e) {
			// Client failures are wrapped with processException and carried in the result.
			return new BatchProcessResult(0, 0, ExceptionHelper.processException(e, Messages.getString("SolrTmBrowser.3"))); //$NON-NLS-1$
		}
		TmBatchOperationException exc = new TmBatchOperationException(Messages.getString("SolrTmBrowser.13")); //$NON-NLS-1$
		return ExceptionHelper.makeBatchProcessResult(segments.size(), 0, res, exc);
	}

	/**
	 * Sends one document through the same path as a batch.
	 */
	private UpdateResponse addDocInternal(SolrInputDocument doc) {
		AddRequest req = new AddRequest();
		req.addDoc(doc);
		return updateDocsInternal(req);
	}

	private UpdateResponse updateDocsInternal(AddRequest req) {
		// Collection and update params are set here, so callers only add documents to the request.
		req.setCollection(getAdapter().getCollection());
		getAdapter().createUpdateParams(req);
		// The add is timed and logged through LOG, like the search in browseSegments.
		return TimeMeasureDebugWrapper.execute(LOG, Messages.getString("SolrTmBrowser.21"), new TimeMeasureDebugWrapper.ExecutionCallback<UpdateResponse>() { //$NON-NLS-1$

			@Override
			public UpdateResponse call() {
				return getClient().add(req);
			}
		});
	}

	protected SolrTmRequestAdapter getAdapter() {
		return _adapter;
	}

	protected ISolrClient getClient() {
		return _client;
	}

	protected void setAdapter(SolrTmRequestAdapter adapter) {
		_adapter = adapter;
	}

	protected void setClient(ISolrClient client) {
		_client = client;
	}

}
