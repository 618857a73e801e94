/*
 * Looks up glossary terms on a remote legacy server over HTTP. Each search posts a form holding
 * the text, comma-separated source and target locale lists, match flags and the user ID to a
 * LegacyTmgrResourceLocator path, then turns the response into terms or segment term hits through
 * LegacyTmgrHttpUtils. Segment searches take the text of the segment with its whitespace and can
 * map hit ranges back onto clean offsets. When the search runs on the target side, the source and
 * target locale lists are swapped. The connector and its connection info are set once in the
 * constructor and read on every call, and all returned terms are tagged with the connection's
 * glossary name.
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.StringPair;
import org.brarimex.foundation3.io.utils.CsvLineBuilder;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffContent;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.tm3.api.AbstractSegmentQuery;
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
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;
import org.brarimex.tm3.util.XliffHelper;

/**
 * The implementation of the {@link IGlossarySearcher} interface for
 * glossaries accessed by HTTP as defined in
 * {@link LegacyTmgrGlossaryHttpConnector}.
 *
 */
public class LegacyTmgrGlossaryHttpSearcher implements IGlossarySearcher {

	/**
	 * Only used for debug-level timing messages, so logging is skipped when debug is off.
	 */
	private static final Log LOGGER = LogFactory.getLog(LegacyTmgrGlossaryHttpSearcher.class);

	/**
	 * Cap on results for the fallback concordance search that runs when the server reports no
	 * version.
	 */
	private static final int SEARCH_DEPTH = 100;

	/**
	 * Cast from the connector's connection info in the constructor; its name is stamped on every
	 * returned term.
	 */
	private TmgrGlossaryHttpConnectionInfo _connectionInfo;

	private LegacyTmgrGlossaryHttpConnector _connector;

	/**
	 * A null connector fails at once. A connector whose connection info is not a
	 * TmgrGlossaryHttpConnectionInfo fails here with a ClassCastException.
	 */
	public LegacyTmgrGlossaryHttpSearcher(LegacyTmgrGlossaryHttpConnector connector) {
		if (connector == null) {
			throw new RuntimeException(Messages.getString("LegacyTmgrGlossaryHttpSearcher.0")); //$NON-NLS-1$
		}

		_connector = connector;
		_connectionInfo = (TmgrGlossaryHttpConnectionInfo) _connector.getConnectionInfo();
	}

	@Override
	public List<SegmentTermHit> batchSegmentTermsSearch(BatchSegmentSearchQuery query) throws TmException {
		List<SegmentTermHit> result = new ArrayList<SegmentTermHit>();
		List<XliffSegment> segments = query.getSegments();

		SegmentSearchQuery segmentQuery = new SegmentSearchQuery();
		segmentQuery.setMaxResults(query.getMaxResults());
		segmentQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
		segmentQuery.setLocation(query.getLocation());
		segmentQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
		segmentQuery.setFixEquivRanges(query.isFixEquivRanges());
		segmentQuery.setProvideMetrics(query.isProvideMetrics());

		for (XliffSegment xliffSegment : segments) {
			segmentQuery.setSegment(xliffSegment);

			result.addAll(searchSegmentTerms(segmentQuery));
		}

		return result;
	}

	@Override
	public Page<Term> concordanceSearch(GlossaryConcordanceQuery query) throws TmException {
		if (StringUtils.isBlank(query.getQuery())) {
			return new Page<Term>(0, 0, 0, new ArrayList<Term>());
		}

		LegacyTmgrServerInfo serverInfo = (LegacyTmgrServerInfo) _connector.getServerInfo();

		String csvSourceLocales = createLocalesCsvLine(_connector.getSourceLocales());
		String csvTargetLocales = createLocalesCsvLine(_connector.getTargetLocales());

		// With no location given, the concordance search covers both source and target.
		QueryMatchLocation matchLocation = query.getLocation() != null ? query.getLocation()
				: QueryMatchLocation.SOURCE_AND_TARGET;

		// A server with an empty version gets no concordance request. The query text is instead
		// run through the segment-term search on the source side, and the suggestions are gathered
		// into one list. Duplicates are removed with List.contains, which relies on Term.equals
		// and keeps the order of first appearance.
		if (StringUtils.isEmpty(serverInfo.getVersion())) {
			List<Term> terms = new ArrayList<Term>();

			SegmentSearchQuery segmentSearchQuery = new SegmentSearchQuery();

			// These setters configure the internal segment query.
			segmentSearchQuery.setFixEquivRanges(true);
			segmentSearchQuery.setMaxResults(SEARCH_DEPTH);
			segmentSearchQuery.setLocation(QueryMatchLocation.SOURCE);

			List<SegmentTermHit> hits = searchTermsInternal(segmentSearchQuery, query.getQuery());

			if (CollectionUtils.isNotEmpty(hits)) {
				for (SegmentTermHit hit : hits) {
					Term[] suggestions = hit.getSuggestions();

					if (suggestions == null) {
						continue;
					}

					for (Term term : suggestions) {
						if (!terms.contains(term)) {
							terms.add(term);
						}
					}
				}
			}

			return new Page<Term>(terms.size(), 0, 50, terms);
		}

		// The elapsed time covers opening the connection, sending the form and parsing the page.
		// It is recorded on the page under the server name.
		long time = System.currentTimeMillis();

		HttpURLConnection connection = LegacyTmgrHttpUtils.getConnection(_connector.getConnectedUrl(),
				LegacyTmgrResourceLocator.CONCORDANCE_SEARCH);

		LegacyTmgrHttpUtils.sendForm(connection, true,
				new StringPair[] { new StringPair(LegacyTmgrTransferElement.TEXT.name(), query.getQuery()),

						new StringPair(LegacyTmgrTransferElement.SOURCE_LOCALE.name(), csvSourceLocales),
						new StringPair(LegacyTmgrTransferElement.TARGET_LOCALE.name(), csvTargetLocales),

						new StringPair(LegacyTmgrTransferElement.EXACT_MATCH.name(),
								String.valueOf(query.isExactMatch())),
						new StringPair(LegacyTmgrTransferElement.CASE_SENSITIVE.name(),
								String.valueOf(query.isCaseSensitive())),
						new StringPair(LegacyTmgrTransferElement.OFFSET.name(), String.valueOf(query.getOffset())),
						new StringPair(LegacyTmgrTransferElement.MAX_RESULTS.name(),
								String.valueOf(query.getMaxResults())),
						new StringPair(LegacyTmgrTransferElement.MATCH_LOCATION.name(),
								String.valueOf(matchLocation.name())),

						new StringPair(LegacyTmgrTransferElement.USER_ID.name(), serverInfo.getUserId()) });

		Page<Term> page = LegacyTmgrHttpUtils.buildTermsPage(connection);

		page.addExecutionTime(_connector.getServerInfo().getName(),
				new ExecutionTime(System.currentTimeMillis() - time, -1l));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s - user ID = %s - searching terms: %d ms.", //$NON-NLS-1$
					Thread.currentThread().getName(), serverInfo.getUserId(), System.currentTimeMillis() - time));
		}

		return page;
	}

	@Override
	public List<SegmentTermHit> searchSegmentTerms(SegmentSearchQuery tmQuery) throws TmException {
		XliffSegment segment = tmQuery.getSegment();
		QueryMatchLocation matchedLocation = tmQuery.getLocation();

		XliffContent content;
		if (matchedLocation.equals(QueryMatchLocation.TARGET)) {
			content = segment.getTarget();
		} else {
			content = segment.getSource();
		}

		// prepare the text to search
		List<Range> equivTextRanges = new ArrayList<Range>();
		// Fills equivTextRanges with the spans where equivalent text stands in for markup. These
		// are used below to shift hit ranges back onto the clean text.
		String segmentContent = XliffHelper.getTextWithWhite(content, equivTextRanges);

		List<SegmentTermHit> result = searchTermsInternal(tmQuery, segmentContent);

		// Each hit's range is adjusted in place. Hits whose length drops to zero or below are
		// removed from the list.
		if (tmQuery.isFixEquivRanges()) {
			LegacyTmgrGlossaryUtils.textWithWhiteToCleanRange(result, equivTextRanges);
		}

		return result;
	}

	@Override
	public List<SegmentTermHit> searchSegmentTerms(TextQuery query) throws TmException {
		List<SegmentTermHit> hits = new ArrayList<SegmentTermHit>();

		List<List<Term>> terms = searchInternal(query);
		Iterator<String> cleanValues = query.iterator();

		for (List<Term> list : terms) {
			hits.addAll(SolrAnalyzerHelper.highlightTextGlossary(list, cleanValues.next(), query.getLocation(),
					query.isFuzzy(), query.isMarkCaseDiffFuzzy(), query.isCaseMatch(), query.isIgnoreAcronymMismatch()));
		}

		return hits;
	}

	@Override
	public SegmentSearchResult<Term> searchTerms(SegmentQuery query) throws TmException {
		// Both searchTerms overloads share the generic searchInternal, so SegmentQuery and
		// TextQuery send identical requests per value.
		return searchInternal(query);
	}

	@Override
	public SegmentSearchResult<Term> searchTerms(TextQuery query) throws TmException {
		return searchInternal(query);
	}

	/**
	 * A null locale array gives a null field value rather than an empty string. An empty array
	 * gives whatever CsvLineBuilder produces with no fields added.
	 */
	private String createLocalesCsvLine(Locale[] locales) {
		String csvLocales = null;
		if (locales != null) {
			CsvLineBuilder csvBuilder = new CsvLineBuilder();
			for (Locale locale : locales) {
				csvBuilder.addField(locale.getCode());
			}
			csvLocales = csvBuilder.toString();
		}

		return csvLocales;
	}

	/**
	 * Sends one HTTP request per value from the query iterator and adds one list per value,
	 * replacing a null with an empty list. For example, a query with three values makes three
	 * requests and yields three lists, in the same order.
	 */
	private <T> SegmentSearchResult<Term> searchInternal(AbstractSegmentQuery<T> query) throws TmException {
		SegmentSearchResult<Term> result = new SegmentSearchResult<Term>();
		LegacyTmgrServerInfo serverInfo = (LegacyTmgrServerInfo) _connector.getServerInfo();
		boolean targetSearch = query.getLocation().equals(QueryMatchLocation.TARGET);

		String csvSourceLocales = createLocalesCsvLine(_connector.getSourceLocales());
		String csvTargetLocales = createLocalesCsvLine(_connector.getTargetLocales());

		// Swapping the lists makes the server treat the target locales as the side being searched.
		if (targetSearch) {
			csvSourceLocales = createLocalesCsvLine(_connector.getTargetLocales());
			csvTargetLocales = createLocalesCsvLine(_connector.getSourceLocales());
		}

		List<Term> terms;
		Iterator<String> cleanValue = query.iterator();

		while (cleanValue.hasNext()) {
			terms = searchInternal(query, cleanValue.next(), csvSourceLocales, csvTargetLocales, serverInfo,
					targetSearch);
			if (terms == null) {
				terms = new ArrayList<Term>();
			}
			result.add(terms);
		}

		return result;
	}

	/**
	 * The value is wrapped as an XliffSource only for a SOURCE location; every other location
	 * wraps it as an XliffTarget. Case-difference fuzziness is always sent as false here, whatever
	 * the query says.
	 */
	private <T> List<Term> searchInternal(AbstractSegmentQuery<T> query, String value, String csvSourceLocales,
			String csvTargetLocales, LegacyTmgrServerInfo serverInfo, boolean targetSearch) throws TmException {
		XliffContent content;

		if (query.getLocation().equals(QueryMatchLocation.SOURCE)) {
			content = new XliffSource(XliffUtils.createSegmentElement(value), null);
		} else {
			content = new XliffTarget(XliffUtils.createTargetElement(value), null);
		}

		// prepare the text to search
		List<Range> equivTextRanges = new ArrayList<Range>();
		String segmentContent = XliffHelper.getTextWithWhite(content, equivTextRanges);

		HttpURLConnection connection = LegacyTmgrHttpUtils.getConnection(_connector.getConnectedUrl(),
				LegacyTmgrResourceLocator.SEARCH_SEGMENT_TERMS);

		LegacyTmgrHttpUtils.sendForm(connection, true,
				new StringPair[] { new StringPair(LegacyTmgrTransferElement.SEGMENT.name(), segmentContent),
						new StringPair(LegacyTmgrTransferElement.SOURCE_LOCALES.name(), csvSourceLocales),
						new StringPair(LegacyTmgrTransferElement.TARGET_LOCALES.name(), csvTargetLocales),
						new StringPair(LegacyTmgrTransferElement.INCLUDE_FUZZY.name(),
								String.valueOf(query.isFuzzy())),
						new StringPair(LegacyTmgrTransferElement.CASE_DIFF_FUZZY.name(), String.valueOf(false)),

						new StringPair(LegacyTmgrTransferElement.USER_ID.name(), serverInfo.getUserId()) });

		// A null term list from the response becomes an empty list, so the tagging loop and
		// callers never see null.
		List<Term> terms = LegacyTmgrHttpUtils.buildTerms(connection, targetSearch, false);

		if (terms == null) {
			terms = new ArrayList<Term>();
		}

		// tag the returned terms with the glossary name
		for (Term term : terms) {
			term.setGlossaryName(_connectionInfo.getName());
		}

		return terms;
	}

	/**
	 * Blank content returns an empty list without contacting the server. The concordance fallback
	 * passes its raw query text through this path.
	 */
	private List<SegmentTermHit> searchTermsInternal(SegmentSearchQuery tmQuery, String segmentContent)
			throws TmException {
		if (StringUtils.isBlank(segmentContent)) {
			return new ArrayList<SegmentTermHit>();
		}

		LegacyTmgrServerInfo serverInfo = (LegacyTmgrServerInfo) _connector.getServerInfo();

		// For a target search the locale lists are swapped, as in searchInternal, and the hits are
		// built with targetSearch set.
		boolean targetSearch = tmQuery.getLocation().equals(QueryMatchLocation.TARGET);
		String userId = serverInfo.getUserId();

		String csvSourceLocales = createLocalesCsvLine(_connector.getSourceLocales());
		String csvTargetLocales = createLocalesCsvLine(_connector.getTargetLocales());

		if (targetSearch) {
			csvSourceLocales = createLocalesCsvLine(_connector.getTargetLocales());
			csvTargetLocales = createLocalesCsvLine(_connector.getSourceLocales());
		}

		// Timing starts before the connection opens, so the debug message and the metric cover the
		// request and the response parsing.
		long time = System.currentTimeMillis();

		HttpURLConnection connection = LegacyTmgrHttpUtils.getConnection(_connector.getConnectedUrl(),
				LegacyTmgrResourceLocator.SEARCH_SEGMENT_TERMS);

		LegacyTmgrHttpUtils.sendForm(connection, true,
				new StringPair[] { new StringPair(LegacyTmgrTransferElement.SEGMENT.name(), segmentContent),
						new StringPair(LegacyTmgrTransferElement.SOURCE_LOCALES.name(), csvSourceLocales),
						new StringPair(LegacyTmgrTransferElement.TARGET_LOCALES.name(), csvTargetLocales),
						new StringPair(LegacyTmgrTransferElement.INCLUDE_FUZZY.name(),
								String.valueOf(tmQuery.isFuzzySearchEnabled())),
						new StringPair(LegacyTmgrTransferElement.CASE_DIFF_FUZZY.name(),
								String.valueOf(tmQuery.isMarkCaseDiffFuzzy())),

						new StringPair(LegacyTmgrTransferElement.USER_ID.name(), serverInfo.getUserId()) });

		// Hits are built against the single segment of the query, which a concordance search leaves null.
		List<SegmentTermHit> result = LegacyTmgrHttpUtils.buildSegmentTermHits(Collections.singletonList(tmQuery.getSegment()),
				connection, targetSearch, false);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(Messages.getString("LegacyTmgrGlossaryHttpSearcher.1"), //$NON-NLS-1$
					Thread.currentThread().getName(), userId, System.currentTimeMillis() - time));
		}

		// execution time
		ExecutionTime excTime = null;
		// Without provideMetrics every hit receives a null execution time rather than keeping any
		// earlier value.
		if (tmQuery.isProvideMetrics()) {
			excTime = new ExecutionTime(System.currentTimeMillis() - time, -1l);
		}

		// A null result skips tagging and is returned as null.
		if (result != null) {

			String glossaryName = _connectionInfo.getName();

			for (SegmentTermHit hit : result) {
				// assign the execution time to the result
				hit.setExecutionTime(excTime);

				// add the glossary name to the returned terms
				Term[] suggestions = hit.getSuggestions();

				if (suggestions == null) {
					continue;
				}

				for (int i = 0; i < suggestions.length; i++) {
					suggestions[i].setGlossaryName(glossaryName);
				}
			}
		}

		return result;
	}

}
