/*
 * Converts a lite TM segment search query to and from a keyed map that holds a fuzzy flag, max
 * results, a match location and one segment text. On both read and write, the location decides
 * which side of the single lite segment the text belongs to. Locale codes come from the resolver
 * context instead of the map.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.tm3.api.LiteSegment;
import org.brarimex.tm3.api.LiteTmSegmentSearchQuery;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class LiteTmSegmentSearchQueryResolver extends DelegatingResolver<LiteTmSegmentSearchQuery> {

    /**
     * Wire keys shared by get and set, so changing one changes the format in both directions.
     */
    private static final String FUZZY_ENABLED = "fe";

    private static final String SEGMENT = "seg";

    private static final String MAX_RESULTS = "maxr";

    private static final String MATCH_LOCATION = "loc";

    /**
     * Filler for the side of the segment the location does not name, so that side is empty rather
     * than null after get.
     */
    private static final String EMPTY = "";

    public LiteTmSegmentSearchQueryResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<LiteTmSegmentSearchQuery> createDelegate() {
        return create();
    }

    private IResolver<LiteTmSegmentSearchQuery> create() {
        return new BaseObjectResolver<LiteTmSegmentSearchQuery>() {

            @Override
            public LiteTmSegmentSearchQuery get(Object obj, ResolverContext context) {
                LiteTmSegmentSearchQuery query = new LiteTmSegmentSearchQuery();
                query.setFuzzySearchEnabled(getBoolean(obj, FUZZY_ENABLED));
                query.setMaxResults(getInteger(obj, MAX_RESULTS));
                query.setLocation(getObject(obj, MATCH_LOCATION, ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER,
                        context));

                String target, source;
                // TARGET puts the text in the target, and any other location, null included, puts
                // it in the source. Example: location TARGET with seg "hi" gives target "hi" and
                // source "".
                if (QueryMatchLocation.TARGET.equals(query.getLocation())) {
                    target = getString(obj, SEGMENT);
                    source = EMPTY;
                } else {
                    source = getString(obj, SEGMENT);
                    target = EMPTY;
                }
                // The segment takes its locale codes from the context, which must therefore carry
                // both locales when get runs.
                LiteSegment segment = new LiteSegment();
                segment.setSource(source);
                segment.setTarget(target);
                segment.setSourceCode(context.getSourceLocale().getCode());
                segment.setTargetCode(context.getTargetLocale().getCode());
                query.setLiteSegment(segment);

                return query;
            }

            @Override
            public Object set(LiteTmSegmentSearchQuery obj, ResolverContext context) {
                Map<Object, Object> top = new LinkedHashMap<>();
                put(top, FUZZY_ENABLED, obj.isFuzzySearchEnabled());
                put(top, MATCH_LOCATION, obj.getLocation(), ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context);
                put(top, MAX_RESULTS, obj.getMaxResults());
                String segment;
                // Applies the same test as get, so a query that is read and then written keeps its
                // text on the same side under "seg".
                if (QueryMatchLocation.TARGET.equals(obj.getLocation())) {
                    segment = obj.getLiteSegment().getTarget();
                } else {
                    segment = obj.getLiteSegment().getSource();
                }
                put(top, SEGMENT, segment);
                return top;
            }

        };
    }
}
