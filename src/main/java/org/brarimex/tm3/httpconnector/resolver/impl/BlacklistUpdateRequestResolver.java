/*
 * Specializes the generic update request resolver for blacklist terms. newUpdateRequest supplies
 * an empty BlacklistUpdateRequest for the base class to fill, and each item is converted by the
 * factory's BlacklistTermResolver at this resolver's version.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.BlacklistUpdateRequest;

public class BlacklistUpdateRequestResolver
	extends AbstractUpdateRequestResolver<BlacklistTerm, BlacklistUpdateRequest> {

	public BlacklistUpdateRequestResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<BlacklistTerm> getItemResolver() {
		return getFactory().getResolver(BlacklistTermResolver.class, getVersion());
	}

	@Override
	protected BlacklistUpdateRequest newUpdateRequest() {
		return new BlacklistUpdateRequest();
	}

}
