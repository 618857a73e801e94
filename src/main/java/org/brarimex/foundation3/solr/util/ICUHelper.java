/*
 * Static helpers for text analysis built on ICU. They decode raw UTF-8 bytes into code points,
 * fold case with an option for Turkish and Azeri, reduce locale strings to a language or
 * language_REGION form, sort code points into character types, and build collation keys. They also
 * resolve a requested locale to the one that ICU break-iterator or collation data actually
 * supplies. The fold normalizer is created lazily and kept in a static field, and the collator for
 * a locale comes from ComponentCache and has its settings changed on each key request.
 */
package org.brarimex.foundation3.solr.util;

import com.ibm.icu.impl.ICUResourceBundle;
import com.ibm.icu.impl.UCaseProps;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UScript;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.Normalizer2;
import com.ibm.icu.text.RawCollationKey;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.UTF16;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.util.MissingResourceException;
import java.util.function.IntConsumer;

import org.apache.lucene.util.BytesRef;
import org.brarimex.foundation3.solr.model.analyzer.CharacterType;
import org.brarimex.foundation3.solr.model.analyzer.TokenStreamType;

public class ICUHelper {

	private static final ULocale ROOT_LOCALE = new ULocale("");

	private static final int JAPANESE_LINE = 0x30fc;
	private static final int CASE_MASK_SIZE = 4;

	private static final String TR_LANGUAGE = "tr";
	private static final String AZ_LANGUAGE = "az";
	private static final String TH_LANGUAGE = "th";
	private static final String JA_LANGUAGE = "ja";
	private static volatile Normalizer2 FOLD_NORMALIZER = null;

	/**
	 * A BMP value is appended as one char, a supplementary value as its lead and trail surrogates,
	 * and anything outside 0..0x10FFFF throws IllegalArgumentException. IOException from the
	 * Appendable is rethrown unchecked.
	 */
	public static void appendCodePoint(Appendable app, int c) {
		try {
			if (UCharacter.isBMP(c)) {
				app.append((char) c);
			} else if (UCharacter.isValidCodePoint(c)) {
				app.append(UTF16.getLeadSurrogate(c));
				app.append(UTF16.getTrailSurrogate(c));
			} else {
				throw new IllegalArgumentException();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads a locale id from text[start, end) and appends it in "ll" or "ll_RR" form, ASCII
	 * letters only; for example "EN-us" gives "en_US". A separator must follow each part unless
	 * the part ends exactly at end, so "en_USA" gives only "en". Invalid language letters append
	 * nothing.
	 */
	public static void appendLocaleFold(StringBuilder builder, CharSequence text, int start, int end) {
		if (start < 0 || end > text.length() || invalidLocaleBreak(text, start + 2, end)) {
			return;
		}

		char firstLow = text.charAt(start);
		char secondLow = text.charAt(start + 1);

		if ((firstLow = lower(firstLow)) == '*' || (secondLow = lower(secondLow)) == '*') {
			return;
		}

		builder.append(firstLow).append(secondLow);

		// A region needs two chars after the separator. "en-u" stops here with only "en" appended,
		// and a trailing variant such as "_POSIX" is dropped.
		if (invalidLocaleBreak(text, start + 5, end)) {
			return;
		}

		char firstUp = text.charAt(start + 3);
		char secondUp = text.charAt(start + 4);

		if ((firstUp = upper(firstUp)) != '*' && (secondUp = upper(secondUp)) != '*') {
			builder.append('_').append(firstUp).append(secondUp);
		}
	}

	/**
	 * Keeps "ll_RR" when chars 3 and 4 are uppercase ASCII and otherwise cuts the text to its two
	 * language chars. For example, "en-US-x" becomes "en_US" and "en-us" becomes "en". Strings
	 * shorter than 5 chars stay as they are.
	 */
	public static void foldLocale(StringBuilder str) {
		if (str.length() >= 5) {
			char firstUp = str.charAt(3);
			char secondUp = str.charAt(4);

			if (firstUp >= 'A' && firstUp <= 'Z' && secondUp >= 'A' && secondUp <= 'Z') {
				str.setLength(5);
				str.setCharAt(2, '_');
			} else {
				str.setLength(2);
			}
		}
	}

	/**
	 * Decodes the code point whose lead byte is at index. Bytes E2 82 AC give 0x2, then 0x82, then
	 * 0x20AC. Lead bytes 0x80–0xBF and 0xF8 or above throw.
	 */
	public static int charAtUTF8(byte[] str, int index) {
		int b = str[index] & 0xff;

		if (b < 0x80) {
			return b;
		}
		if (b < 0xe0) {
			if (b >= 0xc0) {
				return nextByte(b & 0x1f, str, index + 1);
			}

		} else if (b < 0xf0) {
			return nextByte(nextByte(b & 0xf, str, index + 1), str, index + 2);
		} else if (b < 0xf8) {
			return nextByte(nextByte(nextByte(b & 0x7, str, index + 1), str, index + 2), str, index + 3);
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Returns the UTF-8 byte length of a code point, for example 3 for 0x20AC. A negative value or
	 * one above 0x10FFFF throws.
	 */
	public static int countUTF8(int c) {
		if (c <= 0x7f) {
			if (c >= 0) {
				return 1;
			}
		} else if (c <= 0xffff) {
			if (c <= 0x7ff) {
				return 2;
			}
			return 3;
		} else if (c <= 0x10ffff) {
			return 4;
		}

		throw new IllegalArgumentException();
	}

	public static Long fixKey(ULocale locale, Long type) {
		// the low 5 bits of the key hold the token stream type
		if ((type & 0x1f) == TokenStreamType.STANDARD.ordinal()) {
			String ls = locale.toString();

			if (ls.startsWith(JA_LANGUAGE)) {
				return type & ~0x1f | TokenStreamType.JAPANESE.ordinal();
			} else if (ls.startsWith(TH_LANGUAGE)) {
				return type & ~0x1f | TokenStreamType.THAI.ordinal();
			}
			return type & ~0x1f | TokenStreamType.FSTANDARD.ordinal();
		}
		return type;
	}

	public static final int foldCaseOptions(ULocale locale) {
		String ls = locale.toString();

		// Value 1 matches UCharacter.FOLD_CASE_EXCLUDE_SPECIAL_I, which selects the Turkic mapping
		// of dotted and dotless i for any locale string starting with "az" or "tr".
		return !ls.startsWith(AZ_LANGUAGE) && !ls.startsWith(TR_LANGUAGE) ? 0 : 1;
	}

	public static void foreachUTF8(byte[] str, int index, int len, IntConsumer op) {
		int i = index;
		len += index;

		// The loop ends only when i lands exactly on the end. If a multi-byte sequence steps past
		// it, the code throws.
		while (len != i) {
			if (i > len) {
				throw new IllegalArgumentException();
			}
			int b = str[i] & 0xff;

			if (b < 0x80) {
				op.accept(b);
				i++;
			} else if (b < 0xe0) {
				if (b >= 0xc0) {
					op.accept(nextByte(b & 0x1f, str, i + 1));
					i += 2;
				} else {
					throw new IllegalArgumentException();
				}
			} else if (b < 0xf0) {
				op.accept(nextByte(nextByte(b & 0xf, str, i + 1), str, i + 2));
				i += 3;
			} else if (b < 0xf8) {
				op.accept(nextByte(nextByte(nextByte(b & 0x7, str, i + 1), str, i + 2), str, i + 3));
				i += 4;
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	public static void fullFoldCase(CharSequence source, StringBuilder result, int options) {
		int len = source.length();
		int i = 0;

		while (i < len) {
			int c = UTF16.charAt(source, i);
			i += UTF16.getCharCount(c);

			// The result tells what happened: a negative result is ~c for an unchanged code point,
			// and a result of 31 or less means that many chars were already appended to result.
			// Any other result is the single folded code point.
			c = UCaseProps.INSTANCE.toFullFolding(c, result, options);

			if (c < 0) {
				result.appendCodePoint(~c);
			} else if (c > 31) {
				result.appendCodePoint(c);
			}
		}
	}

	/**
	 * Appends the case folded text and returns a mask with one bit for each of
	 * the first {@value #CASE_MASK_SIZE} code points that changed by folding.
	 */
	public static int getCaseFoldMask(Appendable builder, CharSequence content, int start, int end, ULocale locale) {
		// Simple one-to-one folding is used here, unlike fullFoldCase. The first code point ends
		// up in the highest used bit, so "Ab" gives 0b10, and the final shift moves the bits to
		// 4–7, giving 0x20.
		int mask = 0;
		int foldOption = foldCaseOptions(locale);
		int c;
		int d;
		int count = 0;

		for (int i = start; i < end; i += UTF16.getCharCount(c)) {
			c = UTF16.charAt(content, i);
			d = UCaseProps.INSTANCE.fold(c, foldOption);

			appendCodePoint(builder, d);

			if (count < CASE_MASK_SIZE) {
				mask = mask << 1;
				if (c != d) {
					mask++;
				}
				count++;
			}
		}

		return mask << CASE_MASK_SIZE;
	}

	public static CharacterType getCharacterType(int c) {
		// Whitespace is tested before letters. Letters are then split by script, and U+30FC is
		// matched by value because its script is Common rather than Katakana or Hiragana. Anything
		// that is not a letter or a decimal digit falls through to SYMBOL.
		if (UCharacter.isWhitespace(c)) {
			return CharacterType.WHITESPACE;
		}

		if (UCharacter.isLetter(c)) {
			int script = UScript.getScript(c);

			if (script == UScript.HAN) {
				return CharacterType.HAN;
			}

			if (script == UScript.HANGUL) {
				return CharacterType.HANGUL;
			}

			if (script == UScript.KATAKANA || script == UScript.HIRAGANA || c == JAPANESE_LINE) {
				return CharacterType.KANA;
			}

			return CharacterType.LETTER;
		}

		if (UCharacter.isDigit(c)) {
			return CharacterType.DIGIT;
		}

		return CharacterType.SYMBOL;
	}

	public static BytesRef getCollationKey(ULocale loc, String text) {
		// The cached collator is reconfigured on every call, so these settings must come before
		// getRawCollationKey. The BytesRef covers only key.size bytes of the key's array.
		RuleBasedCollator coll = ComponentCache.getRuleBasedCollator(loc);

		coll.setStrength(Collator.TERTIARY);
		coll.setDecomposition(Collator.NO_DECOMPOSITION);
		coll.setAlternateHandlingShifted(false);
		coll.setLowerCaseFirst(false);
		coll.setNumericCollation(false);
		coll.setCaseLevel(true);

		RawCollationKey key = new RawCollationKey();
		coll.getRawCollationKey(text, key);

		return new BytesRef(key.bytes, 0, key.size);
	}

	public static Normalizer2 getFoldNormalizerInstance() {
		// Double-checked locking on a volatile field loads the "utr31.nrm" resource next to this
		// class at most once, in COMPOSE mode.
		if (FOLD_NORMALIZER == null) {

			synchronized (ICUHelper.class) {

				if (FOLD_NORMALIZER == null) {
					FOLD_NORMALIZER = Normalizer2.getInstance(
							ICUHelper.class.getResourceAsStream("utr31.nrm"), "utr31.nrm",
							Normalizer2.Mode.COMPOSE);
				}

			}
		}

		return FOLD_NORMALIZER;
	}

	public static boolean hasNoLowerCase(CharSequence str) {
		int c;
		int length = str.length();

		for (int i = 0; i < length; i += UTF16.getCharCount(c)) {
			c = UTF16.charAt(str, i);

			// An empty string has no lowercase code point and so returns true.
			if (UCharacter.isULowercase(c)) {
				return false;
			}
		}

		return true;
	}

	public static ULocale root() {
		return ROOT_LOCALE;
	}

	private static String getDefaultType(ICUResourceBundle lb) {
		String defT = null;
		// Used when the collation bundle has no "default" entry.
		String type = "standard";

		try {
			defT = lb.getStringWithFallback("default");
		} catch (MissingResourceException ex) {
		}

		if (defT != null) {
			type = defT;
		}

		return type;
	}

	/**
	 * Returns false for a separator at index, or when index equals end, since the text may stop
	 * there. Past end, or any other char, counts as invalid.
	 */
	private static boolean invalidLocaleBreak(CharSequence ls, int index, int end) {
		if (index < end) {
			char c = ls.charAt(index);

			return c != '-' && c != '_';
		}

		return index > end;
	}

	/**
	 * Maps ASCII letters to lowercase. Any other char becomes '*', which callers treat as a reject
	 * marker.
	 */
	private static char lower(char c) {
		if (c >= 'A' && c <= 'Z') {
			c += 32;
		} else if (c < 'a' || c > 'z') {
			return '*';
		}

		return c;
	}

	private static int nextByte(int b, byte[] str, int index) {
		// A continuation byte adds its low 6 bits to the value so far. A byte of 0xC0 or above
		// here is a new lead byte and throws.
		if ((str[index] & 0xff) < 0xc0) {
			return b << 6 | str[index] & 0x3f;
		}
		throw new IllegalArgumentException();
	}

	private static char upper(char c) {
		if (c >= 'a' && c <= 'z') {
			c -= 32;
		} else if (c < 'A' || c > 'Z') {
			return '*';
		}

		return c;
	}

	static ULocale collapseLocaleForBreakIterator(String l) {
		// The bundle is loaded with fallback, so its locale is the nearest one with break-iterator
		// data. A root result is mapped to ULocale.ROOT.
		ICUResourceBundle result = ICUResourceBundle.getBundleInstance("com/ibm/icu/impl/data/icudt60b/brkitr", l,
				ICUResourceBundle.ICU_DATA_CLASS_LOADER, false);

		return fixRoot(result.getULocale());
	}

	static ULocale collapseLocaleForCollator(String l) {
		ICUResourceBundle result = ICUResourceBundle.getBundleInstance("com/ibm/icu/impl/data/icudt60b/coll", l,
				ICUResourceBundle.ICU_DATA_CLASS_LOADER, false);
		try {
			// Any missing level (the "collations" table, the default type entry, or a
			// MissingResourceException) resolves to ULocale.ROOT.
			result = (ICUResourceBundle) result.get("collations");

			if (result == null) {
				return ULocale.ROOT;
			}

			String type = getDefaultType(result);

			result = result.getWithFallback(type);

			if (result == null) {
				return ULocale.ROOT;
			}

			return fixRoot(result.getULocale(), type);
		} catch (MissingResourceException ignored) {
			return ULocale.ROOT;
		}
	}

	static ULocale fixRoot(ULocale uLocale) {
		String name = uLocale.getName();

		if (name.length() == 0 || name.equals("root")) {
			return ULocale.ROOT;
		}

		return uLocale;
	}

	static ULocale fixRoot(ULocale uLocale, String type) {
		String name = uLocale.getName();

		if (name.length() == 0 || name.equals("root")) {
			return ULocale.ROOT;
		}

		// Only a non-standard type is kept as a keyword. For example, "de" with type "search"
		// becomes "de@collation=search".
		if ("standard".equals(type)) {
			return uLocale;
		}

		StringBuilder builder = new StringBuilder(20);

		builder.append(uLocale.getName()).append('@').append("collation").append('=').append(type);

		return new ULocale(builder.toString());
	}

}
