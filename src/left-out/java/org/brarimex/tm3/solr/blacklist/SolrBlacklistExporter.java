/*
 * Streams blacklist terms out of a Solr collection into a writer, page by page. exportTerms builds
 * one sorted query and an iterator over it, then gives AbstractExporter's export a callback that
 * fetches pages, resets the iterator, reports the total and writes terms one at a time, alongside
 * the progress listener. The client and adapter are set at construction and can be replaced
 * through the protected setters.
 */
package org.brarimex.tm3.solr.blacklist;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.ISolrResultIterator;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.blacklist.BlacklistConcordanceQuery;
import org.brarimex.tm3.api.blacklist.BlacklistField;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistExporter;
import org.brarimex.tm3.api.blacklist.IBlacklistWriter;
import org.brarimex.tm3.commonlayer.impl.AbstractExporter;
import org.brarimex.tm3.solr.blacklist.model.SolrBlacklistSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class SolrBlacklistExporter extends AbstractExporter<BlacklistTerm> implements IBlacklistExporter {

    private ISolrClient _client;
    private SolrBlacklistRequestAdapter _adapter;

    public SolrBlacklistExporter(ISolrClient client, SolrBlacklistRequestAdapter adapter) {
        _client = client;
        _adapter = adapter;
    }

    @Override
    public BatchProcessResult exportTerms(IBlacklistWriter writer, final BlacklistConcordanceQuery filter,
            ProcessStatusListener listener) {
        final SolrBlacklistRequestAdapter adapter = getAdapter();
        final ISolrClient client = getClient();
        SearchRequest query = new SearchRequest();
        query.setCollection(adapter.getCollection());
        adapter.createFindAllQuery(query);
        adapter.createFilterQuery(query, filter);
        // Each page holds at most the adapter's export batch size, starting at offset 0.
        adapter.createQueryParams(query, 0, adapter.getExportBatchSize());
        // Sorting on ID ascending gives the pages a fixed order while the iterator walks through
        // them.
        adapter.createSort(query, BlacklistField.ID, true);
        // The iterator is created before export starts and is shared by every callback method
        // below; reset acts on this same iterator.
        final ISolrResultIterator iterator = client.iterator(query);

        return export(listener, new ExportCallback<BlacklistTerm>() {
            @Override
            public List<BlacklistTerm> nextBatch() throws TmException {
                try {
                    if (iterator.hasNext()) {
                        QueryResponse next = (QueryResponse) iterator.next();
                        List<BlacklistTerm> result = new ArrayList<BlacklistTerm>();
                        List<SolrBlacklistSearchDocument> docs = next.getBeans(SolrBlacklistSearchDocument.class);
                        if (CollectionUtils.isEmpty(docs)) {
                            return null;
                        }
                        for (SolrBlacklistSearchDocument doc : docs) {
                            result.add(_adapter.buildBlacklistTermFromDocument(doc));
                        }
                        return result;
                    }
                    return null;
                } catch (Exception e) {
                    throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistExporter.0")); //$NON-NLS-1$
                }
            }

            @Override
            public void reset() throws TmException {
                try {
                    iterator.reset();
                } catch (Exception e) {
                    throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistExporter.1")); //$NON-NLS-1$
                }
            }

            @Override
            public int totalNumber() throws TmException {
                try {
                    // The iterator's total is a long and is cast to int here.
                    return (int) iterator.getTotalResult();
                } catch (Exception e) {
                    throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistExporter.2")); //$NON-NLS-1$
                }
            }

            @Override
            public boolean write(BlacklistTerm item) throws TmException {
                writer.writeTerm(item);
                // Returns true after every write; a failure can only surface as an exception from
                // writeTerm.
                return true;
            }

        });
    }

    @Override
    public BatchProcessResult exportTerms(IBlacklistWriter writer, ProcessStatusListener listener) {
        // Exports with a null filter, which is passed unchanged to the adapter's
        // createFilterQuery.
        return exportTerms(writer, null, listener);
    }

    protected SolrBlacklistRequestAdapter getAdapter() {
        return _adapter;
    }

    protected ISolrClient getClient() {
        return _client;
    }

    protected void setAdapter(SolrBlacklistRequestAdapter adapter) {
        _adapter = adapter;
    }

    protected void setClient(ISolrClient client) {
        _client = client;
    }
}
