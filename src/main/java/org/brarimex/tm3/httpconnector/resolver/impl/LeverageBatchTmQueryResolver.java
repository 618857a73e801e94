/*
 * Plugs full TM queries into the shared leverage-batch conversion. Each query is resolved with the
 * TM query resolver at the same version, and the base's XLIFF switch is answered true, unlike the
 * two lite variants.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class LeverageBatchTmQueryResolver extends AbstractLeverageBatchQueryrResolver<TmQuery> {

    public LeverageBatchTmQueryResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<TmQuery> getQueriesResolver() {
        return getFactory().getResolver(TmQueryResolver.class, getVersion());
    }

    @Override
    protected boolean isXliff() {
        return true;
    }

}
