/*
 * Each report run builds a one-entry TM and a two-segment TXLF in the temp folder. It then runs
 * Analyze with only the leverager and the report type taken from properties text, and returns the
 * folder, named after the type, that holds the report files.
 */
package org.brarimex.tm3.statistics.util;

import static org.brarimex.tm3.analyzer.AnalyzerRun.localTm;
import static org.brarimex.tm3.analyzer.AnalyzerRun.paragraph;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.tm3.analyzer.Analyze;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analysis statistics report in text, CSV and HTML, full and summary, after a leverage run of
 * one exact and one unmatched segment; the word-substitution ranking of MtStatisticsWriter.
 */
class StatisticsReportTest {

    @TempDir
    Path dir;

    private Path report(String type) throws Exception {
        // The TM holds just "Open the file." with its German target; the type prefix keeps the
        // names of the two runs in one test apart.
        String tm = localTm(dir, type + ".tm", false, "Open the file.", "\u00d6ffnen Sie die Datei.");
        File in = txlf(dir, type + ".txlf", paragraph("paragraph-1", "Open the file.", null, "Nothing matches here now.", null));
        PropertiesConfiguration config = new PropertiesConfiguration();
        // The configuration is loaded from properties text so the TM's login URL can be built at
        // run time.
        config.load(new StringReader("analyzer.components = leverager\ntm.loginurl = " + tm + "\nanalyzer.report.type = " + type));
        // Analyze must return 0 for a successful run.
        assertEquals(0, Analyze.run(config, dir.resolve(type).toFile(), List.of(in.getPath())));
        return dir.resolve(type);
    }

    private static String read(Path folder, String name) throws Exception {
        return new String(Files.readAllBytes(folder.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    void textCsvAndHtmlCarryTheCounts() throws Exception {
        Path full = report("FULL");
        String text = read(full, "statistics.txt");
        // The 100% row counts 1 segment of 3 words (Open the file.) and the No Match row counts 1
        // segment of 4 words (Nothing matches here now.).
        assertTrue(text.matches("(?s).* 100% +1 +3 +50 +0\n.* No Match +1 +4 +50 +0\n.*"), text);
        assertTrue(text.contains("FULL.txlf") && text.contains("Analyze Total (1 file)"), text);
        String csv = read(full, "statistics.csv");
        assertTrue(csv.contains("FULL.txlf\",4.85,0,0,0,0,1,3,0,50,0,0,0,0,1,3,0,50,"), csv);
        String html = read(full, "statistics.html");
        assertTrue(html.startsWith("<!DOCTYPE HTML") && html.contains("Primary TM: file://") && html.contains("No Match"));
        // A summary report leaves out the per-file line, so the file name must not appear in it.
        assertFalse(read(report("SUMMARY"), "statistics.txt").contains("SUMMARY.txlf"));
    }

    @Test
    void substitutionsAreRankedByFrequency() {
        Map<String, Integer> ranked = MtStatisticsWriter.sortByValue(Map.of("-a+b", 1, "-c+d", 7, "-e+f", 3));
        // Map.of has no defined order, so the key order must come from sortByValue: counts 7, 3,
        // 1, highest first.
        assertEquals(List.of("-c+d", "-e+f", "-a+b"), List.copyOf(ranked.keySet()));
    }
}
