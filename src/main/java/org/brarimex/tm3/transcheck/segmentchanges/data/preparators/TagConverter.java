/*
 * Encodes integer tag IDs as single characters and turns them back into readable labels.
 * convertToTag clamps the ID to -500..500, adds 35328, and records the character in
 * _potentialTags, duplicates included; e.g. 700 becomes 500 and then char 35828. prettyPrintTagIds
 * replaces only characters this instance has recorded, so it must follow the convertToTag calls;
 * e.g. char 35331 then becomes a bracketed "TAG 3".
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import java.util.ArrayList;
import java.util.List;

public class TagConverter {

	protected static final int MAX_TAG_ID_IN_SEGMENT = 500;
	protected static final int MIN_TAG_ID_IN_SEGMENT = -500;
	protected static final int UNICODE_OFFSET_ZERO_TAG = 35328;

	private final List<Character> _potentialTags = new ArrayList<>();

	public int convertFromTag(Character charac) {
		int tagId = charac.charValue() - UNICODE_OFFSET_ZERO_TAG;
		return tagId < MIN_TAG_ID_IN_SEGMENT ? MIN_TAG_ID_IN_SEGMENT
				: tagId > MAX_TAG_ID_IN_SEGMENT ? MAX_TAG_ID_IN_SEGMENT : tagId;
	}

	public Character convertToTag(int tagId) {
		Character result = null;
		tagId = tagId > MAX_TAG_ID_IN_SEGMENT ? MAX_TAG_ID_IN_SEGMENT
				: tagId < MIN_TAG_ID_IN_SEGMENT ? MIN_TAG_ID_IN_SEGMENT : tagId;
		result = (char) (UNICODE_OFFSET_ZERO_TAG + tagId);
		_potentialTags.add(result);
		return result;
	}

	public String prettyPrintTagIds(String text) {
		String result = text;
		for (Character t : getPotentialTags()) {
			if (text.contains(t.toString())) {
				result = result.replaceAll(t.toString(), String.format("\u2989TAG %d\u298a", convertFromTag(t)));
			}
		}
		return result;
	}

	private List<Character> getPotentialTags() {
		return _potentialTags;
	}
}
