/*
 * Looks up blacklist terms on the server for XLIFF segments or plain text values, using the
 * connector's URL, user id and target locales. A segment search flattens the source or target of
 * one segment to text, posts it to the SEARCH_SEGMENT_BLACKLIST_TERMS resource and turns the reply
 * into hits stamped with the glossary name. A batch search runs the segment search once per
 * segment. Text and SegmentQuery searches send one request per value from the query's iterator and
 * return one term list per value, in the same order; the TextQuery hit search then highlights each
 * list against its own value. Every request reads the connector's server info and URL.
 */
package org.brarimex.tm3.httpconnector.tmgr.legacy;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;
import org.brarimex.tm3.util.XliffHelper;

public class LegacyTmgrBlacklistHttpSearcher implements IBlacklistSearcher {

	private static final Log LOGGER = LogFactory.getLog(LegacyTmgrBlacklistHttpSearcher.class);
	
	
	/**
	 * Cached at construction; supplies the glossary name stamped on every returned term.
	 */
	private TmgrBlacklistHttpConnectionInfo _connectionInfo;

	private LegacyTmgrBlacklistHttpConnector _connector;

	public LegacyTmgrBlacklistHttpSearcher(LegacyTmgrBlacklistHttpConnector connector) {
		if (connector == null) {
			// A null connector is rejected because every search reads its state from it.
			throw new RuntimeException(Messages.getString("LegacyTmgrBlacklistHttpSearcher.0")); //$NON-NLS-1$
		}

		_connector = connector;
		_connectionInfo = (TmgrBlacklistHttpConnectionInfo) _connector.getConnectionInfo();
	}

	public List<SegmentBlacklistTermHit> batchSegmentsSearch(BatchSegmentSearchQuery query) throws TmException {
		List<SegmentBlacklistTermHit> result = new ArrayList<SegmentBlacklistTermHit>();

		List<XliffSegment> segments = query.getSegments();

		// A single query object is reused for all segments. The options are copied once and only
		// the segment changes on each pass. Each segment is a separate request, hits are appended
		// in segment order, and an empty batch gives an empty list.
		SegmentSearchQuery segmentQuery = new SegmentSearchQuery();
		segmentQuery.setMaxResults(query.getMaxResults());
		segmentQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
		segmentQuery.setLocation(query.getLocation());
		segmentQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
		segmentQuery.setFixEquivRanges(query.isFixEquivRanges());
		segmentQuery.setCaseMatch(query.isCaseMatch());
		segmentQuery.setProvideMetrics(query.isProvideMetrics());

		for (XliffSegment xliffSegment : segments) {
			segmentQuery.setSegment(xliffSegment);
			result.addAll(this.searchSegmentTerms(segmentQuery));
		}

		return result;
	}

	public List<SegmentBlacklistTermHit> searchSegmentTerms(SegmentSearchQuery query) throws TmException {
		XliffSegment segment = query.getSegment();

		// A null segment, or a missing side of it, gives an empty list without any request.
		if (segment == null) {
			return new ArrayList<SegmentBlacklistTermHit>(0);
		}

		QueryMatchLocation matchedLocation = query.getLocation();

		// TARGET searches the target; any other location falls back to the source.
		Object content = matchedLocation.equals(QueryMatchLocation.TARGET) ? segment.getTarget()
				: segment.getSource();

		if (content == null) {
			return new ArrayList<SegmentBlacklistTermHit>(0);
		}

		List<Range> equivTextRanges = new ArrayList<Range>();
		String segmentContent = XliffHelper.getTextWithWhite((XliffContent) content, equivTextRanges);

		return searchTermsInternal(query, segmentContent);
	}

	public List<SegmentBlacklistTermHit> searchSegmentTerms(TextQuery query) throws TmException {
		List<SegmentBlacklistTermHit> hits = new ArrayList<SegmentBlacklistTermHit>();

		Iterator<String> cleanValues = query.iterator();

		// This returns one term list per value, in iterator order. A second iterator walks the
		// same values in step, so each list is highlighted against the text it came from. This
		// relies on query.iterator() yielding the same sequence each time.
		List<List<BlacklistTerm>> terms = searchInternal(query);

		for (List<BlacklistTerm> list : terms) {
			hits.addAll(SolrAnalyzerHelper.highlightTextBlacklist(list, cleanValues.next(),
							query.isFuzzy(), query.isMarkCaseDiffFuzzy(),
							query.isCaseMatch(), query.isIgnoreAcronymMismatch()));
		}

		return hits;
	}

	public SegmentSearchResult<BlacklistTerm> searchTerms(SegmentQuery query) throws TmException {
		return searchInternal(query);
	}

	public SegmentSearchResult<BlacklistTerm> searchTerms(TextQuery query) throws TmException {
		return searchInternal(query);
	}

	/**
	 * Returns null for null input; otherwise one CSV field per locale code. For example, fr and de
	 * give a two-field line of those codes.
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

	private TmgrBlacklistHttpConnectionInfo getConnectionInfo() {
		return _connectionInfo;
	}

	private LegacyTmgrBlacklistHttpConnector getConnector() {
		return _connector;
	}

	/**
	 * The glossary name, server info, locale CSV and location flag are computed once, then one
	 * request is sent per value. A null list becomes empty, so the result keeps exactly one entry
	 * per value and stays aligned with the values.
	 */
	private <T> SegmentSearchResult<BlacklistTerm> searchInternal(AbstractSegmentQuery<T> query) throws TmException {
		LegacyTmgrBlacklistHttpConnector connector = getConnector();

		SegmentSearchResult<BlacklistTerm> result = new SegmentSearchResult<BlacklistTerm>();

		String glossaryName = getConnectionInfo().getName();

		LegacyTmgrServerInfo serverInfo = (LegacyTmgrServerInfo) connector.getServerInfo();

		boolean targetSearch = query.getLocation().equals(QueryMatchLocation.TARGET);
		String csvTargetLocales = createLocalesCsvLine(connector.getTargetLocales());

		Iterator<String> cleanValues = query.iterator();

		while (cleanValues.hasNext()) {
			List<BlacklistTerm> terms = searchInternal(connector, query, cleanValues.next(), csvTargetLocales, serverInfo, targetSearch);
			if (terms == null) {
				terms = new ArrayList<BlacklistTerm>();
			}

			for (BlacklistTerm term : terms) {
				term.setBlacklistName(glossaryName);
			}

			result.add(terms);
		}

		return result;
	}
	
	/**
	 * Wraps the raw value in an XliffSource when the location is SOURCE, and in an XliffTarget
	 * otherwise. The value is then flattened with the same helper the segment path uses, so both
	 * paths send text built the same way.
	 */
	private <T> List<BlacklistTerm> searchInternal(LegacyTmgrBlacklistHttpConnector connector, AbstractSegmentQuery<T> query, 
			String value, String csvTargetLocales, LegacyTmgrServerInfo serverInfo, boolean targetSearch) throws TmException {

		Object content = query.getLocation().equals(QueryMatchLocation.SOURCE) ?
				new XliffSource(XliffUtils.createSegmentElement(value), null) : new XliffTarget(XliffUtils.createTargetElement(value), null);
		List<Range> equivTextRanges = new ArrayList<Range>();
		String segmentContent = XliffHelper.getTextWithWhite((XliffContent) content, equivTextRanges);
		
		HttpURLConnection connection = LegacyTmgrHttpUtils.getConnection(connector.getConnectedUrl(), LegacyTmgrResourceLocator.SEARCH_SEGMENT_BLACKLIST_TERMS);
		
		// Sends the flattened text, the connector's target locales under the SOURCE_LOCALES field
		// name, and the session user id.
		LegacyTmgrHttpUtils.sendForm(connection, true,
				new StringPair[] {
						new StringPair(LegacyTmgrTransferElement.SEGMENT.name(), segmentContent),
						new StringPair(LegacyTmgrTransferElement.SOURCE_LOCALES.name(), csvTargetLocales),
						new StringPair(LegacyTmgrTransferElement.USER_ID.name(), serverInfo.getUserId()) });
		
		List<BlacklistTerm> terms = LegacyTmgrHttpUtils.buildBlacklistTerms(connection, targetSearch, false);
	
		if (terms == null) {
			terms = new ArrayList<BlacklistTerm>();
		}

		return terms;
	}	


	private List<SegmentBlacklistTermHit> searchTermsInternal(SegmentSearchQuery tmQuery, String segmentContent) throws TmException {
		
		LegacyTmgrBlacklistHttpConnector connector = getConnector();
		LegacyTmgrServerInfo serverInfo = (LegacyTmgrServerInfo) connector.getServerInfo();

		boolean targetSearch = tmQuery.getLocation().equals(QueryMatchLocation.TARGET);

		String userId = serverInfo.getUserId();

		String csvTargetLocales = createLocalesCsvLine(connector.getTargetLocales());
		// Timing starts before the request, so the elapsed figure covers connecting, sending and
		// parsing the reply.
		long time = System.currentTimeMillis();

		HttpURLConnection connection = LegacyTmgrHttpUtils.getConnection(connector.getConnectedUrl(), LegacyTmgrResourceLocator.SEARCH_SEGMENT_BLACKLIST_TERMS);
		LegacyTmgrHttpUtils
				.sendForm(connection,
						true,
						new StringPair[] {
								new StringPair(LegacyTmgrTransferElement.SEGMENT.name(), segmentContent),
								new StringPair(
										LegacyTmgrTransferElement.SOURCE_LOCALES.name(),
										csvTargetLocales),
								new StringPair(LegacyTmgrTransferElement.USER_ID.name(),
										serverInfo.getUserId()) });

		List<SegmentBlacklistTermHit> result = LegacyTmgrHttpUtils.buildSegmentBlacklistTermHits(tmQuery.getSegment(),
				connection, targetSearch, false);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(Messages.getString("LegacyTmgrBlacklistHttpSearcher.1"), Thread.currentThread().getName(), userId, //$NON-NLS-1$
							(System.currentTimeMillis() - time)));
		}

		ExecutionTime excTime = null;

		// Metrics are only filled when requested; otherwise each hit gets a null execution time.
		// The second argument is fixed at -1.
		if (tmQuery.isProvideMetrics()) {
			excTime = new ExecutionTime(System.currentTimeMillis() - time, -1);
		}

		// A null parse result is returned as null. Otherwise each hit gets the execution time, and
		// each of its suggestions gets the glossary name.
		if (result != null) {

			String glossaryName = getConnectionInfo().getName();
			for (SegmentBlacklistTermHit hit : result) {
				hit.setExecutionTime(excTime);
				BlacklistTerm[] terms = hit.getSuggestions();
				if (terms != null) {
					for (int i = 0; i < terms.length; i++) {
						terms[i].setBlacklistName(glossaryName);
					}
				}
			}
		}

		return result;
	}
}
