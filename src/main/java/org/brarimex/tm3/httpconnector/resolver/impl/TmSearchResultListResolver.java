/*
 * Supplies the list base class with its per-element resolver. Each element is handled by
 * TmSearchResultResolver, fetched from the factory at this resolver's version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.tm.TmSearchResult;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class TmSearchResultListResolver
        extends AbstractListLeverageResultResolver<TmSearchResult> {

    public TmSearchResultListResolver(final IResolverFactory factory,
            final int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<TmSearchResult> getResolver() {
        return getFactory().getResolver(TmSearchResultResolver.class,
                getVersion());
    }
}
