/*
 * Gives the update-request base class its two hooks. Each item is resolved by
 * XliffTmSegmentResolver at this resolver's version, and newUpdateRequest supplies the empty
 * request to be filled.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.TmUpdateRequest;

public class TmUpdateRequestResolver extends
        AbstractUpdateRequestResolver<XliffTmSegment, TmUpdateRequest> {

    public TmUpdateRequestResolver(final IResolverFactory factory,
            final int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<XliffTmSegment> getItemResolver() {
        return getFactory().getResolver(XliffTmSegmentResolver.class,
                getVersion());
    }

    /**
     * Builds a new TmUpdateRequest on every call, so separate requests never share an instance.
     */
    @Override
    protected TmUpdateRequest newUpdateRequest() {
        return new TmUpdateRequest();
    }
}
