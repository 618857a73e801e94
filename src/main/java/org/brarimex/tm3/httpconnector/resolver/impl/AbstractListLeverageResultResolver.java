/*
 * Converts between a list of items and a map that holds the encoded list under the "result" key.
 * createDelegate hands DelegatingResolver an anonymous BaseObjectResolver, and that resolver
 * passes each element through the resolver a subclass returns from getResolver.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;
import java.util.Map;

import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractListLeverageResultResolver<T> extends DelegatingResolver<List<T>> {

  public AbstractListLeverageResultResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  private IResolver<List<T>> create() {
    return new BaseObjectResolver<List<T>>() {

      @Override
      public List<T> get(Object obj, ResolverContext context) {
        // Returns null when the map has no "result" entry; any value there that is not a
        // Collection makes getList throw.
        return getList(obj, "result", getResolver(), context);
      }

      @Override
      public Object set(List<T> obj, ResolverContext context) {
        Map<Object, Object> top = newMap();
        put(top, "result", obj, getResolver(), context);
        return top;
      }
    };
  }

  @Override
  protected IResolver<List<T>> createDelegate() {
    return create();
  }

  /**
   * Element resolver, called once per list item in both get and set.
   */
  protected abstract IResolver<T> getResolver();
}
