/*
 * Declares spell checking over whole text with a locale or over an XLIFF segment, each returning
 * positioned hits, and over a single word, returning a misspelled flag with suggestions.
 */
package org.brarimex.tm3.api.spellcheck;

import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmException;

public interface ISpellChecker {
	List<SegmentSuggestionHit> getSegmentSuggestions(String value, Locale locale) throws TmException;

	List<SegmentSuggestionHit> getSegmentSuggestionsWithoutPostProcessing(String value, Locale locale)
			throws TmException;

	List<SegmentSuggestionHit> getSegmentSuggestions(XliffSegment xliffSegment) throws TmException;

	SuggestionInfo getSuggestions(String word, Locale locale) throws TmException;
}
