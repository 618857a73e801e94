/*
 * Maps a Page to and from a map with "total", "offset" and "result" keys. getResultsResolver,
 * supplied by the subclass, converts each element of the results list.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractPageResolver<T> extends DelegatingResolver<Page<T>> {

  public AbstractPageResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  private IResolver<Page<T>> create() {
    return new BaseObjectResolver<Page<T>>() {

      @Override
      public Page<T> get(Object obj, ResolverContext context) {
        // A missing or null "total" or "offset" reads as 0, because getInteger defaults to 0.
        int total = getInteger(obj, "total");
        int offset = getInteger(obj, "offset");
        List<T> results = getList(obj, "result", getResultsResolver(), context);
        // The page's result count comes from the decoded list, not from the map, and it is 0 when
        // "result" is missing. For example, total 40, offset 20 and 10 items give Page(40, 20, 10,
        // items).
        return new Page<T>(total, offset, results != null ? results.size() : 0, results);
      }

      @Override
      public Object set(Page<T> obj, ResolverContext context) {
        Map<Object, Object> top = newMap();
        // The int put skips zero, so a total or offset of 0 is left out of the map; get still
        // reads it back as 0.
        put(top, "total", obj.getTotalResults());
        put(top, "offset", obj.getOffset());
        put(top, "result", obj.getResults(), getResultsResolver(), context);
        return top;
      }
    };
  }

  @Override
  protected IResolver<Page<T>> createDelegate() {
    return create();
  }

  protected abstract IResolver<T> getResultsResolver();
}
