/*
 * Streams the terms matched by an optional concordance query to a glossary writer in batches. It
 * builds one SearchRequest with the adapter's export batch size as the page size, sorted by
 * creation date ascending, and opens a result iterator on the client. It passes an ExportCallback,
 * with the listener, to the inherited export method. The callback answers for the next batch,
 * reset, the total and each write, all against that single iterator. Client and adapter are
 * captured from the connector at construction.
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

public class SolrGlossaryExporter extends AbstractExporter<Term>implements IGlossaryExporter
{
    private SolrGlossaryAdapter _adapter;
    private ISolrClient _client;

    public SolrGlossaryExporter(AbstractSolrGlossaryConnector<?> connector)
    {
        _client = connector.getClient();
        _adapter = connector.getAdapter();
    }

    @Override
    public BatchProcessResult exportTerms(IGlossaryWriter writer,
            GlossaryConcordanceQuery glossaryQuery, ProcessStatusListener listener)
    {
        SolrGlossaryAdapter adapter = getAdapter();

        SearchRequest query = new SearchRequest();
        query.setCollection(adapter.getCollection());

        adapter.createBilingualConcordanceQuery(query, glossaryQuery);

        if (glossaryQuery != null)
        {
            adapter.createBilingualFilterQuery(query, glossaryQuery.getFilter());
        }
        // Starts at offset 0 with the export batch size as rows per request.
        adapter.createQueryParams(query, 0, adapter.getExportBatchSize());
        // Oldest terms are exported first.
        adapter.createSort(query, GlossaryField.CREATION_DATE, true);

        // One iterator is opened before export and shared by every callback method, so reset
        // rewinds the same iterator that nextBatch reads from.
        ISolrResultIterator iterator = getClient().iterator(query);

        return export(listener, new ExportCallback<Term>()
        {
            @Override
            public List<Term> nextBatch() throws TmException
            {
                try
                {
                    // Returning null marks the end of the export.
                    if (!iterator.hasNext())
                    {
                        return null;
                    }

                    QueryResponse next = iterator.next();

                    List<TermSearchDocument> docs = next.getBeans(TermSearchDocument.class);
                    // A page with no documents is also treated as the end, even if the iterator
                    // had reported more.
                    if (CollectionUtils.isEmpty(docs))
                    {
                        return null;
                    }

                    return adapter.buildBilingualTermsFromSolrDocuments(docs);
                }
                catch (Exception e)
                {
                    // Any failure, including one from the adapter's mapping, is converted by
                    // ExceptionHelper into the thrown exception.
                    throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryExporter.1")); //$NON-NLS-1$
                }
            }

            @Override
            public void reset() throws TmException
            {
                try
                {
                    iterator.reset();
                }
                catch (Exception e)
                {
                    throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryExporter.2")); //$NON-NLS-1$
                }
            }

            @Override
            public int totalNumber() throws TmException
            {
                try
                {
                    // The iterator's total is narrowed to int, so totals above Integer.MAX_VALUE
                    // wrap.
                    return (int) iterator.getTotalResult();
                }
                catch (Exception e)
                {
                    throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryExporter.3")); //$NON-NLS-1$
                }
            }

            @Override
            public boolean write(Term item) throws TmException
            {
                writer.writeTerm(item);

                // Always reports success; a writer failure surfaces only as an exception from
                // writeTerm.
                return true;
            }
        });
    }

    @Override
    public BatchProcessResult exportTerms(IGlossaryWriter writer, ProcessStatusListener listener)
    {
        // A null query skips the filter step, so only the adapter's concordance query for null
        // restricts what is exported.
        return exportTerms(writer, null, listener);
    }

    private SolrGlossaryAdapter getAdapter()
    {
        return _adapter;
    }

    private ISolrClient getClient()
    {
        return _client;
    }
}
