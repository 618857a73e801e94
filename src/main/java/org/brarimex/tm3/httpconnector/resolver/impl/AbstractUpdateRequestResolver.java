/*
 * Converts an update request to and from a map with two entries. "opt" holds the option, encoded
 * by the factory's shared UPDATE_OPTION_RESOLVER, and "item" holds the request's items, each
 * encoded by the subclass's item resolver. newUpdateRequest supplies the empty instance that get
 * fills, so subclasses fix the concrete request type.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.BaseUpdateRequest;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractUpdateRequestResolver<F, T extends BaseUpdateRequest<F>> extends DelegatingResolver<T> {

  private static final String ITEMS = "item";

  private static final String UPDATE_OPTION = "opt";

  public AbstractUpdateRequestResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  private IResolver<T> create() {
    return new BaseObjectResolver<T>() {

      @Override
      public T get(Object obj, ResolverContext context) {
        // A fresh request comes from the subclass on every get; the option and items are then
        // copied onto it.
        T result = newUpdateRequest();
        result.setOption(getObject(obj, UPDATE_OPTION, ResolverFactory.UPDATE_OPTION_RESOLVER, context));
        result.addAll(getList(obj, ITEMS, getItemResolver(), context));
        return result;
      }

      @Override
      public Object set(T obj, ResolverContext context) {
        Map<Object, Object> top = newMap();
        put(top, UPDATE_OPTION, obj.getOption(), ResolverFactory.UPDATE_OPTION_RESOLVER, context);
        // The request object itself is passed as the collection of items: set relies on T being
        // iterable over F, and get fills it with addAll.
        put(top, ITEMS, obj, getItemResolver(), context);
        return top;
      }
    };
  }

  @Override
  protected IResolver<T> createDelegate() {
    return create();
  }

  protected abstract IResolver<F> getItemResolver();

  /**
   * Returns a new, empty request of the subclass's concrete type.
   */
  protected abstract T newUpdateRequest();
}
