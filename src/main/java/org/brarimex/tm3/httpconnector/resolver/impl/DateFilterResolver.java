/*
 * Converts a DateFilter to and from a map holding a start date and an end date, plus a flag for
 * each saying whether that bound is inclusive. Dates go through the factory's DATE_RESOLVER with a
 * null context, and the flags are read and written as booleans.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.DateFilter;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class DateFilterResolver extends DelegatingResolver<DateFilter> {

	private static final String END_DATE = "ed";

	private static final String INCLUDE_END = "ie";

	private static final String INCLUDE_START = "is";

	private static final String START_DATE = "sd";

	public DateFilterResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	@Override
	protected IResolver<DateFilter> createDelegate() {
		return create();
	}

	private IResolver<DateFilter> create() {
		return new BaseObjectResolver<DateFilter>() {

			@Override
			public DateFilter get(Object object, ResolverContext context) {
				DateFilter dateFilter = new DateFilter();

				// Each bound and its inclusive flag are read under separate keys, so the flags are
				// read independently of the dates.
				dateFilter.setStartDate(getObject(object, START_DATE, ResolverFactory.DATE_RESOLVER, null));
				dateFilter.setEndDate(getObject(object, END_DATE, ResolverFactory.DATE_RESOLVER, null));
				dateFilter.setStartDateInclusive(getBoolean(object, INCLUDE_START));
				dateFilter.setEndDateInclusive(getBoolean(object, INCLUDE_END));

				return dateFilter;
			}

			@Override
			public Object set(DateFilter object, ResolverContext context) {
				Map<Object, Object> result = newMap();

				// The write order differs from the read order, but get looks each entry up by its
				// key.
				put(result, INCLUDE_START, object.isStartDateInclusive());
				put(result, INCLUDE_END, object.isEndDateInclusive());
				put(result, START_DATE, object.getStartDate(), ResolverFactory.DATE_RESOLVER, null);
				put(result, END_DATE, object.getEndDate(), ResolverFactory.DATE_RESOLVER, null);

				return result;
			}

		};
	}

}
