/*
 * Supplies the two hooks the abstract concordance query resolver needs for glossary queries.
 * newQuery gives a fresh GlossaryConcordanceQuery to fill, and the filter is converted by the
 * GlossarySearchFilterResolver that the factory returns for this resolver's version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossarySearchFilter;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class GlossaryConcordanceQueryResolver
	extends AbstractConcordanceQueryResolver<GlossarySearchFilter, GlossaryConcordanceQuery> {

	public GlossaryConcordanceQueryResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<GlossarySearchFilter> getFilterResolver() {
		return getFactory().getResolver(GlossarySearchFilterResolver.class, getVersion());
	}

	@Override
	protected GlossaryConcordanceQuery newQuery() {
		return new GlossaryConcordanceQuery();
	}

}
