package org.brarimex.tm3.analyzer;

import static org.brarimex.tm3.analyzer.AnalyzerRun.analyze;
import static org.brarimex.tm3.analyzer.AnalyzerRun.paragraph;
import static org.brarimex.tm3.analyzer.AnalyzerRun.segments;
import static org.brarimex.tm3.analyzer.AnalyzerRun.target;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.stubs.gltm.GlStubServer;
import org.brarimex.stubs.mt.MtStubServer;
import org.brarimex.stubs.wfa.WfaStubServer;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.IConnectorProvider;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.gltm.GLTmConnectionInfo;
import org.brarimex.tm3.gltm.GLTmConnector;
import org.brarimex.tm3.wfa.WfaConnectorProvider;
import org.brarimex.tm3.wfa.WfaTmConnectionInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's analyzer command with leverager against the MT, GL and WFA stand-ins. */
class AnalyzeStandInsTest {
    private static MtStubServer mt;
    private static GlStubServer gl;
    private static WfaStubServer wfa;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        mt = new MtStubServer(0, "k1", Map.of("the", "das", "red", "rote", "house", "Haus"));
        gl = new GlStubServer(0, "ann", "pw", "adm", "en-US", "de-DE");
        wfa = new WfaStubServer(0, "en-US", "de-DE", "k1");
        System.setProperty("tm3.mt.host", "http://127.0.0.1:" + mt.getPort());
        put(new GLTmConnector.GLTmConnectorProvider(), new GLTmConnectionInfo(glUrl()));
        put(new WfaConnectorProvider(), new WfaTmConnectionInfo(wfaUrl()));
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty("tm3.mt.host");
        mt.close();
        gl.close();
        wfa.close();
    }

    private static String glUrl() {
        return "wf://ann:pw@127.0.0.1:" + gl.getPort() + "/wg";
    }

    private static String wfaUrl() {
        return "wfa://127.0.0.1:" + wfa.getPort() + "/anywhere?version=V2&wfakey=k1";
    }

    private static void put(IConnectorProvider provider, ConnectionInfo info) throws Exception {
        ITmConnector tm = (ITmConnector) provider.getConnector(info);
        tm.connect(); // the TU has no attribute map, as a plain XliffTmSegment
        tm.getUpdater().updateSegment(new XliffTmSegment("The red house.", Locale.makeLocale("en-US"),
                "Das rote Haus ist hier.", Locale.makeLocale("de-DE")), UpdateOption.APPEND);
        tm.disconnect();
    }

    private List<String> leverage(String login) throws Exception {
        // minscore 75: every WFA match is a private TU of a remote TM, 98 after the default penalties
        analyze(dir, "analyzer.components = leverager\nanalyzer.tm.leverage.minscore = 75\n" + login, null,
                txlf(dir, "in.txlf", paragraph("paragraph-1", "The red house.", null)));
        return segments(dir.resolve("out/in.txlf").toFile(), s -> target(s));
    }

    @Test
    void leveragesFromEachStandIn() throws Exception {
        assertEquals(List.of("Das rote Haus."),
                leverage("analyzer.tm.leverage.populatefrommt = true\nmt.loginurl = "
                        + "https://translationservice.com/translate?type=deepl&authkey=k1"));
        assertEquals(List.of("Das rote Haus ist hier."), leverage("tm.loginurl = " + glUrl()));
        assertEquals(List.of("Das rote Haus ist hier."), leverage("tm.loginurl = " + wfaUrl()));
    }
}
