/*
 * Converts one PriorityLeverageAttribute to and from a map with "attributeValue" and
 * "attributePriority" keys. The priority is nested through the shared
 * ResolverFactory.ATTRIBUTE_PRIORITY_RESOLVER. The format is the same for every version.
 * TmsListLeverageAttributeResolver uses this class as its element resolver.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.configuration.attributes.priority.AttributePriority;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageAttribute;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class TmsLeverageAtributeResolver extends DelegatingResolver<PriorityLeverageAttribute> {

	public TmsLeverageAtributeResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<PriorityLeverageAttribute> createDelegate() {
		return new BaseObjectResolver<PriorityLeverageAttribute>() {
			@Override
			public PriorityLeverageAttribute get(Object obj, ResolverContext context) {
				// Both value and priority are read before construction because
				// PriorityLeverageAttribute takes them together in its constructor.
				String value = getString(obj, "attributeValue");

				AttributePriority priority = getObject(obj, "attributePriority",
				        ResolverFactory.ATTRIBUTE_PRIORITY_RESOLVER, context);

				return new PriorityLeverageAttribute(value, priority);
			}

			@Override
			public Object set(PriorityLeverageAttribute obj, ResolverContext context) {
				Map<Object, Object> top = newMap();
				// Null parts are omitted from the map. The value written here comes from getKey,
				// and it is what get later passes as the first constructor argument.
				if (obj.getKey() != null)
					put(top, "attributeValue", obj.getKey());
				if (obj.getPriority() != null)
					put(top, "attributePriority", obj.getPriority(), ResolverFactory.ATTRIBUTE_PRIORITY_RESOLVER,
					        context);

				return top;
			}
		};
	}
}
