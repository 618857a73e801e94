/*
 * Looks up exact repetitions in the Solr repetition cache for a translation-memory query.
 * searchInternal turns the query's source text into the same checksum that
 * AbstractExactCacheUpdater stores. It then restricts results to the current subcollection, lets a
 * subclass add filters and hands the returned documents to RepetitionHelper.convert. Concordance,
 * sub-segment and batch leverage searches throw UnsupportedOperationException.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrDocument;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.LeverageSearchResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmConnectionInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.impl.AbstractTmSearcher;
import org.brarimex.tm3.solr.tm.AbstractSolrTmConnector;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.util.ChecksumHelper;
import org.brarimex.tm3.solr.util.SolrQueryBuilderHelper;

abstract class AbstractRepetitionExactCacheSearcher extends AbstractTmSearcher {

  private static final Log LOG = LogFactory
      .getLog(AbstractRepetitionExactCacheSearcher.class);

  private RepetitionCacheProperties _properties;

  private RepetitionHelper _repetitionHelper;

  protected AbstractRepetitionExactCacheSearcher(AbstractSolrTmConnector<?> connector,
      RepetitionCacheProperties properties) {
    super(connector);
    _properties = properties;
    // The penalizer configuration comes from the connector's connection info, which must be a
    // TmConnectionInfo or construction fails with a ClassCastException.
    _repetitionHelper = new RepetitionHelper(((TmConnectionInfo) connector.getConnectionInfo())
        .getPenalizerConfig());
  }

  public Page<XliffTmSegment> concordanceSearch(TmConcordanceQuery query) throws TmException {
    throw new UnsupportedOperationException();
  }

  public List<SubSegmentHit> subSegmentSearch(SegmentSearchQuery query) throws TmException {
    throw new UnsupportedOperationException();
  }

  /**
   * Called last, after the checksum query and the subcollection filter are already set on the
   * request.
   */
  abstract void addAdditionalFilterQuery(SearchRequest request, TmQuery query);

  RepetitionCacheProperties getProperties() {
    return _properties;
  }

  RepetitionHelper getRepetitionHelper() {
    return _repetitionHelper;
  }

  protected LeverageSearchResult<TmSegmentMatch> leverageBatchInternal(LeverageBatchQuery<TmQuery> query)
      throws TmException {
    throw new UnsupportedOperationException();
  }

  protected List<TmSegmentMatch> searchInternal(TmQuery query) throws TmException {
    SearchRequest request = new SearchRequest(_properties.getCollection());
    String queryText = query.getSegment().getSource().getTextWithWhite();

    SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
    // This must use the same getText and makeChecksum steps as the updater. Any difference in text
    // handling would make stored and queried checksums differ, and exact matches would no longer
    // be found.
    builder.must("SOURCE_STRING_INDEX",
        ChecksumHelper.makeChecksum(getRepetitionHelper().getText(queryText)), false);

    String searchQuery = builder.buildQuery();

    request.setQuery(searchQuery);
    // The subcollection filter limits results to documents written under this connection's
    // properties.
    request.addFilterQuery(SolrQueryBuilderHelper.makeSubCollectionFilterQuery(
        "SUBCOLLECTION_ID_STRING",
        _properties.getSubcollection()));
    addAdditionalFilterQuery(request, query);

    List<SolrDocument> docs = _properties.getClient().search(request).getResults();
    // Documents are converted with the shared properties and this class's logger; no paging is set
    // on the request here.
    return getRepetitionHelper().convert(docs, LOG, _properties);
  }
}
