/*
 * Runs each machine-translation connector that MtTmConnectorProvider builds against a local
 * MtStubServer, and checks the translated text, locale refusals and key refusals. The server and
 * the tm3.mt.host system property are set once before all tests and cleared after them. Connectors
 * reach the server through that property or through host. Most cases go through translate, which
 * builds the connector, connects, sends a one-query leverage batch, takes the first match's target
 * and disconnects in a finally block.
 */
package org.brarimex.tm3.mt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.stubs.mt.MtStubServer;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.LeverageBatchQuery;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;
import org.brarimex.tm3.api.TmRemoteServerException;
import org.brarimex.tm3.api.tm.TmSearchQuery;
import org.brarimex.tm3.mt.model.CustomMtConfig;
import org.brarimex.tm3.mt.translationservice.TranslationServiceTmConnectionInfo;
import org.brarimex.tm3.mt.translationservice.TranslationServiceType;
import org.brarimex.tm3.mt.translationservices.model.SearchException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Every MT connector of MtTmConnectorProvider against the MT stand-in server. */
class MtTmConnectorProviderTest {
    private static MtStubServer server;
    private static String host;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port. k1 is the key the tests expect to succeed,
        // and every k2 case below expects a refusal. The map gives the word targets behind the
        // expected strings.
        server = new MtStubServer(0, "k1", Map.of("the", "la", "red", "rouge", "house", "maison"));
        host = "http://127.0.0.1:" + server.getPort();
        // Set before any test builds a connector. stop clears it again so the property does not
        // carry into later test classes in the same JVM.
        System.setProperty("tm3.mt.host", host);
    }

    @AfterAll
    static void stop() {
        server.close();
        System.clearProperty("tm3.mt.host");
    }

    /**
     * Returns the target of the first match for the only query. If there is no match, get(0)
     * throws IndexOutOfBoundsException, so the test fails instead of comparing a null.
     */
    private static String translate(ConnectionInfo info, String text) throws Exception {
        ITmConnector connector = (ITmConnector) new MtTmConnectorProvider().getConnector(info);
        connector.connect();
        try {
            LeverageBatchQuery<TmSearchQuery> query = new LeverageBatchQuery<>();
            query.setQueries(List.of(new TmSearchQuery(text, text, null, null, Map.of())));
            return connector.getSearcher().leverageNew(query).get(0).get(0).getTarget();
        } finally {
            // Runs even when the search throws, so a failing case inside a loop still disconnects
            // before the next one.
            connector.disconnect();
        }
    }

    private static TranslationServiceTmConnectionInfo service(String params) throws Exception {
        return new TranslationServiceTmConnectionInfo(
                "mt://translationservice.com/translate?type=" + params + "&src=en-US&tgt=fr-FR");
    }

    /**
     * The list supplies the values for the key, sl and tl placeholders, and {ss} carries the
     * segment text. Only the json kind names a response field (translatedText); the text kind
     * passes null.
     */
    private static CustomMtConfig custom(String kind, String key) {
        return new CustomMtConfig(host + "/custom/" + kind + "?key={key}&sl={sl}&tl={tl}&q={ss}",
                List.of(key, "en-US", "fr-FR"), kind.equals("json") ? "translatedText" : null, "error", List.of());
    }

    @Test
    void eachServiceTranslatesTheInput() throws Exception {
        for (String params : List.of("deepl&authkey=k1", "google&premiumkey=k1", "microsoft&azurekey=k1",
                "microsoft&clientid=c1&clientsecret=k1", "systran&systrankey=k1&systrangateway=" + host,
                "worldlingo&user=s1&password=k1", "babelfish")) {
            // The params string is the assertion message, so a failure names the service. The
            // expected text swaps word for word and keeps the leading capital: The red house
            // becomes La rouge maison.
            assertEquals("La rouge maison", translate(service(params), "The red house"), params);
        }
        // free Google has no connection string of its own: no premium key selects it
        TranslationServiceTmConnectionInfo free = new TranslationServiceTmConnectionInfo(TranslationServiceType.GOOGLE);
        free.setSource(Locale.makeLocale("en-US"));
        free.setTarget(Locale.makeLocale("fr-FR"));
        assertEquals("La rouge maison", translate(free, "The red house"));
        for (String kind : List.of("json", "text")) {
            // house red gives maison rouge, so the custom endpoints keep the word order of the
            // input.
            assertEquals("maison rouge", translate(new TranslationServiceTmConnectionInfo(custom(kind, "k1")), "house red"));
        }
        assertEquals("La maison", translate(new org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo(
                "mt://google.com/translate?version=V2&apikey=k1&src=en-US&tgt=fr-FR"), "The house"));
    }

    @Test
    void customMtTakesSourceAndTargetFromPlainLocaleParameters() throws Exception {
        TranslationServiceTmConnectionInfo info = new TranslationServiceTmConnectionInfo(new CustomMtConfig(
                host + "/custom/json?key={key}&from=en-US&to=fr-FR&q={ss}", List.of("k1"), "translatedText", "error", List.of()));
        assertEquals("en-US fr-FR", info.getSource().getCode() + " " + info.getTarget().getCode());
    }

    @Test
    void aBadKeyOrDirectionIsRefused() throws Exception {
        assertThrows(TmNonMatchingLocalesException.class, () -> translate(new TranslationServiceTmConnectionInfo(
                "mt://translationservice.com/translate?type=deepl&authkey=k1&src=en-US&tgt=ja-JP"), "house"));
        // the services check their key while the connector builds them; the connector wraps that
        for (String params : List.of("deepl&authkey=k2", "google&premiumkey=k2", "microsoft&azurekey=k2",
                "microsoft&clientid=c1&clientsecret=k2", "worldlingo&user=s1&password=k2",
                "systran&systrankey=k2&systrangateway=" + host)) {
            assertThrows(TmRemoteServerException.class, () -> translate(service(params), "house"), params);
        }
        // custom MT checks no key on connect; the endpoint's error key fails the search
        assertThrows(SearchException.class, () -> translate(new TranslationServiceTmConnectionInfo(custom("json", "k2")), "house"));
        // Only the base TmException type is required here, not a specific subtype.
        assertThrows(TmException.class, () -> translate(new org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo(
                "mt://google.com/translate?version=V2&apikey=k2&src=en-US&tgt=fr-FR"), "house"));
    }

    @Test
    void googleV1ConnectsUpToTheLibraryCall() throws Exception {
        // the V1 library's own Google address is fixed and out of reach: only the connect runs
        ITmConnector connector = (ITmConnector) new MtTmConnectorProvider().getConnector(
                new org.brarimex.tm3.mt.googletranslate.GoogleTranslateTmConnectionInfo(
                        "mt://google.com/translate?version=V1&referer=http://localhost&src=en-US&tgt=fr-FR"));
        connector.connect();
        // The target locale comes from the tgt parameter of the connection string, so the connect
        // path can be checked without a search.
        assertEquals("fr-FR", connector.getServerInfo().getTargetLocale().getCode());
    }
}
