/*
 * Adds and removes bilingual glossary terms in a Solr collection, and mirrors the changes into the
 * WfClassicWriter backup that the adapter may hold. Before a write, processOption turns the
 * UpdateOption into a decision and, through searchForMatch, finds any stored document by id or by
 * checksum. The outcome is an UpdateQueryResult holding the id, the backup position and the update
 * flag. write appends the term to the backup and stamps the new position on the document, which is
 * then sent through the local update chain. Batch adds build one AddRequest and report per-term
 * failures in a BatchProcessResult instead of throwing. Every backup access runs between the
 * writer's lock and unlock.
 */
package org.brarimex.tm3.solr.glossary.bilingual;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.binder.SolrBinder;
import org.brarimex.foundation3.solr.model.client.AddRequest;
import org.brarimex.foundation3.solr.model.client.DeleteRequest;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.TmBackupException;
import org.brarimex.tm3.api.TmBatchOperationException;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmWfClassicBackupException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.glossary.AbstractSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.SolrGlossaryAdapter;
import org.brarimex.tm3.solr.glossary.bilingual.wf.WfClassicWriter;
import org.brarimex.tm3.solr.util.ExceptionHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public class SolrGlossaryUpdater implements IGlossaryUpdater {

	/**
	 * Update chain name passed to createUpdateParams for single adds, batch adds and single
	 * deletes.
	 */
	public static final String LOCAL_GLOSSARY_UPDATE_CHAIN = "localGlossaryUpdateChain";

	public static final String GLOSSARY_REBUILD_CHAIN = "glossaryRebuildChain";

	private SolrGlossaryAdapter _adapter;

	private ISolrClient _client;

	/**
	 * Outcome of the lookup for one term. A null id means no stored document matched. position is
	 * the term's offset in the backup, if any. update false means the term must be skipped.
	 */
	private class UpdateQueryResult {
		private String id = null;
		private Long position = null;
		private Boolean update = null;

		public String getId() {
			return id;
		}

		public Long getPosition() {
			return position;
		}

		public Boolean getUpdate() {
			return update;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setPosition(Long position) {
			this.position = position;
		}

		public void setUpdate(Boolean update) {
			this.update = update;
		}
	}

	public SolrGlossaryUpdater(AbstractSolrGlossaryConnector<?> connector) {
		_client = connector.getClient();
		_adapter = connector.getAdapter();
	}

	@Override
	public boolean addTerm(Term term, UpdateOption option) throws TmException {
		// A null term is refused without contacting Solr.
		if (term == null) {
			return false;
		}
		UpdateQueryResult updateResult = processOption(term, option, null);
		if (Boolean.FALSE.equals(updateResult.getUpdate())) {
			return false;
		}
		SolrGlossaryAdapter adapter = getAdapter();
		SolrInputDocument doc = adapter.buildInputDocumentFromBilingualTerm(term);
		// With no match the id field is dropped from the built document. With a match the found id
		// is set, so the document is stored under the existing id.
		if (updateResult.getId() == null) {
			doc.removeField("_id_");
		} else {
			doc.setField("_id_", updateResult.getId());
		}
		// The backup write comes first because it sets POSITION_LONG on the document before the
		// document is sent.
		write(doc, term, updateResult);

		try {
			AddRequest req = new AddRequest();
			req.setCollection(adapter.getCollection());
			req.addDoc(doc);
			adapter.createUpdateParams(req, LOCAL_GLOSSARY_UPDATE_CHAIN);
			UpdateResponse res = getClient().add(req);
			ExceptionHelper.handleSingleException(res);
			return true;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryUpdater.1"));
		}
	}

	@Override
	public BatchProcessResult addTerms(List<Term> terms, UpdateOption option) {
		// A null list yields a null result rather than an empty one.
		if (terms == null) {
			return null;
		}
		long startTime = System.currentTimeMillis();
		SolrGlossaryAdapter adapter = getAdapter();
		ISolrClient client = getClient();
		AddRequest req = new AddRequest();
		req.setCollection(adapter.getCollection());

		TmBatchOperationException exc = new TmBatchOperationException(Messages.getString("SolrGlossaryUpdater.10"));
		// i is the index of the current term, used to tie each failure to its place in the input
		// list.
		int i = -1;
		int skipped = 0;
		// Maps each checksum query string to its UpdateQueryResult, so equal terms within one
		// batch share one result. For example, with terms A and A2 having the same checksum and no
		// stored match, A gets a new UUID. A2 then finds that same object. Under DONTOVERWRITE A2
		// is skipped; under OVERWRITE it reuses A's id and its backup entry replaces A's.
		Map<String, UpdateQueryResult> currentBatchIds = new HashMap<>();
		for (Term term : terms) {
			i++;
			SolrInputDocument doc = null;
			UpdateQueryResult updateResult = null;
			try {
				updateResult = processOption(term, option, currentBatchIds);
				if (Boolean.FALSE.equals(updateResult.getUpdate())) {
					++skipped;
					// Skipped and failed terms still add a SolrBinder.makeSkipHistory document, so
					// the request holds one entry for each term handled.
					req.addDoc(SolrBinder.makeSkipHistory());
					continue;
				}
				doc = adapter.buildInputDocumentFromBilingualTerm(term);
				if (updateResult.getId() == null) {
					// The UUID is assigned here, unlike in addTerm, so the shared cache entry
					// carries an id for any later duplicate in the batch.
					updateResult.setId(makeNewId());
				}
				doc.setField("_id_", updateResult.getId());
				req.addDoc(doc);
			} catch (Exception e) {
				req.addDoc(SolrBinder.makeSkipHistory());
				exc.addCause(Messages.getString("SolrGlossaryUpdater.11"), e, i);
				continue;
			}
			try {
				write(doc, term, updateResult);
			} catch (TmBackupException e) {
				// A backup failure ends the whole batch at once, before anything is sent to Solr,
				// and reports zero successes for all terms.
				return new BatchProcessResult(terms.size(), 0, e);
			}
		}

		UpdateResponse res = null;
		try {
			// An empty term list leaves the request empty, so no add is sent and res stays null.
			if (req.getDocSize() > 0) {
				adapter.createUpdateParams(req, LOCAL_GLOSSARY_UPDATE_CHAIN);
				res = client.add(req);
			}
		} catch (Exception e) {
			return new BatchProcessResult(terms.size(), 0,
					ExceptionHelper.processException(e, Messages.getString("SolrGlossaryUpdater.8")));
		}

		BatchProcessResult batchRes = ExceptionHelper.makeBatchProcessResult(terms.size(), skipped, res, exc);
		// nothing is sent to Solr for an empty batch, so there is no query time
		batchRes.addExecutionTime(getAdapter().getServerName(),
				new ExecutionTime(System.currentTimeMillis() - startTime, res == null ? -1L : res.getQTime()));
		return batchRes;
	}

	@Override
	public boolean removeAllTerms() throws TmException {
		try {
			SolrQueryBuilder builder = SolrQueryBuilderHelper.makeDefaultSolrQueryBuilder();
			SolrGlossaryAdapter adapter = getAdapter();
			// Without a sub-collection id every document in the collection is deleted. Otherwise
			// only documents whose SUBCOLLECTION_ID_STRING_INDEX equals that id are deleted.
			if (adapter.getSubCollectionId() == null) {
				builder.setQuery("*:*", false);
			} else {
				builder.must("SUBCOLLECTION_ID_STRING_INDEX", adapter.getSubCollectionId(), true);
			}
			UpdateResponse res = getClient()
					.delete(new DeleteRequest(adapter.getCollection()).setQuery(builder.buildQuery()));
			ExceptionHelper.handleSingleException(res);
			// The backup is cleared only after Solr confirms the delete.
			if (adapter.getWriter() != null) {
				adapter.getWriter().removeAll();
			}
			return true;
		} catch (TmBackupException e) {
			throw e;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryUpdater.4"));
		}
	}

	@Override
	public boolean removeTerm(Term term) throws TmException {
		// A null option makes processOption look the term up by its id, which yields its backup
		// position. The backup entry is removed before the Solr delete is sent.
		UpdateQueryResult updateResult = processOption(term, null, null);
		remove(updateResult);
		SolrGlossaryAdapter adapter = getAdapter();
		DeleteRequest del = new DeleteRequest(adapter.getCollection());
		del.addId(term.getId());
		adapter.createUpdateParams(del, LOCAL_GLOSSARY_UPDATE_CHAIN);
		try {
			UpdateResponse res = getClient().delete(del);
			ExceptionHelper.handleSingleException(res);
			return true;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryUpdater.5"));
		}
	}

	private SolrGlossaryAdapter getAdapter() {
		return _adapter;
	}

	private ISolrClient getClient() {
		return _client;
	}

	private void remove(UpdateQueryResult updateResult) throws TmWfClassicBackupException {
		WfClassicWriter writer = getAdapter().getWriter();
		// Nothing is removed unless a writer exists and the stored document recorded a backup
		// position.
		if (writer != null && (updateResult.getPosition() != null)) {
			writer.lock();
			try {
				writer.delete(updateResult.getPosition());
			} finally {
				writer.unlock();
			}
		}
	}

	/**
	 * Under the writer lock, appends the term at the writer's current position and deletes the
	 * term's previous entry if it had one. It then records the new position in the result and in
	 * POSITION_LONG so later updates can find it. For example, with an old position of 40 and a
	 * current position of 1000, the term is written at 1000, entry 40 is deleted, and the document
	 * gets POSITION_LONG 1000.
	 */
	private void write(SolrInputDocument doc, Term term, UpdateQueryResult updateResult)
			throws TmWfClassicBackupException {
		WfClassicWriter writer = getAdapter().getWriter();
		if (writer != null) {
			writer.lock();
			long currentPosition = 0;
			try {
				currentPosition = writer.getCurrentPosition();
				writer.add(term, currentPosition);
				if (updateResult.getPosition() != null) {
					writer.delete(updateResult.getPosition());
				}
			} finally {
				writer.unlock();
			}
			updateResult.setPosition(currentPosition);
			doc.setField("POSITION_LONG", currentPosition);
		}
	}

	/**
	 * Random UUID string used as the document id for new terms in batch adds.
	 */
	protected String makeNewId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * APPEND never searches and always writes a new document. The OVERWRITE options search by
	 * checksum, with attributes for the _WHEN_IDENTICAL_ATTRIBUTES forms, and always write,
	 * reusing any found id. The DONTOVERWRITE options write only when no match was found. An
	 * unknown option skips the term. A null option searches by the term's own id and writes. Any
	 * failure, including from the search, becomes a TmException.
	 */
	protected UpdateQueryResult processOption(Term term, UpdateOption option,
			Map<String, UpdateQueryResult> currentBatchIds) throws TmException {
		UpdateQueryResult updateResult = null;
		try {
			if (option != null) {
				switch (option) {
				case APPEND:
					updateResult = new UpdateQueryResult();
					updateResult.setUpdate(true);
					break;
				case OVERWRITE:
					updateResult = searchForMatch(currentBatchIds, term, false, false);
					updateResult.setUpdate(true);
					break;
				case OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
					updateResult = searchForMatch(currentBatchIds, term, false, true);
					updateResult.setUpdate(true);
					break;
				case DONTOVERWRITE:
					updateResult = searchForMatch(currentBatchIds, term, false, false);
					if (updateResult.getId() != null) {
						updateResult.setUpdate(false);
					} else {
						updateResult.setUpdate(true);
					}
					break;
				case DONTOVERWRITE_WHEN_IDENTICAL_ATTRIBUTES:
					updateResult = searchForMatch(currentBatchIds, term, false, true);
					if (updateResult.getId() != null) {
						updateResult.setUpdate(false);
					} else {
						updateResult.setUpdate(true);
					}
					break;
				default:
					updateResult = new UpdateQueryResult();
					updateResult.setUpdate(false);
					break;
				}
			} else {
				updateResult = searchForMatch(currentBatchIds, term, true, false);
				updateResult.setUpdate(true);
			}
			return updateResult;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryUpdater.15"));
		}
	}

	/**
	 * In id mode a term without an id returns an empty result without a query; otherwise the
	 * result starts with the term's id. In checksum mode a batch cache hit returns the cached
	 * object without contacting Solr. On a miss the fresh result is cached before the search, so
	 * filling it in also updates the cache.
	 */
	protected UpdateQueryResult searchForMatch(Map<String, UpdateQueryResult> currentBatchIds, Term term, boolean byId,
			boolean withAttributes) {
		SolrGlossaryAdapter adapter = getAdapter();
		SearchRequest query = new SearchRequest();
		query.setCollection(adapter.getCollection());
		UpdateQueryResult result = new UpdateQueryResult();
		if (byId) {
			if (term.getId() == null) {
				return result;
			}
			result.setId(term.getId());
			adapter.createIdQuery(query, term.getId());
		} else {
			adapter.createBilingualChecksumQuery(query, term, withAttributes);
			if (currentBatchIds != null) {
				if (currentBatchIds.containsKey(query.getQuery())) {
					return currentBatchIds.get(query.getQuery());
				}
				currentBatchIds.put(query.getQuery(), result);
			}
		}
		// Only the top match is needed, and only its id and backup position fields.
		query.setStart(0);
		query.setRows(1);
		query.setFields("_id_", "POSITION_LONG");
		SolrDocumentList results = getClient().search(query).getResults();
		if (CollectionUtils.isNotEmpty(results)) {
			// The casts expect the id field stored as a String and the position as a Long.
			String id = (String) results.get(0).getFieldValue("_id_");
			Long position = (Long) results.get(0).getFieldValue("POSITION_LONG");
			result.setId(id);
			result.setPosition(position);
		}
		return result;
	}
}
