/*
 * Runs searches against a remote TM server reached through the connector's target. Concordance
 * search either walks the server's TUs for the "*" query or delegates to the server and then
 * highlights the hits using the TM's language pair. Leverage searches add the workgroup from the
 * server info to each query and call the server one query at a time, keeping results in query
 * order. Timings are recorded under the server info name when the query asks for metrics.
 */
package org.brarimex.tm3.gltm;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.LanguageDirection;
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
import org.brarimex.tm3.gltm.remotetm.RemoteTmServer;

public class GLTmSearcher extends AbstractTmSearcher {

	public GLTmSearcher(final GLTmConnector tmConnector) {
		super(tmConnector);
	}

	@Override
	public Page<XliffTmSegment> concordanceSearch(final TmConcordanceQuery query) throws TmException {
		final long start = System.currentTimeMillis();
		final RemoteTmServer glTmServer = ((GLTmConnector) getConnector()).getTarget();
		final Page<XliffTmSegment> page;
		// Only an exact "*" query bypasses the server's concordance search; every other query goes
		// to the server.
		if ("*".equals(query.getQuery())) {
			// Wildcard query: walk all TUs up to the requested page (admin only)
			final int offset = query.getOffset();
			final int pageSize = query.getMaxResults();
			final List<XliffTmSegment> xliffTus = new ArrayList<>(pageSize);
			if (glTmServer.isAdmin()) {
				XliffTmSegment xliffTu;
				glTmServer.initFirstTu();
				// Reads from the first TU up to offset + pageSize and drops the first offset of
				// them; e.g. offset 20 and page size 10 read at most 30 TUs and keep TUs 20 to 29.
				// Reading stops early when getNextTu returns null.
				for (int i = 0, offsetToFetch = offset + pageSize; i < offsetToFetch; i++) {
					xliffTu = glTmServer.getNextTu();
					if (xliffTu == null) {
						break;
					}
					if (i < offset) {
						continue;
					}
					xliffTus.add(xliffTu);
				}
			}
			// The total is offset plus the rows found, so a non-admin caller or a short walk
			// reports no further pages; e.g. offset 20 with only 25 TUs gives total 25 and 5
			// results.
			page = new Page<>(offset + xliffTus.size(), offset, xliffTus.size(), xliffTus);
		} else {
			page = glTmServer.concordanceSearch(query);
			// Any failure while reading the languages or highlighting, runtime errors included, is
			// rethrown as TmException, so an unhighlighted page is never returned.
			try {
				final LanguageDirection languages = glTmServer.getTmLanguages();
				final List<XliffTmSegment> highlightResults = page.getResults();
				SolrAnalyzerHelper.highlightTmConcordance(highlightResults, query, languages.getSource(),
						languages.getTarget());
			} catch (final Throwable ex) {
				throw new TmException("Unable to highlight matches.", ex);
			}
		}
		if (query.isProvideMetrics()) {
			// Elapsed time covers the whole search, including the TU walk or the highlighting
			// step.
			final ExecutionTime executionTime = new ExecutionTime(System.currentTimeMillis() - start, -1);
			final String serverInfoName = getConnector().getServerInfo().getName();
			page.addExecutionTime(serverInfoName, executionTime);
		}
		return page;
	}

	@Override
	public List<SubSegmentHit> subSegmentSearch(final SegmentSearchQuery query) throws TmException {
		return new ArrayList<>(0);
	}

	@Override
	protected List<TmSegmentMatch> searchInternal(final TmQuery tmQuery) throws TmException {
		final GLServerInfo info = (GLServerInfo) getConnector().getServerInfo();
		final GLTmQuery glTmQuery = new GLTmQuery(tmQuery);
		// Each leverage query carries the workgroup id from the server info before it reaches the
		// server.
		glTmQuery.setWorkgroup(info.getWorkgroupId());
		return ((GLTmConnector) getConnector()).getTarget().leverageSegment(glTmQuery);
	}

	@Override
	public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(final LeverageBatchQuery<TmQuery> query)
			throws TmException {
		final long start = System.currentTimeMillis();
		final LeverageSearchResult<TmSegmentMatch> results = new LeverageSearchResult<>();
		// One result slot per query, filled by index so result i matches query i; the queries run
		// one after another, and an exception from any of them ends the batch with no partial
		// result.
		results.initialize(query.getQueries().size());
		for (int i = 0; i < query.getQueries().size(); i++) {
			final TmQuery q = query.getQueries().get(i);
			results.get(i).addAll(searchInternal(q));
		}
		if (query.isProvideMetrics()) {
			final ExecutionTime executionTime = new ExecutionTime(System.currentTimeMillis() - start, -1);
			results.addExecutionTime(getConnector().getServerInfo().getName(), executionTime);
		}
		return results;
	}

	@Override
	public LeverageSearchResult<TmSearchResult> leverageNew(final LeverageBatchQuery<TmSearchQuery> query)
			throws TmException {
		final LeverageSearchResult<TmSearchResult> results = new LeverageSearchResult<>();
		results.initialize(query.getQueries().size());
		for (int i = 0; i < query.getQueries().size(); i++) {
			final TmSearchQuery q = query.getQueries().get(i);
			// Unlike leverageBatchInternal, this passes the batch fuzzy threshold to the server
			// with each query and records no execution time.
			results.get(i).addAll(((GLTmConnector) getConnector()).getTarget().leverageSegment(q,
					query.getFuzzyTreshHold()));
		}
		return results;
	}

}
