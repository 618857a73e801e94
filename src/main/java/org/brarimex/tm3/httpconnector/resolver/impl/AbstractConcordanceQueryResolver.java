/*
 * Converts a concordance query to and from a flat map with short keys such as cs, maxr and query.
 * Subclasses supply the concrete query through newQuery and the filter converter through
 * getFilterResolver, while the location value goes through the shared match-location resolver. The
 * two-way converter is built by create and handed out through createDelegate.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.AbstractConcordanceQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractConcordanceQueryResolver<F, T extends AbstractConcordanceQuery<F>> extends
        DelegatingResolver<T> {

    /**
     * These keys are shared by get and set, so renaming one changes the wire format in both
     * directions.
     */
    private static final String CASE_SENSITIVE = "cs";
    private static final String DISTINGUISH_ENTRY_ATTRIBUTES = "dea";
    private static final String EXACT_MATCH = "em";
    private static final String FILTER = "filter";
    private static final String MATCH_LOCATION = "loc";
    private static final String MATCH_WHOLE_WORDS = "mww";
    private static final String MAX_RESULTS = "maxr";
    private static final String OFFSET = "offset";
    private static final String QUERY = "query";

    public AbstractConcordanceQueryResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private IResolver<T> create() {
        return new BaseObjectResolver<T>() {

            @Override
            public T get(Object obj, ResolverContext context) {
                // Each call starts from a fresh subclass-built query, then fills every field by
                // key; the nested location and filter values are decoded by their own resolvers.
                T result = newQuery();
                result.setCaseSensitive(getBoolean(obj, CASE_SENSITIVE));
                result.setExactMatch(getBoolean(obj, EXACT_MATCH));
                result.setMatchWholeWords(getBoolean(obj, MATCH_WHOLE_WORDS));
                result.setLocation(getObject(obj, MATCH_LOCATION, ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER,
                        context));
                result.setMaxResults(getInteger(obj, MAX_RESULTS));
                result.setOffset(getInteger(obj, OFFSET));
                result.setQuery(getString(obj, QUERY));
                result.setFilter(getObject(obj, FILTER, getFilterResolver(), context));
                result.setDistinguishEntryAttributes(getBoolean(obj, DISTINGUISH_ENTRY_ATTRIBUTES));
                return result;
            }

            @Override
            public Object set(T obj, ResolverContext context) {
                // Uses the same nine keys that get reads; for example, a case-sensitive query with
                // maxResults 50 puts cs true and maxr 50 alongside the other entries.
                Map<Object, Object> top = newMap();
                put(top, CASE_SENSITIVE, obj.isCaseSensitive());
                put(top, EXACT_MATCH, obj.isExactMatch());
                put(top, MATCH_WHOLE_WORDS, obj.isMatchWholeWords());
                put(top, MATCH_LOCATION, obj.getLocation(), ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context);
                put(top, MAX_RESULTS, obj.getMaxResults());
                put(top, OFFSET, obj.getOffset());
                put(top, QUERY, obj.getQuery());
                put(top, FILTER, obj.getFilter(), getFilterResolver(), context);
                put(top, DISTINGUISH_ENTRY_ATTRIBUTES, obj.isDistinguishEntryAttributes());
                return top;
            }
        };
    }

    @Override
    protected IResolver<T> createDelegate() {
        return create();
    }

    /**
     * Decides how the filter of type F is encoded and decoded; both get and set use it.
     */
    protected abstract IResolver<F> getFilterResolver();

    protected abstract T newQuery();
}
