/*
 * Streams the terms matched by an optional concordance query out of the Solr collection into a
 * glossary writer, batch by batch. exportTerms builds one request through the adapter and opens a
 * result iterator on it from the client. It then gives AbstractExporter.export a callback that
 * pulls responses from that iterator, converts them to terms and writes each term. The loop and
 * progress reporting happen in export. The callback only supplies batches, a reset, a total and a
 * per-item write, and all of these share the one iterator.
 */
package org.brarimex.tm3.solr.glossary.bilingual;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.ISolrResultIterator;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.IGlossaryExporter;
import org.brarimex.tm3.api.glossary.IGlossaryWriter;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.impl.AbstractExporter;
import org.brarimex.tm3.solr.glossary.AbstractSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.SolrGlossaryAdapter;
import org.brarimex.tm3.solr.glossary.bilingual.search.TermSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class SolrGlossaryExporter extends AbstractExporter<Term> implements IGlossaryExporter {

  private ISolrClient _client;
  private SolrGlossaryAdapter _adapter;

  public SolrGlossaryExporter(AbstractSolrGlossaryConnector<?> connector) {
    _client = connector.getClient();
    _adapter = connector.getAdapter();
  }

  @Override
  public BatchProcessResult exportTerms(IGlossaryWriter writer, GlossaryConcordanceQuery glossaryQuery,
      ProcessStatusListener listener) {
    SolrGlossaryAdapter adapter = getAdapter();

    SearchRequest query = new SearchRequest();

    query.setCollection(adapter.getCollection());
    adapter.createBilingualConcordanceQuery(query, glossaryQuery);

    if (glossaryQuery != null) {
      adapter.createBilingualFilterQuery(query, glossaryQuery.getFilter());
    }

    // Each response holds at most the adapter's export batch size in rows, starting from offset 0.
    adapter.createQueryParams(query, 0, adapter.getExportBatchSize());
    // Terms are sorted by creation date, oldest first.
    adapter.createSort(query, GlossaryField.CREATION_DATE, true);

    // The iterator is created once, before export begins, and is shared by nextBatch, reset and
    // totalNumber.
    ISolrResultIterator iterator = getClient().iterator(query);

    return export(listener, new ExportCallback<Term>() {
      @Override
      public List<Term> nextBatch() throws TmException {
        try {
          // Null is returned both when the iterator is exhausted and when a response holds no
          // documents.
          if (!iterator.hasNext()) {
            return null;
          }

          // The iterator's items are cast to QueryResponse so that they can be mapped to
          // TermSearchDocument beans.
          QueryResponse response = (QueryResponse) iterator.next();
          List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
          if (CollectionUtils.isEmpty(docs)) {
            return null;
          }

          return adapter.buildBilingualTermsFromSolrDocuments(docs);
        } catch (Exception e) {
          throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryExporter.1")); //$NON-NLS-1$
        }
      }

      @Override
      public void reset() throws TmException {
        try {
          iterator.reset();
        } catch (Exception e) {
          throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryExporter.2")); //$NON-NLS-1$
        }
      }

      @Override
      public int totalNumber() throws TmException {
        try {
          // The long total is cast to int, so a count above Integer.MAX_VALUE would wrap.
          return (int) iterator.getTotalResult();
        } catch (Exception e) {
          throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryExporter.3")); //$NON-NLS-1$
        }
      }

      @Override
      public boolean write(Term item) throws TmException {
        // Every term is reported as written. A failure shows up only as an exception thrown by
        // writeTerm.
        writer.writeTerm(item);
        return true;
      }
    });

  }

  @Override
  public BatchProcessResult exportTerms(IGlossaryWriter writer, ProcessStatusListener listener) {
    // With a null query, no filter is added and the concordance query is built for null.
    return exportTerms(writer, null, listener);
  }

  private SolrGlossaryAdapter getAdapter() {
    return _adapter;
  }

  private ISolrClient getClient() {
    return _client;
  }
}
