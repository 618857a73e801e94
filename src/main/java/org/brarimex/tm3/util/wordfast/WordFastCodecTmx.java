package org.brarimex.tm3.util.wordfast;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xml.XmlUtils;

public class WordFastCodecTmx {

	/**
	 * The first alternative matches a paired bpt/ept/it/ph/ut tag: x value (an ept has none) in
	 * group 2, content in group 3. (?<!/) keeps a self-closing opener out of it. The second
	 * alternative matches a self-closing ut, with x in group 5. A tag without x is known by its
	 * whole text.
	 */
	private static Pattern s_tags = Pattern.compile(
			"<(bpt|ept|it|ph|ut)(?:[^>]*?x=[\"']([^\"']*?)[\"'])?[^>]*?(?<!/)>(.*?)</(\\1)>|<ut[^>]*?x=[\"']([^\"']*?)[\"'][^/>]*?/>",
			Pattern.DOTALL);

	/**
	 * Each tag becomes &tA;, &tB;… in order of appearance, and the first letter seen for each x
	 * value is recorded in tags. Example: x=1, x=2, x=1 gives &tA;&tB;&tC; and a map of {1:A,
	 * 2:B}.
	 */
	public static String encodeTmxSource(String s, Map<String, Character> tags) {
		StringBuffer result = new StringBuffer();
		// This is a char, so past 'Z' the codes continue with '[' and later characters.
		char count = 'A';

		Matcher matcher = s_tags.matcher(s);
		int pos;
		for (pos = 0; matcher.find(pos); pos = matcher.end()) {
			int start = matcher.start();
			int end = matcher.end();

			String tagId = matcher.group(2);

			if (StringUtils.isEmpty(tagId)) { // ut tag group is a different
												// group, merge them
				tagId = StringUtils.defaultString(matcher.group(5), matcher.group());
			}

			// encode the special characters as Wordfast codes
			String str = XmlUtils.decodeXmlEntities(s.substring(pos, start));
			result.append(encodeUnicodeChars(str));

			Character tagChar = tags.get(tagId);
			if (tagChar != null) { // known tag id, still numbered sequentially
				result.append("&t").append(count).append(";");
				count++;
			} else {
				tags.put(tagId, Character.valueOf(count));
				result.append("&t").append(count).append(";");
				count++;
			}
		}

		// encode the special characters as Wordfast codes
		result.append(encodeUnicodeChars(XmlUtils.decodeXmlEntities(s.substring(pos))));

		return result.toString();
	}

	/**
	 * Tags whose x is in the map reuse the source letter. Unknown tags with non-blank content
	 * become &t=content;, and unknown blank tags are dropped.
	 */
	public static String encodeTmxTarget(String s, Map<String, Character> tags) {
		StringBuffer result = new StringBuffer();

		Matcher matcher = s_tags.matcher(s);
		int pos;
		for (pos = 0; matcher.find(pos); pos = matcher.end()) {
			int start = matcher.start();
			int end = matcher.end();

			String tagId = matcher.group(2);
			String tag = matcher.group(3);

			if (StringUtils.isEmpty(tagId)) { // ut tags are in a different
												// group, mege them
				tagId = StringUtils.defaultString(matcher.group(5), matcher.group());
			}

			// encode the special characters as Wordfast codes
			String str = XmlUtils.decodeXmlEntities(s.substring(pos, start));
			result.append(encodeUnicodeChars(str));

			Character tagChar = tags.get(tagId);
			if (tagChar != null) {
				result.append("&t").append(tagChar.charValue()).append(";");
			} else if (StringUtils.isNotBlank(tag)) {
				result.append("&t=");
				// ';' ends a Wordfast code, so it is escaped as \; here and unescaped again by
				// leverage.
				result.append(XmlUtils.decodeXmlEntities(tag).replaceAll(";", "\\\\;"));
				result.append(";");
			}
		}

		// encode the special characters as Wordfast codes
		result.append(encodeUnicodeChars(XmlUtils.decodeXmlEntities(s.substring(pos))));

		return result.toString();
	}

	/**
	 * '&' must be encoded because it starts every Wordfast code; each code is the character's
	 * hexadecimal code point.
	 */
	private static String encodeUnicodeChars(String s) {
		StringBuffer result = new StringBuffer();
		int max = s.length();
		for (int i = 0; i < max; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				result.append("&'26;");
				break;
			case '®':
				result.append("&'AE;");
				break;
			case '©':
				result.append("&'A9;");
				break;
			default:
				result.append(ch);
				break;
			}
		}
		return result.toString();
	}
}
