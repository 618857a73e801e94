/*
 * Specialises AbstractLeverageBatchResultResovler for results that are lists of XliffTmSegment.
 * The result list is parsed by XliffSearchResultListResolver at the same version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;

import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class XliffBatchResultResolver extends AbstractLeverageBatchResultResovler<List<XliffTmSegment>> {

	public XliffBatchResultResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<List<XliffTmSegment>> getResultsResolver() {
		return getFactory().getResolver(XliffSearchResultListResolver.class, getVersion());
	}

	/**
	 * Returning true reports to the base class that the results are in XLIFF form.
	 */
	@Override
	protected boolean isXliff() {
		return true;
	}
}
