/*
 * Tests the WFA TM and glossary connectors end to end against a local WfaStubServer that accepts
 * the key k1. For each protocol version it stores a segment, finds it again as a fuzzy match and
 * by concordance, and removes it. It then does the same for a glossary term found inside a longer
 * sentence. Last, it shows that once one connection disconnects a shared key, requests on another
 * connection with that key fail. Every connector is made through WfaConnectorProvider and
 * connected before use.
 */
package org.brarimex.tm3.wfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.stubs.wfa.WfaStubServer;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmUnauthorizedIoException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.Term;
import org.junit.jupiter.api.Test;

/** The WFA TM and glossary connectors, V1 (GET, text) and V2 (JSON POST), against the WFA stand-in. */
class WfaConnectorProviderTest {
    private static final Locale EN = Locale.makeLocale("en-US");
    private static final Locale FR = Locale.makeLocale("fr-FR");

    @Test
    void tmAndGlossaryInBothVersions() throws Exception {
        try (WfaStubServer server = new WfaStubServer(0, "en-US", "fr-FR", "k1")) {
            // The port is known only once the server runs, so the URL is built here, and the
            // version and key fill its two %s slots.
            String url = "wfa://127.0.0.1:" + server.getPort() + "/anywhere?version=%s&wfakey=%s";
            // k2 is not the key the server was started with, so connecting must fail with
            // TmException.
            assertThrows(TmException.class, () -> connect(new WfaTmConnectionInfo(String.format(url, "V2", "k2"))));
            for (String version : List.of("V1", "V2")) {
                WfaTmConnectionInfo info = new WfaTmConnectionInfo(String.format(url, version, "k1"));
                // The connection name is the whole URL exactly as given.
                assertEquals(String.format(url, version, "k1"), info.getName());
                ITmConnector tm = (ITmConnector) connect(info);
                XliffTmSegment tu = new XliffTmSegment("The red house", EN, "La maison rouge", FR);
                tu.setAttributeMap(new HashMap<>());
                assertTrue(tm.getUpdater().updateSegment(tu, UpdateOption.APPEND));
                // The query says houses where the stored source says house, so the stored pair
                // comes back with a score below 100.
                XliffTmSegment match = tm.getSearcher().search(new TmQuery(new XliffTmSegment("The red houses", EN, null, FR))).get(0);
                assertEquals("La maison rouge", match.getTarget().getTextWithWhite(), version);
                assertTrue(match.getTarget().getScore().getValue() < 100, version); // a fuzzy match
                TmConcordanceQuery query = new TmConcordanceQuery();
                query.setQuery("red");
                query.setMaxResults(10);
                XliffTmSegment found = tm.getSearcher().concordanceSearch(query).getResults().get(0);
                assertEquals("La maison rouge", found.getTarget().getTextWithWhite(), version);
                // The segment removed is the one the concordance search found, and after its
                // removal the same query finds nothing.
                assertTrue(tm.getUpdater().removeSegment(found));
                assertEquals(0, tm.getSearcher().concordanceSearch(query).getResults().size(), version);
                tm.disconnect();

                IGlossaryConnector glossary = (IGlossaryConnector) connect(new WfaGlossaryConnectionInfo(String.format(url, version, "k1")));
                Term added = new Term("tree", EN, "arbre", FR);
                added.getMetadata().put(GlossaryField.DESCRIPTION, "tall\tgreen"); // V1 sends a tab-separated line
                // This ID must come back on the term the search finds.
                added.getMetadata().put(GlossaryField.ID, "42");
                assertTrue(glossary.getUpdater().addTerm(added, UpdateOption.APPEND));
                TextQuery text = new TextQuery();
                // The term sits inside a longer sentence, so the searcher has to find terms within
                // text, and the matches come back in the first inner list of the nested result.
                text.addValue("A tall tree");
                text.setLocation(QueryMatchLocation.SOURCE);
                Term term = glossary.getSearcher().searchTerms(text).get(0).get(0);
                assertEquals("arbre", term.getTarget(), version);
                assertEquals("42", term.getMetadata().get(GlossaryField.ID), version);
                assertTrue(glossary.getUpdater().removeTerm(term));
                // After removal the first inner list is still there but is empty.
                assertEquals(0, glossary.getSearcher().searchTerms(text).get(0).size(), version);
                glossary.disconnect();
            }
            // two connections share a key: once one disconnects it, the other is refused (V1: by an error status)
            for (String version : List.of("V1", "V2")) {
                // Both connectors use the same key, k1.
                ITmConnector first = (ITmConnector) connect(new WfaTmConnectionInfo(String.format(url, version, "k1")));
                ITmConnector second = (ITmConnector) connect(new WfaTmConnectionInfo(String.format(url, version, "k1")));
                first.disconnect();
                // V1 reports the refusal as a plain TmIoException and V2 as the narrower
                // TmUnauthorizedIoException.
                Class<? extends TmIoException> refused = version.equals("V1") ? TmIoException.class : TmUnauthorizedIoException.class;
                assertThrows(refused,
                        () -> second.getSearcher().search(new TmQuery(new XliffTmSegment("The red house", EN, null, FR))));
            }
        }
    }

    private static org.brarimex.tm3.api.IConnector connect(org.brarimex.tm3.api.ConnectionInfo info) throws TmException {
        // Each connector comes from a new provider and is connected before it is returned, so
        // callers get a connector ready to use.
        org.brarimex.tm3.api.IConnector connector = new WfaConnectorProvider().getConnector(info);
        connector.connect();
        return connector;
    }
}
