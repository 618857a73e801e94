/*
 * Maps a TmSearchQuery to and from a key map, using a single layout for all versions. The source
 * travels as the raw string under "seg", the result limit under "maxr", and the optional previous
 * and next checksums under "pcs" and "ncs". Attributes go under "attr", with keys handled by
 * STRING_RESOLVER and values by STRING_ALLOW_EMPTY_RESOLVER in both directions.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class TmSearchQueryResolver extends DelegatingResolver<TmSearchQuery> {

	public TmSearchQueryResolver(final IResolverFactory factory, final int version) {
		super(factory, version);
	}

	private IResolver<TmSearchQuery> create() {
		return new BaseObjectResolver<TmSearchQuery>() {
			@Override
			public TmSearchQuery get(final Object obj, final ResolverContext context) {

				final TmSearchQuery query = new TmSearchQuery();
				query.setRawSource(getString(obj, "seg"));
				query.setMaxResults(getInteger(obj, "maxr"));
				query.setPreviousChecksum(getString(obj, "pcs"));
				query.setNextChecksum(getString(obj, "ncs"));
				// Whatever getMap returns is set directly, including when there is no "attr"
				// entry; no null guard is applied here.
				query.setAttributes(getMap(obj, "attr", ResolverFactory.STRING_RESOLVER,
						ResolverFactory.STRING_ALLOW_EMPTY_RESOLVER, context));
				return query;
			}

			@Override
			public Object set(final TmSearchQuery obj, final ResolverContext context) {
				final Map<Object, Object> top = newMap();
				put(top, "seg", obj.getRawSource());
				put(top, "maxr", obj.getMaxResults());
				// Checksums and attributes are written only when non-null, so absent values
				// produce no key in the map.
				if (obj.getPreviousChecksum() != null) {
					put(top, "pcs", obj.getPreviousChecksum());
				}
				if (obj.getNextChecksum() != null) {
					put(top, "ncs", obj.getNextChecksum());
				}
				final Map<String, String> attributes = obj.getAttributes();
				if (attributes != null) {
					put(top, "attr", attributes, ResolverFactory.STRING_RESOLVER,
							ResolverFactory.STRING_ALLOW_EMPTY_RESOLVER, context);
				}
				return top;
			}
		};
	}

	@Override
	protected IResolver<TmSearchQuery> createDelegate() {
		return create();
	}
}
