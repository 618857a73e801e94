package org.brarimex.tm3.solr.blacklist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.binder.SolrBinder;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.blacklist.BlacklistField;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistUpdater;
import org.brarimex.tm3.solr.blacklist.model.SolrBlacklistFieldConstants;
import org.brarimex.tm3.solr.util.ExceptionHelper;

/**
 * Implementation of {@link IBlacklistUpdater} that writes blacklist terms to a
 * Solr collection through {@link ISolrClient}.
 */
public class SolrBlacklistUpdater implements IBlacklistUpdater {

	/**
	 * Solr client
	 */
	private ISolrClient _client;

	/**
	 * Solr request adapter
	 */
	private SolrBlacklistRequestAdapter _adapter;

	/**
	 * Construct new object of SolrBlacklistUpdater
	 *
	 * @param client
	 *            Solr client
	 * @param adapter
	 *            Solr adapter
	 */
	public SolrBlacklistUpdater(ISolrClient client, SolrBlacklistRequestAdapter adapter) {
		_client = client;
		_adapter = adapter;
	}

	/**
	 * Returns false when the option skips the term: SKIP, or a stored duplicate under a
	 * DONTOVERWRITE option. Any failure, including an error reported in the Solr response, is
	 * rethrown as a TmException.
	 */
	public boolean addTerm(BlacklistTerm term, UpdateOption option) throws TmException {
		try {
			SolrInputDocument doc = processOption(term, option, null);
			if (doc == null) {
				return false;
			}

			AddRequest req = new AddRequest();
			req.setCollection(_adapter.getCollection());
			_adapter.createUpdateParams(req);
			req.addDoc(doc);

			UpdateResponse res = _client.add(req);

			ExceptionHelper.handleSingleException(res);

			return true;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistUpdater.6")); //$NON-NLS-1$
		}
	}

	@Override
	public BatchProcessResult addTerms(List<BlacklistTerm> terms, UpdateOption option) {
		long startTime = System.currentTimeMillis();

		AddRequest req = new AddRequest();
		req.setCollection(_adapter.getCollection());
		UpdateResponse res = null;

		TmBatchOperationException exc = new TmBatchOperationException(Messages.getString("SolrBlacklistUpdater.7")); //$NON-NLS-1$
		// i counts every term, failed ones included, and is the index recorded with each cause in
		// exc.
		int i = 0, skipped = 0;

		// remembers ids already assigned within this batch so that identical terms
		// in the same batch are not written twice
		Map<String, String> currentBatchIds = new HashMap<String, String>();

		for (BlacklistTerm term : terms) {
			try {
				// Documents are only sent after the loop, so terms earlier in this batch are not
				// yet in Solr. Only currentBatchIds lets later identical terms find them.
				SolrInputDocument doc = processOption(term, option, currentBatchIds);

				if (doc != null) {
					req.addDoc(doc);
				} else {
					skipped++;
					req.addDoc(SolrBinder.makeSkipHistory());
				}
			} catch (Exception e) {
				req.addDoc(SolrBinder.makeSkipHistory());
				exc.addCause(Messages.getString("SolrBlacklistUpdater.8"), e, i); //$NON-NLS-1$
			}

			i++;
		}

		try {
			// Placeholders make this true for any non-empty list. Only an empty list skips the
			// call and leaves res null.
			if (req.getDocSize() > 0) {
				_adapter.createUpdateParams(req);
				res = _client.add(req);
			}
		} catch (Exception e) {
			// The send failure is reported for the whole batch; per-term causes collected in exc
			// are not part of this result.
			return new BatchProcessResult(terms.size(), 0,
					ExceptionHelper.processException(e, Messages.getString("SolrBlacklistUpdater.9"))); //$NON-NLS-1$
		}

		BatchProcessResult batchRes = ExceptionHelper.makeBatchProcessResult(terms.size(), skipped, res, exc);

		batchRes.addExecutionTime(_adapter.getServerName(),
				new ExecutionTime(System.currentTimeMillis() - startTime, res != null ? res.getQTime() : 0));

		return batchRes;
	}

	public boolean removeAllTerms() throws TmException {
		try {
			DeleteRequest del = new DeleteRequest();
			del.setCollection(_adapter.getCollection());
			_adapter.createUpdateParams(del);
			// With the find-all query, every document in the collection is deleted.
			_adapter.createFindAllQuery(del);
			_adapter.paramsToDelete(del);

			UpdateResponse res = _client.delete(del);
			ExceptionHelper.handleSingleException(res);
			return true;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistUpdater.10")); //$NON-NLS-1$
		}
	}

	public boolean removeTerm(BlacklistTerm term) throws TmException {
		try {
			DeleteRequest del = new DeleteRequest();
			del.setCollection(_adapter.getCollection());
			_adapter.createUpdateParams(del);
			// Only the term's id selects the document to delete; its other attributes are not
			// used.
			_adapter.createIdQuery(del, term.getId());
			_adapter.paramsToDelete(del);

			UpdateResponse res = _client.delete(del);
			ExceptionHelper.handleSingleException(res);
			return true;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistUpdater.11")); //$NON-NLS-1$
		}
	}

	/**
	 * Fills the document id. Locates an existing term with the same attributes
	 * and, according to the <b>overwrite</b> property, reuses its id so the stored
	 * document gets overwritten, or skips the term. When no such term exists, a
	 * new id is assigned.<br>
	 * As a side effect, stores the found or created id in the batch ids map,
	 * keyed by the exact match query.
	 *
	 * @param doc
	 *            document to fill
	 * @param currentBatchIds
	 *            ids already assigned in the current batch, may be null
	 * @param term
	 *            term to find duplicates of
	 * @param overwrite
	 *            whether an existing duplicate is overwritten
	 * @return the document with filled id, or null if the term is skipped
	 */
	protected SolrInputDocument fillId(SolrInputDocument doc, Map<String, String> currentBatchIds,
			BlacklistTerm term, boolean overwrite) {
		SearchRequest query = new SearchRequest();
		query.setCollection(_adapter.getCollection());

		// check if table has matching key and get its id
		_adapter.createExactMatchQuery(query, term);
		String id = null;
		// The key is the exact-match query string, so any two terms that produce the same query
		// share one id within the batch.
		if (currentBatchIds != null && currentBatchIds.containsKey(query.getQuery())) {
			id = currentBatchIds.get(query.getQuery());
		} else {
			// 0 - 0 offset, 1 - only 1 value, _id_ - field what to return
			_adapter.createQueryParams(query, 0, 1, SolrBlacklistFieldConstants.ID);
			_adapter.createSort(query, BlacklistField.MODIFICATION_DATE, false); // get last modified
			SolrDocumentList result = _client.search(query).getResults();
			// With rows limited to 1, the result holds either 0 or 1 documents.
			if (result != null && result.size() == 1) {
				id = result.get(0).getFieldValue(SolrBlacklistFieldConstants.ID).toString();
				if (currentBatchIds != null) {
					currentBatchIds.put(query.getQuery(), id);
				}
			}
		}

		if (id == null) { // there is no same key, add new one
			id = makeNewId();
			// The new id is cached too. A later identical term in this batch then counts as a
			// duplicate: it is skipped without overwrite and gets this same id with overwrite.
			if (currentBatchIds != null) {
				currentBatchIds.put(query.getQuery(), id);
			}

			doc.setField(SolrBlacklistFieldConstants.ID, id);
			return doc;
		} else if (overwrite) { // add document with same id to overwrite existed record
			doc.setField(SolrBlacklistFieldConstants.ID, id);
			return doc;
		}

		// Null tells the caller to skip: a duplicate exists, in Solr or earlier in this batch, and
		// overwrite is false.
		return null;
	}

	/**
	 * Builds new UUID String to match {@link BlacklistTerm} ID type
	 *
	 * @return ID as String
	 */
	protected String makeNewId() {
		// A random UUID in its 36-character 8-4-4-4-12 hex form.
		return UUID.randomUUID().toString();
	}

	/**
	 * Builds the document for a term according to the update option.
	 *
	 * According to <b>option</b> either fills the document id or tells to skip
	 * the term completely
	 *
	 * @param term
	 *            term to process
	 * @param option
	 *            update option deciding how duplicates are handled
	 * @param currentBatchIds
	 *            ids already assigned in the current batch, used to prevent
	 *            duplicates within it; may be null
	 * @return built SolrInputDocument from term, null if the term is skipped
	 */
	protected SolrInputDocument processOption(BlacklistTerm term, UpdateOption option,
			Map<String, String> currentBatchIds) {
		// build the document from the term's fields
		SolrInputDocument doc = _adapter.buildDocumentFromBlacklistTerm(term);
		// A null option throws NullPointerException here. The document is built even for SKIP and
		// then discarded.
		switch (option) {
		case SKIP:
			return null;
		// APPEND neither reads nor updates currentBatchIds, so identical terms are stored as
		// separate documents.
		case APPEND: // always a new id, no duplicate lookup
			doc.setField(SolrBlacklistFieldConstants.ID, makeNewId());
			break;

		case OVERWRITE:
		// Both overwrite options are handled identically here, as are both DONTOVERWRITE options
		// below.
		case OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
			doc = fillId(doc, currentBatchIds, term, true);
			break;

		case DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
		case DONTOVERWRITE:
			doc = fillId(doc, currentBatchIds, term, false);
			break;

		default:
			return null;
		}

		return doc;
	}
}
