/*
 * Exercises the transcheck report writers against one shared sample built by data(): one
 * numeric-mismatch warning for a.txlf and one failure for broken.txlf. The HTML test writes both
 * the adaptive page and the older page from that sample, and checks that the null writer yields no
 * file. It then merges a hand-written legacy page with the adaptive page through its marker
 * comments. The other tests expect the XLS writer to fail during class initialization. They also
 * run the consistency checker on three segments, the first two sharing a source, and render its
 * findings with the older HTML writer.
 */
package org.brarimex.tm3.transcheck.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckCombineReportsUtils;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.consistency.ConsistencyChecker;
import org.brarimex.tm3.transcheck.consistency.SegmentBean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportWritersTest {

    /**
     * These are the source and target locales given to every HTML writer here, so the pages must
     * hold the English source and German target text.
     */
    static final Locale EN = Locale.makeLocale("en-US"), DE = Locale.makeLocale("de-DE");

    /**
     * JUnit injects a fresh directory per test and deletes it afterwards, so report paths never
     * clash between tests.
     */
    @TempDir
    Path dir;

    /**
     * Built anew on each call so every writer gets its own instance; the error's target text and
     * the exception message are the strings the HTML assertions search for.
     */
    static TransCheckReportData data() {
        TransCheckConfig config = new TransCheckConfig();
        SegmentError error = new SegmentError(ValidationCheckType.CHECKDIGITMISMATCH, ValidationResultType.WARNING,
                "Number 5 not found in target", "Numbers differ");
        error.setWfpId("7");
        error.setBlockId("num");
        error.setSource("Copy 5 files.");
        error.setTarget("Kopiere 6 Dateien.");
        List<SegmentError> errors = new ArrayList<>(List.of(error));
        TransCheckReportData data = new TransCheckReportData(config);
        data.add("a.txlf", errors);
        // A file entry can carry an exception instead of a list of errors, and each report must
        // still show that exception's message.
        data.add("broken.txlf", new IllegalStateException("Broken file"));
        return data;
    }

    @Test
    void htmlWritersNullWriterAndCombination() throws Exception {
        String adaptive = dir.resolve("adaptive.html").toString();
        new AdaptiveTranscheckReportWriter(adaptive, EN, DE).createReport(data());
        String page = Files.readString(Path.of(adaptive));
        assertTrue(page.contains("jsonData={files:[") && page.contains("Kopiere 6 Dateien.") && page.contains("Broken file"));
        assertFalse(page.contains("gs4trReportData"));

        String old = dir.resolve("old.html").toString();
        new TransCheckHtmlReportWriterOld(old, "Project", EN, DE).createReport(data());
        String oldPage = Files.readString(Path.of(old));
        assertTrue(oldPage.contains("Kopiere 6 Dateien.") && oldPage.contains("Broken file"));

        TransCheckNullReportWriter none = new TransCheckNullReportWriter();
        none.createReport(data());
        // The null writer produces nothing, so it reports no file.
        assertEquals(null, none.getReportFile());

        // The legacy page holds the three markers that combineReports replaces: the CSS inject in
        // the head, the body tag replace, and the JS inject inside the ngtReport div. The combined
        // page must keep the legacy paragraph and gain a style block, an element with id dynamic,
        // the adaptive init call and the adaptive jsonData.
        Path legacy = Files.writeString(dir.resolve("legacy.html"), String.join("\n", "<html><head>",
                "<!-- NEW REPORT CSS INJECT -->", "</head>", "<!-- BODY TAG REPLACE -->", "<p>legacy part</p>",
                "<div id=\"ngtReport\">", "<!-- NEW REPORT JS INJECT -->", "</body></html>"));
        // The out subdirectory does not exist yet, so combineReports has to create it before
        // writing.
        String combined = dir.resolve("out/combined.html").toString();
        TransCheckCombineReportsUtils.combineReports(legacy.toString(), adaptive, combined);
        String all = Files.readString(Path.of(combined));
        assertTrue(all.contains("legacy part") && all.contains("Templater.adaptive.init") && all.contains("<style>")
                && all.contains("id=\"dynamic\"") && all.contains("jsonData={files:["));
        // A missing adaptive page must surface as IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> TransCheckCombineReportsUtils.combineReports(legacy.toString(), "missing.html", combined));
    }

    @Test
    void xlsWriterNeedsTheAsposeLicence() {
        // its class initializer hands the aspose.license resource to the Aspose licence check, which refuses
        // every licence (with or without that file, as no vendor signature can be verified): the writer never starts
        assertThrows(ExceptionInInitializerError.class, () -> new TransCheckXLSReportWriter(dir.resolve("r.xls").toString()));
    }

    @Test
    void consistencyCheckerReportsSameSourceDifferentTargets() throws Exception {
        TransCheckConfig config = new TransCheckConfig();
        List<SegmentBean> segments = List.of(bean("1", "Open the file.", "Öffne die Datei."),
                bean("2", "Open the file.", "Öffne das Dokument."), bean("3", "Close it.", "Schließe es."));
        ConsistencyChecker checker = new ConsistencyChecker(config);
        Map<String, List<SegmentBean>> target = checker.checkTargetConsistency(segments);
        // Only segments 1 and 2 share a source with different targets, giving one group of two; no
        // two segments share a target, so the source check finds nothing.
        assertEquals(1, target.size());
        assertEquals(2, target.values().iterator().next().size());
        assertTrue(checker.checkSourceConsistency(segments).isEmpty());
        String report = dir.resolve("consistency.html").toString();
        // Only the target findings are passed; the source findings map is empty.
        checker.createReport(new TransCheckHtmlReportWriterOld(report, "Project", EN, DE), target, Map.of());
        // the second target is shown as a diff against the first
        assertTrue(Files.readString(Path.of(report)).contains("<del>Datei</del><ins>Dokument</ins>"));
    }

    /**
     * Uses the id for both of the first two fields, places every segment in a.txlf, and leaves the
     * remaining fields zero, null or empty.
     */
    static SegmentBean bean(String id, String source, String target) {
        return new SegmentBean(id, id, "a.txlf", source, target, 0, null, null, List.of(), List.of());
    }
}
