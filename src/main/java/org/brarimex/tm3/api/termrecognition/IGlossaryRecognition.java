/*
 * Turns glossary term search hits into positioned source and target matches, using the settings
 * and either a segment query or a text query.
 */
package org.brarimex.tm3.api.termrecognition;

import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.glossary.Term;

public interface IGlossaryRecognition {

	GlossaryRecognitionResult recognizeSegment(SegmentSearchResult<Term> searchGlossaryResult,
			GlossaryRecognitionConfiguration configuration, SegmentQuery searchQuery);

	GlossaryRecognitionResult recognizeText(SegmentSearchResult<Term> searchGlossaryResult,
			GlossaryRecognitionConfiguration configuration, TextQuery searchQuery);

}
