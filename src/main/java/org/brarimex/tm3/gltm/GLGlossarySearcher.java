/*
 * Forwards glossary term searches to the RemoteGlossaryServer held by the connector and, when a
 * query asks for metrics, attaches the measured elapsed time to the result. Batch segment search
 * runs one segment search per input segment and concatenates the hits. Concordance search either
 * asks the server for a page of all terms or turns the query text into a segment, searches it, and
 * cuts the requested page from the full hit list locally. Locales and the metric's server name
 * come from the connector's server info.
 */
package org.brarimex.tm3.gltm;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ExecutionTime;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.IGlossarySearcher;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.gltm.remotetm.RemoteGlossaryServer;

/**
 * The GLGlossarySearcher provides the objects based API to find glossary terms.
 *
 * The searcher works with a connector and the connector in turn works with a
 * target that represents the server endpoint (a {@link RemoteGlossaryServer}).
 */
public class GLGlossarySearcher implements IGlossarySearcher {

  /**
   * Source of both the server target and the server info used by every search below.
   */
  private GLGlossaryConnector connector;

  public GLGlossarySearcher(GLGlossaryConnector glossaryConnector) {
    this.connector = glossaryConnector;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<SegmentTermHit> batchSegmentTermsSearch(BatchSegmentSearchQuery batchQuery) throws TmException {
    List<SegmentTermHit> result = new ArrayList<SegmentTermHit>();
    // One query object is reused for all segments; only its segment is replaced per iteration, so
    // the settings copied from the batch apply to each search.
    SegmentSearchQuery query = new SegmentSearchQuery();
    // copy the settings from the batch query
    query.setLocation(batchQuery.getLocation());
    query.setFuzzySearchEnabled(batchQuery.isFuzzySearchEnabled());
    query.setFixEquivRanges(batchQuery.isFixEquivRanges());
    query.setMarkCaseDiffFuzzy(batchQuery.isMarkCaseDiffFuzzy());
    query.setMaxResults(batchQuery.getMaxResults());

    List<XliffSegment> segments = batchQuery.getSegments();

    // Hits are appended in segment order, so an empty segment list yields an empty result.
    for (int i = 0, max = segments.size(); i < max; i++) {
      query.setSegment(segments.get(i));
      result.addAll(searchSegmentTerms(query));
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Page<Term> concordanceSearch(GlossaryConcordanceQuery query) throws TmException {
    long startTime = System.currentTimeMillis();
    RemoteGlossaryServer glGloServer = connector.getTarget();

    Page<Term> page = null;
    // The literal "*" pages all terms on the server; any other text is searched as a segment and
    // paged here.
    if ("*".equals(query.getQuery())) {
      page = glGloServer.getTermsPaged(query);
    } else {
      // The query text is used as both source and target text of the segment.
      XliffTmSegment segment = new XliffTmSegment(query.getQuery(), query.getQuery());
      segment.setSourceLocale(connector.getServerInfo().getSourceLocale());
      segment.setTargetLocale(connector.getServerInfo().getTargetLocale());

      // no offsets necessary
      SegmentSearchQuery temp = new SegmentSearchQuery();
      temp.setSegment(segment);
      temp.setLocation(query.getLocation());
      // An exact-match query disables fuzzy search, and a case-insensitive one marks case
      // differences as fuzzy.
      temp.setFuzzySearchEnabled(!query.isExactMatch());
      temp.setMarkCaseDiffFuzzy(!query.isCaseSensitive());
      temp.setMaxResults(query.getMaxResults());
      List<Term> result = searchSegmentTermsForConcordance(temp);

      // The total is taken before slicing so the page reports all hits. Example: 25 hits, offset
      // 10, maxResults 10 gives subList(10, 20), total 25, size 10; offset 30 clears the list,
      // giving total 25, size 0.
      int total = result.size();

      int offset = query.getOffset();
      if (result.size() > offset) {
        int end = Math.min(result.size(), offset + query.getMaxResults());
        result = result.subList(offset, end);
      } else {
        result.clear();
      }

      page = new Page<Term>(total, offset, result.size(), result);

    }

    // Elapsed time covers the whole search, including the local paging above.
    if (query.isProvideMetrics()) {
      ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
      page.addExecutionTime(connector.getServerInfo().getName(), time);
    }

    return page;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SegmentSearchResult<Term> searchTerms(SegmentQuery query) throws TmException {
    long startTime = System.currentTimeMillis();
    RemoteGlossaryServer server = connector.getTarget();

    SegmentSearchResult<Term> result = server.searchTerms(query);

    // Timing spans only the single server call and is recorded under the connector's server name.
    if (query.isProvideMetrics()) {
      ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
      result.addExecutionTime(connector.getServerInfo().getName(), time);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SegmentSearchResult<Term> searchTerms(TextQuery query) throws TmException {
    long startTime = System.currentTimeMillis();
    RemoteGlossaryServer server = connector.getTarget();

    SegmentSearchResult<Term> result = server.searchTerms(query);

    if (query.isProvideMetrics()) {
      ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
      result.addExecutionTime(connector.getServerInfo().getName(), time);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<SegmentTermHit> searchSegmentTerms(TextQuery query) throws TmException {
    long startTime = System.currentTimeMillis();
    RemoteGlossaryServer server = connector.getTarget();

    List<SegmentTermHit> hits = server.searchSegmentTerms(query);

    if (query.isProvideMetrics()) {
      ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
      // Every hit receives the same ExecutionTime instance, since a hit list carries no shared
      // metrics holder.
      hits.forEach(h -> h.setExecutionTime(time));
    }

    return hits;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<SegmentTermHit> searchSegmentTerms(SegmentSearchQuery query) throws TmException {
    long startTime = System.currentTimeMillis();
    RemoteGlossaryServer server = connector.getTarget();

    List<SegmentTermHit> hits = server.searchSegmentTerms(query);

    if (query.isProvideMetrics()) {
      ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, -1);
      hits.forEach(h -> h.setExecutionTime(time));
    }

    return hits;
  }

  /**
   * Unlike searchSegmentTerms, this returns plain terms for concordance paging and records no
   * metrics.
   */
  private List<Term> searchSegmentTermsForConcordance(SegmentSearchQuery query) throws TmException {
    RemoteGlossaryServer server = connector.getTarget();

    return server.searchSegmentTermsForConcordance(query);
  }

}
