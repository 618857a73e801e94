/*
 * Binds the generic terms-holder conversion to glossary terms by handing the base a term resolver
 * taken from the factory at the same version, so the holder and its items share one version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class GlossaryTermsHolderResolver extends AbstractTermsHolderResolver<Term> {

    public GlossaryTermsHolderResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<Term> getResultsResolver() {
        return getFactory().getResolver(TermResolver.class, getVersion());
    }
}
