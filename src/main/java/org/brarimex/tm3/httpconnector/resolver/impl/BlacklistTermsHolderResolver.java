/*
 * Specializes the generic terms-holder resolver for blacklist terms; each contained term is
 * converted by the factory's BlacklistTermResolver at this resolver's version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class BlacklistTermsHolderResolver extends AbstractTermsHolderResolver<BlacklistTerm> {

    public BlacklistTermsHolderResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<BlacklistTerm> getResultsResolver() {
        return getFactory().getResolver(BlacklistTermResolver.class, getVersion());
    }

}
