/*
 * Converts a TermsHolder to and from a map that holds its results under "result". Each result is
 * passed through the element resolver the subclass supplies, and DelegatingResolver receives this
 * converter from createDelegate.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.List;
import java.util.Map;

import org.brarimex.tm3.api.TermsHolder;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public abstract class AbstractTermsHolderResolver<T> extends DelegatingResolver<TermsHolder<T>> {

  public AbstractTermsHolderResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  @Override
  protected IResolver<TermsHolder<T>> createDelegate() {
    return create();
  }

  private IResolver<TermsHolder<T>> create() {
    return new BaseObjectResolver<TermsHolder<T>>() {

      @Override
      public TermsHolder<T> get(Object obj, ResolverContext context) {
        // results is null when "result" is missing, and the holder is built around that null.
        List<T> results = getList(obj, "result", getResultsResolver(), context);
        return new TermsHolder<>(results);
      }

      @Override
      public Object set(TermsHolder<T> obj, ResolverContext context) {
        Map<Object, Object> top = newMap();
        // The list-put returns early on a null results list, so no "result" key is written in that
        // case.
        put(top, "result", obj.getResults(), getResultsResolver(), context);
        return top;
      }
    };
  }

  /**
   * Element resolver for the holder's individual results.
   */
  protected abstract IResolver<T> getResultsResolver();
}
