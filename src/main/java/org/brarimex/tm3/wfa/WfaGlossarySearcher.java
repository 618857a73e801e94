/*
 * Answers glossary term lookups by turning each query into WFA search requests sent through the
 * owning connector, then highlighting the returned terms with SolrAnalyzerHelper. Each request is
 * preceded by a connection check. Concordance search skips only TARGET, and the other searches
 * skip any location other than SOURCE; both return empty results without a request. Batch and
 * multi-text searches loop over their inputs and concatenate the per-item results. When metrics
 * are requested, elapsed wall-clock time is attached, with -1 as the second ExecutionTime value.
 */
package org.brarimex.tm3.wfa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossaryConnectionInfo;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.wfa.util.IHttpMethodBuilder;
import org.brarimex.tm3.wfa.util.IHttpResponseParserFactory;

public class WfaGlossarySearcher implements IGlossarySearcher
{
	private WfaGlossaryConnector _connector;

	public WfaGlossarySearcher(WfaGlossaryConnector connector)
	{
		_connector = connector;
	}

	@Override
	public List<SegmentTermHit> batchSegmentTermsSearch(BatchSegmentSearchQuery query) throws TmException
	{
		List<SegmentTermHit> result = new ArrayList<SegmentTermHit>();

		// Options are copied once, and the same query object is reused with only the segment
		// replaced on each iteration.
		SegmentSearchQuery segmentQuery = new SegmentSearchQuery();
		segmentQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
		segmentQuery.setLocation(query.getLocation());
		segmentQuery.setMaxResults(query.getMaxResults());
		segmentQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
		segmentQuery.setFixEquivRanges(query.isFixEquivRanges());

		List<XliffSegment> segments = query.getSegments();
		for (XliffSegment segment : segments)
		{
			segmentQuery.setSegment(segment);

			// Hits from all segments are appended in segment order; a failure on any segment
			// propagates and the hits gathered so far are discarded.
			List<SegmentTermHit> hits = searchSegmentTerms(segmentQuery);
			result.addAll(hits);
		}
		return result;
	}

	@Override
	public Page<Term> concordanceSearch(GlossaryConcordanceQuery query) throws TmException
	{
		long startTime = System.currentTimeMillis();

		// The check runs before the location test, so a TARGET query on a closed connection still
		// fails.
		getConnector().assertConnection();

		if (query.getLocation().equals(QueryMatchLocation.TARGET))
		{
			// don't search TARGET for glossaries
			return new Page<Term>(0, 0, 0, new ArrayList<Term>(0));
		}

		IHttpMethodBuilder adapter = getConnector().getAdapter();
		IHttpResponseParserFactory factory = getConnector().getParserFactory();

		// Searches by the query text alone; the parser receives the glossary name and the result
		// cap.
		List<Term> terms = getConnector().execute(//
				adapter.buildSearchTermOnlyHttpMethod(query.getQuery()), //
				factory.createGlossarySearchParser(((GlossaryConnectionInfo) getConnector().getConnectionInfo()).getName(), query.getMaxResults()));

		Locale source = getConnector().getServerInfo().getSourceLocale();
		Locale target = getConnector().getServerInfo().getTargetLocale();
		// Highlighting uses the locales from the server info set during connect, not those from
		// the connection info.
		SolrAnalyzerHelper.highlightGlossaryConcordance(terms, query, source, target);

		// return whole page
		Page<Term> page = new Page<Term>(terms.size(), 0, terms.size(), terms);

		if (query.isProvideMetrics())
		{
			// The elapsed time covers the connection check, the request and the highlighting.
			ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
			page.addExecutionTime(getConnector().getServerInfo().getName(), time);
		}

		return page;
	}

	@Override
	public List<SegmentTermHit> searchSegmentTerms(SegmentSearchQuery query) throws TmException
	{
		long startTime = System.currentTimeMillis();

		getConnector().assertConnection();

		XliffSegment segment = query.getSegment();

		if (!query.getLocation().equals(QueryMatchLocation.SOURCE))
		{
			// only SOURCE is searched for glossaries
			return new ArrayList<SegmentTermHit>();
		}

		IHttpMethodBuilder adapter = getConnector().getAdapter();
		IHttpResponseParserFactory factory = getConnector().getParserFactory();

		// Builds the request from the whole segment, unlike concordance search, which sends only
		// the query text.
		List<Term> terms = getConnector().execute(//
				adapter.buildSearchHttpMethod(segment), //
				factory.createGlossarySearchParser(((GlossaryConnectionInfo) getConnector().getConnectionInfo()).getName(), query.getMaxResults()));

		// Hits come from matching the returned terms against the query's segment with
		// SolrAnalyzerHelper.
		List<SegmentTermHit> hits = SolrAnalyzerHelper.highlightSegmentGlossary(terms, query);

		if (query.isProvideMetrics())
		{
			ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);

			// Every hit gets the same ExecutionTime instance.
			hits.forEach(h -> h.setExecutionTime(time));
		}

		return hits;
	}

	@Override
	public SegmentSearchResult<Term> searchTerms(SegmentQuery query) throws TmException
	{
		SegmentSearchResult<Term> result = new SegmentSearchResult<Term>();

		// Each value yields one term list, added to the result in iteration order; the TextQuery
		// overload below works the same way.
		Iterator<String> cleanValues = query.iterator();
		while (cleanValues.hasNext())
		{
			List<Term> terms = searchTermsInternal(cleanValues.next(), query.getLocation(), query.getMaxResults());
			result.add(terms);
		}

		return result;
	}

	@Override
	public SegmentSearchResult<Term> searchTerms(TextQuery query) throws TmException
	{
		SegmentSearchResult<Term> result = new SegmentSearchResult<Term>();

		Iterator<String> iterator = query.iterator();
		while (iterator.hasNext())
		{
			List<Term> terms = searchTermsInternal(iterator.next(), query.getLocation(), query.getMaxResults());
			result.add(terms);
		}

		return result;
	}

	@Override
	public List<SegmentTermHit> searchSegmentTerms(TextQuery query) throws TmException
	{
		List<SegmentTermHit> hits = new ArrayList<SegmentTermHit>();
		// Timing starts before the loop, so the attached time spans all texts and all hits share
		// it.
		long startTime = System.currentTimeMillis();

		Iterator<String> iterator = query.iterator();
		while (iterator.hasNext())
		{
			String text = iterator.next();
			List<Term> terms = searchTermsInternal(text, query.getLocation(), query.getMaxResults());

			// Highlighting runs per text, so each hit is located within the text that produced it.
			List<SegmentTermHit> highlight = SolrAnalyzerHelper.highlightTextGlossary(terms, text, query.getLocation(), //
					query.isFuzzy(), query.isMarkCaseDiffFuzzy(), query.isCaseMatch(), query.isIgnoreAcronymMismatch());

			hits.addAll(highlight);
		}

		if (query.isProvideMetrics())
		{
			ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
			hits.forEach(h -> h.setExecutionTime(time));
		}
		return hits;
	}

	/**
	 * Shared lookup for plain text: wraps the text in a single-segment XLIFF source with no target
	 * and sends it as a segment search. Locations other than SOURCE return an empty list after the
	 * connection check, and a null result from execute is replaced by an empty list, so callers
	 * always get a list.
	 */
	private List<Term> searchTermsInternal(String text, QueryMatchLocation location, int maxResults) throws TmException
	{
		getConnector().assertConnection();

		XliffSource source = new XliffSource(XliffUtils.createSegmentElement(text), null);
		XliffSegment segment = new XliffSegment(source, null);

		if (!location.equals(QueryMatchLocation.SOURCE))
		{
			// only SOURCE is searched for glossaries
			return new ArrayList<Term>();
		}

		IHttpMethodBuilder adapter = getConnector().getAdapter();
		IHttpResponseParserFactory factory = getConnector().getParserFactory();

		List<Term> terms = getConnector().execute(//
				adapter.buildSearchHttpMethod(segment), //
				factory.createGlossarySearchParser(((GlossaryConnectionInfo) getConnector().getConnectionInfo()).getName(), maxResults));
		if (terms == null)
		{
			terms = new ArrayList<Term>();
		}
		return terms;
	}

	protected WfaGlossaryConnector getConnector()
	{
		return _connector;
	}

	protected void setConnector(WfaGlossaryConnector connector)
	{
		_connector = connector;
	}
}
