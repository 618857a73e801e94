/*
 * Converts a glossary search filter to and from a plain keyed map, using the protocol version this
 * resolver was built with. get reads the creation and modification date filters, the two user
 * strings and a metadata map into a new filter. set writes the same five keys from a filter, with
 * each value going through the matching resolver.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.glossary.GlossarySearchFilter;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class GlossarySearchFilterResolver extends DelegatingResolver<GlossarySearchFilter> {

    /**
     * Short wire keys that get and set share, so renaming one changes the format in both
     * directions.
     */
    private static final String CREATEION_DATE = "cdate";

    private static final String CREATEION_USER = "cuser";

    private static final String MODIFICATION_DATE = "mdate";

    private static final String MODIFICATION_USER = "muser";

    private static final String META_DATA = "meta";

    public GlossarySearchFilterResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<GlossarySearchFilter> createDelegate() {
        return create();
    }

    private IResolver<GlossarySearchFilter> create() {
        return new BaseObjectResolver<GlossarySearchFilter>() {

            @Override
            public GlossarySearchFilter get(Object obj, ResolverContext context) {
                GlossarySearchFilter result = new GlossarySearchFilter();
                // Date filters are nested objects, so they go through the date filter resolver
                // rather than being read as plain values.
                result.setCreationDate(getObject(obj, CREATEION_DATE, getDateFilterResolver(), context));
                result.setCreationUser(getString(obj, CREATEION_USER));

                result.setModificationDate(getObject(obj, MODIFICATION_DATE, getDateFilterResolver(), context));
                result.setModificationUser(getString(obj, MODIFICATION_USER));

                // Metadata keys resolve as glossary fields and values as strings, and set uses the
                // same pair of resolvers so both directions agree.
                result.setMetadata(getMap(obj, META_DATA, ResolverFactory.GLOSSARY_FIELD_RESOLVER,
                        ResolverFactory.STRING_RESOLVER, context));

                return result;
            }

            @Override
            public Object set(GlossarySearchFilter obj, ResolverContext context) {
                Map<Object, Object> top = newMap();
                put(top, CREATEION_DATE, obj.getCreationDate(), getDateFilterResolver(), context);
                put(top, MODIFICATION_DATE, obj.getModificationDate(), getDateFilterResolver(), context);

                put(top, CREATEION_USER, obj.getCreationUser());
                put(top, MODIFICATION_USER, obj.getModificationUser());

                put(top, META_DATA, obj.getMetadata(), ResolverFactory.GLOSSARY_FIELD_RESOLVER,
                        ResolverFactory.STRING_RESOLVER, context);

                return top;
            }

            // Looks the date filter resolver up from the factory at this resolver's version on
            // each call, so nested date filters use the same version as the outer filter.
            private DateFilterResolver getDateFilterResolver() {
                return getFactory().getResolver(DateFilterResolver.class, getVersion());
            }

        };
    }
}
