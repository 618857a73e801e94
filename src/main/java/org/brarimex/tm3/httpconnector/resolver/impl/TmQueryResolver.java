/*
 * Converts a TmQuery to and from a map of short keys, choosing the layout by protocol version. In
 * get, an XliffTmSegment is built from the "seg" text, with the source and target locales taken
 * from the ResolverContext. In set, only the source side's XLIFF content is written back under
 * "seg". createDelegate picks the layout from getVersion(). Below 7, only seg, maxr and ft travel.
 * From 7 on, the previous and next checksums ("pcs", "ncs") and an "attr" string map are carried
 * as well.
 */
package org.brarimex.tm3.httpconnector.resolver.impl;

import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.IResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;

/**
 * The get and set of each anonymous resolver below must use the same keys, so that a map written
 * by set reads back through get.
 */
public class TmQueryResolver extends DelegatingResolver<TmQuery> {

	public TmQueryResolver(final IResolverFactory factory, final int version) {
		super(factory, version);
	}

	private IResolver<TmQuery> create() {
		return new BaseObjectResolver<TmQuery>() {
			@Override
			public TmQuery get(final Object obj, final ResolverContext context) {
				final XliffTmSegment seg = new XliffTmSegment(
						getString(obj, "seg"),
						context.getSourceLocale(), "",
						context.getTargetLocale());

				// Each checksum is set only when getString yields a non-null value; otherwise the
				// segment keeps whatever it had after construction. The variable pcs is reused for
				// the next checksum.
				String pcs = getString(obj, "pcs");
				if (pcs != null) {
					seg.setPreviousMd5Checksum(pcs);
				}
				pcs = getString(obj, "ncs");
				if (pcs != null) {
					seg.setNextMd5Checksum(pcs);
				}

				final TmQuery result = new TmQuery(seg);
				result.setMaxResults(getInteger(obj, "maxr"));
				result.setFuzzyThreshold(getInteger(obj, "ft"));
				// Keys go through STRING_RESOLVER and values through STRING_ALLOW_EMPTY_RESOLVER.
				// This pairing matches the one in set below, so the map survives a round trip.
				final Map<String, String> attributes = getMap(obj, "attr",
						ResolverFactory.STRING_RESOLVER,
						ResolverFactory.STRING_ALLOW_EMPTY_RESOLVER, context);
				// The attribute map is replaced only when getMap returns one, leaving the
				// TmQuery's own map otherwise.
				if (attributes != null) {
					result.setAttributeMap(attributes);
				}
				return result;
			}

			@Override
			public Object set(final TmQuery obj, final ResolverContext context) {
				final Map<Object, Object> top = newMap();
				final XliffSegment segment = obj.getSegment();
				put(top, "seg", segment.getSource().getXliffContent());
				put(top, "maxr", obj.getMaxResults());
				put(top, "ft", obj.getFuzzyThreshold());
				put(top, "maxr", obj.getMaxResults());
				// A null checksum writes no key at all, so the reading side's getString finds
				// nothing and get skips the setter.
				if (segment.getPreviousMd5Checksum() != null) {
					put(top, "pcs", segment.getPreviousMd5Checksum());
				}
				if (segment.getNextMd5Checksum() != null) {
					put(top, "ncs", segment.getNextMd5Checksum());
				}
				final Map<String, String> attributes = obj.getAttributeMap();
				if (attributes != null) {
					put(top, "attr", attributes,
							ResolverFactory.STRING_RESOLVER,
							ResolverFactory.STRING_ALLOW_EMPTY_RESOLVER,
							context);
				}
				return top;
			}
		};
	}

	/**
	 * This is the older layout: no checksums and no attributes, so those fields of a TmQuery are
	 * dropped when talking to a peer below version 7.
	 */
	private IResolver<TmQuery> createWithVersionLessThanSeven() {
		return new BaseObjectResolver<TmQuery>() {
			@Override
			public TmQuery get(final Object obj, final ResolverContext context) {
				final XliffSegment seg = new XliffTmSegment(
						getString(obj, "seg"),
						context.getSourceLocale(), "",
						context.getTargetLocale());

				final TmQuery result = new TmQuery(seg);
				result.setMaxResults(getInteger(obj, "maxr"));
				result.setFuzzyThreshold(getInteger(obj, "ft"));
				return result;
			}

			@Override
			public Object set(final TmQuery obj, final ResolverContext context) {
				final Map<Object, Object> top = newMap();
				put(top, "seg", obj.getSegment().getSource().getXliffContent());
				put(top, "maxr", obj.getMaxResults());
				put(top, "ft", obj.getFuzzyThreshold());
				put(top, "maxr", obj.getMaxResults());
				return top;
			}
		};
	}

	@Override
	protected IResolver<TmQuery> createDelegate() {
		// For example, version 6 selects the three-key layout, while versions 7 and above select
		// the full one from create().
		if (this.getVersion() < 7) {
			return createWithVersionLessThanSeven();
		}
		return create();
	}
}
