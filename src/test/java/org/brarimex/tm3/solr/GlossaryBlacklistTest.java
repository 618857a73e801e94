/*
 * Tests glossary and blacklist repositories through the connector API. Each test makes its own
 * repository under the shared temp folder with create(), connects, and disconnects in a finally
 * block. The main glossary test builds up five terms: one added directly, then one or more from
 * each of the TBX, TXT and Wordfast readers. It then runs segment term search, concordance with
 * and without a filter, and exports through two writers. The blacklist tests import Wordfast
 * lists, find entries in target text, page past the end and reconnect, and the last test checks
 * that the dagger sign survives Wordfast formatting.
 */
package org.brarimex.tm3.solr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.blacklist.BlacklistConcordanceQuery;
import org.brarimex.tm3.api.blacklist.BlacklistField;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossarySearchFilter;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryWriter;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.blacklist.model.LocalSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.glossary.bilingual.tbx.TbxWriter;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.ConversionUtils;
import org.brarimex.tm3.solr.glossary.bilingual.wf.WfExportWriter;
import org.brarimex.tm3.solr.glossary.bilingual.wf.WfImportReader;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.importer.reader.blacklist.WfBlacklistReader;
import org.brarimex.tm3.solr.importer.reader.glossary.TbxTermReader;
import org.brarimex.tm3.solr.importer.reader.glossary.TxtTermReader;
import org.junit.jupiter.api.Test;

/** Glossary and blacklist repositories: add, import, search, concordance, export. */
class GlossaryBlacklistTest extends SolrTestBase {

	@Test
	void glossaryImportsSearchesAndExports() throws Exception {
		IGlossaryConnector g = (IGlossaryConnector) PROVIDER.getConnector(new LocalSolrGlossaryConnectionInfo(create("g", SolrServerType.LOCAL_GLOSSARY)));
		g.connect();
		try {
			assertTrue(g.getUpdater().addTerm(new Term("red car", EN, "rotes Auto", DE), UpdateOption.APPEND));
			// the TBX entry holds two German terms; the French entry has no pair
			String tbx = new String(Files.readAllBytes(Paths.get(getClass().getResource("/tbx/sample.tbx").toURI())), StandardCharsets.UTF_8);
			// The TBX import commits 2 items, which comes from the two German terms of its one
			// paired entry.
			assertEquals(2, importFile(g, new TbxTermReader(write("g.tbx", tbx))).getCommittedItems());
			// One tab-separated line gives one committed term.
			assertEquals(1, importFile(g, new TxtTermReader(write("g.txt", "mouse\tMaus\tpointer\n"), "UTF-8")).getCommittedItems());
			// This Wordfast reader reads from an in-memory stream and goes straight to the
			// connector's importer rather than through importFile.
			WfImportReader wf = new WfImportReader(new ByteArrayInputStream("keyboard\tTastatur\n".getBytes(StandardCharsets.UTF_8)), "UTF-8", false);
			assertEquals(1, g.getImporter().importTerms(wf, UpdateOption.APPEND, null).getCommittedItems());
			// The total of 5 is 1 added directly, 2 from TBX, 1 from TXT and 1 from Wordfast.
			assertEquals(5, g.getBrowser().countTerms());

			SegmentSearchQuery query = new SegmentSearchQuery();
			query.setSegment(new XliffTmSegment("The red car has a hard disk and a mouse.", EN, "", DE));
			query.setMaxResults(10);
			// Each hit becomes "offset+length target", and the list is sorted as strings so the
			// check does not depend on hit order.
			List<String> hits = g.getSearcher().searchSegmentTerms(query).stream().map(h -> h.getRange().getOffset() + "+"
					+ h.getRange().getLength() + " " + h.getSuggestions()[0].getTarget()).sorted().collect(Collectors.toList());
			// "red car" starts at 4 and is 7 long, "hard disk" at 18 with length 9, and "mouse" at
			// 34 with length 5. The string sort puts "4+" after "34+".
			assertEquals(List.of("18+9 Festplatte", "34+5 Maus", "4+7 rotes Auto"), hits);

			GlossaryConcordanceQuery concordance = new GlossaryConcordanceQuery();
			concordance.setQuery("disk");
			concordance.setMaxResults(10);
			assertEquals(2, g.getSearcher().concordanceSearch(concordance).getResults().size());
			// a filter that no term passes leaves no hit
			GlossarySearchFilter filter = new GlossarySearchFilter();
			// No term was created by a user of this name, so the filtered search must come back
			// empty.
			filter.setCreationUser("nobody");
			concordance.setFilter(filter);
			assertEquals(0, g.getSearcher().concordanceSearch(concordance).getResults().size());

			ByteArrayOutputStream tbxOut = new ByteArrayOutputStream(), wfOut = new ByteArrayOutputStream();
			// export() closes each writer, so the byte stream is complete before it is read.
			export(g, new TbxWriter(tbxOut, "UTF-8", EN));
			assertTrue(tbxOut.toString("UTF-8").contains("Festplatte"));
			export(g, new WfExportWriter(wfOut, "UTF-8"));
			assertTrue(wfOut.toString("UTF-8").contains("keyboard\tTastatur"));
		} finally {
			g.disconnect();
		}
	}

	@Test
	void caseMatchBehindATagWithEquivTextReadsTheHitItself() throws Exception {
		IGlossaryConnector g = (IGlossaryConnector) PROVIDER.getConnector(new LocalSolrGlossaryConnectionInfo(create("gc", SolrServerType.LOCAL_GLOSSARY)));
		g.connect();
		try {
			assertTrue(g.getUpdater().addTerm(new Term("Red car", EN, "rotes Auto", DE), UpdateOption.APPEND));
			SegmentSearchQuery query = new SegmentSearchQuery();
			query.setSegment(new XliffTmSegment("<ph id=\"1\" equiv-text=\"[1]\"/>Red car.", EN, "", DE));
			query.setMaxResults(10);
			// The segment begins with a placeholder tag. With equiv-range fixing and case matching
			// both on, the expected offset is 0 and the hit must report a case match for "Red
			// car".
			query.setFixEquivRanges(true);
			query.setCaseMatch(true);
			List<SegmentTermHit> hits = g.getSearcher().searchSegmentTerms(query);
			assertEquals(1, hits.size());
			assertEquals(0, hits.get(0).getRange().getOffset());
			assertEquals(Boolean.TRUE, hits.get(0).getSuggestions()[0].getCaseMatch());
		} finally {
			g.disconnect();
		}
	}

	@Test
	void blacklistImportsAndFindsTermsInTarget() throws Exception {
		IBlacklistConnector b = (IBlacklistConnector) PROVIDER.getConnector(new LocalSolrBlacklistConnectionInfo(create("b", SolrServerType.LOCAL_BLACKLIST)));
		b.connect();
		try {
			// The leading BOM must not become part of the first entry. Each line gives a
			// blacklisted word followed by its suggestions, so 3 lines commit 3 items, including
			// "Schrott", which has none.
			assertEquals(3, importFile(b, new WfBlacklistReader(write("b.txt", "\uFEFFKarre\tAuto\tWagen\nSchrott\nKiste\tWagen\tAuto\n"), "UTF-8")).getCommittedItems());
			SegmentSearchQuery query = new SegmentSearchQuery();
			query.setSegment(new XliffTmSegment("The old car.", EN, "Die alte Karre ist Schrott, die Kiste auch.", DE));
			// Only the target text is searched, so the English source is ignored.
			query.setLocation(QueryMatchLocation.TARGET);
			query.setMaxResults(10);
			List<SegmentBlacklistTermHit> hits = b.getSearcher().searchSegmentTerms(query);
			// Hits are sorted by offset because the search order is not relied on.
			hits.sort((x, y) -> x.getRange().getOffset() - y.getRange().getOffset());
			assertEquals(3, hits.size());
			// In "Die alte Karre ist Schrott, die Kiste auch." Karre starts at 9 and Schrott at
			// 19.
			assertEquals(9, hits.get(0).getRange().getOffset());
			// Suggestions come back in the column order of the imported line. The Kiste line lists
			// them the other way round, and that order is kept too.
			assertArrayEquals(new String[] {"Auto", "Wagen"}, hits.get(0).getSuggestions()[0].getSuggestions());
			assertEquals(19, hits.get(1).getRange().getOffset());
			assertArrayEquals(new String[] {"Wagen", "Auto"}, hits.get(2).getSuggestions()[0].getSuggestions());
		} finally {
			b.disconnect();
		}
	}

	@Test
	void blacklistPagesPastTheEndAndReconnectsAfterDisconnect() throws Exception {
		IBlacklistConnector b = (IBlacklistConnector) PROVIDER.getConnector(new LocalSolrBlacklistConnectionInfo(create("b2", SolrServerType.LOCAL_BLACKLIST)));
		b.connect();
		try {
			assertEquals(2, importFile(b, new WfBlacklistReader(write("b2.txt", "\uFEFFKarre\tAuto\nSchrott\n"), "UTF-8")).getCommittedItems());
			BlacklistConcordanceQuery query = new BlacklistConcordanceQuery();
			// Offset 10 is past both stored terms. The page is empty but still reports the total
			// of 2 and echoes the requested offset.
			query.setOffset(10);
			query.setMaxResults(10);
			Page<BlacklistTerm> page = b.getBrowser().browseTerms(BlacklistField.TEXT, true, query);
			assertEquals(0, page.getResults().size());
			assertEquals(2, page.getTotalResults());
			assertEquals(10, page.getOffset());

			b.disconnect();
			// After disconnect and reconnect the same connector sees the stored terms again. The
			// finally block then disconnects it a second time.
			b.reconnect();
			assertEquals(2, b.getBrowser().countTerms());
		} finally {
			b.disconnect();
		}
	}

	@Test
	void wordfastLinesKeepTheDaggerSign() {
		// U+2020 at the end of both sides must be kept by the glossary Wordfast line builder,
		// which also appends a tab after the target.
		Term note = new Term("see note\u2020", EN, "siehe Anmerkung\u2020", DE);
		assertTrue(ConversionUtils.buildWfLine(note).startsWith("see note\u2020\tsiehe Anmerkung\u2020\t"));
		// This is the blacklist's own WfExportWriter, a different class from the glossary writer
		// imported above, and its normalize leaves the dagger in place.
		assertEquals("Karre\u2020", org.brarimex.tm3.solr.blacklist.wf.WfExportWriter.normalize("Karre\u2020"));
	}

	/**
	 * Asserts that all five glossary terms are exported, then closes the writer so its output is
	 * flushed before the caller reads it.
	 */
	private static void export(IGlossaryConnector g, IGlossaryWriter writer) throws Exception {
		assertEquals(5, g.getExporter().exportTerms(writer, null).getCommittedItems());
		writer.close();
	}
}
