/*
 * Supplies the glossary case of the list-terms-holder conversion. The base does the list handling,
 * this class gives it a glossary terms-holder resolver at its own version, and it answers true to
 * the base's glossary check.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class GlossaryListTermsHolderResolver extends AbstractListTermsHolderResolver<Term> {

    public GlossaryListTermsHolderResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<TermsHolder<Term>> getResultsResolver() {
        return getFactory().getResolver(GlossaryTermsHolderResolver.class, getVersion());
    }

    @Override
    protected boolean isGlossary() {
        return true;
    }
}
