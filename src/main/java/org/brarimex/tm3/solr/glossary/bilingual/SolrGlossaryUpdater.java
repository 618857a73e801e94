/*
 * Writes and deletes bilingual glossary terms in a Solr collection and mirrors each change into
 * the adapter's WfClassicWriter backup when one exists. Before a write, processOption decides from
 * the UpdateOption whether to write. Through searchForMatch it also finds the existing document id
 * and backup position to replace, looking up by checksum query or by term id. Single-term methods
 * send one request each. addTerms collects every document into one AddRequest that is sent after
 * the loop. Backup changes are made under the writer's lock before the Solr request, and the new
 * backup position is stored on the document as POSITION_LONG.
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
   * Update chain name passed to createUpdateParams on every add and delete made by this class.
   */
  public static final String LOCAL_GLOSSARY_UPDATE_CHAIN = "localGlossaryUpdateChain";
  public static final String GLOSSARY_REBUILD_CHAIN = "glossaryRebuildChain";

  private SolrGlossaryAdapter _adapter;
  private ISolrClient _client;

  /**
   * Result of the pre-write check. id is the Solr document to replace (null means no match).
   * position is that document's backup entry. update says whether to write at all. All three start
   * as null.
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
    // A null term returns false without any lookup or request.
    if (term == null) {
      return false;
    }

    UpdateQueryResult updateResult = processOption(term, option, null);

    // Every branch of processOption sets update, so unboxing it here cannot meet null.
    if (!updateResult.getUpdate()) {
      return false;
    }

    SolrGlossaryAdapter adapter = getAdapter();

    SolrInputDocument doc = adapter.buildInputDocumentFromBilingualTerm(term);
    // With no match the _id_ field is dropped from the built document; unlike addTerms, no UUID is
    // generated. Otherwise the matched id is set so that the add targets that document.
    if (updateResult.getId() == null) {
      doc.removeField("_id_");
    } else {
      doc.setField("_id_", updateResult.getId());
    }
    // The backup write runs first so that POSITION_LONG is already on the document when it is
    // sent.
    write(doc, term, updateResult);

    try {
      AddRequest req = new AddRequest();
      req.setCollection(adapter.getCollection());
      req.addDoc(doc);
      adapter.createUpdateParams(req, LOCAL_GLOSSARY_UPDATE_CHAIN);
      UpdateResponse res = getClient().add(req);
      ExceptionHelper.handleSingleException(res);
    } catch (Exception e) {
      throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryUpdater.1"));
    }
    return true;
  }

  @Override
  public BatchProcessResult addTerms(List<Term> terms, UpdateOption option) {
    // A null list returns null rather than a BatchProcessResult.
    if (terms == null) {
      return null;
    }

    long startTime = System.currentTimeMillis();

    SolrGlossaryAdapter adapter = getAdapter();
    ISolrClient client = getClient();
    AddRequest req = new AddRequest();

    req.setCollection(adapter.getCollection());
    // Collects per-term failures with their index; it is handed to makeBatchProcessResult at the
    // end.
    TmBatchOperationException exc = new TmBatchOperationException(Messages.getString("SolrGlossaryUpdater.10"));
    // Starts at -1 and is incremented first, giving the 0-based index of the current term,
    // including skipped and failed ones.
    int i = -1;
    int skipped = 0;
    // Maps a checksum query string to its lookup result so that duplicate terms in the same batch
    // share one result. Example: two identical terms under OVERWRITE; the first finds no match and
    // gets a new UUID, and the second gets the same cached result, so both documents carry that
    // UUID.
    Map<String, UpdateQueryResult> currentBatchIds = new HashMap<String, UpdateQueryResult>();
    for (Term term : terms) {
      i++;
      SolrInputDocument doc = null;
      UpdateQueryResult updateResult = null;

      try {
        updateResult = processOption(term, option, currentBatchIds);
        if (!updateResult.getUpdate()) {
          skipped++;
          // A placeholder is added instead of the term, so the request holds one entry per
          // processed term.
          req.addDoc(SolrBinder.makeSkipHistory());
          continue;
        }

        doc = adapter.buildInputDocumentFromBilingualTerm(term);
        if (updateResult.getId() == null) {
          // Setting the id on the possibly cached result is what lets later duplicates in the
          // batch reuse this UUID.
          updateResult.setId(makeNewId());
        }
        doc.setField("_id_", updateResult.getId());
        req.addDoc(doc);

      } catch (Exception e) {
        req.addDoc(SolrBinder.makeSkipHistory());
        exc.addCause(Messages.getString("SolrGlossaryUpdater.11"), e, i);
        continue; // A failed term is not written to the backup
      }
      try {
        write(doc, term, updateResult);
      } catch (TmBackupException e) {
        // A backup failure ends the whole batch: it reports zero processed out of terms.size(),
        // and nothing is sent to Solr, because the add comes after the loop.
        return new BatchProcessResult(terms.size(), 0, e);
      }
    }

    UpdateResponse res = null;
    try {
      // Placeholders count as documents, so the request is empty only when the term list was
      // empty.
      if (req.getDocSize() > 0) {
        adapter.createUpdateParams(req, LOCAL_GLOSSARY_UPDATE_CHAIN);
        res = client.add(req);
      }
    } catch (Exception e) {
      // A failed send reports zero processed for the whole batch.
      return new BatchProcessResult(terms.size(), 0,
              ExceptionHelper.processException(e, Messages.getString("SolrGlossaryUpdater.8")));
    }

    BatchProcessResult batchRes = ExceptionHelper.makeBatchProcessResult(terms.size(), skipped,
            res, exc);
    batchRes.addExecutionTime(getAdapter().getServerName(),
            new ExecutionTime(System.currentTimeMillis() - startTime, res != null ? res.getQTime() : 0));

    return batchRes;
  }

  @Override
  public boolean removeAllTerms() throws TmException {
    try {
      SolrQueryBuilder builder = SolrQueryBuilderHelper.makeDefaultSolrQueryBuilder();
      SolrGlossaryAdapter adapter = getAdapter();
      // With no sub-collection id, every document in the collection is deleted; otherwise only
      // documents with that sub-collection id are deleted.
      if (adapter.getSubCollectionId() == null) {
        builder.setQuery("*:*", false);
      } else {
        builder.must("SUBCOLLECTION_ID_STRING_INDEX", adapter.getSubCollectionId(), true);
      }
      UpdateResponse res = getClient()
              .delete(new DeleteRequest(adapter.getCollection()).setQuery(builder.buildQuery()));
      ExceptionHelper.handleSingleException(res);
      // The backup is cleared only after the Solr delete has passed its response check.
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
    // A null option means a lookup by term id, which gives the stored document's backup position;
    // a term with no id yields no position.
    UpdateQueryResult updateResult = processOption(term, null, null);
    // The backup entry is removed before the Solr delete is sent.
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
    // Without a stored position the term has no backup entry, so nothing is deleted.
    if (writer != null && updateResult.getPosition() != null) {
      writer.lock();
      try {
        writer.delete(updateResult.getPosition());
      } finally {
        writer.unlock();
      }
    }
  }

  private void write(SolrInputDocument doc, Term term, UpdateQueryResult updateResult)
          throws TmWfClassicBackupException {
    WfClassicWriter writer = getAdapter().getWriter();
    if (writer != null) {
      writer.lock();
      long currentPosition = 0L;
      try {
        // The new entry is appended at the writer's current position, and then the old entry is
        // deleted, all while the writer's lock is held.
        currentPosition = writer.getCurrentPosition();
        writer.add(term, currentPosition);
        if (updateResult.getPosition() != null) {
          writer.delete(updateResult.getPosition());
        }
      } finally {
        writer.unlock();
      }
      // The position is stored only after the backup write succeeded. Within a batch the shared
      // result then points at the new entry. Example: the first duplicate is written at position
      // 7; the second sees 7, appends at 8 and deletes 7.
      updateResult.setPosition(currentPosition);
      doc.setField("POSITION_LONG", currentPosition);
    }
  }

  /**
   * Random UUID string; protected so that subclasses can supply other ids.
   */
  protected String makeNewId() {
    return UUID.randomUUID().toString();
  }

  protected UpdateQueryResult processOption(Term term, UpdateOption option,
          Map<String, UpdateQueryResult> currentBatchIds)
          throws TmException {
    UpdateQueryResult updateResult = null;
    try {
      // APPEND writes without any lookup or id. The OVERWRITE variants write and replace a match
      // if there is one. The DONTOVERWRITE variants write only when nothing matches. Any other
      // option writes nothing. A null option looks up by term id and writes.
      if (option != null) {
        switch (option) {
          case APPEND:
            updateResult = new UpdateQueryResult();
            updateResult.setUpdate(true);
            break;
          case OVERWRITE:
            // false selects the checksum lookup rather than the id lookup; the second flag adds
            // the term's attributes to the checksum query.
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
        }
      } else {
        updateResult = searchForMatch(currentBatchIds, term, true, false);
        updateResult.setUpdate(true);
      }
    } catch (Exception e) {
      // Search failures inside searchForMatch are also wrapped here with this message.
      throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryUpdater.15"));
    }

    return updateResult;
  }

  protected UpdateQueryResult searchForMatch(Map<String, UpdateQueryResult> currentBatchIds, Term term,
          boolean byId, boolean withAttributes) {

    SolrGlossaryAdapter adapter = getAdapter();
    SearchRequest query = new SearchRequest();
    query.setCollection(adapter.getCollection());
    UpdateQueryResult result = new UpdateQueryResult();
    // For an id lookup the term's own id is kept even when no document is found, so a null-option
    // add still writes with that id.
    if (byId) {
      if (term.getId() == null) {
        return result;
      }
      result.setId(term.getId());
      adapter.createIdQuery(query, term.getId());
    } else {
      adapter.createBilingualChecksumQuery(query, term, withAttributes);
      // Reuse the result of an identical checksum query already seen in this batch
      if (currentBatchIds != null) {
        // The result is cached before the search fills it, so the same object later carries the id
        // and position. A repeat returns it without a new search.
        if (currentBatchIds.containsKey(query.getQuery())) {
          return currentBatchIds.get(query.getQuery());
        }
        currentBatchIds.put(query.getQuery(), result);
      }
    }

    // Only the first row and the two fields used below are requested.
    query.setStart(0);
    query.setRows(1);
    query.setFields(new String[] { "_id_", "POSITION_LONG" });

    SolrDocumentList results = getClient().search(query).getResults();
    if (CollectionUtils.isNotEmpty(results)) {
      // If several documents match, only the first one's id and position are used.
      String id = (String) results.get(0).getFieldValue("_id_");
      Long position = (Long) results.get(0).getFieldValue("POSITION_LONG");
      result.setId(id);
      result.setPosition(position);
    }

    return result;
  }

}
