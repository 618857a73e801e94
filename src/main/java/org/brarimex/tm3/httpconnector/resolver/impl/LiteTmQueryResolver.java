/*
 * Converts a lite TM query to and from a flat keyed map. get builds one lite segment from the
 * "seg" text as its source with an empty target, adds the neighbour checksums and attributes, then
 * wraps the segment with the fuzzy threshold and max results. set writes the source text, limits,
 * checksums and attributes back.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.tm3.api.LiteSegment;
import org.brarimex.tm3.api.LiteTmQuery;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

public class LiteTmQueryResolver extends DelegatingResolver<LiteTmQuery> {

	public LiteTmQueryResolver(IResolverFactory factory, int version) {
		super(factory, version);
	}

	private IResolver<LiteTmQuery> create() {
		return new BaseObjectResolver<LiteTmQuery>() {
			@Override
			public LiteTmQuery get(Object obj, ResolverContext context) {
				LiteSegment segment = new LiteSegment();
				String text = getString(obj, "seg");
				segment.setSource(text);
				segment.setTarget("");
				// Locale codes come from the context, and set never writes them, so reading the
				// map back relies on the context supplying them again.
				segment.setSourceCode(context.getSourceLocale().getCode());
				segment.setTargetCode(context.getTargetLocale().getCode());
				segment.setPreviousChecksum(getString(obj, "pcs"));
				segment.setNextChecksum(getString(obj, "ncs"));
				// Attribute keys and values use different string resolvers, and set uses the same
				// pair so both directions agree.
				segment.setAttributes(getMap(obj, "attr", ResolverFactory.STRING_RESOLVER,
						ResolverFactory.STRING_ALLOW_EMPTY_RESOLVER, context));

				LiteTmQuery query = new LiteTmQuery();
				query.setLiteSegment(segment);
				query.setFuzzyThreshold(getInteger(obj, "ft"));
				query.setMaxResults(getInteger(obj, "maxr"));

				return query;
			}

			@Override
			public Object set(LiteTmQuery obj, ResolverContext context) {
				Map<Object, Object> top = newMap();
				// Only the segment's source is written, so its target is not part of the map.
				put(top, "seg", obj.getLiteSegment().getSource());
				put(top, "maxr", obj.getMaxResults());
				put(top, "ft", obj.getFuzzyThreshold());
				put(top, "maxr", obj.getMaxResults());
				put(top, "pcs", obj.getLiteSegment().getPreviousChecksum());
				put(top, "ncs", obj.getLiteSegment().getNextChecksum());
				put(top, "attr", obj.getLiteSegment().getAttributes(), ResolverFactory.STRING_RESOLVER,
						ResolverFactory.STRING_ALLOW_EMPTY_RESOLVER, context);
				return top;
			}

		};
	}

	@Override
	protected IResolver<LiteTmQuery> createDelegate() {
		return create();
	}
}
