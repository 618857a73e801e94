/*
 * Splits an XLIFF fragment into a TextFormatter string and plain text. formatString resets state
 * and then scans the text once. Characters outside tags go to the clean-text builder, and every
 * character goes to the formatter. A tag span runs from a '<' to the '>' that follows a closing or
 * self-closing slash, and any equiv-text value inside it is appended to both outputs. The getters
 * return the results of the last formatString call.
 */
package org.brarimex.tm3.solr.tm.util;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.solr.util.FieldUtils;
import org.brarimex.foundation3.solr.util.TextFormatter;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Cleans up {@link TextFormatter} from XLIFF file specific xml tags.
 */
public class TextFormatterHelper {
	private static final char END = '>';

	private static final char END_TAG = '/';

	private static final char[] EQUIV_TEXT = "equiv-text=\"".toCharArray();

	private static final char EQUIV_TEXT_BEGIN_CHARACTER = 'e';

	private static final char QUOTE = '"';

	private static final char START = '<';

	public static TextFormatterHelper get() {
		return new TextFormatterHelper();
	}

	private StringBuilder _builder;

	private String _cleanText;

	private String _formattedText;

	private TextFormatter _formatter = FieldUtils.newTextFormatter();

	private TextFormatterHelper() {
		_builder = new StringBuilder();
	}

	/**
	 * Processes the given string, making the text formatter string and the clean
	 * string.
	 * 
	 * @param text
	 *            the text
	 */
	public void formatString(String text) {
		reset();
		extractInternal(text);

		_formattedText = _formatter.toText();
		_cleanText = _builder.toString();
	}

	public String getCleanText() {
		return XmlUtils.decodeXmlEntities(_cleanText);
	}

	public String getFormattedText() {
		return _formattedText;
	}

	/**
	 * Example: a<x id="1" equiv-text="{0}"/>b gives clean text a{0}b; for <g>abc</g> the opening
	 * '>' does not close the span, so abc goes only to the formatter.
	 */
	private void extractInternal(String text) {
		if (StringUtils.isNotEmpty(text)) {
			boolean isTag = false;
			String equivText = null;
			boolean endFound = false;
			boolean subTag = false;

			char[] chars = text.toCharArray();

			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];

				if (c == START) {
					// While the last '<' opened a tag that isSubTag matches, neither '/' nor '>'
					// can close the span.
					subTag = isSubTag(chars, c, i);
					if (!isTag) {
						_formatter.start();
					}

					isTag = true;

					_formatter.add(c);
				}
				else if ((c == END) && endFound && !subTag) {
					isTag = false;
					endFound = false;
					_formatter.add(c);

					if (equivText != null) {
						_formatter.separate();
						_formatter.add(equivText);

						_builder.append(equivText);
						equivText = null;
					}
					_formatter.end();
				}
				else if (isTag && (c == END_TAG) && !subTag
				        && ((chars[i - 1] == START) || ((chars.length > (i + 1)) && (chars[i + 1] == END)))) {
					endFound = true;
					_formatter.add(c);
				}
				else {
					if (!isTag) {
						_builder.append(c);
					}
					else if (isEqvAttribute(chars, i)) {
						equivText = processEquivalentText(chars, i);
					}
					_formatter.add(c);
				}
			}
		}
	}

	/*
	 * <?xml <sub tags <sub_script
	 */
	private boolean isSubTag(char[] chars, char c, int i) {
		if ((i + 3) < chars.length) {
			return chars[i + 1] == '?' || chars[i + 2] == 's' || chars[i + 1] == 's' || chars[i + 2] == 'u';
		}
		return false;
	}

	private boolean isEqvAttribute(char[] text, int currentPosition) {
		// Matches the first 11 characters of EQUIV_TEXT and leaves out the opening quote, which
		// processEquivalentText then steps over.
		if ((text[currentPosition] == EQUIV_TEXT_BEGIN_CHARACTER) && (text.length >= currentPosition + 11)) {
			int index = 0;
			for (int i = currentPosition; i < currentPosition + 11; i++) {
				if (text[i] != EQUIV_TEXT[index]) {
					return false;
				}
				index++;
			}
			return true;
		}
		return false;
	}

	private String processEquivalentText(char[] text, int currentPosition) {
		int position = currentPosition + 11;

		StringBuilder builder = new StringBuilder();
		for (int i = position + 1; (i < text.length) && (text[i] != QUOTE); i++) {
			builder.append(text[i]);
		}

		return builder.toString();
	}

	private void reset() {
		_formatter = _formatter.reset();
		_builder.setLength(0);

		_formattedText = null;
		_cleanText = null;
	}
}
