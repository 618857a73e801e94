/*
 * Converts one PriorityLeverageUserAttribute to and from a map with an attribute value, a nested
 * priority and an "isCreationUser" flag. It is the element resolver that
 * TmsListLeverageUserAttributeResolver fetches from the factory.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.configuration.attributes.priority.AttributePriority;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class TmsLeverageUserAttributeResolver extends DelegatingResolver<PriorityLeverageUserAttribute> {

	public TmsLeverageUserAttributeResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<PriorityLeverageUserAttribute> createDelegate() {
		return new BaseObjectResolver<PriorityLeverageUserAttribute>() {
			@Override
			public PriorityLeverageUserAttribute get(Object obj, ResolverContext context) {
				// Value and priority go into the constructor, and the creation-user flag is
				// applied afterwards through its setter.
				String value = getString(obj, "attributeValue");

				AttributePriority priority = getObject(obj, "attributePriority",
				        ResolverFactory.ATTRIBUTE_PRIORITY_RESOLVER, context);
				PriorityLeverageUserAttribute attribute = new PriorityLeverageUserAttribute(value, priority);

				boolean isCreationUser = getBoolean(obj, "isCreationUser");
				attribute.setCreationUser(isCreationUser);

				return attribute;
			}

			@Override
			public Object set(PriorityLeverageUserAttribute obj, ResolverContext context) {
				Map<Object, Object> top = newMap();
				// Value and priority are omitted when null, but the flag is always written. The
				// smallest possible map therefore still holds "isCreationUser".
				if (obj.getValue() != null)
					put(top, "attributeValue", obj.getValue());

				if (obj.getPriority() != null)
					put(top, "attributePriority", obj.getPriority(), ResolverFactory.ATTRIBUTE_PRIORITY_RESOLVER,
					        context);

				put(top, "isCreationUser", obj.isCreationUser());

				return top;
			}
		};
	}
}
