/*
 * Narrows the generic concordance query to glossary search filters; the second constructor hands
 * an existing query to the superclass constructor.
 */
package org.brarimex.tm3.api.glossary;

import org.brarimex.tm3.api.AbstractConcordanceQuery;

public class GlossaryConcordanceQuery extends AbstractConcordanceQuery<GlossarySearchFilter> {

  public GlossaryConcordanceQuery() {
    super();
  }

  public GlossaryConcordanceQuery(GlossaryConcordanceQuery sq) {
    super(sq);
  }

}
