/*
 * Maps a segment query to and from a map keyed fe, maxr, loc and seg, through a delegate built on
 * BaseObjectResolver. get always builds a TextQuery and fills in the fuzzy flag, result limit,
 * match location and segment values. set writes the same four fields, passing location and values
 * through the shared resolvers in ResolverFactory.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.brarimex.tm3.api.AbstractSegmentQuery;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class SegmentQueryResolver<T extends AbstractSegmentQuery<?>>
    extends DelegatingResolver<AbstractSegmentQuery<?>> {

  public SegmentQueryResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  @Override
  protected IResolver<AbstractSegmentQuery<?>> createDelegate() {
    return new BaseObjectResolver<AbstractSegmentQuery<?>>() {

      @Override
      public AbstractSegmentQuery<?> get(Object obj, ResolverContext context) {
        // The query is always a TextQuery, whatever the incoming data; the raw cast lets String
        // values be added to it.
        AbstractSegmentQuery<String> query = (AbstractSegmentQuery) new TextQuery();
        query.setFuzzy(getBoolean(obj, "fe"));
        query.setMaxResults(getInteger(obj, "maxr"));
        query.setLocation(getObject(obj, "loc", ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context));

        // Segment texts go through STRING_RESOLVER, so empty strings are read as null.
        Set<String> values = getSet(obj, "seg", ResolverFactory.STRING_RESOLVER, context);
        query.addValues(values);

        return query;
      }

      @Override
      public Object set(AbstractSegmentQuery<?> obj, ResolverContext context) {
        Map<Object, Object> top = newMap();
        put(top, "fe", obj.isFuzzy());
        put(top, "maxr", obj.getMaxResults());
        put(top, "seg", getCleanValues(obj), ResolverFactory.STRING_RESOLVER, context);
        put(top, "loc", obj.getLocation(), ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context);

        return top;
      }

      // Copies the query's values into a LinkedHashSet, so duplicates collapse and first-seen
      // order holds: a, b, a becomes a, b.
      private Set<String> getCleanValues(AbstractSegmentQuery<?> obj) {
        Iterator<String> iterator = obj.iterator();
        Set<String> values = new LinkedHashSet<>();
        while (iterator.hasNext()) {
          values.add(iterator.next());
        }
        return values;
      }
    };
  }
}
