/*
 * Converts a batch of leverage queries to and from the wire form, choosing the layout by protocol
 * version. From version 9 the batch is a map that holds the query list under result and the
 * max-results limit under maxr, with each query converted by the subclass's getQueriesResolver.
 * Below 9, a single query is exchanged instead, converted by the TM query resolver or the TM
 * search query resolver depending on isXliff.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractLeverageBatchQueryrResolver<T> extends
        DelegatingResolver<LeverageBatchQuery<T>> {

    public AbstractLeverageBatchQueryrResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    private IResolver<LeverageBatchQuery<T>> create() {
        return new BaseObjectResolver<LeverageBatchQuery<T>>() {

            @Override
            public LeverageBatchQuery<T> get(Object obj, ResolverContext context) {
                LeverageBatchQuery<T> query = new LeverageBatchQuery<>();
                List<T> queries = getList(obj, "result", getQueriesResolver(), context);
                query.setMaxResults(getInteger(obj, "maxr"));
                query.setQueries(queries);
                return query;
            }

            @Override
            public Object set(LeverageBatchQuery<T> obj, ResolverContext context) {
                Map<Object, Object> top = newMap();
                put(top, "result", obj.getQueries(), getQueriesResolver(), context);
                put(top, "maxr", obj.getMaxResults());
                return top;
            }
        };
    }

    // Protocol versions below 9 carry a single query instead of a batch.
    private IResolver<LeverageBatchQuery<T>> createWithLowerVersion() {
        return new BaseObjectResolver<LeverageBatchQuery<T>>() {

            @SuppressWarnings("unchecked")
            @Override
            public LeverageBatchQuery<T> get(Object obj, ResolverContext context) {
                LeverageBatchQuery<T> query = new LeverageBatchQuery<>();
                // The decoded single query becomes a one-element batch; maxResults is not read in
                // this layout.
                if (isXliff()) {
                    // The unchecked cast needs T to match the decoded type: TmQuery when isXliff
                    // is true, TmSearchQuery otherwise.
                    T tmQuery = (T) getFactory().getResolver(TmQueryResolver.class, getVersion()).get(
                            obj, context);
                    query.setQueries(Arrays.asList(tmQuery));
                } else {
                    T tmQuery = (T) getFactory().getResolver(TmSearchQueryResolver.class, getVersion())
                            .get(obj, context);
                    query.setQueries(Arrays.asList(tmQuery));
                }
                return query;
            }

            @Override
            public Object set(LeverageBatchQuery<T> obj, ResolverContext context) {
                if (isXliff()) {
                    // Only the first query is encoded and later ones are not sent; an empty batch
                    // makes get(0) throw IndexOutOfBoundsException.
                    return getFactory().getResolver(TmQueryResolver.class, getVersion()).set(
                            (TmQuery) obj.getQueries().get(0), context);
                } else {
                    return getFactory().getResolver(TmSearchQueryResolver.class, getVersion()).set(
                            (TmSearchQuery) obj.getQueries().get(0), context);
                }
            }
        };
    }

    @Override
    protected IResolver<LeverageBatchQuery<T>> createDelegate() {
        // For example, a connection at version 8 gets the single-query converter, while version 9
        // or higher gets the list layout.
        if (getVersion() >= 9) {
            return create();
        }

        return createWithLowerVersion();
    }

    protected abstract IResolver<T> getQueriesResolver();

    protected abstract boolean isXliff();
}
