/*
 * Starts GlStubServer on a free port, then drives the GL TM connector over an encrypted login.
 * First a wrong password must fail; then the test stores two units, runs leverage, concordance and
 * admin-only searches, and deletes a unit. After that a GL glossary connector adds, finds and
 * removes a term on the same server. The server lives in try-with-resources, so it is closed even
 * when an assertion fails.
 */
package org.brarimex.tm3.gltm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.stubs.gltm.GlStubServer;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.TextQuery;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.gltm.remotetm.RemoteTmServer;
import org.junit.jupiter.api.Test;

/** The GL TM and glossary connectors against the GL stand-in server (binary protocol, encrypted login). */
class GLTmConnectorTest {
    /**
     * Every unit and term uses English source and French target, matching the locales the server
     * is started with.
     */
    private static final Locale EN = Locale.makeLocale("en-US");
    private static final Locale FR = Locale.makeLocale("fr-FR");

    private static XliffTmSegment tu(String source, String target) {
        XliffTmSegment tu = new XliffTmSegment(source, EN, target, FR);
        tu.setAttributeMap(new HashMap<>()); // as the cleaner sends them
        return tu;
    }

    @Test
    void tmAndGlossaryWorkThroughTheProtocol() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports. "adm" is the value
        // switchToAdmin is given later.
        try (GlStubServer server = new GlStubServer(0, "ann", "pw", "adm", "en-US", "fr-FR")) {
            // "%s" is filled with the password by String.format, so the same URL can be tried with
            // a wrong and a right password.
            String url = "wf://ann:%s@127.0.0.1:" + server.getPort() + "/wg";
            GLTmConnectionInfo info = new GLTmConnectionInfo(String.format(url, "bad"));
            info.setEncryptConnection(true);
            // A wrong password must make connect throw TmException.
            assertThrows(TmException.class, () -> new GLTmConnector.GLTmConnectorProvider().getConnector(info).connect());

            // The same info object is reused with only the URL changed, so encryption stays on.
            info.setUrl(String.format(url, "pw"));
            GLTmConnector tm = (GLTmConnector) new GLTmConnector.GLTmConnectorProvider().getConnector(info);
            tm.connect();
            // The RemoteTmServer is taken for calls that the connector's updater and searcher do
            // not offer: size, leverage, target search, admin and delete.
            RemoteTmServer target = tm.getTarget();
            assertEquals("fr-FR", tm.getServerInfo().getTargetLocale().getCode());
            assertTrue(tm.getUpdater().updateSegment(tu("The red house", "La maison rouge"), UpdateOption.APPEND));
            assertTrue(tm.getUpdater().updateSegment(tu("A green tree", "Un arbre vert"), UpdateOption.APPEND));
            assertEquals(2, target.getTmSize());

            // Only "The red house" comes back for "The red houses", with a score of 93; "A green
            // tree" is not returned.
            List<TmSegmentMatch> matches = target.leverageSegment(new TmQuery(tu("The red houses", null)));
            assertEquals(1, matches.size());
            assertEquals(93, matches.get(0).getScore());
            assertEquals("La maison rouge", matches.get(0).getWfTargetContent());

            TmConcordanceQuery query = new TmConcordanceQuery();
            query.setQuery("green");
            query.setLocation(QueryMatchLocation.SOURCE);
            query.setMaxResults(10);
            // A source search for "green" returns the unit whose target is "Un arbre vert".
            assertEquals("Un arbre vert", tm.getSearcher().concordanceSearch(query).getResults().get(0).getTarget().getTextWithWhite());
            assertEquals("The red house",
                    target.concordanceSearch("maison", 10, QueryMatchLocation.TARGET).get(0).getSource().getTextWithWhite());

            query.setQuery("*"); // a walk through every TU, for the admin only
            // Without admin rights the "*" walk returns nothing.
            assertEquals(0, tm.getSearcher().concordanceSearch(query).getResults().size());
            // Admin rights are requested before the reconnect and again after it.
            target.switchToAdmin("adm");
            target.reconnect(); // the new session starts without admin rights
            target.switchToAdmin("adm");
            assertEquals(2, tm.getSearcher().concordanceSearch(query).getResults().size());

            // Deleting the leveraged match removes "The red house", so one unit is left.
            assertTrue(target.deleteTu(matches.get(0)));
            assertEquals(1, target.getTmSize());
            tm.disconnect();

            // The glossary connector reuses the URL with the correct password and does not turn on
            // encryption.
            IGlossaryConnector glossary = new GLGlossaryConnector.GLGlossaryConnectorProvider()
                    .getConnector(new GLGlossaryConnectionInfo(String.format(url, "pw")));
            glossary.connect();
            assertTrue(glossary.getUpdater().addTerm(new Term("tree", EN, "arbre", FR), UpdateOption.APPEND));
            TextQuery text = new TextQuery();
            text.addValue("A tall tree");
            text.setLocation(QueryMatchLocation.SOURCE);
            // The results hold one list per query value; the first term found in "A tall tree"
            // translates "tree" as "arbre".
            assertEquals("arbre", glossary.getSearcher().searchTerms(text).get(0).get(0).getTarget());
            TextQuery french = new TextQuery();
            french.addValue("un grand arbre");
            french.setLocation(QueryMatchLocation.TARGET);
            // A target-side search on French text still returns the hit, with "arbre" as its first
            // suggestion's target.
            assertEquals("arbre", glossary.getSearcher().searchSegmentTerms(french).get(0).getSuggestions()[0].getTarget());
            assertTrue(glossary.getUpdater().removeTerm(new Term("tree", EN, "arbre", FR)));
            // After removal, the first value's list is empty, not missing.
            assertEquals(0, glossary.getSearcher().searchTerms(text).get(0).size());
            glossary.disconnect();
        }
    }
}
