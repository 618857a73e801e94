/*
 * Keeps only the TM matches whose source contains the document segment, and records where it
 * starts. evaluate parses and normalizes the segment, sums its text length, then calls find on
 * each match source. Matches without a hit are removed from the caller's list; the rest get a
 * range of the segment's text length. processTag gives both sides the same tag normalization
 * before equals compares them.
 */
package org.brarimex.tm3.penalizer2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.penalizer.util.TextTagList;

public class SuperSegmentEvaluator {

	public static void evaluate(List<TmSegmentMatch> matches, XliffSegment xliffSegment) {
		if (matches == null || matches.size() == 0) {
			return;
		}

		TextTagList docList = 
				new TextTagList(xliffSegment.getSource().getXliffContent());

		int length = 0;
		Map<String, String> attributes = new HashMap<String, String>();
		for (int i = 0; i < docList.size(); i++) {
			TextTagList.TextOrTag item = docList.get(i);
			if (item.isTag()) {
				TextTagList.Tag tag = (TextTagList.Tag) item;
				processTag(tag, attributes);
				if (tag.isFake()) {
					// Fake tags are dropped from the document list; i-- revisits the item that
					// shifted into slot i.
					docList.remove(i--);
				}
			} else {
				length += item.toString().length();
			}
		}

		Iterator<TmSegmentMatch> matchIt = matches.iterator();
		while (matchIt.hasNext()) {
			TmSegmentMatch match = matchIt.next();
			TextTagList matchList = new TextTagList(match.getXliffSourceContent());
			// An empty document list, for example only fake tags, counts as found at offset 0.
			int offset = docList.size() == 0 ? 0 : find(docList, matchList);
			if (offset == -1 ) {
				matchIt.remove();
				continue;
			}
			// Offsets count only text characters, so tags before the segment add nothing.
			match.setSubRange( new Range(offset, length) );
		}
	}

	/**
	 * Returns how many match text characters precede the segment, or -1. Start indexes stop at
	 * mlSize - dlSize so i + j stays in range; a shorter match yields -1. atts is fresh per call,
	 * so types never carry over between matches.
	 */
	private static int find(TextTagList docList, TextTagList matchList) {
		int offset = 0;
		int dlSize = docList.size();
		int mlSize = matchList.size();

		Map<String, String> atts = new HashMap<String, String>();

		TextTagList.TextOrTag firstDocItem = docList.get(0);
		if (firstDocItem.isText()) {
			String firstDocItemText = ((TextTagList.Text) firstDocItem).getText();
			foo:
			for (int i = 0, max = mlSize - dlSize; i <= max; i++) {
				TextTagList.TextOrTag matchItem = matchList.get(i);
				if (matchItem.isTag()) {
					TextTagList.Tag tag = (TextTagList.Tag) matchItem;
					String type = tag.getType();
					if (type != null) {
						atts.put(tag.getRid(), type);
					}
					continue;
				}
				String matchItemText = ((TextTagList.Text) matchItem).getText();
				int foundPos = -1;
				while (-1 != (foundPos = matchItemText.
						indexOf(firstDocItemText, foundPos + 1))) {
					// A hit ending before the match text ends only succeeds if the document is
					// this single text; otherwise try a later hit. For match text Hello world, doc
					// Hello returns 0, while doc world ends at 11, the full length, and returns 6.
					if ((foundPos + firstDocItemText.length()) < matchItemText.length()) {
						if (dlSize == 1) {
							return offset + foundPos;
						}
						continue;
					}
					// Following tags must be equal, middle texts equal, and the last document item
					// must be text that the match text starts with.
					for (int j = 1; j < dlSize; j++) {
						TextTagList.TextOrTag docItem = docList.get(j);
						matchItem = matchList.get(i + j);
						if (matchItem.isTag()) {
							processTag((TextTagList.Tag) matchItem, atts);
							if (!matchItem.equals(docItem)) {
								offset += matchItemText.length();
								continue foo;
							}
						} else if (j < dlSize-1) {
							if (!matchItem.equals(docItem)) {
								offset += matchItemText.length();
								continue foo;
							}
						} else if (docItem.isTag() || 
								!matchItem.toString().startsWith(docItem.toString())) {
							offset += matchItemText.length();
							continue foo;
						}
					}
					return offset + foundPos;
				}
				offset += matchItemText.length();
			}

		} else {
			// The document starts with a tag, so only an equal match tag can start a hit, and the
			// offset is the text before it.
			foo:
			for (int i = 0, max = mlSize - dlSize; i <= max; i++) {
				TextTagList.TextOrTag matchItem = matchList.get(i);
				if (matchItem.isText()) {
					offset += matchItem.toString().length();
					continue;
				}
				processTag((TextTagList.Tag) matchItem, atts);
				if (matchItem.equals(firstDocItem)) {
					for (int j = 1; j < dlSize; j++) {
						TextTagList.TextOrTag docItem = docList.get(j);
						matchItem = matchList.get(i + j);
						if (matchItem.isTag()) {
							processTag((TextTagList.Tag) matchItem, atts);
							if (!matchItem.equals(docItem)) {
								continue foo;
							}
						} else if (j < dlSize-1) {
							if (!matchItem.equals(docItem)) {
								continue foo;
							}
						} else if (docItem.isTag() || 
								!matchItem.toString().startsWith(docItem.toString())) {
							continue foo;
						}
					}
					return offset;
				}
			}

		}
		return -1;
	}

	/**
	 * A missing type is filled only from a rid seen earlier in the same walk, so call order
	 * matters.
	 */
	private static void processTag(TextTagList.Tag tag, Map<String, String> cachedAttributes) {
		String rid = tag.getRid();
		String type = tag.getType();
		if (type == null) {
			String matchingType = cachedAttributes.get(rid);
			if (matchingType != null) {
				tag.addAttribute(XliffAttribute.CTYPE.attribute(), matchingType);
			}
		} else {
			cachedAttributes.put(rid, type);
		}
		tag.removeAttribute(XliffAttribute.ID_ATTRIBUTE.attribute());
		tag.removeAttribute(XliffAttribute.REFERENCE_ID.attribute());
	}
}
