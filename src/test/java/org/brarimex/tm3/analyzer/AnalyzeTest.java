package org.brarimex.tm3.analyzer;

import static org.brarimex.tm3.analyzer.AnalyzerRun.paragraph;
import static org.brarimex.tm3.analyzer.AnalyzerRun.segments;
import static org.brarimex.tm3.analyzer.AnalyzerRun.target;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.gltm.GLTmConnectionInfo;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.mt.translationservice.TranslationServiceTmConnectionInfo;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.wfa.WfaTmConnectionInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line start: a folder of TXLF files through several components into the output
 * folder with its reports, the count of failed documents, and the URL-to-connection mapping.
 */
class AnalyzeTest {

    @TempDir
    Path dir;

    private int run(String settings, File... inputs) throws Exception {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.load(new StringReader(settings));
        return Analyze.run(config, dir.resolve("out").toFile(), Stream.of(inputs).map(File::getPath).toList());
    }

    @Test
    void analyzesAFolderAndCountsFailedDocuments() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in/sub"));
        txlf(in, "one.txlf", paragraph("paragraph-1", "Go.", null));
        txlf(in, "two.txlf", "<group id=\"paragraph-1\" restype=\"x-paragraph\" gs4tr:maxlen=\"2\"><trans-unit id=\"1-1\">"
                + "<source>Stop now. Wait.</source></trans-unit></group>");
        assertEquals(1, run("analyzer.components = segmenter, wordcounter, pseudotranslator2, maxlencheck\n"
                + "analyzer.target.locale = fr-FR", dir.resolve("in").toFile()));
        assertEquals(List.of("[Go.]"), segments(dir.resolve("out/one.txlf").toFile(), s -> target(s)));
        for (String report : new String[] { "statistics.txt", "statistics.csv", "statistics.html" }) {
            assertTrue(dir.resolve("out").resolve(report).toFile().length() > 0, report);
        }
        // a missing input is a failure; the strategy of a component not named is not read
        assertEquals(1, run("analyzer.components = pseudotranslator2\nwordcounter.default.strategy = wordperfect",
                in.resolve("one.txlf").toFile(), dir.resolve("nosuch.txlf").toFile()));
        assertThrows(IllegalArgumentException.class, () -> run("analyzer.components = segmenter, spelling", dir.toFile()));
    }

    @Test
    void mapsEachUrlFormToItsConnectionClass() {
        Map<Pattern, Class<? extends ConnectionInfo>> classes = Analyze.connectionInfoClasses();
        Map<String, Class<?>> expected = Map.of("file:///data/tm", LocalSolrTmConnectionInfo.class,
                "tms://user:secret@localhost:8080/tm/main", TmsHttpConnectionInfo.class,
                "https://translationservice.com/translate?service=deepl", TranslationServiceTmConnectionInfo.class,
                "wf://user@localhost:47110/main", GLTmConnectionInfo.class,
                "wfa://localhost/anywhere?key=k", WfaTmConnectionInfo.class);
        expected.forEach((url, type) -> assertEquals(type, classes.entrySet().stream()
                .filter(e -> e.getKey().matcher(url).find()).findFirst().get().getValue(), url));
    }
}
