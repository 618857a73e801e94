/*
 * Supplies the resolver for the results of a page of terms, so each entry is read and written by a
 * TermResolver at this resolver's version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class TermPageResolver extends AbstractPageResolver<Term> {

  public TermPageResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  @Override
  protected IResolver<Term> getResultsResolver() {
    return getFactory().getResolver(TermResolver.class, getVersion());
  }
}
