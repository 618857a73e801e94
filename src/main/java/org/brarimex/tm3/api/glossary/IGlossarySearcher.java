/*
 * Declares glossary term search. Batch segment term search, concordance search and segment search
 * by SegmentSearchQuery must be implemented. Term search by segment or text query, and segment
 * term search by text query, have defaults.
 */
package org.brarimex.tm3.api.glossary;

import java.util.List;

import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;

public interface IGlossarySearcher {

  /**
   * These default bodies throw UnsupportedOperationException. An implementation that does not
   * override them therefore fails when called, not when compiled.
   */
  default SegmentSearchResult<Term> searchTerms(SegmentQuery query)
      throws TmException {
    throw new UnsupportedOperationException();
  }

  default SegmentSearchResult<Term> searchTerms(TextQuery query)
      throws TmException {
    throw new UnsupportedOperationException();
  }

  List<SegmentTermHit> batchSegmentTermsSearch(
      BatchSegmentSearchQuery batchQuery) throws TmException;

  Page<Term> concordanceSearch(GlossaryConcordanceQuery query)
      throws TmException;

  List<SegmentTermHit> searchSegmentTerms(SegmentSearchQuery query)
      throws TmException;

  default List<SegmentTermHit> searchSegmentTerms(TextQuery query)
      throws TmException {
    throw new UnsupportedOperationException();
  }

}
