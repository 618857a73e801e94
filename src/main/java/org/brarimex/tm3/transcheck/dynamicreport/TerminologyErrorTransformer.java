/*
 * Turns one terminology SegmentError into a map of strings, numbers, booleans, lists and nested
 * maps keyed by TerminologyReportConstants. The public transform hands the highlights to the list
 * overload, which builds one map per source/target pair. Each side goes through the
 * TermHighlightData overload, which calls the Term[], attribute-list and match-type overloads.
 * Every pair takes its id from the _errorId counter, which lives on the instance and is never
 * reset, so ids keep rising across all segments passed to the same transformer.
 */
package org.brarimex.tm3.transcheck.dynamicreport;

import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.COMMENT;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.HIGHLIGHTS;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.ID;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.LENGTH;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.MATCH_TYPE;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.OFFSET;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.SOURCE_ATTRIBUTES;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.SOURCE_HIGHLIGHT;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.SOURCE_TERM;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.SYNONYMS_EXIST;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.TARGET_ATTRIBUTES;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.TARGET_HIGHLIGHT;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.TARGET_TERM;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.TERMINOLOGY_NAME;
import static org.brarimex.tm3.transcheck.dynamicreport.TerminologyReportConstants.TERMS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;
import org.brarimex.tm3.api.transcheck.TermHighlightData;
import org.brarimex.tm3.api.transcheck.TermHighlightPairData;

public class TerminologyErrorTransformer implements ErrorTransformer {

	/**
	 * Report spellings of the four HighlightedTermType values that transform(HighlightedTermType)
	 * accepts.
	 */
	private static final String EXACT_STRING = "exactMatch";

	private static final String EXACT_NO_MATCH_STRING = "exactNoMatch";

	private static final String FUZZY_STRING = "fuzzyMatch";

	private static final String FUZZY_NO_MATCH_STRING = "fuzzyNoMatch";

	/**
	 * Last id handed out; starts at 0 and grows by one per highlight pair for the lifetime of this
	 * object.
	 */
	private long _errorId;

	@Override
	public Map<String, Object> transform(SegmentError singleSegmentErrors) {

		Map<String, Object> transformedSingleSegmentErrors = new HashMap<>();

		SegmentError.Highlights highlights = singleSegmentErrors.getHighlights();

		// With no highlights or no term highlights, the HIGHLIGHTS key is left out entirely rather
		// than mapped to an empty list.
		if (highlights != null && highlights.getTermHighlights() != null) {
			List<Object> transformedHighlights = transform(highlights);
			transformedSingleSegmentErrors.put(HIGHLIGHTS, transformedHighlights);
		}

		// COMMENT is set in every case, holding the raw error comment after XML entity encoding.
		transformedSingleSegmentErrors.put(COMMENT, XmlUtils.encodeXmlEntities(singleSegmentErrors.getErrorComment()));

		return transformedSingleSegmentErrors;
	}

	private String getNextErrorId() {
		// Pre-increment, so the first call returns "1", the next "2", and so on.
		return String.valueOf(++_errorId);
	}

	private String transform(HighlightedTermType matchType) {

		String transformedMatchType;

		// Switching on a null enum throws NullPointerException before any case is tried.
		switch (matchType) {

		case EXACT:
			transformedMatchType = EXACT_STRING;
			break;
		case EXACT_NO_MATCH:
			transformedMatchType = EXACT_NO_MATCH_STRING;
			break;
		case FUZZY_NO_MATCH:
			transformedMatchType = FUZZY_NO_MATCH_STRING;
			break;
		case FUZZY:
			transformedMatchType = FUZZY_STRING;
			break;
		// Reached only for enum constants other than the four listed above.
		default:
			throw new IllegalArgumentException(String.format("%s isn't supported error match type", matchType.name()));
		}

		return transformedMatchType;
	}

	private Map<String, Object> transform(List<TermAttribute> attributes) {

		Map<String, Object> transformedAttributes = new HashMap<>();

		// Entries with a null or empty type or value are skipped; if two attributes share a type,
		// the later value replaces the earlier one.
		for (TermAttribute attribute : attributes) {
			String type = attribute.getType();
			String value = attribute.getValue();
			if (StringUtils.isNotEmpty(type) && StringUtils.isNotEmpty(value)) {
				transformedAttributes.put(type, value);
			}
		}

		return transformedAttributes;
	}

	private List<Object> transform(SegmentError.Highlights highlights) {

		List<Object> transformedHighlights = new ArrayList<>();

		SegmentTermHighlightResults termHighlights = highlights.getTermHighlights();

		List<TermHighlightPairData> pairs = termHighlights.getPairData();

		// Pairs are handled in list order, so ids follow that order; an empty pair list yields an
		// empty HIGHLIGHTS list.
		for (TermHighlightPairData pair : pairs) {

			Map<String, Object> highlightMatchPair = new HashMap<>();

			highlightMatchPair.put(ID, getNextErrorId());

			TermHighlightData sourceHighlightData = pair.getSourceData();

			Map<String, Object> source = transform(sourceHighlightData);
			highlightMatchPair.put(SOURCE_HIGHLIGHT, source);

			TermHighlightData targetHighlightData = pair.getTargetData();
			// A pair may lack a target side; then TARGET_HIGHLIGHT is absent while
			// SOURCE_HIGHLIGHT is still written.
			if (targetHighlightData != null) {
				Map<String, Object> target = transform(targetHighlightData);
				highlightMatchPair.put(TARGET_HIGHLIGHT, target);
			}

			transformedHighlights.add(highlightMatchPair);
		}

		return transformedHighlights;
	}

	private List<Object> transform(Term[] terms) {

		List<Object> transformedTerms = new ArrayList<>();

		for (Term term : terms) {

			Map<String, Object> transformedTerm = new HashMap<>();

			transformedTerm.put(SOURCE_TERM, term.getSource());
			transformedTerm.put(TARGET_TERM, term.getTarget());

			List<TermAttribute> sourceAttributes = term.getSourceAttributes();

			// Attribute maps are added only for non-empty lists, so a missing SOURCE_ATTRIBUTES or
			// TARGET_ATTRIBUTES key means the term has no attributes on that side.
			if (CollectionUtils.isNotEmpty(sourceAttributes)) {
				transformedTerm.put(SOURCE_ATTRIBUTES, transform(sourceAttributes));
			}

			List<TermAttribute> targetAttributes = term.getTargetAttributes();

			if (CollectionUtils.isNotEmpty(targetAttributes)) {
				transformedTerm.put(TARGET_ATTRIBUTES, transform(targetAttributes));
			}

			transformedTerm.put(TERMINOLOGY_NAME, term.getGlossaryName());

			transformedTerms.add(transformedTerm);
		}

		return transformedTerms;
	}

	private Map<String, Object> transform(TermHighlightData termData) {

		Map<String, Object> transformedHighlight = new HashMap<>();

		HitPosition position = termData.getPosition();
		int offset = position.getOffset();
		int length = position.getLength();

		Term[] terms = termData.getTerms();
		HighlightedTermType matchType = termData.getType();

		// Offset and length are copied straight from the hit position, with no shift or check
		// here.
		transformedHighlight.put(LENGTH, length);
		transformedHighlight.put(OFFSET, offset);

		// True only when the hit carries more than one term: 2 terms give true, 1 gives false;
		// TERMS below still lists all of them.
		transformedHighlight.put(SYNONYMS_EXIST, terms.length > 1);
		transformedHighlight.put(MATCH_TYPE, transform(matchType));

		transformedHighlight.put(TERMS, transform(terms));

		return transformedHighlight;
	}

}
