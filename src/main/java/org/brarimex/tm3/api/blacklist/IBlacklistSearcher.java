package org.brarimex.tm3.api.blacklist;

import java.util.List;

import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmException;

/**
 * Only the batch and SegmentSearchQuery searches must be implemented. The other overloads fail
 * unless an implementation overrides them.
 */
public interface IBlacklistSearcher {

  /**
   * Search blacklist terms by the specified segment query.
   *
   * @param query
   *          Specified segment query.
   *
   * @return Exactly matched terms of the segment.
   *
   * @throws TmException
   *           If any error occurred.
   */
  default SegmentSearchResult<BlacklistTerm> searchTerms(SegmentQuery query) throws TmException {
    // Throws an unchecked exception, not TmException, so callers catching only TmException will
    // not catch it.
    throw new UnsupportedOperationException();
  }

  /**
   * Search blacklist terms by the specified query.
   *
   * @param query
   *          Text query
   *
   * @return Exactly matched terms of the segment.
   *
   * @throws TmException
   *           If any error occurred.
   */

  default SegmentSearchResult<BlacklistTerm> searchTerms(TextQuery query) throws TmException {
    // Fails with UnsupportedOperationException unless overridden.
    throw new UnsupportedOperationException();
  }

  /**
   * Search segments' blacklist terms by the specified batch query.
   *
   * @param query
   *          Specified batch segment query.
   *
   * @return Exactly matched segments and their blacklist terms.
   *
   * @throws TmException
   *           If any error occurred.
   */

  List<SegmentBlacklistTermHit> batchSegmentsSearch(BatchSegmentSearchQuery query) throws TmException;

  /**
   * Search similar blacklist terms for the source text.
   *
   * @param query
   *          Query for searching matches in all terms
   *
   * @return List with blacklist terms for the source text.
   *
   * @throws TmException
   *           If any error occurred.
   */
  List<SegmentBlacklistTermHit> searchSegmentTerms(SegmentSearchQuery query) throws TmException;

  /**
   * Search similar blacklist terms for the source text.
   *
   * @param query
   *          Query for searching matches in all terms
   *
   * @return List with blacklist terms for the source text.
   *
   * @throws TmException
   *           If any error occurred.
   */
  default List<SegmentBlacklistTermHit> searchSegmentTerms(TextQuery query) throws TmException {
    // Fails with UnsupportedOperationException unless overridden. The SegmentSearchQuery overload
    // has no default.
    throw new UnsupportedOperationException();
  }

}
