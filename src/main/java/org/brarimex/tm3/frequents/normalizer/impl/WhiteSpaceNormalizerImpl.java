package org.brarimex.tm3.frequents.normalizer.impl;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.frequents.normalizer.WhitespaceNormalizer;

/**
 * White space normalizer.<br>
 *<br>
 * Whitespace normalization rules:
 * <ul>
 * <li>Replace two (or more) consecutive spaces with one space inside the
 * text</li>
 * <li>Spaces at leading or trailing positions are removed</li>
 * <li>Spaces preceding trailing punctuation (any non alphanumeric character)
 * are removed: "hello !" = "hello!"</li>
 * </ul>
 */
public class WhiteSpaceNormalizerImpl implements WhitespaceNormalizer {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XliffTmSegment normalizeWhiteSpaceInSource(XliffSegment segment, Locale sourceLanguage,
			Locale targetLanguage) {
		// The target is an empty string, so the result carries only the normalized source.
		String normalized = normalizeInternal(segment);
		return new XliffTmSegment(normalized, sourceLanguage, "", targetLanguage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XliffTmSegment normalizeWhiteSpaceInSource(XliffSegment segment, XliffTmSegment tmSegment,
			Locale sourceLanguage, Locale targetLanguage) {
		String source = normalizeInternal(segment);
		// Only the source is normalized. The target is the tm segment's XLIFF content as stored,
		// so tmSegment and its target must be non-null.
		return new XliffTmSegment(source, sourceLanguage, tmSegment.getTarget().getXliffContent(), targetLanguage);
	}

	/**
	 * Anything that is not a letter, digit or one of the three space characters counts here, so
	 * tabs and line breaks are treated as punctuation.
	 */
	private boolean isPunctuationChar(char character) {
		return !(Character.isDigit(character) || Character.isLetter(character)) && !isSpaceChar(character);
	}

	private boolean isSpaceChar(char character) {
		// Regular, no-break and ideographic spaces are treated as a common "space".
		return (character == ' ') || (character == ((char) 160)) || (character == ((char) 12288));
	}

	// Tokenize, normalized, join XLIFF string.
	private String normalizeInternal(XliffSegment segment) {
		final XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		XliffSource source = segment.getSource();

		for (TextHolder holder : source.getTextHolderIterator()) {
			if (holder instanceof TypedPlaceable) {
				TypedPlaceable placeable = (TypedPlaceable) holder;
				if (placeable.isIsolated()) {
					contentBuilder.addIsolatedPlaceable(placeable);
				} else {
					contentBuilder.addPlaceable(placeable);
				}
			} else {
				// Each text run between placeables is trimmed on its own, so spaces next to a
				// placeable are dropped. A run of only spaces comes back empty and is skipped.
				String normalized = normalizeWhiteSpaces(holder.getText());
				if (StringUtils.isNotEmpty(normalized)) {
					contentBuilder.addText(normalized);
				}
			}
		}
		return contentBuilder.getTranslatableContent().getContent();
	}

	/*
	 * Normalization algorithm:
	 * 
	 * 1. Drop whitespace at leading position. 
	 * 
	 * 2. Drop whitespace at trailing position but if punctuation is
	 * before whitespace (several whitespaces can precede punctuation) punctuation
	 * remains.
	 * 
	 * 3. Normalize whitespace in the middle of text. If whitespace is followed by
	 * two or more whitespaces only single whitespace will remain.
	 */
	private String normalizeWhiteSpaces(String origText) {
		// The text is built back to front: trailing punctuation first, then the middle read right
		// to left, and reversed at the end.
		StringBuilder normalizedText = new StringBuilder();

		char[] chars = origText.toCharArray();

		int charsToRead = removeWhitespaceAtBegining(chars);

		int charsToNormalize = removeWhiteSpaceAtEnd(chars, normalizedText);

		boolean seenSpace = false;
		// For "  hello  world !", charsToRead is 2, "!" is kept with the space before it dropped,
		// the double space collapses, and the reversed result is "hello world!".
		for (int i = charsToNormalize; i >= charsToRead; i--) {
			char ch = chars[i];
			if (!seenSpace && isSpaceChar(ch)) {
				// Any space run is written as one plain space, including runs of no-break or
				// ideographic spaces.
				normalizedText.append(' ');
				seenSpace = true;
			} else if (seenSpace && isSpaceChar(ch)) {
				// drop all subsequent spaces
			} else {
				seenSpace = false;
				normalizedText.append(ch);
			}
		}

		return StringUtils.reverse(normalizedText.toString());
	}

	private int removeWhitespaceAtBegining(char[] chars) {
		int charsToRead = 0;

		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (!isSpaceChar(ch)) {
				charsToRead = i;
				break;
			}
			// If every char is a space, the result is chars.length, so the main loop reads
			// nothing.
			charsToRead = chars.length;
		}
		return charsToRead;
	}

	private int removeWhiteSpaceAtEnd(char[] chars, StringBuilder normalizedText) {
		int charsToNormalize;

		char lastChar = chars[chars.length - 1];

		boolean seenPunctuation = isPunctuationChar(lastChar);
		if (seenPunctuation) {
			normalizedText.append(lastChar);
		}

		if (seenPunctuation || isSpaceChar(lastChar)) {
			// Spaces among the trailing punctuation are dropped and each punctuation char is kept,
			// so "a . !" ends as "a.!". The value stays -1 when no letter or digit is found, as
			// for " !", which gives "!".
			int firstChar = chars.length - 2; // last char already processed
			// no alphanumeric character left to normalize
			charsToNormalize = -1;
			for (int i = firstChar; i >= 0; i--) {
				char ch = chars[i];
				if (isPunctuationChar(ch)) {
					normalizedText.append(ch);
				} else if (!isSpaceChar(ch)) {
					charsToNormalize = i;
					break;
				}
			}
		} else {
			charsToNormalize = chars.length - 1;
		}
		return charsToNormalize;
	}

}
