/*
 * Configures the batch base class for plain-text search results. The list of results is resolved
 * by TmSearchResultListResolver, which the factory supplies at this resolver's version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;

import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class TmSearchResultBatchResolver
        extends AbstractLeverageBatchResultResovler<List<TmSearchResult>> {

    public TmSearchResultBatchResolver(final IResolverFactory factory,
            final int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<List<TmSearchResult>> getResultsResolver() {
        return getFactory().getResolver(TmSearchResultListResolver.class,
                getVersion());
    }

    /**
     * Returns false. TmSearchResult holds its source and target as plain strings, read through
     * getString rather than as XLIFF segments.
     */
    @Override
    protected boolean isXliff() {
        return false;
    }
}
