/*
 * Streams the segments of a translation-memory collection to an ITmWriter. exportSegments builds a
 * query from the optional concordance query and its filter and asks for pages of the adapter's
 * export batch size, sorted by ID. It then opens a result iterator and passes
 * AbstractExporter.export a callback. Through that callback, export can pull the next page as
 * segments, restart the iterator, read the total match count and write each item. All four
 * callback methods share the one iterator. Client and adapter are copied from the connector when
 * the exporter is constructed.
 */
package org.brarimex.tm3.solr.tm;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.ISolrResultIterator;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.ITmWriter;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmField;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.impl.AbstractExporter;
import org.brarimex.tm3.solr.tm.model.SolrTmFieldConstants;
import org.brarimex.tm3.solr.tm.model.SolrTmSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class SolrTmExporter extends AbstractExporter<XliffTmSegment>
        implements ITmExporter {
    private ISolrClient _client;
    private SolrTmRequestAdapter _adapter;

    protected SolrTmExporter(AbstractSolrTmConnector<?> connector) {
        _client = connector.getClient();
        _adapter = connector.getAdapter();
    }

    @Override
    public BatchProcessResult exportSegments(ITmWriter writer,
            ProcessStatusListener listener) {
        // Exports with no concordance query, so no filter is added.
        return exportSegments(writer, null, listener);
    }

    @Override
    public BatchProcessResult exportSegments(ITmWriter writer,
            TmConcordanceQuery tmQuery, ProcessStatusListener listener) {
        SolrTmRequestAdapter adapter = getAdapter();
        ISolrClient client = getClient();
        SearchRequest query = new SearchRequest();
        query.setCollection(adapter.getCollection());
        adapter.createConcordanceQuery(query, tmQuery);

        if (tmQuery != null)
            adapter.createFilterQuery(query, tmQuery.getFilter());
        // Offset 0 and the export batch size set the page that the iterator advances through.
        adapter.createQueryParams(query, 0, adapter.getExportBatchSize(),
                SolrTmFieldConstants.STANDARD_RETURN_SET);
        // Sorting by ID ascending keeps the order of the pages fixed from one iterator step to the
        // next.
        adapter.createSort(query, TmField.ID, true);

        // Created once, before export, so that nextBatch, reset and totalNumber all work on the
        // same result set.
        ISolrResultIterator iterator = client.iterator(query);
        return export(listener,
                new AbstractExporter.ExportCallback<XliffTmSegment>() {
                    @Override
                    public List<XliffTmSegment> nextBatch() throws TmException {
                        try {
                            // null tells the caller that the iterator is exhausted.
                            if (!iterator.hasNext())
                                return null;

                            // Each iterator step yields one page response, whose beans the adapter
                            // converts into segments.
                            QueryResponse next = (QueryResponse) iterator
                                    .next();
                            return adapter
                                    .buildSegmentsFromSearchDocuments(next
                                            .getBeans(
                                                    SolrTmSearchDocument.class));
                        } catch (Exception e) {
                            throw ExceptionHelper.processException(e,
                                    Messages.getString("SolrTmExporter.0"));
                        }
                    }

                    @Override
                    public void reset() throws TmException {
                        try {
                            // Restarts the iterator, so the next nextBatch call begins again from
                            // the first page.
                            iterator.reset();
                        } catch (Exception e) {
                            throw ExceptionHelper.processException(e,
                                    Messages.getString("SolrTmExporter.1"));
                        }
                    }

                    @Override
                    public int totalNumber() throws TmException {
                        try {
                            // The iterator's total number of matches, cast from long to int.
                            return (int) iterator.getTotalResult();
                        } catch (Exception e) {
                            throw ExceptionHelper.processException(e,
                                    Messages.getString("SolrTmExporter.2"));
                        }
                    }

                    @Override
                    public boolean write(XliffTmSegment item)
                            throws TmException {
                        // Always reports success once the writer returns; an exception thrown by
                        // the writer passes through unwrapped.
                        writer.writeSegment(item);
                        return true;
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
