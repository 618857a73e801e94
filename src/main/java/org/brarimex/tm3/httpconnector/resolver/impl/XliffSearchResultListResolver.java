/*
 * Resolves a list of XliffTmSegment for leverage results. The list handling comes from
 * AbstractListLeverageResultResolver, and each element goes to XliffTmSegmentResolver at this
 * resolver's version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class XliffSearchResultListResolver extends AbstractListLeverageResultResolver<XliffTmSegment> {

	public XliffSearchResultListResolver(IResolverFactory factory, int version) {
		super(factory, version);

	}

	@Override
	protected IResolver<XliffTmSegment> getResolver() {
		return getFactory().getResolver(XliffTmSegmentResolver.class, getVersion());
	}
}
