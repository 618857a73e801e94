/*
 * Starts one TM service for the whole class and drives it through the HTTP client connectors and
 * through raw HTTP posts, for a TM, a glossary and a blacklist store. start() runs once before all
 * tests and stop() once after, so every test shares the same server, port and stored data, and
 * most tests remove what they add. withoutV2 unmaps the /v2 servlets for the duration of some
 * calls, so the same client calls go through the legacy connectors, and it restores the mappings
 * even when a call fails. The post helpers build either form requests or header-keyed v2 requests
 * against the servlet paths derived from base().
 */
package org.brarimex.tm3.httpconnector.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.BatchSegmentSearchQuery;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.LiteSegmentSearchQuery;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.Page;
import org.brarimex.tm3.api.QueryMatchLocation;
import org.brarimex.tm3.api.SegmentSearchQuery;
import org.brarimex.tm3.api.SubSegmentHit;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.SegmentBlacklistTermHit;
import org.brarimex.tm3.api.glossary.GlossaryConcordanceQuery;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.SegmentTermHit;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.TmConcordanceQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmUnauthenticatedIoException;
import org.brarimex.tm3.api.TmUnauthorizedIoException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.httpconnector.HttpConnectorProvider;
import org.brarimex.tm3.httpconnector.resolver.IResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.LiteSegmentSearchQueryResolver;
import org.brarimex.tm3.httpconnector.resolver.impl.ResolverFactory;
import org.brarimex.tm3.httpconnector.resolver.model.ResolverContext;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;
import org.brarimex.tm3.httpconnector.tmgr.TmgrGlossaryHttpConnectionInfo;
import org.brarimex.tm3.httpconnector.tmgr.legacy.LegacyTmgrConversionUtils;
import org.brarimex.tm3.httpconnector.tmgr.legacy.LegacyTmgrServerInfo;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.ConversionUtils;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletMapping;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service on a free loopback port, over a TM en-US to de-DE at {@code <root>/prj/tm1}, driven
 * through the HTTP TM client.
 */
class TmServiceTest {

    /**
     * Locales of the created stores; segments and queries use this pair to match the "en-US:de-DE"
     * given in the create setting.
     */
    private static final Locale EN = Locale.makeLocale("en-US");
    private static final Locale DE = Locale.makeLocale("de-DE");
    /**
     * Query string shared by the glossary and blacklist connection URLs: project, user, password
     * and locale pair, with the same user and password the server is started with.
     */
    private static final String PROJECT = "prj=prj&usr=u&pwd=p&src=en-US&tgt=de-DE";

    @TempDir
    static Path _root;
    private static Server _server;

    @BeforeAll
    static void start() throws Exception {
        // Set before start so that the service's temporary files go inside the test directory.
        System.setProperty("tm.temp.path", _root.resolve("temp").toString());
        Properties settings = new Properties();
        // Port 0 lets the server bind any free port; base() reads the real port back from the
        // first connector.
        settings.setProperty("port", "0");
        settings.setProperty("root", _root.toString());
        settings.setProperty("user", "u");
        settings.setProperty("password", "p");
        // Creates three stores at start, each written as path:source:target and separated by
        // spaces; the tests open prj/tm1 by path and reach the glossary and blacklist through
        // project prj.
        settings.setProperty("create", "prj/tm1:en-US:de-DE prj/glossary:en-US:de-DE prj/blacklist:en-US:de-DE");
        _server = TmService.start(settings);
    }

    @AfterAll
    static void stop() throws Exception {
        // Guard so that a failed start does not add a NullPointerException on teardown.
        if (_server != null) {
            _server.stop();
        }
    }

    static String base(String scheme) {
        return scheme + "://127.0.0.1:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + "/tm?";
    }

    @SuppressWarnings("unchecked")
    static <T extends IConnector> T connect(ConnectionInfo info) throws TmException {
        // The cast is unchecked, so the caller's target type must match the connector the provider
        // returns, or a ClassCastException follows at the assignment.
        T connector = (T) new HttpConnectorProvider().getConnector(info);
        // Connected before it is returned, so callers can use the searcher and updater at once and
        // only need to disconnect.
        connector.connect();
        return connector;
    }

    /**
     * Opens prj-style path tm as user u with the given password; a wrong password or an unknown
     * path makes connect throw, as refusesBadKeys shows.
     */
    static ITmConnector tm(String tm, String password) throws TmException {
        return connect(new TmsHttpConnectionInfo(base("tm") + "tm=" + tm + "&usr=u&pwd=" + password));
    }

    /**
     * An empty source is used by the tests to check that searches return no hits rather than fail.
     */
    static SegmentSearchQuery segmentQuery(String source, String target) {
        SegmentSearchQuery query = new SegmentSearchQuery();
        query.setSegment(new XliffTmSegment(source, EN, target, DE));
        return query;
    }

    @Test
    void glossaryConnectUpdateSearchConcordanceAndDelete() throws Exception {
        IGlossaryConnector gl = connect(new TmgrGlossaryHttpConnectionInfo(base("tmgr") + PROJECT));
        // The glossary then finds "red house" inside the longer source sentence and suggests its
        // target.
        assertTrue(gl.getUpdater().addTerm(new Term("red house", EN, "rotes Haus", DE), UpdateOption.OVERWRITE));
        List<SegmentTermHit> hits = gl.getSearcher().searchSegmentTerms(segmentQuery("The red house is big.", ""));
        assertEquals("rotes Haus", hits.get(0).getSuggestions()[0].getTarget());
        // An empty source segment gives an empty hit list.
        assertEquals(0, gl.getSearcher().searchSegmentTerms(segmentQuery("", "")).size());

        GlossaryConcordanceQuery concordance = new GlossaryConcordanceQuery();
        concordance.setQuery("house");
        concordance.setMaxResults(10);
        Page<Term> page = gl.getSearcher().concordanceSearch(concordance);
        assertEquals(1, page.getResults().size());
        // Removing the term that the concordance returned leaves the shared glossary without it,
        // which the next concordance checks.
        assertTrue(gl.getUpdater().removeTerm(page.getResults().get(0)));
        assertEquals(0, gl.getSearcher().concordanceSearch(concordance).getResults().size());
        gl.disconnect();
    }

    @Test
    void blacklistConnectUpdateSearchAndDelete() throws Exception {
        IBlacklistConnector bl = connect(new TmgrBlacklistHttpConnectionInfo(base("tmgr") + PROJECT));
        BlacklistTerm term = new BlacklistTerm("Haus", DE);
        assertTrue(bl.getUpdater().addTerm(term, UpdateOption.OVERWRITE));
        SegmentSearchQuery query = segmentQuery("The house", "Das Haus");
        // The blacklist term is German, so the match is asked for on the target text "Das Haus",
        // not on the source.
        query.setLocation(QueryMatchLocation.TARGET);
        List<SegmentBlacklistTermHit> hits = bl.getSearcher().searchSegmentTerms(query);
        assertEquals("Haus", hits.get(0).getSuggestions()[0].getText());
        // Removes the found suggestion so the shared blacklist no longer holds "Haus".
        assertTrue(bl.getUpdater().removeTerm(hits.get(0).getSuggestions()[0]));
        assertEquals(0, bl.getSearcher().searchSegmentTerms(query).size());
        bl.disconnect();
    }

    @Test
    void connectUpdateLeverageConcordanceAndDelete() throws Exception {
        ITmConnector tm = tm("prj/tm1", "p");
        // The server info reports the locales given for prj/tm1 in the create setting.
        assertEquals(EN, tm.getServerInfo().getSourceLocale());
        assertEquals(DE, tm.getServerInfo().getTargetLocale());

        assertTrue(tm.getUpdater().updateSegment(new XliffTmSegment("The red house", EN, "Das rote Haus", DE),
                UpdateOption.OVERWRITE));
        List<XliffTmSegment> hits = tm.getSearcher().search(new TmQuery(new XliffTmSegment("The red house", EN, "", DE)));
        assertEquals("Das rote Haus", hits.get(0).getTarget().getXliffContent());
        // Sub-segment search finds the stored "The red house" inside a longer sentence and
        // suggests its whole target.
        List<SubSegmentHit> parts = tm.getSearcher().subSegmentSearch(segmentQuery("I see the red house", ""));
        assertEquals("Das rote Haus", parts.get(0).getSuggestions()[0].getTarget().getXliffContent());
        assertEquals(0, tm.getSearcher().search(new TmQuery(new XliffTmSegment("", EN, "", DE))).size());
        assertEquals(0, tm.getSearcher().subSegmentSearch(segmentQuery("", "")).size());

        TmConcordanceQuery concordance = new TmConcordanceQuery();
        concordance.setQuery("red");
        concordance.setMaxResults(10);
        Page<XliffTmSegment> page = tm.getSearcher().concordanceSearch(concordance);
        assertEquals(1, page.getResults().size());

        // Removing the stored segment empties the concordance, so the shared TM no longer holds
        // this entry.
        assertTrue(tm.getUpdater().removeSegment(page.getResults().get(0)));
        assertEquals(0, tm.getSearcher().concordanceSearch(concordance).getResults().size());
        tm.disconnect();
    }

    /** Runs the calls with the v2 servlets unmapped, as on an old server: the clients fall back to their legacy connectors. */
    static void withoutV2(Executable calls) throws Throwable {
        // The cast relies on the service setting a ServletContextHandler as the server handler.
        ServletHandler handler = ((ServletContextHandler) _server.getHandler()).getServletHandler();
        ServletMapping[] all = handler.getServletMappings();
        // Keeps each mapping whose first path spec is not under /v2, e.g. /v2/tm is dropped while
        // /service/connect stays; the full array is kept for the restore.
        handler.setServletMappings(Arrays.stream(all).filter(m -> !m.getPathSpecs()[0].startsWith("/v2"))
                .toArray(ServletMapping[]::new));
        try {
            calls.execute();
        } finally {
            // Restored in finally so that a failing assertion does not leave later tests without
            // the v2 servlets.
            handler.setServletMappings(all);
        }
    }

    /** The legacy glossary and blacklist connectors speak the term-manager form protocol. */
    @Test
    void legacyTermManagerThroughClientFallback() throws Throwable {
        String url = base("tmgr") + PROJECT;
        // "Bude" is added over v2 before the fallback; the legacy read at the end shows that both
        // protocols work on one store.
        IBlacklistConnector bl = connect(new TmgrBlacklistHttpConnectionInfo(url));
        bl.getUpdater().addTerm(new BlacklistTerm("Bude", DE), UpdateOption.OVERWRITE);
        bl.disconnect();
        withoutV2(() -> {
            IGlossaryConnector gl = connect(new TmgrGlossaryHttpConnectionInfo(url));
            // Runs with v2 unmapped, so connect falls back to the legacy connector, which the cast
            // of its server info to LegacyTmgrServerInfo below requires.
            assertTrue(gl.getUpdater().addTerm(new Term("green tree", EN, "grüner Baum", DE), UpdateOption.APPEND));
            BatchSegmentSearchQuery batch = new BatchSegmentSearchQuery();
            batch.setSegments(List.of(new XliffTmSegment("A green tree.", EN, "", DE),
                    new XliffTmSegment("No match", EN, "", DE)));
            // Only the first of the two segments holds the term, so one hit; offset 2 is where
            // "green tree" starts in "A green tree.".
            List<SegmentTermHit> hits = gl.getSearcher().batchSegmentTermsSearch(batch);
            assertEquals(1, hits.size());
            assertEquals("grüner Baum", hits.get(0).getSuggestions()[0].getTarget());
            assertEquals(2, hits.get(0).getRange().getOffset());
            GlossaryConcordanceQuery concordance = new GlossaryConcordanceQuery();
            concordance.setQuery("tree");
            concordance.setMaxResults(10);
            assertEquals("green tree", gl.getSearcher().concordanceSearch(concordance).getResults().get(0).getSource());
            // The legacy server info holds the user id that the raw form posts must carry as
            // USER_ID.
            String userId = ((LegacyTmgrServerInfo) gl.getServerInfo()).getUserId();
            // s1%3D decodes to "s1=", the segment id in front of its text; the answer starts with
            // that id, then 2 and 10, the offset and length of "green tree".
            assertTrue(post("/glossary/batchSegmentTermsSearch", null, null, "SEGMENTS=s1%3DA+green+tree."
                    + "&SOURCE_LOCALES=en-US&TARGET_LOCALES=de-DE&USER_ID=" + userId).body().startsWith("s1,2,10,1"));
            // The text itself holds " = " after the first equals sign; only the first one ends the
            // id, so "green tree" is found at offset 6 of "x = A green tree.".
            assertTrue(post("/glossary/batchSegmentTermsSearch", null, null, "SEGMENTS=s1%3Dx+%3D+A+green+tree."
                    + "&SOURCE_LOCALES=en-US&TARGET_LOCALES=de-DE&USER_ID=" + userId).body().startsWith("s1,6,10,1"));
            // The addTerm form answer is the new term's id, which the concordance hit for "oak"
            // must carry.
            String id = post("/glossary/addTerm", null, null, "PROJECT_SHORT_CODE=prj&SOURCE_LOCALE=en-US"
                    + "&TARGET_LOCALE=de-DE&SOURCE_TERM=oak&TARGET_TERM=Eiche&USER_ID=" + userId).body();
            concordance.setQuery("oak");
            assertEquals(id, gl.getSearcher().concordanceSearch(concordance).getResults().get(0).getId());
            gl.disconnect();

            IBlacklistConnector legacy = connect(new TmgrBlacklistHttpConnectionInfo(url));
            // Reads "Bude", added over v2 before the fallback, through the legacy blacklist
            // connector.
            SegmentSearchQuery query = segmentQuery("The hut", "Die Bude");
            query.setLocation(QueryMatchLocation.TARGET);
            assertEquals("Bude", legacy.getSearcher().searchSegmentTerms(query).get(0).getSuggestions()[0].getText());
            legacy.disconnect();
        });
    }

    /** A connector that fell back to the legacy one works through the v2 servlets once connected again. */
    @Test
    void connectsAgainAfterLegacyFallback() throws Throwable {
        // One-element array because the lambda cannot assign a local variable; it carries the
        // connector out of withoutV2.
        IBlacklistConnector[] bl = new IBlacklistConnector[1];
        withoutV2(() -> bl[0] = connect(new TmgrBlacklistHttpConnectionInfo(base("tmgr") + PROJECT)));
        // The connector was connected while v2 was unmapped; once the mappings are back,
        // reconnecting must reach the v2 servlets again, which the add and remove below exercise.
        bl[0].disconnect();
        bl[0].connect();
        BlacklistTerm term = new BlacklistTerm("Schuppen", DE);
        assertTrue(bl[0].getUpdater().addTerm(term, UpdateOption.OVERWRITE));
        assertTrue(bl[0].getUpdater().removeTerm(term));
        bl[0].disconnect();
    }

    /** A term-manager blacklist line with one suggestion and a description whose last value is empty. */
    @Test
    void readsLegacyBlacklistLines() throws Exception {
        // The description values end in an empty one, marked by the separator character just
        // before the comma.
        String line = "1,u,,u,,Bude,de-DE,false,|,DESCRIPTION,de-DE\u241ENote\u241Ex\u241Ede-DE\u241ENote\u241E,"
                + "BLACKLIST_SUGGESTIONS,Hütte";
        assertEquals("Hütte", LegacyTmgrConversionUtils.buildBlacklistTerm(line, false).getSuggestions()[0]);
        // The same line without that trailing separator, given to the other conversion utility,
        // must yield the same suggestion.
        assertEquals("Hütte", ConversionUtils.buildBlacklistTerm(line.replace("\u241E,", ","), false).getSuggestions()[0]);
    }

    /** A version 4 segment query without a location carries its source texts there and back. */
    @Test
    void version4SegmentQueryKeepsSourceTexts() {
        ResolverContext context = new ResolverContext();
        context.setSourceLocale(EN);
        context.setTargetLocale(DE);
        // Resolver for protocol version 4 of LiteSegmentSearchQuery.
        IResolver<LiteSegmentSearchQuery> resolver = ResolverFactory.getInstance()
                .getResolver(LiteSegmentSearchQueryResolver.class, 4);
        // Built from a parameter map with only "seg" and no location; set followed by get must
        // give back the same source text.
        LiteSegmentSearchQuery query = resolver.get(Map.of("seg", List.of("red house")), context);
        assertEquals("red house", resolver.get(resolver.set(query, context), context).getSegments().get(0).getSource());
    }

    /** The legacy TM connector speaks Solr to {@code <path>/service}, answered from the TM's own core. */
    @Test
    void legacyTmsThroughClientFallback() throws Throwable {
        withoutV2(() -> {
            // Over the legacy connector a wrong password surfaces as TmUnauthorizedIoException,
            // while over v2 refusesBadKeys gets TmUnauthenticatedIoException.
            assertThrows(TmUnauthorizedIoException.class, () -> tm("prj/tm1", "wrong"));
            ITmConnector tm = tm("prj/tm1", "p");
            assertEquals(DE, tm.getServerInfo().getTargetLocale());
            XliffTmSegment segment = new XliffTmSegment("The green tree", EN, "Der grüne (Baum)", DE);
            assertTrue(tm.getUpdater().updateSegment(segment, UpdateOption.OVERWRITE));
            // Searches "trees" against the stored "tree", so the hit is not exact; the target with
            // parentheses must come back unchanged.
            List<XliffTmSegment> hits = tm.getSearcher().search(new TmQuery(new XliffTmSegment("The green trees", EN, "", DE)));
            assertEquals("Der grüne (Baum)", hits.get(0).getTarget().getXliffContent());
            TmConcordanceQuery concordance = new TmConcordanceQuery();
            concordance.setQuery("green");
            concordance.setMaxResults(10);
            assertEquals(1, tm.getSearcher().concordanceSearch(concordance).getResults().size());
            assertTrue(tm.getUpdater().removeSegment(segment));
            assertEquals(0, tm.getSearcher().concordanceSearch(concordance).getResults().size());
            tm.disconnect();
        });
    }

    /** The legacy TMS servlet: form requests, CSV segments and the ticket of connect. */
    @Test
    void legacyTmsFormProtocol() throws Exception {
        // Form login; the reply is itself form-encoded and holds the TM's source locale and the
        // ticket in USER_ID.
        String form = post("/service/connect", null, null, "TM_LOCATION=prj%2Ftm1&USER=u&PASS=p").body();
        assertTrue(form.contains("SOURCE_LOCALE=en-US"));
        // The ticket runs up to the next '&' and is URL-decoded, then encoded again for the update
        // form and put unencoded into the CSV search body.
        String ticket = URLDecoder.decode(StringUtils.substringBetween(form, "USER_ID=", "&"), StandardCharsets.UTF_8);
        // One CSV segment row, encoded as the DOCUMENT parameter; the same form serves both update
        // and remove.
        String doc = "USER_ID=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8)
                + "&UPDATE_OPTION=OVERWRITE&DOCUMENT=" + URLEncoder.encode(",,,,,Blue sky,,Blauer Himmel,,,,", StandardCharsets.UTF_8);
        assertEquals("true", post("/service/updateSegment", null, null, doc).body());
        // CSV body: a header row carrying the ticket, then one query row for "Blue sky".
        String search = "h,h," + ticket + "\nBlue sky,,false,10,,\n";
        assertTrue(post("/service/search", null, null, search).body().contains("Blauer Himmel"));
        assertEquals("true", post("/service/removeSegment", null, null, doc).body());
        // After the removal the search answers with an empty body.
        assertEquals("", post("/service/search", null, null, search).body());
    }

    /** The wire protocol as curl speaks it: headers gs4tr-ver, gs4tr-cmd, gs4tr-key and a JSON body. */
    @Test
    void answersRawRequestsWithErrorHeader() throws Exception {
        // Raw v2 calls report their status in the gs4tr-err header: "ok" for a version 9 connect,
        // whose body holds the target locale.
        assertEquals("ok", post("/v2/tm", "9", "connect", "{}").headers().firstValue("gs4tr-err").orElse(null));
        assertTrue(post("/v2/tm", "9", "connect", "{}").body().contains("de-DE"));
        // Version 10 is refused with "version", and the unknown command "rename" with "execution",
        // both read from the same header.
        assertEquals("version", post("/v2/tm", "10", "connect", "{}").headers().firstValue("gs4tr-err").orElse(null));
        assertEquals("execution", post("/v2/tm", "9", "rename", "{}").headers().firstValue("gs4tr-err").orElse(null));
    }

    /** A v2 request when a version is given, else a form. */
    static HttpResponse<String> post(String path, String version, String command, String body) throws Exception {
        // Uses the key "prj&tm1&u&p&raw" for v2 calls; form posts send no key.
        return post(path, version, command, body, "prj&tm1&u&p&raw");
    }

    static HttpResponse<String> post(String path, String version, String command, String body, String key)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base("http").replace("?", path)));
        // A version switches to the header protocol; without one the body goes out as a form.
        if (version != null) {
            request.header("gs4tr-ver", version).header("gs4tr-cmd", command).header("gs4tr-key", key);
        } else {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        // A new HttpClient for each call; the answer body is read as a string.
        return HttpClient.newHttpClient().send(request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                BodyHandlers.ofString());
    }

    /** A wrong password is refused also on a glossary (or blacklist) session that is open. */
    @Test
    void refusesBadKeys() throws Exception {
        assertThrows(TmUnauthenticatedIoException.class, () -> tm("prj/tm1", "wrong"));
        // An unknown TM path is refused with the same exception as a wrong password.
        assertThrows(TmUnauthenticatedIoException.class, () -> tm("prj/none", "p"));
        // Glossary keys hold project, user, password, locale pair and "open"; the same key with a
        // wrong password is answered with "authentication".
        assertEquals("ok", post("/v2/glossary", "9", "connect", "{}", "prj&u&p&en-US&de-DE&open").headers()
                .firstValue("gs4tr-err").orElse(null));
        assertEquals("authentication", post("/v2/glossary", "9", "connect", "{}", "prj&u&wrong&en-US&de-DE&open")
                .headers().firstValue("gs4tr-err").orElse(null));
    }
}
