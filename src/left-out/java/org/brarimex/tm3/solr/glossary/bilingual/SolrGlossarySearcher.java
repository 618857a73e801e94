/*
 * Looks up glossary terms in a Solr collection, using the client and adapter taken from a
 * connector. Each search builds a SearchRequest on the adapter's collection and lets the adapter
 * fill in the query and paging. It sends the request through the client, then has the adapter turn
 * the returned TermSearchDocument beans into Term objects. SolrAnalyzerHelper adds highlights
 * where hits must be placed in text. Batch and multi-value searches fan out into one Solr request
 * per segment or per value from the query's iterator. Client failures are turned into TmException
 * by ExceptionHelper.
 */
package org.brarimex.tm3.solr.glossary.bilingual;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.AbstractSegmentQuery;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.ISynchronizableGlossarySearcher;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.solr.glossary.AbstractSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.SolrGlossaryAdapter;
import org.brarimex.tm3.solr.glossary.bilingual.search.TermSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

public class SolrGlossarySearcher implements ISynchronizableGlossarySearcher {

	/**
	 * Row limit for the lookup by server id: only the first 50 matching terms are fetched.
	 */
	private static final int SEARCH_DEPTH = 50;

	private final SolrGlossaryAdapter _adapter;

	private final ISolrClient _client;

	/**
	 * The client and adapter are read once from the connector and shared by every search on this
	 * instance.
	 */
	public SolrGlossarySearcher(AbstractSolrGlossaryConnector<?> connector) {
		_client = connector.getClient();
		_adapter = connector.getAdapter();
	}

	@Override
	public List<SegmentTermHit> batchSegmentTermsSearch(BatchSegmentSearchQuery query) throws TmException {
		// A null segment list returns an empty list without contacting Solr.
		List<XliffSegment> segments = query.getSegments();

		if (segments == null) {
			return new ArrayList<>(0);
		}
		List<SegmentTermHit> result = new ArrayList<>();

		// The options are copied once into a single query. Each loop pass only swaps the segment
		// and runs a full search, so hits are concatenated in segment order.
		SegmentSearchQuery segmentQuery = new SegmentSearchQuery();
		segmentQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
		segmentQuery.setLocation(query.getLocation());
		segmentQuery.setMaxResults(query.getMaxResults());
		segmentQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
		segmentQuery.setFixEquivRanges(query.isFixEquivRanges());
		segmentQuery.setCaseMatch(query.isCaseMatch());

		for (XliffSegment xliffSegment : segments) {
			segmentQuery.setSegment(xliffSegment);
			result.addAll(searchSegmentTerms(segmentQuery));
		}

		return result;
	}

	@Override
	public Page<Term> concordanceSearch(GlossaryConcordanceQuery glossaryQuery) throws TmException {
		// Timing starts before the request is built, so the wall time also covers building the
		// query, converting beans and highlighting, while QTime is Solr's own figure.
		long startTime = System.currentTimeMillis();
		SolrGlossaryAdapter adapter = getAdapter();
		SearchRequest query = new SearchRequest();
		query.setCollection(adapter.getCollection());
		adapter.createBilingualConcordanceQuery(query, glossaryQuery);
		if (glossaryQuery != null) {
			adapter.createBilingualFilterQuery(query, glossaryQuery.getFilter());
		}
		// Paging comes from the concordance query: documents from offset up to maxResults of them.
		adapter.createQueryParams(query, glossaryQuery.getOffset(), glossaryQuery.getMaxResults());
		QueryResponse response = null;
		try {
			response = getClient().search(query);
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryBrowser.1"));
		}
		List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
		List<Term> matches = adapter.buildBilingualTermsFromSolrDocuments(docs);
		SolrAnalyzerHelper.highlightGlossaryConcordance(matches, glossaryQuery, adapter.getSourceLocale(),
				adapter.getTargetLocale());
		// The total is Solr's numFound for all matches, not the page length. For example, 120
		// matches fetched at offset 20 with 10 rows gives Page(120, 20, 10, matches).
		Page<Term> page = new Page<>((int) response.getResults().getNumFound(), glossaryQuery.getOffset(),
				matches.size(), matches);
		if (glossaryQuery.isProvideMetrics()) {
			// Metrics pair the elapsed wall time with Solr's query time, keyed by the adapter's
			// server name.
			ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, response.getQTime());
			page.addExecutionTime(getAdapter().getServerName(), time);
		}
		return page;
	}

	@Override
	public List<SegmentTermHit> searchSegmentTerms(SegmentSearchQuery tmQuery) throws TmException {
		SolrGlossaryAdapter adapter = getAdapter();
		SearchRequest query = new SearchRequest();
		query.setCollection(adapter.getCollection());
		adapter.createBilingualSegmentSearchQuery(query, tmQuery);
		// Always fetches from the first document, capped at the query's maxResults.
		adapter.createQueryParams(query, 0, tmQuery.getMaxResults());
		long startTime = System.currentTimeMillis();
		QueryResponse response = null;
		try {
			response = getClient().search(query);
			List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
			// No documents means an empty list; highlighting is not run.
			if (CollectionUtils.isEmpty(docs)) {
				return new ArrayList<>(0);
			}
			List<Term> matches = adapter.buildBilingualTermsFromSolrDocuments(docs);
			List<SegmentTermHit> hits = SolrAnalyzerHelper.highlightSegmentGlossary(matches, tmQuery);
			if (tmQuery.isProvideMetrics()) {
				// The same ExecutionTime object is attached to every hit of this request.
				ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, response.getQTime());
				hits.forEach(h -> h.setExecutionTime(time));
			}
			return hits;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrGlossarySearcher.1"));
		}
	}

	@Override
	public List<SegmentTermHit> searchSegmentTerms(TextQuery query) throws TmException {
		long startTime = System.currentTimeMillis();
		List<SegmentTermHit> result = new ArrayList<>();

		// Runs one Solr request per value from the query's iterator. It then walks a second
		// iterator in step, so each term list is highlighted against the text it was found for.
		// With values "a" and "b", the lists [La, Lb] pair La with "a" and Lb with "b". This
		// relies on the iterator returning the same values in the same order each time.
		List<List<Term>> terms = searchTermsInternal(query);
		Iterator<String> cleanValues = query.iterator();
		for (List<Term> list : terms) {
			result.addAll(SolrAnalyzerHelper.highlightTextGlossary(list, cleanValues.next(), query.getLocation(),
					query.isFuzzy(), query.isMarkCaseDiffFuzzy(), query.isCaseMatch(),
					query.isIgnoreAcronymMismatch()));
		}
		if (query.isProvideMetrics()) {
			// Several requests went into this result, so no single Solr query time exists and -1
			// is recorded.
			ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
			result.forEach(r -> r.setExecutionTime(time));
		}
		return result;
	}

	@Override
	public SegmentSearchResult<Term> searchTerms(SegmentQuery query) throws TmException {
		return searchTermsInternal(query);
	}

	@Override
	public List<Term> searchTerms(String serverId) throws TmException {
		SolrGlossaryAdapter adapter = getAdapter();
		SearchRequest query = new SearchRequest();
		query.setCollection(adapter.getCollection());
		adapter.createServerIdQuery(query, SolrQueryBuilderHelper.makeDefaultSolrQueryBuilder(), serverId);
		// Fetches at most SEARCH_DEPTH terms for the given server id.
		adapter.createQueryParams(query, 0, SEARCH_DEPTH);
		QueryResponse response;

		try {
			response = getClient().search(query);
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrGlossarySearcher.2"));
		}

		List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
		return adapter.buildBilingualTermsFromSolrDocuments(docs);
	}

	@Override
	public SegmentSearchResult<Term> searchTerms(TextQuery query) throws TmException {
		return searchTermsInternal(query);
	}

	private SolrGlossaryAdapter getAdapter() {
		return _adapter;
	}

	private ISolrClient getClient() {
		return _client;
	}

	/**
	 * Returns one term list per value, in iterator order. A value with no hits adds an empty list,
	 * which keeps positions aligned with the values.
	 */
	private <T> SegmentSearchResult<Term> searchTermsInternal(AbstractSegmentQuery<T> query) throws TmException {
		SegmentSearchResult<Term> result = new SegmentSearchResult<>();

		Iterator<String> cleanValues = query.iterator();
		while (cleanValues.hasNext()) {
			List<Term> terms = searchTermsInternal(cleanValues.next(), query);
			result.add(terms);
		}
		return result;
	}

	/**
	 * Single-value lookup: the adapter builds the query for this value from the query's settings,
	 * paged from 0 to maxResults.
	 */
	private <T> List<Term> searchTermsInternal(String value, AbstractSegmentQuery<T> segmentQuery) throws TmException {
		SolrGlossaryAdapter adapter = getAdapter();
		SearchRequest query = new SearchRequest();
		query.setCollection(adapter.getCollection());
		adapter.createSegmentQuery(value, query, segmentQuery);
		adapter.createQueryParams(query, 0, segmentQuery.getMaxResults());
		QueryResponse response = null;
		try {
			response = getClient().search(query);
			List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
			if (CollectionUtils.isEmpty(docs)) {
				return new ArrayList<>();
			}
			List<Term> terms = adapter.buildBilingualTermsFromSolrDocuments(docs);
			return terms;
		} catch (Exception e) {
			throw ExceptionHelper.processException(e, Messages.getString("SolrGlossarySearcher.1"));
		}
	}
}
