package org.brarimex.tm3.frequents.normalizer;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.XliffTmSegment;

/**
 * WhitespaceNormalizer interface.
 */
public interface WhitespaceNormalizer {
	/**
	 * Normalizes content in given {@link XliffSegment} of the {@link XliffDocument}
	 * source. Target string will be empty
	 *
	 * @param segment:
	 * 		original segment
	 *
	 * @param sourceLocale:
	 * 		source language locale
	 *
	 * @param targetLocale:
	 * 		target language locale
	 *
	 * @return normalized {@link XliffTmSegment} with no target
	 */
	XliffTmSegment normalizeWhiteSpaceInSource(XliffSegment segment, Locale sourceLocale, Locale targetLocale);

	/**
	 * Normalizes content in given {@link XliffSegment} of the {@link XliffDocument}
	 * source based on content in target. Target string will be equal to the target
	 * string from {@link XliffTmSegment}
	 *
	 * @param segment:
	 * 		original segment
	 *
	 * @param tmSegment:
	 * 		segment used for matching normalized string of target content
	 *
	 * @param sourceLocale:
	 * 		source language locale
	 *
	 * @param targetLocale:
	 * 		target language locale
	 *
	 * @return normalized {@link XliffTmSegment} with target string copied from given {@link
	 * 		XliffTmSegment}
	 */
	XliffTmSegment normalizeWhiteSpaceInSource(XliffSegment segment, XliffTmSegment tmSegment, Locale sourceLocale,
			Locale targetLocale);

}
