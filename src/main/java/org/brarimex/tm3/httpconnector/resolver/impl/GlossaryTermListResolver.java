/*
 * Binds the generic term-list conversion to glossary terms. The base handles the list, and each
 * item goes through the term resolver taken from the factory at this resolver's version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class GlossaryTermListResolver extends AbstractTermListResolver<Term> {

    public GlossaryTermListResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<Term> getResultsResolver() {
        return getFactory().getResolver(TermResolver.class, getVersion());
    }
}
