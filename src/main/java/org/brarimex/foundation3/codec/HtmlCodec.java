package org.brarimex.foundation3.codec;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * HTML entities: named HTML 4 entities and numeric character references.
 */
public class HtmlCodec {

	/**
	 * Replaces each entity by its character; unknown entities are kept as written.
	 */
	public String decode(String text) {
		return StringEscapeUtils.unescapeHtml(text);
	}
}
