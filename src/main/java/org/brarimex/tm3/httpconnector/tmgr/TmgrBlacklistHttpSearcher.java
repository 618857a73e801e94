/*
 * Runs blacklist term searches by sending SEGMENT_SEARCH commands through the connector's adapter.
 * Each reply holds one term list per input, which is turned into highlighted hits or a grouped
 * result. Adapter and executor are copied from the connector at construction, so the searcher must
 * be built after the connector has connected. When a query asks for metrics, _start is stamped
 * before the command is sent. After the reply, the hits get an execution time made of the elapsed
 * client time and the server time read from the command. Because _start is one field shared by all
 * methods, timings assume one search at a time per instance.
 */
package org.brarimex.tm3.httpconnector.tmgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.AbstractSegmentQuery;
import org.brarimex.tm3.api.BaseQuery;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistSearcher;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.impl.BatchSegmentSearchQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.BlacklistListTermsHolderResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.SegmentQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.util.ExecutionTimeExtractor;

public class TmgrBlacklistHttpSearcher implements IBlacklistSearcher {

	private final ClientAdapter _adapter;
	private final StreamingExecutor _executor;
	private final TmgrBlacklistHttpConnector _connector;
	/**
	 * Start time in milliseconds of the latest search that asked for metrics; searches without
	 * metrics leave it unchanged.
	 */
	private long _start;

	TmgrBlacklistHttpSearcher(TmgrBlacklistHttpConnector connector) {
		_adapter = connector.getAdapter();
		_executor = connector.getExecutor();
		_connector = connector;
	}

	@Override
	public List<SegmentBlacklistTermHit> batchSegmentsSearch(BatchSegmentSearchQuery query) throws TmException {
		// Servers below version 3 get one single-segment search per segment instead of one batch
		// command.
		if (_adapter.getVersion() < 3) {
			return batchSegmentSearchWithDifferentVersions(query);
		}

		initStart(query);
		JSONCommand cmd = _adapter.createCommand(Command.SEGMENT_SEARCH);
		_adapter.addToCommand(cmd, BatchSegmentSearchQueryResolver.class, query);
		_adapter.executeLogged(_executor, cmd);
		List<TermsHolder<BlacklistTerm>> result = (List) _adapter.getFromCommand(cmd,
				BlacklistListTermsHolderResolver.class);

		List<SegmentBlacklistTermHit> finalResult = new ArrayList<>();

		// One reusable query carries the batch options. Its segment is swapped per result so that
		// highlighting sees the segment that result belongs to.
		SegmentSearchQuery segmentSearchQuery = new SegmentSearchQuery();
		segmentSearchQuery.setMaxResults(query.getMaxResults());
		segmentSearchQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
		segmentSearchQuery.setLocation(query.getLocation());
		segmentSearchQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
		segmentSearchQuery.setFixEquivRanges(query.isFixEquivRanges());
		segmentSearchQuery.setCaseMatch(query.isCaseMatch());
		segmentSearchQuery.setIgnoreAcronymMismatch(query.isIgnoreAcronymMismatch());

		List<XliffSegment> querySegments = query.getSegments();

		// Results are matched to segments by position: entry i belongs to segment i. This relies
		// on the reply keeping the segments' order, and get throws if the reply has more entries
		// than there are segments.
		for (int index = 0; index < result.size(); index++) {
			segmentSearchQuery.setSegment(querySegments.get(index));

			finalResult.addAll(
					SolrAnalyzerHelper.highlightSegmentBlacklist(result.get(index).getResults(), segmentSearchQuery));
		}
		// Every hit in the batch shares one ExecutionTime measured for the whole command.
		if (query.isProvideMetrics()) {
			ExecutionTime time = getTime(cmd);
			finalResult.forEach(x -> x.setExecutionTime(time));
		}

		return finalResult;
	}

	@Override
	public List<SegmentBlacklistTermHit> searchSegmentTerms(SegmentSearchQuery query) throws TmException {
		// The single segment is wrapped into a one-element batch so the same command and resolver
		// serve both paths. Only the first entry of the reply is read.
		initStart(query);
		BatchSegmentSearchQuery segmentQuery = new BatchSegmentSearchQuery();
		segmentQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
		segmentQuery.setLocation(query.getLocation());
		segmentQuery.setMaxResults(query.getMaxResults());
		segmentQuery.setFixEquivRanges(query.isFixEquivRanges());
		segmentQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
		segmentQuery.setIgnoreAcronymMismatch(query.isIgnoreAcronymMismatch());
		segmentQuery.setCaseMatch(query.isCaseMatch());
		segmentQuery.setProvideMetrics(query.isProvideMetrics());

		List<XliffSegment> segments = new ArrayList<>();
		segments.add(query.getSegment());

		segmentQuery.setSegments(segments);
		JSONCommand cmd = _adapter.createCommand(Command.SEGMENT_SEARCH);
		_adapter.addToCommand(cmd, BatchSegmentSearchQueryResolver.class, segmentQuery);
		_adapter.executeLogged(_executor, cmd);
		List<TermsHolder<BlacklistTerm>> result = (List) _adapter.getFromCommand(cmd,
				BlacklistListTermsHolderResolver.class);
		List<SegmentBlacklistTermHit> hits = SolrAnalyzerHelper.highlightSegmentBlacklist(result.get(0).getResults(),
				query);
		if (query.isProvideMetrics()) {
			ExecutionTime time = getTime(cmd);
			hits.forEach(h -> h.setExecutionTime(time));
		}
		return hits;
	}

	@Override
	public List<SegmentBlacklistTermHit> searchSegmentTerms(TextQuery query) throws TmException {
		initStart(query);
		JSONCommand cmd = _adapter.createCommand(Command.SEGMENT_SEARCH);
		_adapter.addToCommand(cmd, SegmentQueryResolver.class, query);
		_adapter.executeLogged(_executor, cmd);
		List<TermsHolder<BlacklistTerm>> hits = (List) _adapter.getFromCommand(cmd,
				BlacklistListTermsHolderResolver.class);
		List<SegmentBlacklistTermHit> finalResult = new ArrayList<>();
		// The query's iterator yields one cleaned text per reply entry and is consumed in step
		// with the index. More entries than texts makes next throw NoSuchElementException.
		Iterator<String> cleanValues = query.iterator();

		for (int index = 0; index < hits.size(); index++) {
			finalResult.addAll(SolrAnalyzerHelper.highlightTextBlacklist(hits.get(index).getResults(),
					cleanValues.next(), query.isFuzzy(), query.isMarkCaseDiffFuzzy(), query.isCaseMatch(),
					query.isIgnoreAcronymMismatch()));
		}
		if (query.isProvideMetrics()) {
			ExecutionTime time = getTime(cmd);
			finalResult.forEach(h -> h.setExecutionTime(time));
		}
		return finalResult;
	}

	@Override
	public SegmentSearchResult<BlacklistTerm> searchTerms(SegmentQuery query) throws TmException {
		// Both overloads share searchInternal; the cast throws ClassCastException if the query is
		// not an AbstractSegmentQuery.
		return searchInternal((AbstractSegmentQuery) query);
	}

	@Override
	public SegmentSearchResult<BlacklistTerm> searchTerms(TextQuery query) throws TmException {
		return searchInternal((AbstractSegmentQuery) query);
	}

	private List<SegmentBlacklistTermHit> batchSegmentSearchWithDifferentVersions(BatchSegmentSearchQuery query)
			throws TmException {
		List<SegmentBlacklistTermHit> result = new ArrayList<>();
		SegmentSearchQuery segmentQuery = new SegmentSearchQuery();
		segmentQuery.setFixEquivRanges(query.isFixEquivRanges());
		segmentQuery.setMarkCaseDiffFuzzy(query.isMarkCaseDiffFuzzy());
		segmentQuery.setFuzzySearchEnabled(query.isFuzzySearchEnabled());
		segmentQuery.setLocation(query.getLocation());
		segmentQuery.setMaxResults(query.getMaxResults());
		segmentQuery.setCaseMatch(query.isCaseMatch());
		segmentQuery.setIgnoreAcronymMismatch(query.isIgnoreAcronymMismatch());
		segmentQuery.setProvideMetrics(query.isProvideMetrics());

		List<XliffSegment> segments = query.getSegments();

		// Each call sends its own command and, with metrics on, resets _start. So each segment's
		// hits carry the timing of that segment's own request rather than of the whole batch.
		for (XliffSegment xliffSegment : segments) {
			segmentQuery.setSegment(xliffSegment);
			result.addAll(searchSegmentTerms(segmentQuery));
		}

		return result;
	}

	private long getStartTime() {
		return _start;
	}

	/**
	 * Client time is the current time minus _start, so it only means something after initStart ran
	 * with metrics on. For example, _start of 1000 and a current time of 1250 give 250 ms.
	 */
	private ExecutionTime getTime(JSONCommand cmd) {
		return new ExecutionTime(System.currentTimeMillis() - getStartTime(),
				ExecutionTimeExtractor.getExecutionTimeOnServer(cmd));
	}

	private void initStart(BaseQuery query) {
		if (query.isProvideMetrics()) {
			_start = System.currentTimeMillis();
		}
	}

	/**
	 * Returns the raw term lists without highlighting, one add per holder in reply order. Metrics
	 * are recorded under the name from the connector's server info.
	 */
	private <T> SegmentSearchResult<BlacklistTerm> searchInternal(AbstractSegmentQuery<T> query) throws TmException {
		initStart(query);
		JSONCommand cmd = _adapter.createCommand(Command.SEGMENT_SEARCH);
		_adapter.addToCommand(cmd, SegmentQueryResolver.class, query);
		_adapter.executeLogged(_executor, cmd);
		List<TermsHolder<BlacklistTerm>> hits = (List) _adapter.getFromCommand(cmd,
				BlacklistListTermsHolderResolver.class);
		SegmentSearchResult<BlacklistTerm> result = new SegmentSearchResult<>();
		for (TermsHolder<BlacklistTerm> holder : hits) {
			result.add(holder.getResults());
		}
		if (query.isProvideMetrics()) {
			ExecutionTime time = getTime(cmd);
			result.addExecutionTime(_connector.getServerInfo().getName(), time);
		}
		return result;
	}
}
