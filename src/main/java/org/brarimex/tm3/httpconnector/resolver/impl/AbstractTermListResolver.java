/*
 * Converts a list of items to and from a map that holds the list under "result", with each item
 * passed through the subclass's getResultsResolver.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractTermListResolver<T> extends DelegatingResolver<List<T>> {

  public AbstractTermListResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  private IResolver<List<T>> create() {
    return new BaseObjectResolver<List<T>>() {

      @Override
      public List<T> get(Object obj, ResolverContext context) {
        List<T> result = new ArrayList<>();
        // The empty list created just above is replaced here, so a missing "result" key yields
        // null, not an empty list.
        result = getList(obj, "result", getResultsResolver(), context);
        return result;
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
    return create();
  }

  /**
   * Element resolver, applied to each list entry in both get and set.
   */
  protected abstract IResolver<T> getResultsResolver();
}
