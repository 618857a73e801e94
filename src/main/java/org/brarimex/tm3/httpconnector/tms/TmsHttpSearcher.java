/*
 * Runs concordance, sub-segment and leverage searches against a TMS server using the connector's
 * adapter and executor. Each search creates a JSON command, fills it from the query through a
 * resolver class, executes it, and reads the answer back through another resolver. The two batch
 * leverage methods check the adapter version: below 9 they send one request per query, and from 9
 * up they send a single batch request. When a query asks for metrics, initStart records a start
 * time in _start, which all calls on this instance share. getTime then pairs the client-side
 * elapsed time with the server time taken from the command.
 */
package org.brarimex.tm3.httpconnector.tms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.brarimex.foundation3.httpclient.impl.StreamingExecutor;
import org.brarimex.tm3.api.BaseQuery;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.commonlayer.impl.AbstractTmSearcher;
import org.brarimex.tm3.commonlayer.util.SolrAnalyzerHelper;
import org.brarimex.tm3.httpconnector.client.ClientAdapter;
import org.brarimex.tm3.httpconnector.client.JSONCommand;
import org.brarimex.tm3.httpconnector.resolver.impl.LeverageBatchLiteTmQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.LeverageBatchTmQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.SegmentSearchQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmConcordanceQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmSearchQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmSearchResultBatchResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.TmSearchResultListResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.XliffBatchResultResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.XliffTmSegmentPageResolver;
import org.brarimex.tm3.httpconnector.resolver.model.Command;
import org.brarimex.tm3.httpconnector.util.ConnectorHelper;
import org.brarimex.tm3.httpconnector.util.ExecutionTimeExtractor;

public class TmsHttpSearcher extends AbstractTmSearcher {

	/**
	 * Both are taken from the connector when the searcher is built, so the searcher keeps using
	 * the adapter that existed at that moment.
	 */
	private final ClientAdapter _adapter;
	private final StreamingExecutor _executor;
	/**
	 * Stays -1 until a query asks for metrics. getTime is called only in those branches, so the -1
	 * does not take part in a subtraction.
	 */
	private long _start = -1;

	TmsHttpSearcher(TmsHttpConnector connector) {
		super(connector);
		_adapter = connector.getAdapter();
		_executor = connector.getExecutor();
	}

	private long getStartTime() {
		return _start;
	}

	/**
	 * Client time is the wall-clock span since _start. Server time is extracted from the executed
	 * command's response.
	 */
	private ExecutionTime getTime(JSONCommand cmd) {
		return new ExecutionTime(System.currentTimeMillis() - getStartTime(),
				ExecutionTimeExtractor.getExecutionTimeOnServer(cmd));
	}

	/**
	 * Without metrics the previous start time is kept, not reset.
	 */
	private void initStart(BaseQuery query) {
		if (query.isProvideMetrics()) {
			_start = System.currentTimeMillis();
		}
	}

	@Override
	public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws TmException {
		initStart(query);

		JSONCommand cmd = _adapter.createCommand(Command.CONCORDANCE_SEARCH);
		_adapter.addToCommand(cmd, TmConcordanceQueryResolver.class, query);

		_adapter.executeLogged(_executor, cmd);

		Page<XliffTmSegment> page = _adapter.getFromCommand(cmd, XliffTmSegmentPageResolver.class);

		// The page returned by getPage replaces the resolved one and is what gets highlighted and
		// returned.
		page = ConnectorHelper.getPage(page);

		// Highlight Concordance Search results
		SolrAnalyzerHelper.highlightTmConcordance(page.getResults(), query, _adapter.getContext().getSourceLocale(),
				_adapter.getContext().getTargetLocale());

		if (query.isProvideMetrics()) {
			ExecutionTime time = getTime(cmd);
			// Timing is stored under the connection name, so results merged from several
			// connections keep separate times.
			page.addExecutionTime(_adapter.getContext().getConnectionName(), time);
		}

		return page;
	}

	@Override
	public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(LeverageBatchQuery<TmQuery> query)
			throws TmException {

		initStart(query);

		// Below version 9, each query goes out as its own request through searchInternal. For
		// example, three queries against version 8 produce three LEVERAGE_SEARCH commands. No
		// batch-level time is added on this path; per-segment times are set inside searchInternal,
		// which also resets _start for each query.
		if (_adapter.getVersion() < 9) {
			// do a one by one query
			return searchOneByOne(query);
		}

		// make the batch request
		JSONCommand cmd = _adapter.createCommand(Command.LEVERAGE_SEARCH);
		_adapter.addToCommand(cmd, LeverageBatchTmQueryResolver.class, query);

		_adapter.executeLogged(_executor, cmd);

		List<List<XliffTmSegment>> result = _adapter.getFromCommand(cmd, XliffBatchResultResolver.class);

		// Validate throws IllegalArgumentException when the counts differ, for example two result
		// lists for three queries. This keeps list i paired with query i.
		Validate.isTrue(result.size() == query.getQueries().size(),
				String.format(Messages.getString("TmsHttpSearcher.0"), //$NON-NLS-1$
						Integer.valueOf(result.size()), Integer.valueOf(query.getQueries().size())));
		LeverageSearchResult<TmSegmentMatch> finalResult = new LeverageSearchResult<>();
		// Pre-sizes the result with one slot per query, so get(i) is valid for every index the
		// loop uses.
		finalResult.initialize(query.getQueries().size());
		for (int i = 0; i < result.size(); i++) {
			// Raw segments for query i are turned into matches before being stored in slot i.
			finalResult.get(i).addAll(ConnectorHelper.buildMatchesFromSegments(result.get(i)));
		}

		if (query.isProvideMetrics()) {
			ExecutionTime time = getTime(cmd);
			finalResult.addExecutionTime(_adapter.getContext().getConnectionName(), time);
		}

		return finalResult;
	}

	@Override
	public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query)
			throws TmException {

		initStart(query);

		// The pre-9 path here sends each TmSearchQuery with its own resolver and records no
		// execution time.
		if (_adapter.getVersion() < 9) {
			// do a one by one query
			return searchSingleRequest(query);
		}

		// make the batch request
		JSONCommand cmd = _adapter.createCommand(Command.LEVERAGE_SEARCH);
		_adapter.addToCommand(cmd, LeverageBatchLiteTmQueryResolver.class, query);

		_adapter.executeLogged(_executor, cmd);

		List<List<TmSearchResult>> result = _adapter.getFromCommand(cmd, TmSearchResultBatchResolver.class);

		Validate.isTrue(result.size() == query.getQueries().size(),
				String.format(Messages.getString("TmsHttpSearcher.0"), //$NON-NLS-1$
						Integer.valueOf(result.size()), Integer.valueOf(query.getQueries().size())));
		LeverageSearchResult<TmSearchResult> finalResult = new LeverageSearchResult<>();
		finalResult.initialize(query.getQueries().size());
		for (int i = 0; i < result.size(); i++) {
			// These results are already TmSearchResult objects, so they are added without
			// conversion.
			finalResult.get(i).addAll(result.get(i));
		}

		if (query.isProvideMetrics()) {
			ExecutionTime time = getTime(cmd);
			finalResult.addExecutionTime(_adapter.getContext().getConnectionName(), time);
		}

		return finalResult;
	}

	@Override
	public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query) throws TmException {
		initStart(query);

		JSONCommand cmd = _adapter.createCommand(Command.SEGMENT_SEARCH);
		_adapter.addToCommand(cmd, SegmentSearchQueryResolver.class, query);

		_adapter.executeLogged(_executor, cmd);

		Page<XliffTmSegment> page = _adapter.getFromCommand(cmd, XliffTmSegmentPageResolver.class);

		page = ConnectorHelper.getPage(page);

		// Hits are built from the page results by highlighting against the query. When metrics
		// were requested, the same time is then set on each hit.
		List<SubSegmentHit> hits = SolrAnalyzerHelper.highlightSubSegment(page.getResults(), query);
		if (query.isProvideMetrics()) {
			ExecutionTime time = getTime(cmd);
			hits.forEach(h -> h.setExecutionTime(time));
		}
		return hits;
	}

	/**
	 * Results stay in query order: the answer to query i always fills slot i.
	 */
	private LeverageSearchResult<TmSegmentMatch> searchOneByOne(LeverageBatchQuery<TmQuery> query) throws TmException {
		LeverageSearchResult<TmSegmentMatch> finalResult = new LeverageSearchResult<>();
		finalResult.initialize(query.getQueries().size());
		for (int i = 0; i < query.getQueries().size(); i++) {
			finalResult.get(i).addAll(searchInternal(query.getQueries().get(i)));
		}
		return finalResult;
	}

	private LeverageSearchResult<TmSearchResult> searchSingleRequest(LeverageBatchQuery<TmSearchQuery> query)
			throws TmException {
		LeverageSearchResult<TmSearchResult> finalResult = new LeverageSearchResult<>();
		finalResult.initialize(query.getQueries().size());
		for (int i = 0; i < query.getQueries().size(); i++) {
			// One command per query, executed in sequence. A failure on any query throws and
			// discards the results gathered so far.
			JSONCommand cmd = _adapter.createCommand(Command.LEVERAGE_SEARCH);
			_adapter.addToCommand(cmd, TmSearchQueryResolver.class, query.getQueries().get(i));

			_adapter.executeLogged(_executor, cmd);

			List<TmSearchResult> result = _adapter.getFromCommand(cmd, TmSearchResultListResolver.class);
			finalResult.get(i).addAll(result);
		}
		return finalResult;
	}

	/**
	 * Wraps the single query in a one-element batch so the batch resolvers can be reused. Element
	 * 0 of the result therefore holds this query's segments. If the server returns no lists at
	 * all, get(0) throws IndexOutOfBoundsException.
	 */
	@Override
	protected List<TmSegmentMatch> searchInternal(TmQuery tmQuery) throws TmException {
		initStart(tmQuery);

		JSONCommand cmd = _adapter.createCommand(Command.LEVERAGE_SEARCH);
		LeverageBatchQuery<TmQuery> query = new LeverageBatchQuery<>();
		query.setQueries(Arrays.asList(tmQuery));
		_adapter.addToCommand(cmd, LeverageBatchTmQueryResolver.class, query);
		_adapter.executeLogged(_executor, cmd);

		List<List<XliffTmSegment>> result = _adapter.getFromCommand(cmd, XliffBatchResultResolver.class);
		if (tmQuery.isProvideMetrics()) {
			final ExecutionTime time = getTime(cmd);
			// When metrics were requested, the time is set on each raw segment before conversion.
			result.get(0).forEach(x -> x.setExecutionTime(time));
		}

		return ConnectorHelper.buildMatchesFromSegments(result.get(0));
	}
}
