/*
 * Pages through, counts, reads and updates stored blacklist terms. browseTerms sorts by a
 * BlacklistField and filters with a concordance query, whose offset is documented as the start
 * index in the result set.
 */
package org.brarimex.tm3.api.blacklist;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TmException;

public interface IBlacklistBrowser {

  Page<BlacklistTerm> browseTerms(BlacklistField sortField, boolean isAsc, BlacklistConcordanceQuery concordanceQuery)
      throws TmException;

  long countTerms() throws TmException;

  long countTerms(BlacklistConcordanceQuery query) throws TmException;

  BlacklistTerm getTermById(String id) throws TmException;

  boolean updateTermById(BlacklistTerm term) throws TmException;

  /**
   * Unlike the single-term update, the batch form declares no TmException and reports its outcome
   * in a BatchProcessResult.
   */
  BatchProcessResult updateTermsByIds(List<BlacklistTerm> blacklist);

}
