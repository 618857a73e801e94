/*
 * Resolves a list of PriorityLeverageAttribute. The list handling comes from
 * AbstractListLeverageAttributeResolver, and this class supplies only the key and the element
 * resolver. TmsHttpConnectionInfoResolver uses it for its "levAttr" entry.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageAttribute;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class TmsListLeverageAttributeResolver extends AbstractListLeverageAttributeResolver<PriorityLeverageAttribute> {

	public TmsListLeverageAttributeResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	/**
	 * The key under which the base class places the list; it must match what peers of the same
	 * version use.
	 */
	@Override
	protected String getKey() {
		return "leverageAttributes";
	}

	@Override
	protected IResolver<PriorityLeverageAttribute> getResultsResolver() {
		// Fetched at this resolver's version, so the list elements follow the same version as the
		// list.
		return getFactory().getResolver(TmsLeverageAtributeResolver.class, getVersion());
	}
}
