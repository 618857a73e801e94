/*
 * Converts a BatchSegmentSearchQuery to and from a map keyed by short strings ("fe", "maxr",
 * "loc", "fer", "mcdf", "seg"), with the segment texts carried as one plain list of strings.
 * DelegatingResolver calls createDelegate during construction, and that method picks a resolver by
 * protocol version. Below 3, only the first segment is read or written; from 3 on, every segment
 * is. The query location decides whether each string is a segment's source or its target text.
 * Locales of rebuilt segments come from the ResolverContext, not from the map.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class BatchSegmentSearchQueryResolver extends DelegatingResolver<BatchSegmentSearchQuery> {

    public BatchSegmentSearchQueryResolver(IResolverFactory factory, int version) {
        super(factory, version);
    }

    /**
     * Resolver used for protocol version 3 and above, which carries every segment of the batch in
     * both directions.
     */
    private BaseObjectResolver<BatchSegmentSearchQuery> create() {
        return new BaseObjectResolver<BatchSegmentSearchQuery>() {

            @Override
            public BatchSegmentSearchQuery get(Object object, ResolverContext context) {
                BatchSegmentSearchQuery query = new BatchSegmentSearchQuery();

                query.setFuzzySearchEnabled(getBoolean(object, "fe"));
                query.setMaxResults(getInteger(object, "maxr"));
                // The location is read before the segment list because the branch below uses it to
                // decide which side of each segment the strings fill.
                query.setLocation(getObject(object, "loc", ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context));
                // Boolean.valueOf gives false for null and for any string other than "true" in any
                // letter case, so an absent "fer" or "mcdf" entry reads as false.
                query.setFixEquivRanges(Boolean.valueOf(getString(object, "fer")));
                query.setMarkCaseDiffFuzzy(Boolean.valueOf(getString(object, "mcdf")));
                List<XliffSegment> segments = new ArrayList<XliffSegment>();
                List<String> sourceSegments = new ArrayList<>();
                List<String> targetSegments = new ArrayList<>();
                // Only a location equal to SOURCE fills the source list; TARGET, a null location
                // or any other value sends the strings to the target list.
                if (QueryMatchLocation.SOURCE.equals(query.getLocation())) {
                    sourceSegments.addAll(getList(object, "seg", ResolverFactory.STRING_RESOLVER, context));
                } else {
                    targetSegments.addAll(getList(object, "seg", ResolverFactory.STRING_RESOLVER, context));
                }

                // Each string becomes one segment with the other side left as an empty string. For
                // example, location SOURCE with ["a","b"] gives two segments with sources "a" and
                // "b" and empty targets, both using the context's source and target locales. An
                // empty "seg" list leaves both lists empty, so the query gets an empty segment
                // list.
                if (sourceSegments.size() > 0) {
                    for (int i = 0; i < sourceSegments.size(); i++) {
                        XliffSegment segment = new XliffTmSegment(sourceSegments.get(i),
                                                                  context.getSourceLocale(),
                                                                  "",
                                                                  context.getTargetLocale());
                        segments.add(segment);
                    }

                } else if (targetSegments.size() > 0) {
                    for (int i = 0; i < targetSegments.size(); i++) {
                        XliffSegment segment = new XliffTmSegment("",
                                                                  context.getSourceLocale(),
                                                                  targetSegments.get(i),
                                                                  context.getTargetLocale());
                        segments.add(segment);
                    }
                }
                query.setSegments(segments);
                return query;
            }

            @Override
            public Object set(BatchSegmentSearchQuery object, ResolverContext context) {
                // LinkedHashMap keeps the keys in the order they are put, so the output lists them
                // in the same order that get reads them.
                Map<Object, Object> result = new LinkedHashMap<Object, Object>();

                put(result, "fe", object.isFuzzySearchEnabled());
                put(result, "maxr", object.getMaxResults());
                put(result, "loc", object.getLocation(), ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context);
                put(result, "fer", object.isFixEquivRanges());
                put(result, "mcdf", object.isMarkCaseDiffFuzzy());
                List<String> list = new ArrayList<String>();
                // The segment list must not be null here, because the loops below iterate it
                // directly.
                List<XliffSegment> segments = object.getSegments();
                // The side written mirrors get: SOURCE writes each segment's source text with
                // whitespace kept, and any other location writes the target text. The chosen side
                // of every segment must therefore be non-null.
                if (QueryMatchLocation.SOURCE.equals(object.getLocation())) {
                    for (XliffSegment seg : segments) {
                        list.add(seg.getSource().getTextWithWhite());
                    }
                } else {
                    for (XliffSegment seg : segments) {
                        list.add(seg.getTarget().getTextWithWhite());
                    }
                }
                put(result, "seg", list, ResolverFactory.STRING_RESOLVER, context);
                return result;
            }
        };
    }

    /**
     * Returns a resolver that handles only the first segment, used for versions lower than 3.
     */
    private BaseObjectResolver<BatchSegmentSearchQuery> createWithVersionLowerThanTree() {
        // Reads the same keys as the version 3 resolver but keeps only the first string of "seg".
        // For example, ["a","b"] with location TARGET yields one segment whose target is "a".
        return new BaseObjectResolver<BatchSegmentSearchQuery>() {

            @Override
            public BatchSegmentSearchQuery get(Object object, ResolverContext context) {
                BatchSegmentSearchQuery query = new BatchSegmentSearchQuery();
                query.setFuzzySearchEnabled(getBoolean(object, "fe"));
                query.setMaxResults(getInteger(object, "maxr"));
                query.setLocation(getObject(object, "loc", ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context));
                query.setFixEquivRanges(Boolean.valueOf(getString(object, "fer")));
                query.setMarkCaseDiffFuzzy(Boolean.valueOf(getString(object, "mcdf")));
                List<XliffSegment> segments = new ArrayList<XliffSegment>();
                List<String> sourceSegments = new ArrayList<>();
                List<String> targetSegments = new ArrayList<>();
                if (QueryMatchLocation.SOURCE.equals(query.getLocation())) {
                    sourceSegments.addAll(getList(object, "seg", ResolverFactory.STRING_RESOLVER, context));
                } else {
                    targetSegments.addAll(getList(object, "seg", ResolverFactory.STRING_RESOLVER, context));
                }

                // Index 0 is read only after the size check, so an empty list gives a query with
                // no segments instead of an exception.
                if (sourceSegments.size() > 0) {
                    XliffSegment segment = new XliffTmSegment(sourceSegments.get(0),
                                                              context.getSourceLocale(),
                                                              "",
                                                              context.getTargetLocale());
                    segments.add(segment);

                } else if (targetSegments.size() > 0) {
                    XliffSegment segment = new XliffTmSegment("",
                                                              context.getSourceLocale(),
                                                              targetSegments.get(0),
                                                              context.getTargetLocale());
                    segments.add(segment);
                }

                query.setSegments(segments);
                return query;
            }

            @Override
            public Object set(BatchSegmentSearchQuery object, ResolverContext context) {
                Map<Object, Object> result = new LinkedHashMap<Object, Object>();

                put(result, "fe", object.isFuzzySearchEnabled());
                put(result, "maxr", object.getMaxResults());
                put(result, "loc", object.getLocation(), ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context);
                put(result, "fer", object.isFixEquivRanges());
                put(result, "mcdf", object.isMarkCaseDiffFuzzy());
                List<String> list = new ArrayList<String>();
                List<XliffSegment> segments = object.getSegments();
                XliffSegment seg = null;

                // Unlike the version 3 writer, this one accepts a null or empty segment list: seg
                // stays null and an empty "seg" list is written.
                if (segments != null && !segments.isEmpty()) {
                    seg = segments.get(0);
                }

                // Here the location must equal SOURCE or TARGET explicitly. Any other location,
                // including null, writes no text even when a segment exists, so "seg" is then an
                // empty list.
                if (QueryMatchLocation.SOURCE.equals(object.getLocation()) && seg != null) {
                    list.add(seg.getSource().getTextWithWhite());
                } else if (QueryMatchLocation.TARGET.equals(object.getLocation()) && seg != null) {
                    list.add(seg.getTarget().getTextWithWhite());
                }
                put(result, "seg", list, ResolverFactory.STRING_RESOLVER, context);
                return result;
            }
        };
    }

    @Override
    protected IResolver<BatchSegmentSearchQuery> createDelegate() {
        // Any version value below 3 gets the first-segment resolver; 3 and higher get the full
        // batch resolver.
        if (getVersion() < 3) {
            return createWithVersionLowerThanTree();
        }
        return create();
    }
}
