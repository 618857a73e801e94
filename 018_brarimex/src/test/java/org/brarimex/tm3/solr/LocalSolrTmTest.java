package org.brarimex.tm3.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A local TM created and used the way the program does it: repository manager, connector
 * provider, updater and searcher over the embedded Solr configsets on the class path.
 */
class LocalSolrTmTest {

	private static final Locale EN = Locale.makeLocale("en-US");
	private static final Locale DE = Locale.makeLocale("de-DE");

	@TempDir
	Path dir;

	@Test
	void leveragesAddedUnitExactlyAndFuzzily() throws Exception {
		System.setProperty("tm.temp.path", dir.resolve("temp").toString());
		SolrConnectorProvider solr = new SolrConnectorProvider();
		String url = "file://" + dir.resolve("test.tm");
		solr.createLocalRepositoryManager().createRepository("test", url, EN, DE, SolrServerType.LOCAL_TM, false, null);

		ConnectorProvider provider = new ConnectorProvider(Arrays.asList(solr));
		ITmConnector tm = (ITmConnector) provider.getConnector(new LocalSolrTmConnectionInfo(url));
		tm.connect();
		try {
			BatchProcessResult added = tm.getUpdater().updateSegments(
					Arrays.<XliffSegment>asList(new XliffTmSegment("The red car is fast.", EN, "Das rote Auto ist schnell.", DE),
							new XliffTmSegment("Open the file.", EN, "Öffnen Sie die Datei.", DE)),
					UpdateOption.APPEND);
			assertEquals(2, added.getCommittedItems());

			List<XliffTmSegment> exact = tm.getSearcher().search(query("The red car is fast."));
			assertEquals("Das rote Auto ist schnell.", exact.get(0).getTarget().getXliffContent());

			List<XliffTmSegment> fuzzy = tm.getSearcher().search(query("The red car is slow."));
			assertEquals(1, fuzzy.size());
			assertTrue(fuzzy.get(0).getTarget().getXliffContent().startsWith("Das rote Auto"));
		} finally {
			tm.disconnect();
		}
	}

	private static TmQuery query(String source) {
		TmQuery query = new TmQuery(new XliffTmSegment(source, EN, "", DE));
		query.setFuzzyThreshold(50);
		return query;
	}
}
