/*
 * Reads and edits bilingual glossary terms held in a Solr collection. It uses the client, adapter
 * and updater captured once from a connector at construction, so an adapter the connector installs
 * later is not seen here. Each read builds a SearchRequest on the adapter's collection and lets
 * the adapter add its concordance, filter, paging and sort parts. It then runs the request through
 * the client and turns the returned TermSearchDocument beans back into Term objects. Updates go
 * straight to the updater with a null update option.
 */
package org.brarimex.tm3.solr.glossary.bilingual;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.brarimex.foundation3.solr.ISolrClient;
import org.brarimex.foundation3.solr.model.client.SearchRequest;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.IGlossaryBrowser;
import org.brarimex.tm3.api.glossary.IGlossaryUpdater;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.glossary.AbstractSolrGlossaryConnector;
import org.brarimex.tm3.solr.glossary.SolrGlossaryAdapter;
import org.brarimex.tm3.solr.glossary.bilingual.search.TermSearchDocument;
import org.brarimex.tm3.solr.util.ExceptionHelper;

public class SolrGlossaryBrowser implements IGlossaryBrowser {

  /**
   * Row count used by browseTerms when it is given no query.
   */
  private static final int DEFAULT_PAGE_SIZE = 50;

  private ISolrClient _client;
  private SolrGlossaryAdapter _adapter;
  private IGlossaryUpdater _updater;

  public SolrGlossaryBrowser(AbstractSolrGlossaryConnector<?> connector) {
    _client = connector.getClient();
    _adapter = connector.getAdapter();
    _updater = connector.getUpdater();
  }

  @Override
  public Page<Term> browseTerms(GlossaryField glossaryField, boolean ascending, GlossaryConcordanceQuery glossaryQuery)
      throws TmException {
    SolrGlossaryAdapter adapter = getAdapter();

    SearchRequest query = new SearchRequest();

    query.setCollection(adapter.getCollection());
    // This is called even when glossaryQuery is null, so that case is left to the adapter.
    adapter.createBilingualConcordanceQuery(query, glossaryQuery);

    int offset = 0;
    int maxResults = DEFAULT_PAGE_SIZE;

    // With no query, no filter is added and the first 50 rows from offset 0 are fetched. With a
    // query, its offset and maxResults are used as given.
    if (glossaryQuery != null) {
      adapter.createBilingualFilterQuery(query, glossaryQuery.getFilter());
      offset = glossaryQuery.getOffset();
      maxResults = glossaryQuery.getMaxResults();
    }

    adapter.createQueryParams(query, offset, maxResults);
    adapter.createSort(query, glossaryField, ascending);

    QueryResponse response = null;

    try {
      response = getClient().search(query);
    } catch (Exception e) {
      throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryBrowser.1")); //$NON-NLS-1$
    }

    List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);
    List<Term> terms = adapter.buildBilingualTermsFromSolrDocuments(docs);
    // The page total is numFound, which counts every match and not just this page, cast down to
    // int. The size is the number of terms actually returned. For example, with 120 matches,
    // offset 100 and maxResults 50, the page reports total 120, offset 100 and 20 terms.
    return new Page<>((int) response.getResults()
                                    .getNumFound(),
                      offset, terms.size(), terms);
  }

  @Override
  public long countTerms() throws TmException {
    // A null filter counts everything the concordance query built for null matches.
    return countTerms(null);
  }

  @Override
  public long countTerms(GlossaryConcordanceQuery filter) throws TmException {
    SolrGlossaryAdapter adapter = getAdapter();

    SearchRequest query = new SearchRequest();

    query.setCollection(adapter.getCollection());

    adapter.createBilingualConcordanceQuery(query, filter);

    if (filter != null) {
      adapter.createBilingualFilterQuery(query, filter.getFilter());
    }

    // Zero rows means Solr returns no documents, only the numFound count that is read below.
    adapter.createQueryParams(query, 0, 0);

    try {
      return getClient().search(query)
                        .getResults()
                        .getNumFound();
    } catch (Exception e) {
      throw ExceptionHelper.processException(e, Messages.getString("SolrGlossaryExporter.3")); //$NON-NLS-1$
    }
  }

  @Override
  public Term getTermById(String id) throws TmException {
    SolrGlossaryAdapter adapter = getAdapter();

    SearchRequest query = new SearchRequest();

    query.setCollection(adapter.getCollection());
    adapter.createIdQuery(query, id);
    // Only one row is requested, because a single document is expected for an id.
    adapter.createQueryParams(query, 0, 1);

    QueryResponse response = null;

    try {
      response = getClient().search(query);
    } catch (Exception e) {
      throw ExceptionHelper.processException(e, Messages.getString("SolrGlossarySearcher.0")); //$NON-NLS-1$
    }
    List<TermSearchDocument> docs = response.getBeans(TermSearchDocument.class);

    // Null is returned when no document matches or the bean list is null.
    if ((docs != null) && (docs.size() == 1)) {
      return adapter.buildBilingualTermFromSolrDocument(docs.get(0));
    } else {
      return null;
    }
  }

  @Override
  public boolean updateTermById(Term term) throws TmException {
    // Delegates to the updater with a null update option and returns its result.
    return _updater.addTerm(term, null);
  }

  @Override
  public BatchProcessResult updateTermsByIds(List<Term> terms) {
    // Failures are reported inside the returned BatchProcessResult, because this method declares
    // no exception.
    return _updater.addTerms(terms, null);
  }

  private SolrGlossaryAdapter getAdapter() {
    return _adapter;
  }

  private ISolrClient getClient() {
    return _client;
  }

}
