/*
 * Drives a local TM connector through leverage, concordance, sub-segment search, browsing,
 * overwrite and removal, and also inspects the raw stored Solr documents. The first test adds two
 * units as session user "anna" and checks scores: 100 for an exact match, the case penalty for a
 * case-only difference, and a fuzzy range. It then checks that stored fields written by the update
 * chain survive an overwrite: user, workgroup, locale, history and creation date. score() runs a
 * TM query and reads the first hit's score. stored() bypasses the connector and reads documents
 * straight from the Solr collection.
 */
package org.brarimex.tm3.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmUpdateRequest;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.tm.LocalSolrTmConnector;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.junit.jupiter.api.Test;

/** A local TM used the way the program does it: leverage, concordance, sub-segments, browse, update, remove. */
class LocalSolrTmTest extends SolrTestBase {

	@Test
	void searchesBrowsesUpdatesAndRemovesUnits() throws Exception {
		LocalSolrTmConnectionInfo info = new LocalSolrTmConnectionInfo(create("test.tm", SolrServerType.LOCAL_TM));
		// The session user set here is later expected as both the creation user and the
		// modification user.
		info.setSessionUser("anna");
		LocalSolrTmConnector tm = (LocalSolrTmConnector) PROVIDER.getConnector(info);
		tm.connect();
		try {
			// ( ) | ^ and tags come back as added, not in the stored formatted form
			String open = "\u00d6ffnen Sie die Datei (<ph id=\"1\"/>) | ^.";
			XliffTmSegment car = new XliffTmSegment("The red car is fast.", EN, "Das rote Auto ist schnell.", DE);
			Map<String, String> attributes = new HashMap<>();
			attributes.put("client", "ACME");
			// Only the car unit gets attributes, so the other unit's attribute lookup later
			// returns null.
			car.setAttributeMap(attributes);
			assertEquals(2, tm.getUpdater().updateSegments(Arrays.<XliffSegment>asList(car,
					new XliffTmSegment("Open the file.", EN, open, DE)), UpdateOption.APPEND).getCommittedItems());

			assertEquals(100, score(tm, "The red car is fast.", null));
			PenalizerConfiguration penalties = new PenalizerConfiguration();
			penalties.setCaseValue(7);
			// The sources differ only in the case of the first letter, so the score is 100 minus
			// the case penalty of 7, giving 93.
			assertEquals(93, score(tm, "the red car is fast.", penalties));
			int fuzzy = score(tm, "The red car is slow.", null);
			// The lower bound matches the fuzzy threshold of 50 set in score().
			assertTrue(fuzzy >= 50 && fuzzy < 100, "fuzzy score " + fuzzy);

			TmConcordanceQuery concordance = new TmConcordanceQuery();
			concordance.setQuery("file");
			concordance.setLocation(QueryMatchLocation.SOURCE);
			concordance.setMaxResults(10);
			Page<XliffTmSegment> page = tm.getSearcher().concordanceSearch(concordance);
			assertEquals(1, page.getTotalResults());
			assertEquals(open, page.getResults().get(0).getTarget().getXliffContent());

			SegmentSearchQuery sub = new SegmentSearchQuery();
			sub.setSegment(new XliffTmSegment("Please open the file now.", EN, "", DE));
			sub.setMaxResults(10);
			List<SubSegmentHit> hits = tm.getSearcher().subSegmentSearch(sub);
			assertEquals(1, hits.size());
			// The hit "open the file" follows "Please ", which is 7 characters long.
			assertEquals(7, hits.get(0).getRange().getOffset());
			assertEquals(open, hits.get(0).getSuggestions()[0].getTarget().getXliffContent());

			// the update chain's plugins: user info, history, additional fields
			assertEquals(2, tm.getBrowser().countSegments());
			// The id read here is reused after the overwrite to prove that the same document was
			// updated.
			SolrDocument stored = stored(tm, "The red car is fast.");
			String id = (String) stored.getFieldValue("_id_");
			assertEquals("anna", stored.getFieldValue("CREATION_USER_STRING"));
			assertEquals("###", stored.getFieldValue("WORKGROUP_STRING"));
			assertEquals("en-US", stored.getFieldValue("SL_INTERNAL"));
			// One history entry after the first add; the overwrite below makes it two.
			assertEquals(1, stored.getFieldValues("_history_").size());
			assertEquals(attributes, tm.getBrowser().findAttributesBySegmentId(id));
			assertNull(tm.getBrowser().findAttributesBySegmentId((String) stored(tm, "Open the file.").getFieldValue("_id_")));
			assertEquals("anna", tm.getBrowser().findSegmentById(id).getModificationUser());

			XliffTmSegment changed = new XliffTmSegment("The red car is fast.", EN, "Das rote Auto ist (sehr) schnell.", DE);
			assertTrue(tm.getUpdater().updateSegment(changed, UpdateOption.OVERWRITE));
			SolrDocument updated = stored(tm, "The red car is fast.");
			assertEquals(id, updated.getFieldValue("_id_"));
			assertEquals("Das rote Auto ist (sehr) schnell.", tm.getBrowser().findSegmentById(id).getTarget().getXliffContent());
			assertEquals(2, updated.getFieldValues("_history_").size());
			// An overwrite keeps the original creation date.
			assertEquals(stored.getFieldValue("CREATION_DATE_LONG"), updated.getFieldValue("CREATION_DATE_LONG"));

			assertTrue(tm.getUpdater().removeSegment(changed));
			assertEquals(1, tm.getBrowser().countSegments());
		} finally {
			tm.disconnect();
		}
	}

	@Test
	void keepNewerStoresAUnitRepeatedInOneBatchOnce() throws Exception {
		LocalSolrTmConnector tm = (LocalSolrTmConnector) PROVIDER.getConnector(new LocalSolrTmConnectionInfo(create("keep.tm", SolrServerType.LOCAL_TM)));
		tm.connect();
		try {
			XliffTmSegment unit = new XliffTmSegment("Close the door.", EN, "Schlie\u00dfen Sie die T\u00fcr.", DE);
			// The same unit appears twice in one batch with OVERWRITE, and the final flag set to
			// true, yet only one unit must be stored.
			tm.getUpdater().updateSegments(new TmUpdateRequest(Arrays.<XliffSegment>asList(unit, unit), UpdateOption.OVERWRITE, EN, DE, true));
			assertEquals(1, tm.getBrowser().countSegments());
		} finally {
			tm.disconnect();
		}
	}

	/**
	 * Uses a fuzzy threshold of 50 with evaluation on. penalties may be null. get(0) throws if the
	 * query finds nothing.
	 */
	private static int score(ITmConnector tm, String source, PenalizerConfiguration penalties) throws Exception {
		TmQuery query = new TmQuery(new XliffTmSegment(source, EN, "", DE));
		query.setFuzzyThreshold(50);
		query.setEvaluation(true);
		query.setPenalizerConfig(penalties);
		return tm.getSearcher().search(query).get(0).getTarget().getScore().getValue();
	}

	/**
	 * Fetches every document with all fields and picks the one whose stored en-US source equals
	 * the given text. get() throws if none matches.
	 */
	private static SolrDocument stored(LocalSolrTmConnector tm, String source) throws Exception {
		return tm.getClient().client().query(tm.getAdapter().getCollection(), new SolrQuery("*:*").setFields("*")).getResults()
				.stream().filter(d -> source.equals(d.getFieldValue("SOURCE_en-US_STRING_STORE_SORT"))).findFirst().get();
	}
}
