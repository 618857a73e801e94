/*
 * Turns blacklist search hits into positioned matches, using the recognition settings and either a
 * segment query or a plain text query. The two methods differ only in the query type.
 */
package org.brarimex.tm3.api.termrecognition;

import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchResult;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;

public interface IBlacklistRecognition {

	BlacklistRecognitionResult recognizeSegment(SegmentSearchResult<BlacklistTerm> searchBlacklistResult,
			BlacklistRecognitionConfiguration configuration, SegmentQuery searchQuery);

	BlacklistRecognitionResult recognizeText(SegmentSearchResult<BlacklistTerm> searchBlacklistResult,
			BlacklistRecognitionConfiguration configuration, TextQuery searchQuery);

}
