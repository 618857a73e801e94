/*
 * Exercises the local repository manager: version update, inverted copy, delete, raw core copy,
 * and reopening the data from a second embedded Solr client. A TM with two units is written first
 * and the connector is disconnected before the manager works on its folder. The second test runs
 * the repetition cache and a temporary TM both in RAM and on disk, checking that only the on-disk
 * TM leaves index files. It ends with a temporary glossary that needs only its locales.
 */
package org.brarimex.tm3.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation3.solr.IEmbeddedSolrClient;
import org.brarimex.foundation3.solr.impl.SolrClientFactory;
import org.brarimex.foundation3.solr.model.EmbeddedConfiguration;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.leverager.repetition.impl.RepetitionServiceImpl;
import org.brarimex.tm3.solr.glossary.info.TempSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.junit.jupiter.api.Test;

/** Copy, delete and reopen of repositories; the temporary TMs and glossary the analyzer uses. */
class RepositoryManagerTest extends SolrTestBase {

	@Test
	void copiesInvertedDeletesAndReopensAfterRestart() throws Exception {
		String url = create("c.tm", SolrServerType.LOCAL_TM);
		ITmConnector tm = (ITmConnector) PROVIDER.getConnector(new LocalSolrTmConnectionInfo(url));
		tm.connect();
		tm.getUpdater().updateSegments(Arrays.<XliffSegment>asList(new XliffTmSegment("One.", EN, "Eins.", DE),
				new XliffTmSegment("Two.", EN, "Zwei.", DE)), UpdateOption.APPEND);
		// The connector is disconnected before the manager copies and counts this folder.
		tm.disconnect();

		LocalSolrRepositoryManager manager = SOLR.createLocalRepositoryManager();
		// a repository already at the current version is left as it is
		manager.updateRepositoryToLatestVersion(url, null);
		String copy = "file://" + dir.resolve("copy.tm");
		// Passing true yields a copy with source and target swapped. The next lines check this
		// through the DE source locale and a German-to-English lookup.
		assertEquals(2, manager.copy(new LocalSolrTmConnectionInfo(url), "copy", copy, true, null).getCommittedItems());
		ITmConnector inverted = (ITmConnector) PROVIDER.getConnector(new LocalSolrTmConnectionInfo(copy));
		inverted.connect();
		assertEquals(DE, inverted.getServerInfo().getSourceLocale());
		assertEquals("One.", inverted.getSearcher().search(new TmQuery(new XliffTmSegment("Eins.", DE, "", EN))).get(0)
				.getTarget().getXliffContent());
		inverted.disconnect();
		manager.deleteByDirectory(copy);
		// Deleting by directory must remove both the repository registration and the folder on
		// disk.
		assertFalse(manager.isRepository(copy) || Files.exists(dir.resolve("copy.tm")));

		// Copying the raw core folder gives a working repository with both units.
		assertTrue(new CoresRepositoryManager().copyCores(dir.resolve("c.tm").toString(), dir.resolve("c2.tm").toString()));
		assertEquals(2, manager.countByDirectory("file://" + dir.resolve("c2.tm")));
		// a second embedded container, as after a restart, opens what the first one wrote
		IEmbeddedSolrClient restarted = new SolrClientFactory().createEmbedded(new EmbeddedConfiguration(getClass().getClassLoader(), "config"));
		try {
			assertEquals(2, new LocalSolrRepositoryManager(restarted).countByDirectory(url));
		} finally {
			restarted.close();
		}
	}

	@Test
	void temporaryRepositories() throws Exception {
		for (boolean inRam : new boolean[] {true, false}) {
			// the repetition cache as the analyzer's leverager keeps it
			RepetitionServiceImpl repetitions = new RepetitionServiceImpl(EN, DE, new BaseConfiguration(), false, inRam, 100);
			assertNull(repetitions.getRepetitionInfo(new XliffTmSegment("Save the file.", EN, "", DE)));
			repetitions.add(new XliffTmSegment("Save the file.", EN, "", DE),
					new XliffTmSegment("Save the file.", EN, "Speichern Sie die Datei.", DE), false, "a.txlf", "1");
			assertEquals("Speichern Sie die Datei.", repetitions.getRepetitionInfo(new XliffTmSegment("Save the file.", EN, "", DE))
					.getSegment().getTarget().getXliffContent());
			repetitions.disconnect();

			// an in-RAM temporary TM keeps no index files
			String path = dir.resolve("temp" + inRam).toString();
			SOLR.createLocalRepositoryManager().createTempTmRepository("t", "file://" + path, EN, DE, false, null, inRam);
			SOLR.createLocalRepositoryManager().getClient().load(path);
			// The index folder is expected only when the temporary TM is not kept in RAM.
			assertEquals(!inRam, Files.exists(dir.resolve("temp" + inRam).resolve("data").resolve("index")));
		}

		// The temporary glossary gets only source and target locales and no URL.
		TempSolrGlossaryConnectionInfo info = new TempSolrGlossaryConnectionInfo();
		info.setSource(EN);
		info.setTarget(DE);
		IGlossaryConnector glossary = (IGlossaryConnector) PROVIDER.getConnector(info);
		glossary.connect();
		try {
			glossary.getUpdater().addTerm(new Term("mouse", EN, "Maus", DE), UpdateOption.APPEND);
			SegmentSearchQuery query = new SegmentSearchQuery();
			query.setSegment(new XliffTmSegment("A mouse.", EN, "", DE));
			query.setMaxResults(5);
			assertEquals("Maus", glossary.getSearcher().searchSegmentTerms(query).get(0).getSuggestions()[0].getTarget());
		} finally {
			glossary.disconnect();
		}
	}
}
