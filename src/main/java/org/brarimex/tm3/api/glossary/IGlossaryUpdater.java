/*
 * Adds terms one at a time or in batches under an UpdateOption, and removes one term or all terms.
 * The single-term calls and removeAllTerms return a boolean and may throw TmException, while the
 * batch add returns a BatchProcessResult.
 */
package org.brarimex.tm3.api.glossary;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.UpdateOption;

public interface IGlossaryUpdater {

	public boolean addTerm(Term term, UpdateOption updateOption) throws TmException;

	public BatchProcessResult addTerms(List<Term> terms, UpdateOption updateOption);

	public boolean removeAllTerms() throws TmException;

	public boolean removeTerm(Term term) throws TmException;

}
