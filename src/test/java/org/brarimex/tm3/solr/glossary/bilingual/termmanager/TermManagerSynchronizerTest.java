/*
 * Synchronizes a local en-US to de-DE glossary from a term-manager stub server over a tmgr URL,
 * which carries the project, user and password. A first JSON run adds both created terms. After
 * one term is changed and one deleted, a CSV run reports the deletion and leaves only the changed
 * term. A wrong password makes synchronization throw TmException. sync() builds the synchronizer
 * for each run, and terms() lists the glossary as sorted "source:target" strings.
 */
package org.brarimex.tm3.solr.glossary.bilingual.termmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.IGlossarySynchronizer;
import org.brarimex.tm3.api.glossary.ISynchronizableGlossaryConnector;
import org.brarimex.tm3.api.glossary.SynchronizationStatistics;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;
import org.brarimex.stubs.termmanager.TermManagerStubServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A local glossary pulled from the term-manager stand-in: the first run imports the created
 * entries, the next one only what changed since (an update and a deletion); a wrong password fails.
 */
class TermManagerSynchronizerTest {

    @TempDir
    Path dir;

    @Test
    void synchronizesChangesSinceLastRun() throws Exception {
        // Set before any connector is made, so that temporary files go into the test folder.
        System.setProperty("tm.temp.path", dir.resolve("temp").toString());
        SolrConnectorProvider solr = new SolrConnectorProvider();
        String url = "file://" + dir.resolve("gl");
        solr.createLocalRepositoryManager().createRepository("gl", url, Locale.makeLocale("en-US"),
                Locale.makeLocale("de-DE"), SolrServerType.LOCAL_GLOSSARY, false, null);
        ISynchronizableGlossaryConnector glossary = (ISynchronizableGlossaryConnector) new ConnectorProvider(
                List.of(solr)).getConnector(new LocalSolrGlossaryConnectionInfo(url));
        glossary.connect();
        // Port 0 lets the system pick a free port, which is read back for the URL. The server is
        // closed by try-with-resources.
        try (TermManagerStubServer server = new TermManagerStubServer(0, "u", "p")) {
            server.addProject("P1", "de-DE", "en-US");
            server.putTerm("P1", "1", "Haus", "house", "a building");
            server.putTerm("P1", "2", "Baum", "tree", null);
            // The URL ends with "pwd=" so each call can append its own password.
            String base = "tmgr://127.0.0.1:" + server.getPort() + "/tm?prj=P1&usr=u&pwd=";
            assertEquals(2, sync(glossary, base + "p", TermManagerExportFormat.JSON).get(0).getAddedTerms());
            // The English side comes back as source, although the project lists de-DE first.
            assertEquals("[house:Haus, tree:Baum]", terms(glossary));

            server.putTerm("P1", "1", "Haus", "home", "a building");
            server.deleteTerm("P1", "2");
            // The second run reports the one deleted term, and the changed target "home" replaces
            // "house".
            assertEquals(1, sync(glossary, base + "p", TermManagerExportFormat.CSV).get(0).getDeletedTerms());
            assertEquals("[home:Haus]", terms(glossary));
            assertThrows(TmException.class, () -> sync(glossary, base + "x", TermManagerExportFormat.CSV));
        } finally {
            glossary.disconnect();
        }
    }

    /**
     * The test reads only the first statistics entry of the returned list.
     */
    private static List<SynchronizationStatistics> sync(
            ISynchronizableGlossaryConnector glossary, String url, TermManagerExportFormat format) throws Exception {
        TermManagerSynchronizerInfo info = new TermManagerSynchronizerInfo(url);
        info.setExportFormat(format);
        IGlossarySynchronizer synchronizer = new TermManagerSynchronizer.TermManagerSynchronizerProvider()
                .getSynchronizer(glossary, info);
        return synchronizer.synchronize(null);
    }

    private static String terms(ISynchronizableGlossaryConnector glossary) throws TmException {
        GlossaryConcordanceQuery query = new GlossaryConcordanceQuery();
        query.setMaxResults(10);
        // Browses at most 10 terms by source and sorts the formatted strings, so the expected text
        // does not depend on browse order.
        return glossary.getBrowser().browseTerms(GlossaryField.SOURCE, true, query).getResults().stream()
                .map(t -> t.getSource() + ":" + t.getTarget()).sorted().collect(Collectors.toList()).toString();
    }
}
