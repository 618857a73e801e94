/*
 * Binds the generic list-of-terms-holders resolver to blacklist terms. Each holder is converted by
 * the factory's BlacklistTermsHolderResolver at this resolver's own version, and isGlossary
 * answers false to the base class.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class BlacklistListTermsHolderResolver extends AbstractListTermsHolderResolver<BlacklistTerm> {

	public BlacklistListTermsHolderResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<TermsHolder<BlacklistTerm>> getResultsResolver() {
		return getFactory().getResolver(BlacklistTermsHolderResolver.class, getVersion());
	}

	@Override
	protected boolean isGlossary() {
		return false;
	}

}
