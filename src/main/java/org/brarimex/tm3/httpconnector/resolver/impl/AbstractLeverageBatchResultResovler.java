/*
 * Converts batched leverage results, one result list per query, to and from the wire form
 * according to protocol version. From version 9 the results sit under a result key, and each entry
 * is converted by getResultsResolver. Below 9 the server sends one result page, decoded by the
 * XLIFF segment page resolver or the TM search result resolver according to isXliff.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractLeverageBatchResultResovler<T> extends
        DelegatingResolver<List<T>> {

    public AbstractLeverageBatchResultResovler(IResolverFactory factory, int version) {
        super(factory, version);
    }

    private IResolver<List<T>> create() {
        return new BaseObjectResolver<List<T>>() {

            @Override
            public List<T> get(Object obj, ResolverContext context) {
                return getList(obj, "result", getResultsResolver(), context);
            }

            @Override
            public Object set(List<T> obj, ResolverContext context) {
                Map<Object, Object> top = newMap();
                put(top, "result", obj, getResultsResolver(), context);
                return top;
            }
        };
    }

    @Override
    protected IResolver<List<T>> createDelegate() {
        if (getVersion() >= 9) {
            return create();
        }
        return createWithVersionLoverThanNine();
    }

    // Protocol versions below 9 return a single result page, wrapped here as the first batch entry.
    private IResolver<List<T>> createWithVersionLoverThanNine() {
        return new BaseObjectResolver<List<T>>() {

            @SuppressWarnings("unchecked")
            @Override
            public List<T> get(Object obj, ResolverContext context) {
                // The page's results become the sole entry of an outer list, so callers still
                // index the batch by query position, which is always 0 here.
                List<List<T>> result = new ArrayList<List<T>>();
                if (isXliff()) {
                    Page<T> page = (Page<T>) getFactory().getResolver(XliffTmSegmentPageResolver.class,
                            getVersion()).get(obj, context);
                    result.add(0, page.getResults());
                } else {
                    Page<T> page = (Page<T>) getFactory().getResolver(TmSearchResultListResolver.class,
                            getVersion()).get(obj, context);
                    result.add(0, page.getResults());
                }

                // Each element of the returned list is itself a list of results, so T on this path
                // stands for that list type.
                return (List<T>) result;
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object set(List<T> obj, ResolverContext context) {
                // Only the first entry is sent, as a list of XLIFF segments; for example, three
                // segments become a Page built as (3, 0, 3, segments) and are encoded by the XLIFF
                // segment page resolver.
                List<XliffTmSegment> segments = (List<XliffTmSegment>) obj.get(0);
                Page<XliffTmSegment> page = new Page<XliffTmSegment>(
                        segments.size(), 0, segments.size(), segments);
                return getFactory().getResolver(XliffTmSegmentPageResolver.class, getVersion()).set(
                        page, context);
            }
        };
    }

    protected abstract IResolver<T> getResultsResolver();

    protected abstract boolean isXliff();
}
