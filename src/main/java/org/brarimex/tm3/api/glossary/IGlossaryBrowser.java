/*
 * Declares paged browsing, counting, lookup and update of glossary terms. browseTerms sorts on one
 * GlossaryField, in the given direction, within a concordance query.
 */
package org.brarimex.tm3.api.glossary;

import java.util.List;

import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.TmException;

public interface IGlossaryBrowser {

  Page<Term> browseTerms(GlossaryField field, boolean ascending,
      GlossaryConcordanceQuery query) throws TmException;

  long countTerms() throws TmException;

  long countTerms(GlossaryConcordanceQuery query) throws TmException;

  Term getTermById(String id) throws TmException;

  boolean updateTermById(Term term) throws TmException;

  /**
   * Declares no TmException, so batch failures come back in the result.
   */
  BatchProcessResult updateTermsByIds(List<Term> terms);
}
