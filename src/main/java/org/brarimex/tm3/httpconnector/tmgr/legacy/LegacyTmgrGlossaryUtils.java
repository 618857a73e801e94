package org.brarimex.tm3.httpconnector.tmgr.legacy;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.util.XliffHelper;

/**
 * A helper class for the {@link LegacyTmgrGlossaryHttpConnector}.
 */
public class LegacyTmgrGlossaryUtils {

	/**
	 * Assert a csv line is valid
	 *
	 * @param fields
	 *            the content as a string array
	 * @throws TmParseException
	 *             if: contains fewer than 7 fields, or the sixth or the
	 *             seventh field is blank.
	 */
	public static void assertCsvLineFields(String[] fields) throws TmParseException {
		// fields[5] and fields[6] are zero-based, so they are the sixth and seventh fields. They
		// use the same messages as the source and target checks in assertTerm.
		if (fields.length < 7) {
			throw new TmParseException(Messages.getString("LegacyTmgrGlossaryUtils.9")); //$NON-NLS-1$
		} else if (StringUtils.isBlank(fields[5])) {
			throw new TmParseException(Messages.getString("LegacyTmgrGlossaryUtils.2")); //$NON-NLS-1$
		} else if (StringUtils.isBlank(fields[6])) {
			throw new TmParseException(String.format(Messages.getString("LegacyTmgrGlossaryUtils.3"), fields[5])); //$NON-NLS-1$
		}
	}

	/**
	 * Asserts a {@link BlacklistTerm} is not invalid (null or empty text).
	 *
	 * @param term
	 *            source term to check
	 * @throws TmParseException
	 *             if validation fails
	 */
	public static void assertTerm(BlacklistTerm term) throws TmParseException {
		if (term == null) {
			throw new TmParseException(Messages.getString("LegacyTmgrGlossaryUtils.10")); //$NON-NLS-1$
		}
		String text = term.getText();
		// isEmpty, not isBlank, so whitespace-only text passes.
		if (StringUtils.isEmpty(text)) {
			throw new TmParseException(Messages.getString("LegacyTmgrGlossaryUtils.11")); //$NON-NLS-1$
		}
	}

	/**
	 * Asserts a {@link Term} is not invalid.
	 *
	 * @param term
	 *            source terms to check
	 * @param sourceOnly
	 *            flag stating that only the source is validated.
	 * @throws TmParseException
	 *             if: term is null, or source is empty, or target is empty
	 *             and 'sourceOnly' flag is set to false.
	 */
	public static void assertTerm(Term term, boolean sourceOnly) throws TmParseException {
		if (term == null) {
			throw new TmParseException(Messages.getString("LegacyTmgrGlossaryUtils.1")); //$NON-NLS-1$
		}

		String source = term.getSource();
		// isEmpty, unlike the isBlank CSV check, so a source made only of whitespace is accepted.
		if (StringUtils.isEmpty(source)) {
			throw new TmParseException(Messages.getString("LegacyTmgrGlossaryUtils.2")); //$NON-NLS-1$
		}

		if (sourceOnly) {
			return;
		}

		if (StringUtils.isEmpty(term.getTarget())) {
			throw new TmParseException(String.format(Messages.getString("LegacyTmgrGlossaryUtils.3"), source)); //$NON-NLS-1$
		}
	}

	/**
	 * A null map and an empty map count as equal. Otherwise Map.equals decides, so a non-empty map
	 * never equals null or an empty map.
	 */
	public static boolean equalMetadata(Map<GlossaryField, String> metadata,
			Map<GlossaryField, String> matchedMetadata) {
		if (metadata == null || metadata.size() == 0) {
			return (matchedMetadata == null || matchedMetadata.size() == 0);
		}
		return metadata.equals(matchedMetadata);
	}

	/*
	 * Adjust offsets of the terms, this must be done here, since white spaces
	 * are significant and mess with the X-Text-Equivalent attributes in the
	 * original text.
	 */
	public static void textWithWhiteToCleanRange(List<SegmentTermHit> matches, List<Range> equivTextRanges) {
		// Ranges are changed in place, and short matches are removed, so the matches list must be
		// mutable. If either list is empty, nothing changes.
		if (equivTextRanges.size() > 0 && matches.size() > 0) {
			Range mRange;
			int size = matches.size();
			for (int i = 0; i < size; i++) {
				// The Range object itself is adjusted, so the hit keeps the new offsets.
				mRange = matches.get(i).getRange();

				XliffHelper.textWithWhiteToCleanRange(mRange, equivTextRanges);

				// updated offset may send the segment length to zero or
				// negative, meaning
				// that this match is completely within a range of equivalent
				// text to white,
				// those matches can be dropped from the result set

				if (mRange.getLength() <= 0) {
					// trash it and keep the loop termination condition
					// consistent with
					// the persisting matches
					matches.remove(i);
					--size; // because matches being trimmed, adjust size
					--i; // current index points to the next match, making it
							// go ahead of the incrementor results in skipping a
							// match
				}
			}
		}
	}

}
