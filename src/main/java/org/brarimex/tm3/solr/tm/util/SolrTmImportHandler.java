/*
 * Removes repeated TM segments from an import list, keeping for each repetition key only the
 * segment with the latest modification or creation time. Each input segment is cast to
 * XliffTmSegment and reduced to an int key. The key is built from the source content, plus the
 * previous and next checksums in context mode, plus an attribute hash shaped by the
 * with-attributes flag and the key attribute set. Call setWithAttributes before getUniqueSegments,
 * because hashing reads the flag.
 */
package org.brarimex.tm3.solr.tm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.XliffTmSegment;

public class SolrTmImportHandler {
	private boolean _contextMode;
	private boolean _withAttributes;
	private Set<String> _keyAttributes;

	/**
	 * Default handler: no key attributes and not in context mode, so unless with-attributes is set
	 * the key depends on source content alone.
	 */
	public static SolrTmImportHandler getInstance() {
		return new SolrTmImportHandler(new HashSet<>(), false);
	}

	public static SolrTmImportHandler getInstance(Set<String> keyAttributes, boolean contextMode) {
		return new SolrTmImportHandler(keyAttributes, contextMode);
	}

	private SolrTmImportHandler(Set<String> keyAttributes, boolean contextMode) {
		_keyAttributes = keyAttributes;
		_contextMode = contextMode;
	}

	public List<XliffSegment> getUniqueSegments(List<XliffSegment> segments) {
		return processInternal(segments);
	}

	public void setWithAttributes(boolean withAttributes) {
		this._withAttributes = withAttributes;
	}

	/**
	 * True when next is at least as recent as current, comparing modification time, else creation
	 * time, else -1. For example, current modified at 1000 and next only created at 1500 gives
	 * 1500 >= 1000, so next wins; equal times also favour the later segment.
	 */
	private boolean compare(XliffTmSegment current, XliffTmSegment next) {
		long currentTime = current.getModificationDate() != null ? current.getModificationDate().getTime()
		        : (current.getCreationDate() != null ? current.getCreationDate().getTime() : -1);

		long nextTime = next.getModificationDate() != null ? next.getModificationDate().getTime()
		        : (next.getCreationDate() != null ? next.getCreationDate().getTime() : -1);

		return nextTime >= currentTime;
	}

	private int createContextKey(XliffTmSegment segment) {
		String nextChecksum = segment.getNextMd5Checksum();
		String previousChecksum = segment.getPreviousMd5Checksum();

		int result = 1;
		final int prime = 31;
		result = prime * result + segment.getSource().getXliffContent().hashCode();
		result = prime * result + (previousChecksum != null ? previousChecksum.hashCode() : 0);
		result = prime * result + (nextChecksum != null ? nextChecksum.hashCode() : 0);
		result = prime * result + getHashCodeForAttributes(segment);
		return result;
	}

	private int createNonContextKey(XliffTmSegment segment) {
		int result = 1;
		final int prime = 31;
		result = prime * result + segment.getSource().getXliffContent().hashCode();
		result = prime * result + getHashCodeForAttributes(segment);
		return result;
	}

	/**
	 * A null map gives 0. With attributes on, the whole map's hash counts. Otherwise, in context
	 * mode only the listed key attributes count, and a missing one adds just its key's hash;
	 * outside context mode attributes are ignored.
	 */
	private int getHashCodeForAttributes(XliffTmSegment segment) {
		Map<String, String> segmentAttributes = segment.getAttributeMap();
		if (segmentAttributes != null) {
			if (_withAttributes) {
				return segmentAttributes.hashCode();
			}
			if (isContextMode()) { // NOTE: withAttrs=false
				int result = 1;
				for (String key : _keyAttributes) {
					result = result * 31 + (Objects.hashCode(key) ^ Objects.hashCode(segmentAttributes.get(key)));
				}

				return result;
			}
		}
		return 0;
	}

	private boolean isContextMode() {
		return _contextMode;
	}

	/**
	 * Each key holds a one-element list, which a segment replaces when no entry exists yet or when
	 * it is at least as recent as the stored one.
	 */
	private List<XliffSegment> processInternal(List<XliffSegment> segments) {
		Map<Integer, List<XliffTmSegment>> mappedSegments = new HashMap<Integer, List<XliffTmSegment>>();
		for (XliffSegment segment : segments) {

			XliffTmSegment tmSegment = (XliffTmSegment) segment;
			int key = isContextMode() ? createContextKey(tmSegment) : createNonContextKey(tmSegment);
			List<XliffTmSegment> tmSegments = mappedSegments.get(key);

			final boolean needToAdd  = tmSegments == null || (segments.size() > 0 && compare(tmSegments.get(0), tmSegment));


			if (needToAdd) {
				tmSegments = new ArrayList<XliffTmSegment>();
				tmSegments.add(tmSegment);
				mappedSegments.put(key, tmSegments);
			}
		}

		return processSegments(mappedSegments);
	}

	/**
	 * The result order follows HashMap key iteration, not the input order.
	 */
	private List<XliffSegment> processSegments(Map<Integer, List<XliffTmSegment>> mappedSegments) {
		List<XliffSegment> result = new ArrayList<XliffSegment>();
		for (Integer key : mappedSegments.keySet()) {
			List<XliffTmSegment> segments = mappedSegments.get(key);
			result.add(segments.get(0));
		}
		return result;
	}
}
