/*
 * Sets up a glossary repository and a blacklist repository on local Solr cores named "rg" and
 * "rb", loads terms into them, and checks which character ranges of one English/German segment are
 * recognized. Glossary recognition marks ranges on both sides, and blacklist recognition, run
 * against the target, marks the forbidden German word. TermHighlighter then pairs each glossary
 * source hit with its translation where that translation occurs in the target. Both providers must
 * be connected before terms are added, and they are disconnected in finally even when an assertion
 * fails. The second test feeds the highlighter hand-built hits and uses no repository.
 */
package org.brarimex.tm3.commonlayer.solr.termrecognition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.brarimex.foundation3.xliff.differences.Range;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentQuery;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.termrecognition.BlacklistRecognitionConfiguration;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionConfiguration;
import org.brarimex.tm3.api.termrecognition.GlossaryRecognitionResult;
import org.brarimex.tm3.api.termrecognition.RecognitionType;
import org.brarimex.tm3.commonlayer.BlacklistRepositoriesProvider;
import org.brarimex.tm3.commonlayer.GlossaryRepositoriesProvider;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.commonlayer.solr.termrecognition.impl.BlacklistRecognition;
import org.brarimex.tm3.commonlayer.solr.termrecognition.impl.GlossaryRecognition;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightPair;
import org.brarimex.tm3.commonlayer.util.highlight.HighlightingResult;
import org.brarimex.tm3.commonlayer.util.highlight.TermHighlighter;
import org.brarimex.tm3.solr.SolrTestBase;
import org.brarimex.tm3.solr.blacklist.model.LocalSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;
import org.junit.jupiter.api.Test;

/** Glossary and blacklist terms recognized in a segment, and source terms paired with their targets. */
class TermRecognitionTest extends SolrTestBase {

	@Test
	void recognizesGlossaryAndBlacklistTermsAndPairsThem() throws Exception {
		GlossaryRepositoriesProvider glossary = new GlossaryRepositoriesProvider(PROVIDER,
				Arrays.<ConnectionInfo>asList(new LocalSolrGlossaryConnectionInfo(create("rg", SolrServerType.LOCAL_GLOSSARY))));
		BlacklistRepositoriesProvider blacklist = new BlacklistRepositoriesProvider(PROVIDER,
				Arrays.<ConnectionInfo>asList(new LocalSolrBlacklistConnectionInfo(create("rb", SolrServerType.LOCAL_BLACKLIST))));
		// Terms can only be added and searched after connect, so both connects come before the try
		// block whose finally disconnects them.
		glossary.connect();
		blacklist.connect();
		try {
			glossary.addTerms(Arrays.asList(new Term("hard disk", EN, "Festplatte", DE), new Term("mouse", EN, "Maus", DE)), UpdateOption.APPEND);
			blacklist.addTerms(Arrays.asList(new BlacklistTerm("Harddisk", new String[] {"Festplatte"}, DE)), UpdateOption.APPEND);
			XliffTmSegment segment = new XliffTmSegment("Connect the mouse to the hard disk.", EN,
					"Schließen Sie die Maus an die Harddisk an.", DE);
			SegmentQuery query = new SegmentQuery();
			query.addValue(segment);
			query.setMaxResults(10);

			// Each result map is keyed by Range and is taken per query value, so get(0) is the
			// only segment added above.
			GlossaryRecognitionResult terms = GlossaryRecognition.newInstance().recognizeSegment(glossary.searchTerms(query),
					new GlossaryRecognitionConfiguration(false, false, false, false, RecognitionType.SUBDOCUMENT, EN, DE, true, true), query);
			// Offsets count characters: "mouse" starts at 12 with 5 characters, and "hard disk"
			// starts at 25 with 9 characters.
			assertEquals("[12+5, 25+9]", ranges(terms.getSourceResult().get(0)));
			// Only "Maus" is found in the target, at 18+4, because "Festplatte" does not occur
			// there.
			assertEquals("[18+4]", ranges(terms.getTargetResult().get(0)));

			// The location is switched to the target so the blacklist searcher looks at the German
			// text: "Harddisk" starts at character 30 and has 8 characters.
			query.setLocation(QueryMatchLocation.TARGET);
			assertEquals("[30+8]", ranges(BlacklistRecognition.newInstance().recognizeSegment(blacklist.getSearcher().searchTerms(query),
					new BlacklistRecognitionConfiguration(false, false, false, false, DE, RecognitionType.SUBDOCUMENT), query).getResult().get(0)));

			// "mouse" pairs with "Maus"; "hard disk" finds no "Festplatte" in the target
			SegmentSearchQuery hits = new SegmentSearchQuery();
			hits.setSegment(segment);
			hits.setMaxResults(10);
			HighlightingResult highlighted = new TermHighlighter().highlight(segment.getSource().getXliffContent(),
					segment.getTarget().getXliffContent(), glossary.searchSegmentTerms(hits), true, true, false, false, false, true);
			// There is one pair for each glossary source hit, so two pairs: one for "mouse" and
			// one for "hard disk".
			assertEquals(2, highlighted.getHighlightPairs().size());
			for (HighlightPair pair : highlighted.getHighlightPairs()) {
				// The source offset 12 picks the "mouse" pair, and its target "Maus" sits at 18;
				// the "hard disk" pair has no target.
				if (pair.getSource().getOffset() == 12) {
					assertEquals(18, pair.getTarget().getOffset());
				} else {
					assertNull(pair.getTarget());
				}
			}
		} finally {
			glossary.disconnect();
			blacklist.disconnect();
		}
	}

	@Test
	void substringHighlightingSkipsHitsWithoutSuggestionsAndTargetsWithoutWords() throws Exception {
		// Range(12, 5) covers "mouse" in "Connect the mouse."; the first suggestion's target "--"
		// has no word, so only "Maus" can be paired.
		SegmentTermHit mouse = new SegmentTermHit(new Range(12, 5), new Term[] { new Term("mouse", EN, "--", DE), new Term("mouse", EN, "Maus", DE) });
		// The second hit, "Connect" at 0+7, carries null suggestions, and the call must still
		// complete.
		HighlightingResult highlighted = new TermHighlighter().highlight("Connect the mouse.", "Verbinden Sie die Maus.",
				List.of(mouse, new SegmentTermHit(new Range(0, 7), null)), true, true, false, true, false, true);
		// In "Verbinden Sie die Maus." the word "Maus" starts at character 18.
		HighlightPair pair = highlighted.getHighlightPairs().stream().filter(p -> p.getSource().getOffset() == 12).findFirst().get();
		assertEquals(18, pair.getTarget().getOffset());
	}

	/**
	 * Turns each range into "offset+length" and sorts the strings in a TreeSet, so the output does
	 * not depend on map order. The sort is by string, so "12+5" comes before "25+9", and equal
	 * ranges appear once.
	 */
	private static String ranges(Map<Range, ?> result) {
		TreeSet<String> ranges = new TreeSet<>();
		result.keySet().forEach(r -> ranges.add(r.getOffset() + "+" + r.getLength()));
		return ranges.toString();
	}
}
