package org.brarimex.tm3.util.wordfast;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Object for doing the wordfast to TMX/XLIFF transform
 */
@Deprecated
public class WordFastLeverager extends WordFastCodec {

	/**
	 * This pattern needs at least one whitespace character before any trailing paired tags.
	 * s_trailingWhitespace2 accepts zero, so fixWhitespace still finds a place to insert.
	 */
	private static Pattern s_trailingWhitespace = Pattern.compile("(\\s+)(<[^>]+?>[^<]*?</[^>]+?>)*$", Pattern.DOTALL);

	private static Pattern s_trailingWhitespace2 = Pattern.compile("(\\s*)(<[^>]+?>[^<]*?</[^>]+?>)*$",
			Pattern.DOTALL);

	private ArrayList<String> tmxTags = new ArrayList<String>();
	private String trailingWhite = "";

	/**
	 * Initialize the tool with the given tmxSegment, which could be source or
	 * target.
	 */
	public WordFastLeverager(String tmxSegment) {
		// Tags are kept in document order; leverage indexes tmxTags 1-based.
		extractTmxTags(tmxSegment);
		extractTrailingWhitespace(tmxSegment);
	}

	private void extractTmxTags(String tmxSegment) {

		Matcher matcher = s_tagsWithId.matcher(tmxSegment);
		while (matcher.find()) {
			String match = matcher.group();
			String idAttr = matcher.group(3);

			if (StringUtils.isEmpty(idAttr)) // uT tags are different group,
												// merge them
				idAttr = matcher.group(8);

			if (StringUtils.isEmpty(idAttr)) {
				// The constructor fails if any tag lacks an id.
				throw new RuntimeException("XLIFF tag without ID attribute in `" + tmxSegment + "'");
			}

			tmxTags.add(match);
		}
	}

	private void extractTrailingWhitespace(String tmxSegment) {
		Matcher matcher = s_trailingWhitespace.matcher(tmxSegment);
		if (!matcher.find()) {
			return; // No trailing whitespace.
		}
		trailingWhite = matcher.group(1);
	}

	/**
	 * Leverage Wordfast's trecord string with knowledge of the TMX/XLIFF source
	 * string thus filling in the TMX tags that Wordfast omitted.
	 *
	 * @param target The target string, in wordfast format.
	 * @param tags The map mapping Wordfast &amp;tX; edit tags to the n'th
	 *       TMX tag of the segment. We'll index into this.tmxTags.
	 */

	public String leverage(String target, Map<Integer, Integer> tags) {
		// Without '&' there are no Wordfast codes. The text still needs XML encoding and
		// trailing-whitespace restoration.
		if (target.indexOf('&') == -1) { // Don't bother with the overhead.
			StringBuffer sb = new StringBuffer(target);
			fixWhitespace(sb);
			return encodeXmlEntities(sb.toString());
		}

		StringBuffer result = new StringBuffer();

		target = WordFastCodec.fixInvalidWordfastAmpersands(target);

		Matcher matcher = s_ampersands.matcher(target);
		int anonymousTagCount = 1;
		int pos; // used outside of loop.

		for (pos = 0; matcher.find(pos); pos = matcher.end()) {
			String match = matcher.group();
			String replacement = null;

			if (match.charAt(1) == '\'') { // &' unicode replacement. Just
											// look this one up.
				if (s_codeToChar.containsKey(match))
					replacement = encodeXmlEntities(s_codeToChar.get(match));
			} else if (match.charAt(1) == 't') { // TMX tag.
				char ch2 = match.charAt(2);
				if (ch2 == '=') { // &t=....; // Anonymous tag in wordfasst
									// format
					String tag = match.substring(3, match.length() - 1);
					// unescape the semicolons
					tag = tag.replaceAll("\\\\;", ";");
					// Anonymous tags get ids -1, -2… in order within this call.
					replacement = "<ph ctype=\"x-unknown\" id=\"-" + anonymousTagCount + "\">" + encodeXmlEntities(tag)
							+ "</ph>";
					anonymousTagCount++;
				} else if (ch2 == '#') {
					replacement = " "; // &t#; maps to a space
				} else if (ch2 == '1' || ch2 == '2') {
					replacement = ""; // &t1; and &t2; needs to be a null
					// string
				} else {
					// 'A' is 65, so &tA; maps to 1 and &tB; to 2, matching the numbering that
					// encodeTmxSource starts at 'A'.
					int id = ((int) ch2) - 64; // Map char to number.
					Integer idAttr = tags.get(id);
					if (idAttr == null) { // Tag not found in source so nuke it.
						replacement = "";
					} else if (tmxTags.size() >= idAttr.intValue()) {
						replacement = tmxTags.get(idAttr.intValue() - 1);
					} else { // Tag not found in source so nuke it.
						replacement = "";
					}
				}
			} else if (match.charAt(1) == 'f' || match.charAt(1) == 'j') {
				// &f1x; field or &jx; jump target
				String message = "Field or jump tag found in target `" + target + "'";
				throw new RuntimeException(message);
			}

			// Null means an &' code that is not in s_codeToChar, or an unhandled letter after '&'.
			if (replacement == null) { // Did we miss anything? This is an
											// error condition.
				String message = "unknown Wordfast & escape in target `" + match + "'";

				throw new RuntimeException(message);
			}

			// Only plain text is XML-encoded; replacement is already markup.
			result.append(encodeXmlEntities(target.substring(pos, matcher.start())));
			result.append(replacement);
		}

		result.append(encodeXmlEntities(target.substring(pos)));

		fixWhitespace(result);

		return result.toString();
	}

	/**
	 * This pads with spaces until the trailing whitespace is as long as the original's; it never
	 * removes any. Example: original "Hi  ", result "Hola" gives "Hola  ".
	 */
	private void fixWhitespace(StringBuffer result) {
		if (StringUtils.isEmpty(trailingWhite)) {
			return;
		}

		Matcher matcher = s_trailingWhitespace2.matcher(result);
		if (matcher.find()) {
			String white = matcher.group(1);

			if (trailingWhite.length() != white.length()) {
				for (int i = trailingWhite.length() - white.length(); i > 0; i--) {
					// Spaces go before any trailing paired tags, all inserted at the same index.
					result.insert(matcher.end(1), " ");
				}
			}
		}
	}

}
