package org.brarimex.tm3.api.glossary;

import java.util.List;

import org.brarimex.tm3.api.TmException;

/**
 * Adds free-text term lookup to the base searcher, returning whole Term objects.
 */
public interface ISynchronizableGlossarySearcher extends IGlossarySearcher {

  /**
   * Searches for terms from the text provided
   *
   * @param text
   *          text to search terms from
   * @return a list of terms that have been found
   * @throws TmException
   */
  List<Term> searchTerms(String text) throws TmException;
}
