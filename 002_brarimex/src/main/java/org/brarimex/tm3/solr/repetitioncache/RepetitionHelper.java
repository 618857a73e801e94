package org.brarimex.tm3.solr.repetitioncache;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.StringUtils;
import org.brarimex.tm3.api.AutoCorrectionRegexp;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.tm.repetitioncache.model.TempData;
import org.brarimex.tm3.solr.tm.repetitioncache.utils.SerilalizationUtils;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

/**
 * Normalises source text into the cache key and converts stored documents back into segments.
 */
class RepetitionHelper {

	/**
	 * Only these five characters count, and only a single trailing one is removed: "Done!!"
	 * becomes "Done!".
	 */
	private static final List<Character> PUNCTUATION = List.of('.', ',', ':', '!', ';');

	/**
	 * Used both as the replacement for regex matches and as the whole key for text that ends up
	 * empty. Empty text therefore shares a key with the literal text "0".
	 */
	private static final String REPLACE_CONTENT = "0"; //$NON-NLS-1$

	private AutoCorrectorConfiguration _correctorConfiguration;

	RepetitionHelper(PenalizerConfiguration penalizerConfiguration) {
		if (penalizerConfiguration != null) {
			this._correctorConfiguration = penalizerConfiguration.getAutoCorrectorConfig();
		}
		else {
			this._correctorConfiguration = null;
		}
	}

	RepetitionHelper() {
		this._correctorConfiguration = null;
	}

	/**
	 * Trailing punctuation is stripped before the regex replacements, so a character left at the
	 * end by a regex is never stripped.
	 */
	private String createTextByAutoCorrectionRules(String text) {
		if (getCorrectorConfiguration() != null) {
			if (getCorrectorConfiguration().isCorrectSpecialChars()) {
				text = removePunctuation(text);
			}

			text = replaceByRegex(text);
		}

		if (StringUtils.isEmpty(text)) {
			text = REPLACE_CONTENT;
		}

		return text;
	}

	private AutoCorrectorConfiguration getCorrectorConfiguration() {
		return _correctorConfiguration;
	}

	/**
	 * Each CR and each LF becomes its own space: "a\r\nb" becomes "a  b".
	 */
	private String removeNewLine(String input) {
		StringBuilder builder = new StringBuilder();

		char[] array = input.toCharArray();
		for (int i = 0; i < array.length; i++) {
			if (array[i] == '\n' || array[i] == '\r') {
				builder.append(' ');
			}
			else {
				builder.append(array[i]);
			}
		}

		return builder.toString();
	}

	private String removePunctuation(String text) {
		if (text.isEmpty()) {
			return text;
		}

		char lastChar = text.charAt(text.length() - 1);
		if (PUNCTUATION.contains(lastChar)) {
			return text.substring(0, text.length() - 1);
		}

		return text;
	}

	private String replaceByRegex(String text) {
		if (CollectionUtils.isNotEmpty(getCorrectorConfiguration().getRegexps())) {
			List<AutoCorrectionRegexp> regex = getCorrectorConfiguration().getRegexps();
			for (AutoCorrectionRegexp r : regex) {
				// Each pattern is a Java regex, and an invalid one throws PatternSyntaxException.
				// The replacement "0" contains no $ or \, so it is inserted literally.
				text = text.replaceAll(r.getRegexp(), REPLACE_CONTENT);
			}
		}

		return text;
	}

	List<TmSegmentMatch> convert(List<SolrDocument> docs, Log LOG, RepetitionCacheProperties properties) {
		List<TmSegmentMatch> result = new ArrayList<>();
		// Null or empty input gives an empty list.
		if (CollectionUtils.isEmpty(docs)) {
			return result;
		}

		for (SolrDocument doc : docs) {
			XliffTmSegment match = convertDoc(doc, properties);
			if (match != null) {
				WordFastCodec.fillTmSegmentMatches(LOG, result, match);
			}
		}

		return result;
	}

	XliffTmSegment convertDoc(SolrDocument doc, RepetitionCacheProperties properties) {
		Object value = doc.getFieldValue("SOURCE_STORED_VALUES"); //$NON-NLS-1$

		if (value != null) {
			// Assumes the field holds the byte array produced by createJsonFromFields.
			TempData data = SerilalizationUtils.deserialize((byte[]) value);

			XliffTmSegment segment = new XliffTmSegment(data.getSource(), properties.getSrcLocale(), data.getTarget(), properties.getTgtLocale());
			segment.setAttributeMap(data.getAttrs());
			// The document id becomes the tmId, which updateSegment with OVERWRITE reuses to
			// replace this document.
			segment.setTmId((String) doc.getFieldValue("_id_")); //$NON-NLS-1$

			return segment;
		}
		return null;
	}

	byte[] createJsonFromFields(XliffTmSegment segment) {
		TempData data = new TempData();
		data.setSource(segment.getSource().getXliffContent());
		data.setTarget(segment.getTarget().getXliffContent());
		data.setAttrs(segment.getAttributeMap());

		return SerilalizationUtils.serialize(data);
	}

	String getText(String input) {
		// Order matters: lowercase first, then newline replacement, then the auto-correction
		// rules.
		return createTextByAutoCorrectionRules(removeNewLine(input.toLowerCase()));
	}
}
