/*
 * Normalizes segment text for comparison. reduceDashQuotesApostrophes folds typographic dashes,
 * quotes and apostrophes to ASCII. reducePunctuation turns ASCII punctuation into spaces, and the
 * two whitespace methods collapse runs of spaces. Each method walks the string once into a new
 * buffer. Because the first method only emits ASCII hyphen, apostrophe and double quote, running
 * it before reducePunctuation turns those characters into spaces too.
 */
package org.brarimex.tm3.penalizer2;

import java.util.regex.Pattern;

/**
 * This class provides collections of non-literal characters.
 * 
 */
public class NonLiterals {
	private static final String _cDashes = "\u00ad\u2010\u2011\u2012\u2013\u2014\u2015";
	private static final String _cQuotes = "\u2018\u2019\u201a\u201b\u201c\u201d\u201e\u201f\u00ab\u00bb";
	private static final String _cApostrophes = "\u2019`\u00b4";
	
	/**
	 * These are the characters reduceDashQuotesApostrophes rewrites; the right single quote is
	 * listed both as a quote and as an apostrophe.
	 */
	private static final String _cSpecialCharacters =
		_cDashes + _cQuotes + _cApostrophes;
	/**
	 * Matches any one of those characters; it is compiled once and shared, since a Pattern is
	 * immutable.
	 */
	private static final Pattern _cSpecialCharactersPattern =
		Pattern.compile("[" + _cSpecialCharacters + "]");
	/**
	 * Exactly the characters reducePunctuation turns into a space.
	 */
	private static final String _cPunctuation =
		"!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

	private NonLiterals() {
	}

	public static String reduceDashQuotesApostrophes(String segment) {
		StringBuffer result = new StringBuffer(segment.length());
		// Checked once for the whole segment: if an opening single quote occurs anywhere, every
		// closing one becomes a double quote, as a quote pair; otherwise it becomes an apostrophe,
		// as in don’t to don't.
		boolean contains2018 = segment.indexOf('\u2018') >= 0;
		for (int i = 0, max = segment.length(); i < max; i++) {
			char ch = segment.charAt(i);
			switch (ch) {
			case '\u2019':
				if (!contains2018) {
					result.append('\'');
				} else {
					result.append('"');
				}
				break;
			case '`':
			case '\u00b4':
				result.append('\'');
				break;
			case '\u2018':
			case '\u201c':
			case '\u201d':
			case '\u201a':
			case '\u201b':
			case '\u201e':
			case '\u201f':
			case '\u00ab':
			case '\u00bb':
				result.append('"');
				break;
			case '\u00ad':
			case '\u2010':
			case '\u2011':
			case '\u2012':
			case '\u2013':
			case '\u2014':
			case '\u2015':
				result.append('-');
				break;
			default:
				result.append(ch);
			}
		}
		return result.toString();
	}

	public static String reducePunctuation(String segment) {
		StringBuffer result = new StringBuffer(segment.length());
		for (int i = 0, max = segment.length(); i < max; i++) {
			char ch = segment.charAt(i);
			switch (ch) {
			case '!':
			case '"':
			case '#':
			case '$':
			case '%':
			case '&':
			case '\'':
			case '(':
			case ')':
			case '*':
			case '+':
			case ',':
			case '-':
			case '.':
			case '/':
			case ':':
			case ';':
			case '<':
			case '=':
			case '>':
			case '?':
			case '@':
			case '[':
			case '\\':
			case ']':
			case '^':
			case '_':
			case '`':
			case '{':
			case '|':
			case '}':
			case '~':
				// Replaced rather than removed, so words joined by punctuation stay apart: a,b
				// becomes a b.
				result.append(' ');
				break;
			// dropped without replacement
			case '\u2026':	// horizontal ellipsis
			case '\u3002':	// ideographic full stop
			case '\u302a':	// ideographic level tone mark
			case '\u302b':	// ideographic rising tone mark
			case '\u302c':	// ideographic departing tone mark
			case '\u302d':	// ideographic entering tone mark
			case '\u302e':	// Hangul single dot tone mark
			case '\u302f':	// Hangul double dot tone mark
				// These are the only cases that shorten the result.
				break;
			default:
				result.append(ch);
			}
		}
		return result.toString();
	}

	public static String replaceAndNormalizeWhitespace(String segment) {
		StringBuffer result = new StringBuffer(segment.length());
		// True while the last appended character is a space, so any mix of spaces and the
		// whitespace below becomes one space: a, space, tab, newline, b gives a b. Runs at either
		// end stay as one space; nothing is trimmed.
		boolean sawSpace = false;
		for (int i = 0, max = segment.length(); i < max; i++) {
			char ch = segment.charAt(i);
			switch (ch) {
			case ' ':
				if (sawSpace) {
					continue;
				}
				result.append(' ');
				sawSpace = true;
				break;
			case '\n':
			case '\r':
			case '\t':
			case 0x0B:	// vertical tab
			case 0x00A0:// no-break space
			case 12:	// form feed
				if (sawSpace) {
					continue;
				}
				result.append(' ');
				sawSpace = true;
				break;
			default:
				result.append(ch);
				sawSpace = false;

			}
		}
		return result.toString();	
	}

	public static String normalizeSpaces(String segment) {
		StringBuffer result = new StringBuffer(segment.length());
		// Only the plain space collapses here; tabs and line breaks pass through unchanged and end
		// a run.
		boolean sawSpace = false;
		for (int i = 0, max = segment.length(); i < max; i++) {
			char ch = segment.charAt(i);
			switch (ch) {
			case ' ':
				if (sawSpace) {
					continue;
				}
				result.append(' ');
				sawSpace = true;
				break;
			default:
				sawSpace = false;
				result.append(ch);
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
