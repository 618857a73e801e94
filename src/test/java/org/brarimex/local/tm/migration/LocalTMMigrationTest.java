/*
 * Builds a local TM, glossary and blacklist in a temporary directory, each with one entry, and
 * exports them through the migration classes. The TM goes to a TMX file, the glossary and
 * blacklist to two text files. The test method starts main in a child JVM with the same class
 * path, waits for it, then checks the exit code and the exported files. main does the Solr work
 * and reports failure only through exit status 1.
 */
package org.brarimex.local.tm.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.local.tm.migration.exception.LocalTMMigrationException;
import org.brarimex.local.tm.migration.impl.LocalBlacklistMigration;
import org.brarimex.local.tm.migration.impl.LocalGlossaryMigration;
import org.brarimex.local.tm.migration.impl.LocalTMMigrationImpl;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.blacklist.model.LocalSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A TM, a glossary and a blacklist exported to files. The migration configures the shared
 * component factory when its class loads, so it must be the first Solr user of its JVM: main runs
 * it in a JVM of its own.
 */
class LocalTMMigrationTest {

	@TempDir
	Path dir;

	@Test
	void exportsTmGlossaryAndBlacklistToFiles() throws Exception {
		// The child uses the running JVM's java binary and class path and gets the temporary
		// directory as its only argument.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName(), dir.toString())
				.inheritIO().start();
		// waitFor returns false if the child is still running after three minutes.
		assertTrue(p.waitFor(3, TimeUnit.MINUTES));
		// Exit status 0 means main reached its end without any throwable.
		assertEquals(0, p.exitValue());
		// The TMX holds the target segment, and the glossary and blacklist exports hold their term
		// pairs separated by tabs.
		assertTrue(read("tm.tmx").contains("<seg>Hallo.</seg>"));
		assertTrue(read("g.txt").contains("mouse\tMaus"));
		assertTrue(read("b.txt").contains("Karre\tAuto"));
	}

	private String read(String name) throws Exception {
		// Exported files are decoded as UTF-8.
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) {
		try {
			Path dir = Paths.get(args[0]);
			LocalTMMigrationImpl tmMigration = new LocalTMMigrationImpl();
			// The provider comes from the migration object, so the migration class is already
			// loaded before any repository is made.
			SolrConnectorProvider solr = tmMigration.getProvider();
			Locale en = Locale.makeLocale("en-US"), de = Locale.makeLocale("de-DE");
			// Each repository lives under the temporary directory and is addressed by a file URI.
			String tm = "file://" + dir.resolve("tm"), g = "file://" + dir.resolve("g"), b = "file://" + dir.resolve("b");
			solr.createLocalRepositoryManager().createRepository("tm", tm, en, de, SolrServerType.LOCAL_TM, false, null);
			solr.createLocalRepositoryManager().createRepository("g", g, en, de, SolrServerType.LOCAL_GLOSSARY, false, null);
			// The blacklist repository gets a target locale only.
			solr.createLocalRepositoryManager().createRepository("b", b, null, de, SolrServerType.LOCAL_BLACKLIST, false, null);
			ITmConnector tmc = (ITmConnector) solr.getConnector(new LocalSolrTmConnectionInfo(tm));
			tmc.connect();
			// One TM segment, "Hello." to "Hallo.", is appended, and the connector is disconnected
			// before the export.
			tmc.getUpdater().updateSegments(Arrays.<XliffSegment>asList(new XliffTmSegment("Hello.", en, "Hallo.", de)), UpdateOption.APPEND);
			tmc.disconnect();
			IGlossaryConnector gc = (IGlossaryConnector) solr.getConnector(new LocalSolrGlossaryConnectionInfo(g));
			gc.connect();
			gc.getUpdater().addTerm(new Term("mouse", en, "Maus", de), UpdateOption.APPEND);
			gc.disconnect();
			IBlacklistConnector bc = (IBlacklistConnector) solr.getConnector(new LocalSolrBlacklistConnectionInfo(b));
			bc.connect();
			bc.getUpdater().addTerm(new BlacklistTerm("Karre", new String[] {"Auto"}, de), UpdateOption.APPEND);
			bc.disconnect();

			// Progress reports are ignored.
			ProcessStatusBridgeListener listener = (current, total, description) -> { };
			tmMigration.migrate(tm, dir.resolve("tm.tmx").toString(), listener);
			new LocalGlossaryMigration().migrate(g, dir.resolve("g.txt").toString(), listener);
			new LocalBlacklistMigration().migrate(b, dir.resolve("b.txt").toString(), listener);
			// an existing file is never overwritten
			assertThrows(LocalTMMigrationException.class, () -> tmMigration.migrate(tm, dir.resolve("tm.tmx").toString(), listener));
		} catch (Throwable e) {
			// Any throwable, assertion errors included, prints its trace and ends the JVM with
			// status 1, which the parent sees as a failed exit code.
			e.printStackTrace();
			System.exit(1);
		}
		// System.exit ends the JVM even while other non-daemon threads are alive, so the parent's
		// wait returns.
		System.exit(0);
	}
}
