/*
 * Specialises the concordance query resolver for translation memory. Filters are handled by a
 * TmSearchFilterResolver at this resolver's version, and new queries are created as
 * TmConcordanceQuery instances.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class TmConcordanceQueryResolver extends AbstractConcordanceQueryResolver<SearchFilter, TmConcordanceQuery> {

  public TmConcordanceQueryResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  @Override
  protected IResolver<SearchFilter> getFilterResolver() {
    return getFactory().getResolver(TmSearchFilterResolver.class, getVersion());
  }

  @Override
  protected TmConcordanceQuery newQuery() {
    return new TmConcordanceQuery();
  }
}
