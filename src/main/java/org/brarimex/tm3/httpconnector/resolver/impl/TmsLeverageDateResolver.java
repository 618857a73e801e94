/*
 * Converts one PriorityLeverageDateAttribute to and from a map holding optional start and end
 * dates, three boolean flags and an optional nested priority. Dates go through
 * ResolverFactory.DATE_RESOLVER, and the priority goes through ATTRIBUTE_PRIORITY_RESOLVER.
 * TmsListLeverageDateAttributeResovler uses this class to resolve each list element.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Date;
import java.util.Map;

import org.brarimex.tm3.api.configuration.attributes.priority.AttributePriority;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class TmsLeverageDateResolver extends DelegatingResolver<PriorityLeverageDateAttribute> {

	public TmsLeverageDateResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<PriorityLeverageDateAttribute> createDelegate() {
		return new BaseObjectResolver<PriorityLeverageDateAttribute>() {
			@Override
			public PriorityLeverageDateAttribute get(Object obj, ResolverContext context) {
				// The priority is read first because the attribute can only be constructed with
				// it. Dates and flags are then applied through setters.
				AttributePriority priority = getObject(obj, "attributePriority",
				        ResolverFactory.ATTRIBUTE_PRIORITY_RESOLVER, context);

				PriorityLeverageDateAttribute attribute = new PriorityLeverageDateAttribute(priority);
				// Start and end dates are passed to the setters exactly as DATE_RESOLVER returns
				// them, with no range check between them.
				Date startDate = getObject(obj, "startDate", ResolverFactory.DATE_RESOLVER, context);
				attribute.setStartDate(startDate);
				Date endDate = getObject(obj, "endDate", ResolverFactory.DATE_RESOLVER, context);
				attribute.setEndDate(endDate);
				boolean includeStart = getBoolean(obj, "includeStartDate");
				attribute.setIncludeStart(includeStart);
				boolean includeEnd = getBoolean(obj, "includeEndDate");
				attribute.setIncludeEnd(includeEnd);
				boolean isCreationDate = getBoolean(obj, "isCreationDate");
				attribute.setIsCreationDate(isCreationDate);

				return attribute;
			}

			@Override
			public Object set(PriorityLeverageDateAttribute obj, ResolverContext context) {
				Map<Object, Object> top = newMap();

				// Dates and priority are written only when non-null, while the three flags are
				// always written. For example, an attribute with only a start date yields
				// startDate, includeStartDate, includeEndDate, isCreationDate and, if set,
				// attributePriority, with no endDate key.
				if (obj.getStartDate() != null)
					put(top, "startDate", obj.getStartDate(), ResolverFactory.DATE_RESOLVER, context);

				if (obj.getEndDate() != null)
					put(top, "endDate", obj.getEndDate(), ResolverFactory.DATE_RESOLVER, context);

				put(top, "includeStartDate", obj.isIncludeStart());
				put(top, "includeEndDate", obj.isIncludeEnd());
				put(top, "isCreationDate", obj.isCreationDate());

				if (obj.getPriority() != null)
					put(top, "attributePriority", obj.getPriority(), ResolverFactory.ATTRIBUTE_PRIORITY_RESOLVER,
					        context);

				return top;
			}
		};
	}
}
