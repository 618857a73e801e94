/*
 * Runs the analyzer end to end on files and local TMs in a fresh temporary directory. The first
 * test runs the cleaner into an empty context-mode TM and then the leverager over the same input,
 * so the second run depends on what the first stored. The second test runs maxlencheck on
 * paragraphs with a length limit and collects the failure instead of throwing it.
 */
package org.brarimex.tm3.cleaner;

import static org.brarimex.tm3.analyzer.AnalyzerRun.analyze;
import static org.brarimex.tm3.analyzer.AnalyzerRun.localTm;
import static org.brarimex.tm3.analyzer.AnalyzerRun.segments;
import static org.brarimex.tm3.analyzer.AnalyzerRun.target;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * cleaner writes the reviewed segments of a document to a context-mode TM, which then leverages
 * them back as context matches; maxlencheck fails the document with an over-long target.
 */
class CleanerTest {

    /**
     * JUnit gives each test a new directory, so TMs and outputs never carry over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void cleanedSegmentsComeBackAsContextMatches() throws Exception {
        // Context mode makes the TM keep neighbour checksums, which lets stored units come back as
        // in-context matches.
        String tm = localTm(dir, "clean.tm", true);
        // Unit 1-1 is marked modified, 1-2 already holds an exact match, and 1-3 is a plain
        // translation.
        File in = txlf(dir, "clean.txlf", "<group id=\"paragraph-1\" restype=\"x-paragraph\" gs4tr:segmented=\"true\">"
                + "<trans-unit id=\"1-1\" gs4tr:editStatus=\"modified\"><source>Open the door.</source>"
                + "<target state=\"translated\">\u00d6ffnen Sie die T\u00fcr.</target></trans-unit>"
                + "<trans-unit id=\"1-2\"><source>Close the door.</source><target state=\"translated\""
                + " state-qualifier=\"exact-match\">Schlie\u00dfen Sie die T\u00fcr.</target></trans-unit>"
                + "<trans-unit id=\"1-3\"><source>Lock it.</source><target state=\"translated\">Abschlie\u00dfen.</target>"
                + "</trans-unit></group>");
        CleanupInfoBean cleaned = analyze(dir, "analyzer.components = cleaner\ncleaner.addmode = overwrite\ntm.loginurl = "
                + tm, null, in).getBatchStatistics().getCleanupInfo();
        // Two units are stored: 1-1 and 1-3, but not the exact match 1-2, as the second run
        // confirms.
        assertEquals(2, cleaned.getUpdatedCount());

        // The leverager writes out/clean.txlf again from the same input, this time with matches
        // from the TM.
        analyze(dir, "analyzer.components = leverager\ntm.loginurl = " + tm, null, in);
        File result = dir.resolve("out/clean.txlf").toFile();
        // 1-2 was never stored, so it gets no match.
        assertEquals(List.of("x-in-context-match", "x-no-match", "x-in-context-match"),
                segments(result, s -> s.getTarget().getStateQualifier().getQualifier()));
        assertEquals("Abschlie\u00dfen.", segments(result, s -> target(s)).get(2));
    }

    @Test
    void maxlencheckFailsOnOverlongTarget() throws Exception {
        File in = txlf(dir, "maxlen.txlf", "<group id=\"paragraph-1\" restype=\"x-paragraph\" gs4tr:segmented=\"true\""
                + " gs4tr:maxlen=\"10\"><trans-unit id=\"1-1\"><source>Save</source><target>Speichern</target></trans-unit>"
                + "</group><group id=\"paragraph-2\" restype=\"x-paragraph\" gs4tr:segmented=\"true\" gs4tr:maxlen=\"10\">"
                + "<trans-unit id=\"2-1\"><source>Cancel</source><target>Abbrechen und schlie\u00dfen</target>"
                + "</trans-unit></group>");
        // Passing a list makes the failure be collected instead of failing the call.
        List<Throwable> errors = new ArrayList<>();
        analyze(dir, "analyzer.components = maxlencheck", errors, in);
        // The failing paragraph yields exactly one failure for the single document.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("paragraph-2 is 13 characters too long"), errors.get(0).getMessage());
    }
}
