/*
 * Resolves a list of PriorityLeverageDateAttribute under the key "leverageDateAttributes". It
 * delegates each element to TmsLeverageDateResolver at the same version, and the list handling
 * comes from AbstractListLeverageAttributeResolver. TmsHttpConnectionInfoResolver uses it for
 * "levDateAttr".
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;

public class TmsListLeverageDateAttributeResovler
        extends AbstractListLeverageAttributeResolver<PriorityLeverageDateAttribute> {

	public TmsListLeverageDateAttributeResovler(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected String getKey() {
		// Changing this key changes where the date list is read and written, for both directions
		// at once.
		return "leverageDateAttributes";
	}

	@Override
	protected IResolver<PriorityLeverageDateAttribute> getResultsResolver() {
		return getFactory().getResolver(TmsLeverageDateResolver.class, getVersion());
	}
}
