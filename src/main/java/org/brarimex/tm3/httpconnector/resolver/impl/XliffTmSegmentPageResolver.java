/*
 * Resolves pages of XliffTmSegment through AbstractPageResolver. Each result on a page is handled
 * by XliffTmSegmentResolver, fetched from the factory at the same version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class XliffTmSegmentPageResolver extends AbstractPageResolver<XliffTmSegment> {

	public XliffTmSegmentPageResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<XliffTmSegment> getResultsResolver() {
		return getFactory().getResolver(XliffTmSegmentResolver.class, getVersion());
	}

}
