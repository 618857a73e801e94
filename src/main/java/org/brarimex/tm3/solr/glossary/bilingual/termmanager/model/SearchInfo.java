/*
 * A mutable, serializable bean that bundles one search: a Lucene query and sort, a glossary
 * filter, paging by offset and maxResults, and a score threshold. No value is checked when set.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager.model;

import java.io.Serializable;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.brarimex.tm3.api.glossary.GlossarySearchFilter;

public class SearchInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Until the setters run, references are null, the ints are 0 and the threshold is 0.0f. A caller
   * that skips setMaxResults therefore leaves it at 0.
   */
  private GlossarySearchFilter _filter;
  private int _maxResults;
  private int _offset;
  private Query _query;
  private float _scoreThreshold;
  private Sort _sort;

  public GlossarySearchFilter getFilter() {
    return _filter;
  }

  public int getMaxResults() {
    return _maxResults;
  }

  public int getOffset() {
    return _offset;
  }

  public Query getQuery() {
    return _query;
  }

  public float getScoreThreshold() {
    return _scoreThreshold;
  }

  public Sort getSort() {
    return _sort;
  }

  public void setFilter(GlossarySearchFilter filter) {
    _filter = filter;
  }

  public void setMaxResults(int maxResults) {
    _maxResults = maxResults;
  }

  public void setOffset(int offset) {
    _offset = offset;
  }

  public void setQuery(Query query) {
    _query = query;
  }

  public void setScoreThreshold(float scoreThreshold) {
    _scoreThreshold = scoreThreshold;
  }

  public void setSort(Sort sort) {
    _sort = sort;
  }
}
