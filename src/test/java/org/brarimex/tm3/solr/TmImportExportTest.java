/*
 * Imports TMX, XMX and Wordfast files through the import engine and checks committed counts,
 * per-unit error messages and fatal errors. The TM is then exported as TMX and the exported text
 * is searched for each expected segment. The shared HEADER supplies the root attributes, header
 * and opening body tag, and tu() builds an en-US/de-DE unit. The second test covers a unit with
 * its variants in reverse order, a non-numeric usage count and a reversed unit with a blank
 * source.
 */
package org.brarimex.tm3.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.importer.model.ImportResult;
import org.brarimex.tm3.solr.importer.reader.tm.TmxReader;
import org.brarimex.tm3.solr.importer.reader.tm.WfReader;
import org.brarimex.tm3.solr.importer.reader.tm.XmxReader;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.tmimportexport.TmxExporter;
import org.junit.jupiter.api.Test;

/** TMX, XMX and Wordfast files go into a TM through the import engine; the TM goes out as TMX. */
class TmImportExportTest extends SolrTestBase {

	/**
	 * Starts with the version attribute so that "<tmx" + HEADER opens the root element. XMX reuses
	 * it by replacing "1.4" with "1.0".
	 */
	private static final String HEADER = " version=\"1.4\"><header srclang=\"en-US\" creationtool=\"t\" creationtoolversion=\"1\""
			+ " segtype=\"sentence\" o-tmf=\"t\" adminlang=\"en-US\" datatype=\"plaintext\"/><body>";

	@Test
	void importsTmxXmxAndWordfastAndExportsTmx() throws Exception {
		ITmConnector tm = (ITmConnector) PROVIDER.getConnector(new LocalSolrTmConnectionInfo(create("import.tm", SolrServerType.LOCAL_TM)));
		tm.connect();
		try {
			// the unit with one variant is reported and skipped, the others are imported
			ImportResult tmx = importFile(tm, new TmxReader(write("a.tmx", "<tmx" + HEADER
					+ tu("Good morning.", "Guten Morgen.") + "<tu><tuv xml:lang=\"en-US\"><seg>Only one side.</seg></tuv></tu>"
					+ tu("Thank you.", "Danke.") + "</body></tmx>")));
			assertEquals(2, tmx.getCommittedItems());
			assertEquals(1, tmx.getErrorMessages().size());
			assertTrue(tmx.getErrorMessages().get(0).contains("Translation unit 2 must have exactly two variants."));
			assertTrue(tmx.getErrorMessages().get(0).contains("Only one side."));
			assertFalse(tmx.isFatalError());
			// A missing file gives an error whose message names the file.
			assertTrue(importFile(tm, new TmxReader(dir.resolve("none.tmx").toString())).getError().getMessage().contains("none.tmx"));

			ImportResult xmx = importFile(tm, new XmxReader(write("b.xmx", "<!DOCTYPE xmx SYSTEM \"xmx10.dtd\"><xmx"
					+ HEADER.replace("1.4", "1.0") + tu("Good night.", "Gute Nacht.") + "</body></xmx>")));
			assertEquals(1, xmx.getCommittedItems());
			// A BOM-prefixed header line whose fields start with %, followed by one data line, Dog
			// to Hund, which commits 1 with no error.
			ImportResult wf = importFile(tm, new WfReader(write("c.txt", "\uFEFF%20200101~120000\t%User ID,JD,JD JD\t%TU=00000001"
					+ "\t%EN-US\t%Wordfast TM v.5.60a/00\t%DE-DE\t%---7913790920061113\n20200101~120000\tJD\t0\tEN-US\tDog\tDE-DE\tHund\n")));
			assertEquals(1, wf.getCommittedItems());
			assertNull(wf.getError());
			// The total of 4 is 2 from TMX, 1 from XMX and 1 from Wordfast.
			assertEquals(4, tm.getBrowser().countSegments());

			String out = dir.resolve("out.tmx").toString();
			assertEquals(4, new TmxExporter().exportTmx(tm, out).getCommittedItems());
			String exported = new String(Files.readAllBytes(Paths.get(out)), StandardCharsets.UTF_8);
			for (String target : new String[] {"Guten Morgen.", "Danke.", "Gute Nacht.", "Hund"}) {
				assertTrue(exported.contains("<seg>" + target + "</seg>"), target);
			}
		} finally {
			tm.disconnect();
		}
	}

	@Test
	void importsFlippedUnitsAndSkipsOnlyAUnitWithABadUsageCount() throws Exception {
		ITmConnector tm = (ITmConnector) PROVIDER.getConnector(new LocalSolrTmConnectionInfo(create("flip.tm", SolrServerType.LOCAL_TM)));
		tm.connect();
		try {
			// The first unit lists de-DE before en-US, and the Cat unit has a non-numeric
			// usagecount. Only the Cat unit is rejected, so 2 are committed with 1 error.
			ImportResult tmx = importFile(tm, new TmxReader(write("flip.tmx", "<tmx" + HEADER
					+ "<tu><tuv xml:lang=\"de-DE\"><seg>Hund</seg></tuv><tuv xml:lang=\"en-US\"><seg>Dog</seg></tuv></tu>"
					+ tu("Cat", "Katze").replace("<tu>", "<tu usagecount=\"many\">") + tu("Bird", "Vogel") + "</body></tmx>")));
			assertFalse(tmx.isFatalError());
			assertEquals(2, tmx.getCommittedItems());
			assertEquals(1, tmx.getErrorMessages().size());
			// a reversed unit whose real source, the second variant, is blank is reported, not stored
			ImportResult blank = importFile(tm, new TmxReader(write("flip-blank.tmx", "<tmx" + HEADER
					+ "<tu><tuv xml:lang=\"de-DE\"><seg>Maus</seg></tuv><tuv xml:lang=\"en-US\"><seg> </seg></tuv></tu></body></tmx>")));
			assertEquals(0, blank.getCommittedItems());
			assertEquals(1, blank.getErrorMessages().size());

			String out = dir.resolve("flip-out.tmx").toString();
			new TmxExporter().exportTmx(tm, out);
			String exported = new String(Files.readAllBytes(Paths.get(out)), StandardCharsets.UTF_8);
			// Dog and Hund in the export show that the reversed unit was stored.
			for (String text : new String[] {"Dog", "Hund", "Bird", "Vogel"}) {
				assertTrue(exported.contains("<seg>" + text + "</seg>"), text);
			}
		} finally {
			tm.disconnect();
		}
	}

	/**
	 * Always puts the en-US variant first, matching the header's srclang.
	 */
	private static String tu(String source, String target) {
		return "<tu><tuv xml:lang=\"en-US\"><seg>" + source + "</seg></tuv><tuv xml:lang=\"de-DE\"><seg>" + target + "</seg></tuv></tu>";
	}
}
