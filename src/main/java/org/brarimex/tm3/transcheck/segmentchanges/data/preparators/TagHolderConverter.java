/*
 * Builds a TagHolder from a TypedPlaceable, copying the display text, ctype, reference ID as
 * display ID, equivalent text and index. A null tag name stays null instead of being parsed, and a
 * null closing type defaults to TagType.STANDALONE; otherwise the closing type's enum name is
 * parsed. The private constructor keeps the class static-only.
 */
package org.brarimex.tm3.transcheck.segmentchanges.data.preparators;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.tm3.transcheck.segmentchanges.data.TagHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.TagNameType;
import org.brarimex.tm3.transcheck.segmentchanges.data.TagType;

public class TagHolderConverter {

	public static TagHolder convertTextHolder(TypedPlaceable tag) {
		TagHolder tagHolder = new TagHolder(tag.getDisplayText());
		tagHolder.setCtype(tag.getType().getType());
		tagHolder.setDisplayId(tag.getReferenceId());
		tagHolder.setEquivText(tag.getEquivText());
		tagHolder.setIndex(tag.getIndex());

		String tagName = tag.getTagName();
		tagHolder.setTagName((tagName != null) ? TagNameType.parse(tag.getTagName()) : null);

		PlaceableClosingType closingType = tag.getClosingType();
		tagHolder.setTagType(closingType != null ? TagType.parse(closingType.name()) : TagType.STANDALONE);
		return tagHolder;
	}

	private TagHolderConverter() {
	}
}
