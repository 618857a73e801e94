/*
 * Converts a segment search query to and from a map with the keys fe, maxr, loc and seg. The
 * single seg text is tied to the match location. On read it becomes the target of a new segment
 * when the location is TARGET and the source otherwise, with locales taken from the resolver
 * context. On write, the XLIFF content of the matching side is sent. get therefore needs a context
 * that carries source and target locales.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class SegmentSearchQueryResolver extends DelegatingResolver<SegmentSearchQuery> {

  private static final String FUZZY_ENABLED = "fe";
  private static final String SEGMENT = "seg";
  private static final String MAX_RESULTS = "maxr";
  private static final String MATCH_LOCATION = "loc";
  /**
   * Fills the side of the segment that the search does not cover.
   */
  private static final String EMPTY = "";

  public SegmentSearchQueryResolver(IResolverFactory factory, int version) {
    super(factory, version);
  }

  @Override
  protected IResolver<SegmentSearchQuery> createDelegate() {
    return create();
  }

  private BaseObjectResolver<SegmentSearchQuery> create() {
    return new BaseObjectResolver<SegmentSearchQuery>() {

      @Override
      public SegmentSearchQuery get(Object obj, ResolverContext context) {
        SegmentSearchQuery result = new SegmentSearchQuery();
        result.setFuzzySearchEnabled(getBoolean(obj, FUZZY_ENABLED));
        result.setMaxResults(getInteger(obj, MAX_RESULTS));

        result.setLocation(getObject(obj, MATCH_LOCATION, ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context));

        String source;
        String target;
        // A missing or unrecognised location, which the enum resolver turns into null, falls into
        // the else branch, so the text is treated as source. For loc "TARGET" and seg "Haus", the
        // source is empty and the target is Haus.
        if (QueryMatchLocation.TARGET.equals(result.getLocation())) {
          source = EMPTY;
          target = getString(obj, SEGMENT);
        } else {
          source = getString(obj, SEGMENT);
          target = EMPTY;
        }

        XliffSegment seg = new XliffTmSegment(source, context.getSourceLocale(), target, context.getTargetLocale());
        result.setSegment(seg);

        return result;
      }

      @Override
      public Object set(SegmentSearchQuery obj, ResolverContext context) {
        // A LinkedHashMap keeps the keys in the order they are put: fe, loc, maxr, seg.
        Map<Object, Object> top = new LinkedHashMap<>();

        put(top, FUZZY_ENABLED, obj.isFuzzySearchEnabled());
        put(top, MATCH_LOCATION, obj.getLocation(), ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context);
        put(top, MAX_RESULTS, obj.getMaxResults());

        String segment;
        // Mirrors get: only the side that matches the location is written, so the other side's
        // content is not sent.
        if (QueryMatchLocation.TARGET.equals(obj.getLocation())) {
          segment = obj.getSegment().getTarget().getXliffContent();
        } else {
          segment = obj.getSegment().getSource().getXliffContent();
        }
        put(top, SEGMENT, segment);
        return top;
      }
    };
  }
}
