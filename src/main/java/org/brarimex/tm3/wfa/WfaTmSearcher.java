/*
 * Runs searches against a WFA translation memory through WfaTmConnector. Each search takes the
 * connector's method builder and parser factory, sends a request through connector.execute and
 * reshapes the parsed segments. Concordance search highlights its hits and returns them as a
 * single Page. Segment search passes each returned segment to WordFastCodec to produce matches.
 * The two batch methods run one request per query and fill one result slot per query in order.
 * Timing is recorded only when the query asks for metrics.
 */
package org.brarimex.tm3.wfa;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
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
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.wfa.util.IHttpMethodBuilder;
import org.brarimex.tm3.wfa.util.IHttpResponseParserFactory;

public class WfaTmSearcher extends AbstractTmSearcher {
  private static final Log LOG = LogFactory.getLog(WfaTmSearcher.class);

  public WfaTmSearcher(WfaTmConnector connector) {
    super(connector);
  }

  @Override
  public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws TmException {

    final long start = System.currentTimeMillis();
    getConnector().assertConnection();
    // Defaults to a source-side search when no location is set; this changes the caller's query
    // object.
    if (query.getLocation() == null) {
      query.setLocation(QueryMatchLocation.SOURCE);
    }
    final Locale source = getConnector().getServerInfo().getSourceLocale();
    final Locale target = getConnector().getServerInfo().getTargetLocale();
    WfaTmConnector connector = (WfaTmConnector) getConnector();
    IHttpMethodBuilder adapter = connector.getAdapter();
    IHttpResponseParserFactory factory = connector.getParserFactory();

    // The request is built with the server's source locale, and the parser is limited to the
    // query's maxResults.
    List<XliffTmSegment> result = connector.execute(
            adapter.buildConcordanceSearchHttpMethod(query, source),
            factory.createTmConcordanceSearchParser(query.getMaxResults()));

    // Any Throwable raised while highlighting, errors included, is wrapped in a TmException.
    try {
      SolrAnalyzerHelper.highlightTmConcordance(result, query, source, target);
    } catch (Throwable ex) {
      throw new TmException(Messages.getString("WfaTmSearcher.0"), ex); //$NON-NLS-1$
    }
    // Every returned segment goes into one page, built from the list size with 0 as its second
    // argument.
    Page<XliffTmSegment> page = new Page<>(result.size(), 0, result.size(), result);
    if (query.isProvideMetrics()) {
      ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - start, -1);
      page.addExecutionTime(connector.getServerInfo().getName(), time);
    }
    return page;
  }

  @Override
  protected List<TmSegmentMatch> searchInternal(TmQuery tmQuery) throws TmException {
    final long startTime = System.currentTimeMillis();
    this.getConnector().assertConnection();

    WfaTmConnector connector = (WfaTmConnector) getConnector();
    IHttpMethodBuilder adapter = connector.getAdapter();
    IHttpResponseParserFactory factory = connector.getParserFactory();

    List<XliffTmSegment> segments = connector.execute(adapter.buildSearchHttpMethod(tmQuery.getSegment()),
            factory.createTmSearchParser(tmQuery.getMaxResults()));

    List<TmSegmentMatch> result = new ArrayList<>(segments.size());

    for (XliffTmSegment seg : segments) {
      ExecutionTime time = null;
      // Elapsed time is taken per segment, measured from startTime, so it includes the request and
      // grows along the list. For example, if the response arrives after 120 ms, each segment
      // records about 120 ms or slightly more. With metrics off, each segment gets null.
      if (tmQuery.isProvideMetrics()) {
        time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
      }
      seg.setExecutionTime(time);
      // WordFastCodec appends the matches derived from this segment to result.
      WordFastCodec.fillTmSegmentMatches(LOG, result, seg);
    }
    return result;
  }

  @Override
  public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query) throws TmException {
    return null;
  }

  @Override
  public LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(LeverageBatchQuery<TmQuery> query)
          throws TmException {
    long startTime = System.currentTimeMillis();
    // Leveraging
    LeverageSearchResult<TmSegmentMatch> result = new LeverageSearchResult<>();
    result.initialize(query.getQueries().size());
    // Queries run one after another through searchInternal, which asserts the connection and sends
    // a request each time; slot index of the result holds the matches for query index.
    for (int index = 0; index < query.getQueries().size(); index++) {
      result.get(index).addAll(this.searchInternal(query.getQueries().get(index)));
    }
    if (query.isProvideMetrics()) {
      // The batch metric covers the whole loop rather than any single query.
      ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
      result.addExecutionTime(getConnector().getServerInfo().getName(), time);
    }

    return result;
  }

  @Override
  public LeverageSearchResult<TmSearchResult> leverageNew(LeverageBatchQuery<TmSearchQuery> query) throws TmException {
    // Leveraging
    LeverageSearchResult<TmSearchResult> result = new LeverageSearchResult<>();
    result.initialize(query.getQueries().size());

    // The connection is asserted once for the whole batch, after the result slots are initialised.
    this.getConnector().assertConnection();

    WfaTmConnector connector = (WfaTmConnector) getConnector();
    IHttpMethodBuilder adapter = connector.getAdapter();
    IHttpResponseParserFactory factory = connector.getParserFactory();

    for (int index = 0; index < query.getQueries().size(); index++) {
      // Every query uses the batch-wide maxResults rather than a limit of its own, and no
      // execution time is recorded in this method.
      List<TmSearchResult> res = connector.execute(
              adapter.buildSearchHttpMethod(query.getQueries().get(index)),
              factory.createTmResultSearchParser(query.getMaxResults()));
      result.get(index).addAll(res);
    }
    return result;
  }
}
