/*
 * Parses a unit's text for inline tags and throws InvalidTuException when begin and end tags do
 * not balance.
 */
package org.brarimex.tm3.solr.importer.reader.tm.util;

import java.util.List;

import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.tm3.penalizer2.parser.TagParser;
import org.brarimex.tm3.penalizer2.parser.model.Tag;
import org.brarimex.tm3.penalizer2.parser.model.TagResult;
import org.brarimex.tm3.solr.importer.reader.tm.exception.InvalidTuException;

public class XliffSegmentValidation {

	/**
	 * Returns the text unchanged when it parses and balances. Any exception, including an
	 * InvalidTuException from checkTags, is replaced by a new InvalidTuException whose message
	 * quotes the whole text. Callers therefore see only that message, not the specific tag error.
	 */
	public static String validateTmx(String text) throws InvalidTuException {
		try {
			TagParser parser = TagParser.getInstance();
			TagResult tagResult = parser.tag(text);
			List<Tag> tags = tagResult.getTags();
			if (tags.size() == 0) {
				return text;
			}
			checkTags(tags, text);
		} catch (Exception exception) {
			throw new InvalidTuException(String.format("Invalid tu %s", text));
		}
		return text;
	}

	private static void checkTags(List<Tag> tags, String text) throws InvalidTuException {
		// Only totals are compared, not order. Text with bpt, bpt, ept, ept counts 2 and 2 and
		// passes, and an ept placed before its bpt also passes.
		int numberOfBpt = 0;
		int numberOfEpt = 0;
		int numberOfBx = 0;
		int numberOfEx = 0;
		for (Tag tag : tags) {
			String tagName = tag.getName().toLowerCase();
			if (tagName.equalsIgnoreCase(PlaceableTagName.BPT.tagName())) {
				numberOfBpt++;
				continue;
			}
			if (tagName.equalsIgnoreCase(PlaceableTagName.EPT.tagName())) {
				numberOfEpt++;
				continue;
			}
			if (tagName.equalsIgnoreCase(PlaceableTagName.BX.tagName())) {
				numberOfBx++;
				continue;
			}
			if (tagName.equalsIgnoreCase(PlaceableTagName.EX.tagName())) {
				numberOfEx++;
				continue;
			}
			if (!tagName.equalsIgnoreCase(PlaceableTagName.IT.tagName())
					&& tagName.equalsIgnoreCase(PlaceableTagName.PH.name())
					&& tagName.equalsIgnoreCase(PlaceableTagName.X.tagName())) {
				throw new InvalidTuException(String.format("Invalid tag name %s", tagName));
			}
		}
		// bpt/ept and bx/ex are balanced separately, so a bpt closed by an ex still fails, with
		// counts 1 and 0.
		if (numberOfBpt != numberOfEpt) {
			throw new InvalidTuException(String.format("Invalid number of open close tags %s", text));
		}
		if (numberOfBx != numberOfEx) {
			throw new InvalidTuException(String.format("Invalid number of open close tags %s", text));
		}
	}
}
