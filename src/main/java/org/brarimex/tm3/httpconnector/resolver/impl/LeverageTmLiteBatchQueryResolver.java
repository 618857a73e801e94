/*
 * Plugs lite TM queries into the shared leverage-batch conversion. The base walks the batch, each
 * query goes through the lite TM query resolver at this version, and the XLIFF switch is false.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.LiteTmQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class LeverageTmLiteBatchQueryResolver extends AbstractLeverageBatchQueryrResolver<LiteTmQuery> {

    public LeverageTmLiteBatchQueryResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<LiteTmQuery> getQueriesResolver() {
        return getFactory().getResolver(LiteTmQueryResolver.class, getVersion());
    }

    @Override
    protected boolean isXliff() {
        return false;
    }
}
