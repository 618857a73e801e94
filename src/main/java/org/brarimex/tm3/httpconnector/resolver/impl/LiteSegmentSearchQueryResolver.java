/*
 * Converts a lite segment search query to and from a keyed map, with a layout that depends on the
 * protocol version. createDelegate picks one of three anonymous resolvers: below version 3 the map
 * carries one text under "seg", and from version 3 on it carries a list of texts plus the "dea"
 * flag. Version 4 writes that list itself, while the other list versions write through the segment
 * query resolver. In every layout the "loc" match location decides whether texts are sources or
 * targets, and locale codes come from the resolver context, not from the map.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.brarimex.tm3.api.LiteSegment;
import org.brarimex.tm3.api.LiteSegmentSearchQuery;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class LiteSegmentSearchQueryResolver extends DelegatingResolver<LiteSegmentSearchQuery> {

	/**
	 * Wire key for the distinguish-entry-attributes flag, which only the list layouts read or
	 * write.
	 */
	private static final String DISTINGUISH_ENTRY_ATTRIBUTES = "dea";

	public LiteSegmentSearchQueryResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	/**
	 * Version 4 layout: get builds one lite segment per text in the "seg" list, and set flattens
	 * the segments back into a list taken from the side the location names.
	 */
	private BaseObjectResolver<LiteSegmentSearchQuery> createBatchLiteSegmentSearch() {
		return new BaseObjectResolver<LiteSegmentSearchQuery>() {

			@Override
			public LiteSegmentSearchQuery get(Object obj, ResolverContext context) {
				LiteSegmentSearchQuery query = new LiteSegmentSearchQuery();
				query.setFuzzySearchEnabled(getBoolean(obj, "fe"));
				query.setMaxResults(getInteger(obj, "maxr"));
				query.setDistinguishEntryAttributes(getBoolean(obj, DISTINGUISH_ENTRY_ATTRIBUTES));
				query.setLocation(getObject(obj, "loc", ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context));
				List<String> sourceSegments = new ArrayList<>();
				List<String> targetSegments = new ArrayList<>();
				// A TARGET location fills the target list and any other value, null included,
				// fills the source list, so at most one of the two lists can be non-empty.
				if (QueryMatchLocation.TARGET.equals(query.getLocation())) {
					targetSegments = getList(obj, "seg", ResolverFactory.STRING_RESOLVER, context);
				} else {
					sourceSegments = getList(obj, "seg", ResolverFactory.STRING_RESOLVER, context);
				}

				List<LiteSegment> segments = new ArrayList<>();

				// Each text becomes a segment with only the matching side set. Example: location
				// TARGET with seg ["a","b"] gives two segments with targets "a" and "b", and
				// neither segment's source is ever set.
				if (sourceSegments.size() > 0) {
					for (int index = 0; index < sourceSegments.size(); index++) {
						LiteSegment segment = new LiteSegment();
						segment.setSource(sourceSegments.get(index));
						// Every segment takes its locale codes from the context, so the context
						// must carry both a source and a target locale before get is called.
						segment.setSourceCode(context.getSourceLocale().getCode());
						segment.setTargetCode(context.getTargetLocale().getCode());
						segments.add(segment);
					}
				} else if (targetSegments.size() > 0) {
					for (int index = 0; index < targetSegments.size(); index++) {
						LiteSegment segment = new LiteSegment();
						segment.setTarget(targetSegments.get(index));
						segment.setSourceCode(context.getSourceLocale().getCode());
						segment.setTargetCode(context.getTargetLocale().getCode());
						segments.add(segment);
					}
				}

				query.setSegments(segments);
				return query;
			}

			@Override
			public Object set(LiteSegmentSearchQuery obj, ResolverContext context) {
				Map<Object, Object> top = new LinkedHashMap<>();
				put(top, "fe", obj.isFuzzySearchEnabled());
				put(top, "maxr", obj.getMaxResults());
				put(top, DISTINGUISH_ENTRY_ATTRIBUTES, obj.isDistinguishEntryAttributes());
				put(top, "loc", obj.getLocation(), ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context);

				List<String> segmentsResult = new ArrayList<>();

				List<LiteSegment> segments = obj.getSegments();
				// Only TARGET writes the target texts. Any other location, including null, writes
				// the sources, as get reads them.
				if (!QueryMatchLocation.TARGET.equals(obj.getLocation())) {
					for (LiteSegment liteSegment : segments) {
						segmentsResult.add(liteSegment.getSource());
					}
				} else {
					for (LiteSegment liteSegment : segments) {
						segmentsResult.add(liteSegment.getTarget());
					}
				}

				put(top, "seg", segmentsResult, ResolverFactory.STRING_RESOLVER, context);
				return top;
			}
		};
	}

	/**
	 * Layout for version 3 and for versions above 4. get reads exactly like the version 4 layout,
	 * but set converts the query through the segment query resolver first.
	 */
	private IResolver<LiteSegmentSearchQuery> createBatchSegmentQuery() {
		return new BaseObjectResolver<LiteSegmentSearchQuery>() {

			@Override
			public LiteSegmentSearchQuery get(Object obj, ResolverContext context) {
				LiteSegmentSearchQuery query = new LiteSegmentSearchQuery();
				query.setFuzzySearchEnabled(getBoolean(obj, "fe"));
				query.setMaxResults(getInteger(obj, "maxr"));
				query.setDistinguishEntryAttributes(getBoolean(obj, DISTINGUISH_ENTRY_ATTRIBUTES));
				query.setLocation(getObject(obj, "loc", ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context));
				List<String> sourceSegments = new ArrayList<>();
				List<String> targetSegments = new ArrayList<>();
				if (QueryMatchLocation.TARGET.equals(query.getLocation())) {
					targetSegments = getList(obj, "seg", ResolverFactory.STRING_RESOLVER, context);
				} else {
					sourceSegments = getList(obj, "seg", ResolverFactory.STRING_RESOLVER, context);
				}

				List<LiteSegment> segments = new ArrayList<>();

				// Same split as the version 4 read, except that the Commons Collections checks
				// also treat a null list as empty.
				if (CollectionUtils.isNotEmpty(sourceSegments)) {
					for (String srcText : sourceSegments) {
						LiteSegment segment = new LiteSegment();
						segment.setSource(srcText);
						segment.setSourceCode(context.getSourceLocale().getCode());
						segment.setTargetCode(context.getTargetLocale().getCode());
						segments.add(segment);
					}
				} else if (CollectionUtils.isNotEmpty(targetSegments)) {
					for (String tgtText : targetSegments) {
						LiteSegment segment = new LiteSegment();
						segment.setTarget(tgtText);
						segment.setSourceCode(context.getSourceLocale().getCode());
						segment.setTargetCode(context.getTargetLocale().getCode());
						segments.add(segment);
					}
				}
				query.setSegments(segments);
				return query;
			}

			@Override
			public Object set(LiteSegmentSearchQuery obj, ResolverContext context) {
				// Fetches the segment query resolver at this same version, gives it the lite
				// query, and casts the result to TextQuery. That result's fuzzy flag, location,
				// max results and values then fill the map.
				TextQuery query = (TextQuery) getFactory().getResolver(SegmentQueryResolver.class, getVersion()).get(obj, context);

				Map<Object, Object> top = newMap();
				put(top, "fe", query.isFuzzy());
				// The distinguish flag is the only value taken from the original query rather than
				// from the converted one.
				put(top, DISTINGUISH_ENTRY_ATTRIBUTES, obj.isDistinguishEntryAttributes());
				put(top, "loc", query.getLocation(), ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context);
				put(top, "maxr", query.getMaxResults());

				List<String> values = query.getValues();
				put(top, "seg", values, ResolverFactory.STRING_RESOLVER, context);
				return top;
			}
		};
	}

	/**
	 * Layout below version 3: a single text under "seg" with no list and no "dea" flag, so get
	 * always builds exactly one segment.
	 */
	private BaseObjectResolver<LiteSegmentSearchQuery> createSegmentSearch() {
		return new BaseObjectResolver<LiteSegmentSearchQuery>() {

			@Override
			public LiteSegmentSearchQuery get(Object obj, ResolverContext context) {
				LiteSegmentSearchQuery result = new LiteSegmentSearchQuery();

				result.setFuzzySearchEnabled(getBoolean(obj, "fe"));
				result.setMaxResults(getInteger(obj, "maxr"));

				result.setLocation(getObject(obj, "loc", ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context));

				// The side the location does not name gets an empty string, not null. Example:
				// location TARGET with seg "hi" gives target "hi" and source "".
				String target, source;
				if (QueryMatchLocation.TARGET.equals(result.getLocation())) {
					target = getString(obj, "seg");
					source = "";
				} else {
					source = getString(obj, "seg");
					target = "";
				}

				LiteSegment seg = new LiteSegment();
				seg.setSource(source);
				seg.setSourceCode(context.getSourceLocale().getCode());
				seg.setTarget(target);
				seg.setTargetCode(context.getTargetLocale().getCode());

				List<LiteSegment> segments = new ArrayList<>();
				segments.add(seg);
				result.setSegments(segments);

				return result;
			}

			@Override
			public Object set(LiteSegmentSearchQuery obj, ResolverContext context) {
				Map<Object, Object> top = new LinkedHashMap<>();

				put(top, "fe", obj.isFuzzySearchEnabled());
				put(top, "loc", obj.getLocation(), ResolverFactory.QUERY_MATCH_LOCATION_RESOLVER, context);
				put(top, "maxr", obj.getMaxResults());

				// Only the first segment is written, so the list must hold at least one, and any
				// further segments do not reach the map.
				String segment;
				if (QueryMatchLocation.TARGET.equals(obj.getLocation())) {
					segment = obj.getSegments().get(0).getTarget();
				} else {
					segment = obj.getSegments().get(0).getSource();
				}
				put(top, "seg", segment);
				return top;
			}

		};
	}

	/**
	 * Chooses the layout by version: below 3 gets the single-text form, exactly 4 gets the list
	 * form with its own writer, and 3 or anything above 4 gets the list form written through the
	 * segment query resolver.
	 */
	@Override
	protected IResolver<LiteSegmentSearchQuery> createDelegate() {
		int version = getVersion();
		if (version < 3) {
			return createSegmentSearch();
		} else if (version == 4) {
			return createBatchLiteSegmentSearch();
		}
		return createBatchSegmentQuery();
	}
}
