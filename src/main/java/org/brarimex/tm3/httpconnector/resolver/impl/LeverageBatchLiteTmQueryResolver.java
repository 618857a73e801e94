/*
 * Plugs TM search queries into the shared leverage-batch conversion. The base walks the batch,
 * each query goes through the search-query resolver at this version, and the base's XLIFF switch
 * is answered false.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class LeverageBatchLiteTmQueryResolver extends AbstractLeverageBatchQueryrResolver<TmSearchQuery> {

    public LeverageBatchLiteTmQueryResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<TmSearchQuery> getQueriesResolver() {
        return getFactory().getResolver(TmSearchQueryResolver.class, getVersion());
    }

    @Override
    protected boolean isXliff() {
        return false;
    }

}
