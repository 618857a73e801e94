/*
 * Normalizes source text for checksum lookup in the repetition cache and converts between cache
 * documents and translation memory segments. getText produces the key that both writer and
 * searcher hash: it lowercases, turns line breaks into spaces, then applies the optional
 * auto-correction rules from the penalizer configuration. serializeFields and convertDoc are
 * inverses over a TempData bundle of source, target and attributes, and convert applies convertDoc
 * across a result list. The attribute helpers build the stored attribute form and a matching
 * filter from the configured context attributes.
 */
package org.brarimex.tm3.solr.repetitioncache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.StringUtils;
import org.brarimex.foundation3.solr.util.SolrQueryBuilder;
import org.brarimex.tm3.api.AutoCorrectionRegexp;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.solr.tm.repetitioncache.model.RepetitionCacheProperties;
import org.brarimex.tm3.solr.tm.repetitioncache.model.TempData;
import org.brarimex.tm3.solr.tm.repetitioncache.utils.SerilalizationUtils;
import org.brarimex.tm3.solr.util.SolrFieldNameHelper;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

class RepetitionHelper {

	/**
	 * removePunctuation strips only a trailing character from these five.
	 */
	private static final List<Character> PUNCTUATION = List.of('.', ',', ':', '!', ';');

	/**
	 * Serves both as the regex replacement and as the fallback for empty text, so text that
	 * normalizes to nothing and text a rule reduces to "0" share one checksum.
	 */
	private static final String REPLACE_CONTENT = "0"; //$NON-NLS-1$

	/**
	 * Null when no penalizer configuration was given; then only lowercasing and line-break
	 * flattening apply.
	 */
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

	private String createTextByAutoCorrectionRules(String text) {
		if (getCorrectorConfiguration() != null) {
			if (getCorrectorConfiguration().isCorrectSpecialChars()) {
				text = removePunctuation(text);
			}

			text = replaceByRegex(text);
		}

		// Runs with or without a configuration: "" becomes "0", and so does "." once special-char
		// correction strips it.
		if (StringUtils.isEmpty(text)) {
			text = REPLACE_CONTENT;
		}

		return text;
	}

	private AutoCorrectorConfiguration getCorrectorConfiguration() {
		return _correctorConfiguration;
	}

	private String removeNewLine(String input) {
		StringBuilder builder = new StringBuilder();

		char[] array = input.toCharArray();
		for (int i = 0; i < array.length; i++) {
			// Each break character becomes its own space, so "\r\n" yields two spaces and "a\r\nb"
			// becomes "a  b".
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
		// Removes one character only: "done.." becomes "done.", and a comma inside the text stays.
		if (PUNCTUATION.contains(lastChar)) {
			return text.substring(0, text.length() - 1);
		}

		return text;
	}

	private String replaceByRegex(String text) {
		if (CollectionUtils.isNotEmpty(getCorrectorConfiguration().getRegexps())) {
			List<AutoCorrectionRegexp> regex = getCorrectorConfiguration().getRegexps();
			// Rules run in list order, each on the previous output; the replacement "0" has no $
			// or backslash, so it is inserted literally, e.g. a rule \d+ turns "page 12" into
			// "page 0".
			for (AutoCorrectionRegexp r : regex) {
				text = text.replaceAll(r.getRegexp(), REPLACE_CONTENT);
			}
		}

		return text;
	}

	List<TmSegmentMatch> convert(List<SolrDocument> docs, Log LOG, RepetitionCacheProperties properties) {
		List<TmSegmentMatch> result = new ArrayList<>();
		// Null or empty input yields an empty list rather than null.
		if (CollectionUtils.isEmpty(docs)) {
			return result;
		}

		for (SolrDocument doc : docs) {
			XliffTmSegment match = convertDoc(doc, properties);
			// Documents lacking stored values are skipped; the rest are handed with the result
			// list to WordFastCodec.
			if (match != null) {
				WordFastCodec.fillTmSegmentMatches(LOG, result, match);
			}
		}

		return result;
	}

	XliffTmSegment convertDoc(SolrDocument doc, RepetitionCacheProperties properties) {
		Object value = doc.getFieldValue("SOURCE_STORED_VALUES"); //$NON-NLS-1$

		if (value != null) {
			// Assumes the field holds the byte array produced by serializeFields.
			TempData data = SerilalizationUtils.deserialize((byte[]) value);

			// Locales come from the cache properties, not from the document.
			XliffTmSegment segment = new XliffTmSegment(data.getSource(), properties.getSrcLocale(), data.getTarget(), properties.getTgtLocale());
			segment.setAttributeMap(data.getAttrs());
			segment.setTmId((String) doc.getFieldValue("_id_")); //$NON-NLS-1$

			return segment;
		}
		return null;
	}

	/**
	 * The segment's values of the context attributes, in the stored attribute form; null when it
	 * has none.
	 */
	String createAttributes(XliffTmSegment segment, RepetitionCacheProperties properties) {
		Map<String, String> attributes = new HashMap<>();
		if (segment.getAttributeMap() != null && properties.getContextAttributes() != null) {
			for (String key : properties.getContextAttributes()) {
				// Every context attribute gets an entry, null when the segment lacks it.
				attributes.put(key, segment.getAttributeMap().get(key));
			}
		}
		return SolrFieldNameHelper.implodeAttributes(attributes);
	}

	/**
	 * A filter requiring each context attribute to have the query's value, or to be absent when
	 * the query has none; null without context attributes.
	 */
	String createAttributeFilterQuery(Map<String, String> attributes, RepetitionCacheProperties properties) {
		if (CollectionUtils.isEmpty(properties.getContextAttributes())) {
			return null;
		}
		SolrQueryBuilder builder = SolrQueryBuilder.newInstance();
		for (String key : properties.getContextAttributes()) {
			// A null map, or an empty value, is treated as the attribute being absent.
			String value = (attributes == null) ? null : attributes.get(key);
			if (StringUtils.isEmpty(value)) {
				builder.mustNot("ATTRIBUTE_STRING_INDEX_MULTI", key, true); //$NON-NLS-1$
			} else {
				builder.must("ATTRIBUTE_STRING_INDEX_MULTI", SolrFieldNameHelper.makeAttributeForFilter(key, value), //$NON-NLS-1$
						true);
			}
		}
		return builder.buildQuery();
	}

	byte[] serializeFields(XliffTmSegment segment) {
		TempData data = new TempData();
		data.setSource(segment.getSource().getXliffContent());
		// The target must be set; its XLIFF content is read without a null check.
		data.setTarget(segment.getTarget().getXliffContent());
		data.setAttrs(segment.getAttributeMap());

		return SerilalizationUtils.serialize(data);
	}

	String getText(String input) {
		// The input must not be null. Lowercasing and line flattening come first, so the rules see
		// the result: "Hello.\n" becomes "hello. " and stays so under special-char correction,
		// since its last character is now a space.
		return createTextByAutoCorrectionRules(removeNewLine(input.toLowerCase()));
	}
}
