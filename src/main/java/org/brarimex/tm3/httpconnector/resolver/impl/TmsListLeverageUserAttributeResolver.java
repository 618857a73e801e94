/*
 * Resolves a list of PriorityLeverageUserAttribute under the key "leverageUserAttributes". It
 * delegates each element to TmsLeverageUserAttributeResolver at the same version and inherits the
 * list handling from AbstractListLeverageAttributeResolver. TmsHttpConnectionInfoResolver uses it
 * for "levUserAttr".
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class TmsListLeverageUserAttributeResolver
        extends AbstractListLeverageAttributeResolver<PriorityLeverageUserAttribute> {

	public TmsListLeverageUserAttributeResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<PriorityLeverageUserAttribute> getResultsResolver() {
		// Element resolver fetched from the factory on each call at this resolver's version.
		return getFactory().getResolver(TmsLeverageUserAttributeResolver.class, getVersion());
	}

	@Override
	protected String getKey() {
		return "leverageUserAttributes";
	}
}
