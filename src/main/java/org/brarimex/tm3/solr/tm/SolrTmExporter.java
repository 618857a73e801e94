/*
 * Streams every segment that matches an optional concordance query to an ITmWriter in batches.
 * exportSegments builds one sorted search and opens a result iterator on it. It then gives
 * AbstractExporter a callback that pulls pages, turns them into segments, rewinds, reports the
 * total and writes each item. The iterator is created once, before export runs, and is shared by
 * all of the callback's methods.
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

public class SolrTmExporter extends AbstractExporter<XliffTmSegment> implements ITmExporter {

	private ISolrClient _client;

	private SolrTmRequestAdapter _adapter;

	protected SolrTmExporter(AbstractSolrTmConnector<?> connector) {
		_client = connector.getClient();
		_adapter = connector.getAdapter();
	}

	@Override
	public BatchProcessResult exportSegments(final ITmWriter writer, ProcessStatusListener listener) {
		// With no query, every segment in the collection is exported.
		return exportSegments(writer, null, listener);
	}

	public BatchProcessResult exportSegments(final ITmWriter writer, TmConcordanceQuery tmQuery, ProcessStatusListener listener) {
		SolrTmRequestAdapter adapter = getAdapter();
		final ISolrClient client = getClient();
		SearchRequest query = new SearchRequest();
		query.setCollection(adapter.getCollection());
		adapter.createConcordanceQuery(query, tmQuery);
		if (tmQuery != null) {
			adapter.createFilterQuery(query, tmQuery.getFilter());
		}
		// Rows per batch come from the adapter's export batch size; with 500, each nextBatch
		// returns up to 500 segments.
		adapter.createQueryParams(query, 0, adapter.getExportBatchSize(), SolrTmFieldConstants.STANDARD_RETURN_SET);
		// Sorting by id ascending gives the iterator a fixed order across batches.
		adapter.createSort(query, TmField.ID, true);
		final ISolrResultIterator iterator = client.iterator(query);

		return export(listener, new ExportCallback<XliffTmSegment>() {
			public List<XliffTmSegment> nextBatch() throws TmException {
				try {
					// Returning null tells the exporter there are no more batches.
					if (!iterator.hasNext()) {
						return null;
					}
					QueryResponse next = iterator.next();
					// Each QueryResponse from the iterator is one page, converted as a whole into
					// segments.
					return adapter.buildSegmentsFromSearchDocuments(next.getBeans(SolrTmSearchDocument.class));
				} catch (Exception e) {
					throw ExceptionHelper.processException(e, Messages.getString("SolrTmExporter.0")); //$NON-NLS-1$
				}
			}

			public void reset() throws TmException {
				try {
					// Rewinds the shared iterator so a later nextBatch starts again from the first
					// page.
					iterator.reset();
				} catch (Exception e) {
					throw ExceptionHelper.processException(e, Messages.getString("SolrTmExporter.1")); //$NON-NLS-1$
				}
			}

			public int totalNumber() throws TmException {
				try {
					// The iterator's total is a long and is narrowed to int here.
					return (int) iterator.getTotalResult();
				} catch (Exception e) {
					throw ExceptionHelper.processException(e, Messages.getString("SolrTmExporter.2")); //$NON-NLS-1$
				}
			}

			@Override
			public boolean write(XliffTmSegment item) throws TmException {
				writer.writeSegment(item);
				// Always reports success; a failing writer stops the export by throwing
				// TmException.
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
