/*
 * Converts a list of leverage attributes to and from a map that holds the list under a key chosen
 * by the subclass, converting each element with getResultsResolver. The same key is used for
 * reading and writing, and it is fetched again on every call.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;
import java.util.Map;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractListLeverageAttributeResolver<T> extends DelegatingResolver<List<T>> {

    public AbstractListLeverageAttributeResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    @Override
    protected IResolver<List<T>> createDelegate() {
        return new BaseObjectResolver<List<T>>() {
            @Override
            public List<T> get(Object obj, ResolverContext context) {
                return getList(obj, getKey(), getResultsResolver(), context);
            }

            @Override
            public Object set(List<T> obj, ResolverContext context) {
                Map<Object, Object> top = newMap();
                put(top, getKey(), obj, getResultsResolver(), context);
                return top;
            }
        };
    }

    /**
     * Must return the same key for get and set, or encoded lists cannot be read back.
     */
    protected abstract String getKey();

    protected abstract IResolver<T> getResultsResolver();
}
