/*
 * Builds MD5 hex checksums of text, optionally with attribute values appended after "|"
 * separators, so the same text with different attributes gets a different checksum.
 */
package org.brarimex.tm3.solr.util;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;

public class ChecksumHelper {

	public static String makeChecksum(String text) {
		// A null text fails in getBytes, and that exception is wrapped in a RuntimeException like
		// any encoding error.
		try {
			return DigestUtils.md5Hex(text.getBytes("UTF-8"));
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String makeChecksum(String text, List<?> attributes) {
		return makeChecksum(initTextWithAttibutes(text, attributes));
	}

	/**
	 * Entries are appended via toString, e.g. "abc" with [1, "x"] becomes "abc|1|x"; a null or
	 * empty list leaves the text unchanged.
	 */
	protected static String initTextWithAttibutes(String text, List<?> attributes) {
		if(CollectionUtils.isNotEmpty(attributes)) {
			StringBuilder builder = new StringBuilder(text);
			for(Object entry : attributes) {
				builder.append(SEPARATOR).append(entry);
			}
			text = builder.toString();
		}
		return text;
	}

	private static final String SEPARATOR = "|";

}
