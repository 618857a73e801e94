/*
 * Converts segment content pieces into LinkedHashMaps for the report, so keys keep insertion
 * order: type, then tagType for tags, then value, then highlight for highlighted content. Text
 * pieces get type "text" and their text. Tags get type "tag", the tag type's value and a label.
 * For BX and EX tags the label is the display text of their ctype, such as "Bold" for "bold";
 * otherwise it is "Tag" plus the tag index, e.g. "Tag 2".
 */
package org.brarimex.tm3.transcheck.segmentchanges.transformers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.brarimex.tm3.transcheck.segmentchanges.data.ContentHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.HighlightedContentHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.TagHolder;
import org.brarimex.tm3.transcheck.segmentchanges.data.TagNameType;

public class ContentHolderTransformer {

	protected static final String HIGHLIGHT = "highlight";
	protected static final String TAG = "tag";
	protected static final String TAG_TYPE = "tagType";
	protected static final String TAG_VALUE = "Tag %s";
	protected static final String TEXT = "text";
	protected static final String TYPE = "type";
	protected static final String UNDERLINE_PREFIX = "under";
	protected static final String VALUE = "value";

	public Object transform(ContentHolder contentHolder) {
		return transformContentHolder(contentHolder);
	}

	public Object transform(HighlightedContentHolder highlightedContentHolder) {
		ContentHolder contentHolder = highlightedContentHolder.getContentHolder();
		Map<Object, Object> transformedContentHolder = transformContentHolder(contentHolder);
		// Added after the content keys, so it comes last in iteration order.
		transformedContentHolder.put(HIGHLIGHT, highlightedContentHolder.getHighlight().getType());
		return transformedContentHolder;
	}

	private String preparePrettyCType(TagHolder tagHolder) {
		// A BX or EX tag with a null ctype throws a NullPointerException here, since CType.parse
		// lower-cases its argument; an unknown ctype falls back to the index label.
		CType ctype = CType.parse(tagHolder.getCtype());
		return ctype != null ? ctype.getDisplayText() : String.format(TAG_VALUE, tagHolder.getIndex());
	}

	private Map<Object, Object> transformContentHolder(ContentHolder contentHolder) {
		Map<Object, Object> transformedContentHolder = new LinkedHashMap<>();
		if (contentHolder instanceof TagHolder) {
			TagHolder tagHolder = (TagHolder) contentHolder;
			transformedContentHolder.put(TYPE, TAG);
			transformedContentHolder.put(TAG_TYPE, tagHolder.getTagType().getTagValue());
			if (tagHolder.getTagName() == TagNameType.BX || tagHolder.getTagName() == TagNameType.EX) {
				transformedContentHolder.put(VALUE, preparePrettyCType(tagHolder));
			} else {
				transformedContentHolder.put(VALUE, String.format(TAG_VALUE, tagHolder.getIndex()));
			}
		} else {
			transformedContentHolder.put(TYPE, TEXT);
			transformedContentHolder.put(VALUE, contentHolder.getText());
		}
		return transformedContentHolder;
	}
}
