/*
 * Looks up bilingual glossary terms in a Solr collection, using the client and adapter taken from
 * the connector at construction. Each search builds a SearchRequest on the adapter's collection
 * and lets the adapter add the query and paging parameters. It sends the request through the
 * client, turns the returned TermSearchDocument beans into Term objects via the adapter, and for
 * segment and text searches passes those terms to SolrAnalyzerHelper to produce highlighted hits.
 * Text and segment-query term searches send one request per value yielded by the query's iterator.
 * Client failures are wrapped by ExceptionHelper with a message key.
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
   * Row limit for the server-id lookup: at most 50 documents are read, starting at offset 0.
   */
  private final static int SEARCH_DEPTH = 50;

  private final ISolrClient _client;
  private final SolrGlossaryAdapter _adapter;

  public SolrGlossarySearcher(AbstractSolrGlossaryConnector<?> connector) {
    _client = connector.getClient();
    _adapter = connector.getAdapter();
  }

  @Override
  public List<SegmentTermHit> batchSegmentTermsSearch(BatchSegmentSearchQuery query) throws TmException {
    List<XliffSegment> segments = query.getSegments();
    // A null segment list gives an empty result, not an exception; an empty list gives the same,
    // because the loop never runs.
    if (segments == null) {
      return new ArrayList<SegmentTermHit>(0);
    }

    List<SegmentTermHit> result = new ArrayList<SegmentTermHit>();

    // One query object serves every segment: the options are copied once and only the segment is
    // replaced on each pass, so hits are appended in segment order.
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
    long startTime = System.currentTimeMillis();
    SolrGlossaryAdapter adapter = getAdapter();
    SearchRequest query = new SearchRequest();

    query.setCollection(adapter.getCollection());
    adapter.createBilingualConcordanceQuery(query, glossaryQuery);
    if (glossaryQuery != null) {
      adapter.createBilingualFilterQuery(query, glossaryQuery.getFilter());
    }
    // Offset and max results define the page window that is requested from Solr.
    adapter.createQueryParams(query, glossaryQuery.getOffset(), glossaryQuery.getMaxResults());
    QueryResponse response = null;
    try {
      response = getClient().search(query);
    } catch (Exception e) {
      throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryBrowser.1"));
    }

    // The response is non-null here, because any client failure has already been thrown above.
    List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
    List<Term> matches = adapter.buildBilingualTermsFromSolrDocuments(docs);
    SolrAnalyzerHelper.highlightGlossaryConcordance(matches, glossaryQuery, adapter.getSourceLocale(),
            adapter.getTargetLocale());
    // The total comes from numFound, not from the page size. For example, numFound 120, offset 20
    // and 10 matches give a page that reports 120 in total, with 10 items starting at 20.
    Page<Term> page = new Page<Term>((int) response.getResults().getNumFound(), glossaryQuery.getOffset(),
            matches.size(), matches);
    if (glossaryQuery.isProvideMetrics()) {
      // Holds the elapsed time since startTime together with the server's QTime, recorded under
      // the adapter's server name.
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
    adapter.createQueryParams(query, 0, tmQuery.getMaxResults());

    // Timing starts after the request is built, so it covers only the search, term building and
    // highlighting.
    long startTime = System.currentTimeMillis();

    QueryResponse response = null;

    try {
      response = getClient().search(query);
      List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
      // With no documents the method returns before building terms or highlighting, so no
      // execution time is attached.
      if (CollectionUtils.isEmpty(docs)) {
        return new ArrayList<SegmentTermHit>(0);
      }
      List<Term> matches = adapter.buildBilingualTermsFromSolrDocuments(docs);

      List<SegmentTermHit> hits = SolrAnalyzerHelper.highlightSegmentGlossary(matches, tmQuery);

      if (tmQuery.isProvideMetrics()) {
        ExecutionTime time = new ExecutionTime(System.currentTimeMillis() - startTime, response.getQTime());
        // The same ExecutionTime instance is set on every hit.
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
    List<SegmentTermHit> result = new ArrayList<SegmentTermHit>();

    // terms holds one list per value of the query, in iteration order. A second iterator is walked
    // in step, so each list is highlighted against its own text; this relies on the query
    // iterating the same values both times.
    List<List<Term>> terms = searchTermsInternal(query);
    Iterator<String> cleanValues = query.iterator();

    for (List<Term> list : terms) {
      result.addAll(SolrAnalyzerHelper.highlightTextGlossary(list, cleanValues.next(), query.getLocation(),
              query.isFuzzy(), query.isMarkCaseDiffFuzzy(), query.isCaseMatch(), query.isIgnoreAcronymMismatch()));
    }

    if (query.isProvideMetrics()) {
      // The elapsed time spans one Solr request per value, so no single server time is available
      // and -1 is passed.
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
    // Matches documents by server id using a default query builder, with results limited to
    // SEARCH_DEPTH rows.
    adapter.createServerIdQuery(query, SolrQueryBuilderHelper.makeDefaultSolrQueryBuilder(), serverId);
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
   * An empty list is added for a value with no hits, so position n of the result always belongs to
   * value n of the query.
   */
  private <T> SegmentSearchResult<Term> searchTermsInternal(AbstractSegmentQuery<T> query) throws TmException {
    SegmentSearchResult<Term> result = new SegmentSearchResult<Term>();
    Iterator<String> cleanValues = query.iterator();
    while (cleanValues.hasNext()) {
      String value = cleanValues.next();
      List<Term> terms = searchTermsInternal(value, query);
      result.add(terms);
    }
    return result;
  }

  private <T> List<Term> searchTermsInternal(String value, AbstractSegmentQuery<T> segmentQuery)
          throws TmException {
    SolrGlossaryAdapter adapter = getAdapter();
    SearchRequest query = new SearchRequest();
    query.setCollection(adapter.getCollection());
    adapter.createSegmentQuery(value, query, segmentQuery);
    adapter.createQueryParams(query, 0, segmentQuery.getMaxResults());

    QueryResponse response = null;
    try {
      response = getClient().search(query);
      List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
      // Returns a fresh empty list rather than building terms from nothing, which keeps the
      // per-value result aligned.
      if (CollectionUtils.isEmpty(docs)) {
        return new ArrayList<Term>();
      }
      return adapter.buildBilingualTermsFromSolrDocuments(docs);
    } catch (Exception e) {
      throw ExceptionHelper.processException(e, Messages.getString("SolrGlossarySearcher.1"));
    }
  }

}
