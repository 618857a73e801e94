/*
 * Converts a term attribute to and from a two-entry map, with the type under the key type and the
 * value under val, both as plain strings.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class TermAttributeResolver extends DelegatingResolver<TermAttribute> {

  private static final String TYPE = "type";
  private static final String VALUE = "val";

  public TermAttributeResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  @Override
  protected IResolver<TermAttribute> createDelegate() {
    return create();
  }

  private IResolver<TermAttribute> create() {
    return new BaseObjectResolver<TermAttribute>() {

      @Override
      public TermAttribute get(Object obj, ResolverContext context) {
        // TermResolver uses this resolver for a term's source and target attribute lists, and from
        // version 8 also for its entry attribute list.
        TermAttribute result = new TermAttribute();
        result.setType(getString(obj, TYPE));
        result.setValue(getString(obj, VALUE));
        return result;
      }

      @Override
      public Object set(TermAttribute obj, ResolverContext context) {
        Map<Object, Object> top = newMap();
        put(top, TYPE, obj.getType());
        put(top, VALUE, obj.getValue());
        return top;
      }
    };
  }
}
