/*
 * Specializes the generic update-request conversion for glossary terms. The base decides how a
 * request is read and written, and this class supplies two things: the term resolver at its own
 * version for the items, and the empty glossary request that the base fills.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.GlossaryUpdateRequest;

public class GlossaryUpdateRequestResolver extends AbstractUpdateRequestResolver<Term, GlossaryUpdateRequest> {

    public GlossaryUpdateRequestResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<Term> getItemResolver() {
        return getFactory().getResolver(TermResolver.class, getVersion());
    }

    @Override
    protected GlossaryUpdateRequest newUpdateRequest() {
        return new GlossaryUpdateRequest();
    }

}
