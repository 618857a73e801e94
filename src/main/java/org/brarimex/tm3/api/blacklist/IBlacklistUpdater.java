/*
 * Adds or removes stored blacklist terms. Single-term calls return a boolean and may throw
 * TmException, while the batch add reports its outcome through a BatchProcessResult.
 */
package org.brarimex.tm3.api.blacklist;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;

public interface IBlacklistUpdater {

  boolean addTerm(BlacklistTerm term, UpdateOption option) throws TmException;

  BatchProcessResult addTerms(List<BlacklistTerm> terms, UpdateOption option);

  boolean removeAllTerms() throws TmException;

  boolean removeTerm(BlacklistTerm term) throws TmException;

}
