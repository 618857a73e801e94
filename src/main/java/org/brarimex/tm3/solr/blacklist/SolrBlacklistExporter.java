/*
 * Streams every blacklist term matching a filter to a writer, batch by batch. exportTerms builds
 * one query sorted by ID, sized by the adapter's export batch size, and opens a result iterator on
 * it. It then passes the inherited export routine a callback. In that callback, nextBatch pulls
 * the next Solr response and maps it to terms, reset restarts the iterator, totalNumber gives the
 * overall count, and write passes each term to the writer. nextBatch returns null once the
 * iterator is exhausted or a page comes back empty.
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

    public BatchProcessResult exportTerms(IBlacklistWriter writer, BlacklistConcordanceQuery filter, ProcessStatusListener listener) {
        SolrBlacklistRequestAdapter adapter = getAdapter();
        ISolrClient client = getClient();

        SearchRequest query = new SearchRequest();
        query.setCollection(adapter.getCollection());

        adapter.createFindAllQuery(query);
        adapter.createFilterQuery(query, filter);
        // Starting at offset 0, each Solr page holds at most one export batch of terms.
        adapter.createQueryParams(query, 0, adapter.getExportBatchSize());
        // A fixed ascending sort on ID gives every page request the same order.
        adapter.createSort(query, BlacklistField.ID, true);

        // Created once, before export runs, and shared by all callback methods, so calling reset
        // changes what the next nextBatch returns.
        final ISolrResultIterator iterator = client.iterator(query);

        return export(listener, new ExportCallback<BlacklistTerm>() {

            @Override
            public List<BlacklistTerm> nextBatch() throws TmException {
                try {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    QueryResponse next = iterator.next();

                    List<BlacklistTerm> result = new ArrayList<BlacklistTerm>();

                    List<SolrBlacklistSearchDocument> docs = next.getBeans(SolrBlacklistSearchDocument.class);

                    // An empty page is treated as the end of the results, even though hasNext
                    // reported more.
                    if (CollectionUtils.isEmpty(docs)) {
                        return null;
                    }

                    for (SolrBlacklistSearchDocument doc : docs) {
                        result.add(_adapter.buildBlacklistTermFromDocument(doc));
                    }

                    return result;
                } catch (Exception e) {
                    throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistExporter.0"));
                }
            }

            @Override
            public void reset() throws TmException {
                try {
                    iterator.reset();
                } catch (Exception e) {
                    throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistExporter.1"));
                }
            }

            @Override
            public int totalNumber() throws TmException {
                try {
                    // The long total is narrowed to int, so a count above Integer.MAX_VALUE would
                    // wrap.
                    return (int) iterator.getTotalResult();
                } catch (Exception e) {
                    throw ExceptionHelper.processException(e, Messages.getString("SolrBlacklistExporter.2"));
                }
            }

            @Override
            public boolean write(BlacklistTerm item) throws TmException {
                // Always reports success; a writer problem surfaces only if writeTerm throws.
                writer.writeTerm(item);
                return true;
            }

        });
    }

    @Override
    public BatchProcessResult exportTerms(IBlacklistWriter writer, ProcessStatusListener listener) {
        // Delegates with a null filter; the query is then built exactly as above, with no
        // caller-supplied filter.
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
