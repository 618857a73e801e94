package org.brarimex.tm3.penalizer;

import java.util.regex.Pattern;

public class NonLiterals {
	private static final String _cDashes = "\u00ad" + // soft hyphen
											"\u2010" + // Hyphen
											"\u2011" + // non-breaking hyphen
											"\u2012" + // figure dash
											"\u2013" + // en-dash
											"\u2014" + // em-dash
											"\u2015"; // quotation dash


	private static final String _cQuotes = "\u2018" + // left single quotation mark
											"\u2019" + // right single quotation mark
											"\u201a" + // single low-9 quotation mark
											"\u201b" + // single high-reversed-9 quote
											"\u201c" + // left double quotation mark
											"\u201d" + // right double quotation mark
											"\u201e" + // double low-9 quotation mark
											"\u201f" + // double high-reversed-9 quotation mark
											"\u00ab" + // left-pointing double angle quotation mark (guillemot - as used in French typography)
											"\u00bb"; // right-pointing double angle quotation mark (guillemot - as used in French typography)

	private static final String _cApostrophes = "\u2019" + // right single quotation mark
												"`" + // backward single quote
												"\u00b4"; // forward single quote

	private static final String _cSpecialCharacters = _cDashes + _cQuotes + _cApostrophes;
	private static final Pattern _cSpecialCharactersPattern = Pattern.compile("[" + _cSpecialCharacters + "]");


	private static final String _cPunctuation = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

	private NonLiterals() {
		// Prevent accidental construction
	}

	/**
	 * replace different forms of non-literal characters to simple ASCII equivalents NOTE: It is possible to define different
	 * Unicode dash, quote and apostrophe values, should the need arise
	 */
	public static String reduceDashQuotesApostrophes(String segment) {
		StringBuffer result = new StringBuffer(segment.length());
		final boolean contains2018 = (segment.indexOf('\u2018') >= 0);
		int max = segment.length();
		int i;
		char ch;

		for (i = 0; i < max; i++) {
			ch = segment.charAt(i);
			switch (ch) {
			case 0x2019: // right single quotation mark - special case handled further below
				if (!contains2018) {
					result.append('\'');
				} else {
					result.append('"');
				}
				break;

			case '`': // backward single quote
			case 0x00B4: // forward single quote
				result.append('\''); // replace with simple apostrophe
				break;

			case 0x2018: // left single quotation mark
			case 0x201A: // single low-9 quotation mark
			case 0x201B: // single high-reversed-9 quote
			case 0x201C: // left double quotation mark
			case 0x201D: // right double quotation mark
			case 0x201E: // double low-9 quotation mark
			case 0x201F: // double high-reversed-9 quotation mark
			case 0x00AB: // left guillement
			case 0x00BB: // right guillement
				result.append('"'); // replace with simple quote
				break;

			case 0x00AD: // Soft Hyphen
			case 0x2010: // Hyphen
			case 0x2011: // Non-breaking hyphen
			case 0x2012: // Figure dash
			case 0x2013: // Dash
			case 0x2014: // Em dash
			case 0x2015: // Quotation dash
				result.append('-'); // replace with simple dash
				break;

			default:
				result.append(ch);
			}
		}

		return result.toString();
	}

	/**
	 * replace punctuation marks with space
	 */
	public static String reducePunctuation(String segment) {
		StringBuffer result = new StringBuffer(segment.length());
		int max = segment.length();
		int i;
		char ch;

		for (i = 0; i < max; i++) {
			ch = segment.charAt(i);

			switch (ch) {
			case 0x2026: // ellipses
			case 0x3002: // ideographic full stop
			case 0x302A: // ideographic level tone mark
			case 0x302B: // ideographic rising tone mark
			case 0x302C: // ideographic departing tone mark
			case 0x302D: // ideographic entering tone mark
			case 0x302E: // hangul single dot tone mark
			case 0x302F: // hangul double dot tone mark
				// do nothing
				break;

			case 0x0021: // Exclamation
			case 0x0022: // Quote double
			case 0x0023: // Hash
			case 0x0024: // Money
			case 0x0025: // Percent
			case 0x0026: // And
			case 0x0027: // Quote single (apostrophe)
			case 0x0028: // Opening parenthesis
			case 0x0029: // Closing parentheses
			case 0x002A: // Asterisk
			case 0x002B: // Plus
			case 0x002C: // Comma
			case 0x002D: // Dash hyphen
			case 0x002E: // Stop
			case 0x002F: // Slash
			case 0x003A: // Colon
			case 0x003B: // Semicolon
			case 0x003C: // Less than
			case 0x003D: // Equality
			case 0x003E: // Greater than
			case 0x003F: // Question
			case 0x0040: // AT
			case 0x005B: // Opening bracket
			case 0x005C: // Backslash
			case 0x005D: // Closing bracket
			case 0x005E: // Caret
			case 0x005F: // Underscore
			case 0x0060: // Quote back
			case 0x007B: // Opening brace
			case 0x007C: // Vertical bar
			case 0x007D: // Closing brace
			case 0x007E: // Tilde

				result.append(' '); // replace with space
				break;

			default:
				result.append(ch); // take the character as is
			}
		}

		return result.toString();
	}

	public static String replaceAndNormalizeWhitespace(String segment) {
		boolean sawSpace = false;
		StringBuffer result = new StringBuffer(segment.length());
		int max = segment.length();
		int i;
		char ch;

		for (i = 0; i < max; i++) {
			ch = segment.charAt(i);
			switch (ch) {
			case '\t': // tab
			case '\f': // Form Feed
			case '\u00A0': // Non-breaking space
			case '\n': // New Line
			case '\r':
			case '\u000b': // Vertical Tabulation
			case ' ': // space

				// Mark as space
				if (sawSpace) {
					continue;
				}

				result.append(' ');
				sawSpace = true;
				break;
			default:
				result.append(ch);
				sawSpace = false;
				break;
			}
		}
		return result.toString();
	}

	public static String normalizeSpaces(String segment) {
		StringBuffer result = new StringBuffer(segment.length());
		boolean sawSpace = false;
		int max = segment.length();
		int i;
		char ch;

		for (i = 0; i < max; i++) {
			ch = segment.charAt(i);
			switch (ch) {
			case ' ': // space
				// Mark as space
				if (sawSpace) {
					continue;
				}
				result.append(' ');
				sawSpace = true;
				break;

			default:
				sawSpace = false;
				result.append(ch);
				break;
			}
		}

		return result.toString();
	}

	public static String getSpecialCharacters() {
		return _cSpecialCharacters;
	}

	public static Pattern getSpecialCharactersPattern() {
		return _cSpecialCharactersPattern;
	}

	public static String getPunctuation() {
		return _cPunctuation;
	}
}
