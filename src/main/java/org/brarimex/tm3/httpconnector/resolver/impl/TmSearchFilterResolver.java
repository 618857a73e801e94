/*
 * Maps a SearchFilter to and from a map of fixed keys, using one layout for every version. The
 * creation and modification dates are nested objects handled by a DateFilterResolver, which the
 * factory supplies at this resolver's own version. User names, workgroup and the two visibility
 * flags are plain values. Two string-to-string maps carry the attributes that must match and those
 * that must not. get and set touch the same ten keys in matching form, so a filter written by set
 * reads back field for field through get.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.SearchFilter;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class TmSearchFilterResolver extends DelegatingResolver<SearchFilter> {

	/**
	 * These are the wire keys for each filter field. get and set both refer to these constants, so
	 * renaming one changes the format on both sides at once.
	 */
	private static final String MODIFICATION_DATE = "mdate";

	private static final String CREATEION_DATE = "cdate";

	private static final String CREATEION_USER = "cuser";
	private static final String MODIFICATION_USER = "muser";

	private static final String ONLY_PRIVATE_TUS = "oprv";

	private static final String ONLY_PUBLIC_TUS = "opub";

	private static final String WORKGROUP = "wg";

	private static final String ATTRIBUTES = "att";
	private static final String NOT_MATCH_ATTRIBUTES = "notattr";

	public TmSearchFilterResolver(final IResolverFactory factory, final int version) {
		super(factory, version);
	}

	private IResolver<SearchFilter> create() {
		return new BaseObjectResolver<SearchFilter>() {
			@Override
			public SearchFilter get(final Object obj, final ResolverContext context) {
				final SearchFilter result = new SearchFilter();
				// Each date is a nested object that goes through getObject with the shared
				// DateFilterResolver, rather than being read as a plain value.
				result.setCreationDate(getObject(obj, CREATEION_DATE, getDateFilterResolver(), context));
				result.setCreationUser(getString(obj, CREATEION_USER));
				result.setModificationDate(getObject(obj, MODIFICATION_DATE, getDateFilterResolver(), context));
				result.setModificationUser(getString(obj, MODIFICATION_USER));
				result.setOnlyPrivateTus(getBoolean(obj, ONLY_PRIVATE_TUS));
				result.setOnlyPublicTus(getBoolean(obj, ONLY_PUBLIC_TUS));
				result.setWorkgroup(getString(obj, WORKGROUP));
				// Both attribute maps use STRING_RESOLVER for keys and values and pass a null
				// context, unlike the query resolvers that pass theirs.
				result.setAttributes(getMap(obj, ATTRIBUTES, ResolverFactory.STRING_RESOLVER,
						ResolverFactory.STRING_RESOLVER, null));
				
				result.setNotMatchAttributes(getMap(obj, NOT_MATCH_ATTRIBUTES, ResolverFactory.STRING_RESOLVER,
						ResolverFactory.STRING_RESOLVER, null));
				return result;
			}

			@Override
			public Object set(final SearchFilter obj, final ResolverContext context) {
				final Map<Object, Object> top = newMap();
				// Dates go through put with the DateFilterResolver, mirroring the getObject calls
				// in get. Every other field is written without any null check.
				put(top, CREATEION_DATE, obj.getCreationDate(), getDateFilterResolver(), context);
				put(top, MODIFICATION_DATE, obj.getModificationDate(), getDateFilterResolver(), context);
				
				put(top, CREATEION_USER, obj.getCreationUser());
				put(top, MODIFICATION_USER, obj.getModificationUser());
				
				put(top, ONLY_PRIVATE_TUS, obj.isOnlyPrivateTus());
				put(top, ONLY_PUBLIC_TUS, obj.isOnlyPublicTus());
				put(top, WORKGROUP, obj.getWorkgroup());
				// The same key and value resolvers as in get are used here, so the two maps keep
				// their form across a round trip.
				put(top, ATTRIBUTES, obj.getAttributes(), 
						ResolverFactory.STRING_RESOLVER, ResolverFactory.STRING_RESOLVER,
						null);

				put(top, NOT_MATCH_ATTRIBUTES, obj.getNotMatchAttributes(),
						ResolverFactory.STRING_RESOLVER,
						ResolverFactory.STRING_RESOLVER,
						null);
				return top;
			}

			// The date resolver is looked up on each call through the outer instance's factory and
			// version. This keeps the date encoding tied to the version this filter resolver was
			// created for.
			private DateFilterResolver getDateFilterResolver() {
				return TmSearchFilterResolver.this.getFactory().getResolver(DateFilterResolver.class,
						TmSearchFilterResolver.this.getVersion());
			}
		};
	}

	@Override
	protected IResolver<SearchFilter> createDelegate() {
		return create();
	}
}
