/*
 * Looks up glossary term hits on the source side of XLIFF segments in batches, then highlights
 * each segment's source and target text and keeps the best pairs through the given
 * BestHighlightPairFilter. Each batch's hits are handed out to that batch's segments by segment
 * id, and segments without hits still get an empty list and a result entry. The returned
 * LinkedHashMap keeps the input order, and any exception is rethrown inside a RuntimeException.
 */
package org.brarimex.tm3.transcheck.components.terminology;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.transcheck.SegmentTermHighlightResults;
import org.brarimex.tm3.commonlayer.GlossaryRepositoriesProvider;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightingResult;
import org.brarimex.tm3.commonlayer.util.highlight.TermHighlighter;

public class SegmentTermResultsUtil {

	SegmentTermResultsUtil() {

	}

	public static Map<XliffSegment, SegmentTermHighlightResults> highlightSegmentTermResults(
			List<XliffSegment> segments, int segmentBatchSize, GlossaryRepositoriesProvider glossary, boolean fuzzy,
			boolean ignorecase, boolean substringEnable, boolean terminologyHighlight,
			BestHighlightPairFilter bestHighlightPairFilter, int termMaxResults) {

		Map<XliffSegment, SegmentTermHighlightResults> results = new LinkedHashMap<>();

		Map<XliffSegment, List<SegmentTermHit>> segmentTermHitsMap = new LinkedHashMap<>();

		try {
			// segmentBatchSize must be at least 1, since 0 never advances i; for example, 10
			// segments with size 4 are queried as [0,4), [4,8) and [8,10).
			for (int i = 0, max = segments.size(); i < max; i += segmentBatchSize) {
				List<XliffSegment> batch = segments.subList(i, Math.min(i + segmentBatchSize, max));
				BatchSegmentSearchQuery query = new BatchSegmentSearchQuery();
				query.setSegments(batch);
				query.setLocation(QueryMatchLocation.SOURCE);
				query.setFuzzySearchEnabled(fuzzy);
				query.setMaxResults(termMaxResults);
				// Case differences are marked as fuzzy only when case is not ignored, and the
				// highlighter receives the same inverted flag.
				query.setMarkCaseDiffFuzzy(!ignorecase);

				List<SegmentTermHit> hits = glossary.batchSegmentTermsSearch(query);

				for (XliffSegment segment : batch) {
					String segmentId = segment.getId();
					List<SegmentTermHit> segmentHits = segmentTermHitsMap.get(segment);
					if (segmentHits == null) {
						segmentHits = new ArrayList<>();
						segmentTermHitsMap.put(segment, segmentHits);
					}

					// Matched hits are removed, so later segments in the batch scan fewer, which
					// needs the returned list to support Iterator.remove; each hit goes to the
					// first segment in the batch with its id.
					for (Iterator<SegmentTermHit> iterator = hits.iterator(); iterator.hasNext();) {
						SegmentTermHit segmentHit = iterator.next();
						if (segmentId.equals(segmentHit.getSegmentId())) {
							segmentHits.add(segmentHit);
							iterator.remove();
						}
					}
					segmentTermHitsMap.put(segment, segmentHits);
				}
			}

			TermHighlighter termHighlighter = new TermHighlighter();

			for (Map.Entry<XliffSegment, List<SegmentTermHit>> entry : segmentTermHitsMap.entrySet()) {
				XliffSegment segment = entry.getKey();
				String source = segment.getSource().getAcceptedChangesTextWithWhite();
				String target = segment.getTarget().getAcceptedChangesTextWithWhite();
				List<SegmentTermHit> segmentTermHits = entry.getValue();

				HighlightingResult highlightedResult = termHighlighter.highlight(source, target, segmentTermHits, true,
						true, !ignorecase, substringEnable, terminologyHighlight);

				SegmentTermHighlightResults middleResult = bestHighlightPairFilter.filter(segmentTermHits,
						highlightedResult);

				SegmentTermHighlightResults termHighlightedResults = results.get(segment);
				if (termHighlightedResults != null) {
					termHighlightedResults.getPairData().addAll(middleResult.getPairData());
					termHighlightedResults.getSourceData().addAll(middleResult.getSourceData());
					termHighlightedResults.getTargetData().addAll(middleResult.getTargetData());
				} else {
					results.put(segment, middleResult);
				}
			}
			return results;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

}
