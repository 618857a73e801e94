/*
 * Runs the QA command-line entry points on the checks.txlf test resource copied into a temporary
 * directory, checking their exit codes, console output and written HTML. run() redirects
 * System.out to a UTF-8 buffer for one tool call, asserts the return code, and restores the stream
 * even when the call throws. The first test covers the term check with and without a glossary, and
 * the segment change and review reports, including a file whose revision names a phase its header
 * lacks. It also covers the notes report and the dummy writer. The other tests cover revisions
 * sharing the target's timestamp, and the older reports on a review version and on an unparseable
 * file.
 */
package org.brarimex.tm3.transcheckext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import org.brarimex.tm3.transcheck.CheckTerms;
import org.brarimex.tm3.transcheck.reports.util.DummyTestWriter;
import org.brarimex.tm3.transcheckext.segmentchanges.SegmentChangesReporter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The QA command-line programs on checks.txlf (it has a source revision and a segment note). */
class CommandLineToolsTest {

    @TempDir
    Path dir;

    /**
     * Each tool is wrapped as a Callable so its integer exit code can be compared; the captured
     * text is returned only when that comparison passes.
     */
    String run(Callable<Integer> tool, int expectedExit) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make non-ASCII target text such as umlauts read back intact from the
        // buffer.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            assertEquals(expectedExit, tool.call());
        } finally {
            // Restoring in finally keeps later tests printing to the real console when a tool
            // throws or returns the wrong code.
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void reportsAndTermCheck() throws Exception {
        String txlf = dir.resolve("checks.txlf").toString();
        Files.copy(getClass().getResourceAsStream("/org/brarimex/tm3/transcheck/checks.txlf"), Path.of(txlf));
        // Two-term tab-separated glossary; the output must report a mistranslation mentioning
        // Datei, so some segment's target lacks the expected term.
        String glossary = Files.writeString(dir.resolve("glossary.tsv"), "file\tDatei\nwindow\tFenster\n").toString();

        String terms = run(() -> CheckTerms.main2(new String[] { "-g", glossary, "-l", "en-US", "-p", "de-DE", txlf }), 0);
        assertTrue(terms.contains("mistrans") && terms.contains("Datei") && !terms.contains("clean"), terms);
        // Without -g the term check returns -1 instead of running.
        run(() -> CheckTerms.main2(new String[] { "-l", "en-US", "-p", "de-DE", txlf }), -1); // no glossary

        // A file whose revision names a phase its header lacks fails alone; the others are reported.
        String bad = Files.writeString(dir.resolve("bad.txlf"), Files.readString(Path.of(txlf)).replace("</target></trans-unit>",
                "</target><alt-trans alttranstype=\"previous-version\" phase-name=\"translation-2\"><target>x</target></alt-trans></trans-unit>")).toString();
        // The tool prints the output path on success; -n is passed to every segment-changes run in
        // this class.
        String changes = dir.resolve("changes.html").toString();
        assertTrue(run(() -> ReportSegmentChanges.newReporter(new String[] { "-n", "-o", changes, txlf, bad }), 0)
                .contains("written to " + changes));
        String page = Files.readString(Path.of(changes));
        // The new reporter embeds its data as a JSON assignment on window; the source revisions
        // table must be non-empty and carry text from the file.
        assertTrue(page.contains("window.jsonData=") && page.contains("\"sourceRevisionsTable\":[{") && page.contains("Close the door."));
        // The bad file still gets its own entry, holding the phase error, rather than stopping the
        // run.
        assertTrue(page.contains("\"fileName\":\"bad.txlf\"") && page.contains("Phase translation-2 is not in the file header."));

        String reviews = dir.resolve("reviews.html").toString();
        String reviewed = run(() -> ReportSegmentReviews.newReporter(new String[] { "-o", reviews, txlf, bad }), 0);
        // The summary counts 26 segments and 1 with source changes in checks.txlf; the bad file's
        // line carries its error, yet the exit code stays 0.
        assertTrue(reviewed.contains("checks.txlf: 26 segments, 1 segments with source changes")
                && reviewed.contains("bad.txlf: Phase translation-2 is not in the file header."), reviewed);
        String oldReviews = dir.resolve("old-reviews.html").toString();
        assertTrue(run(() -> ReportSegmentReviews.oldReporter(new String[] { "-d", "-n", "-o", oldReviews, txlf }), 0)
                .contains("Segment Review Report written to"));
        assertTrue(Files.exists(Path.of(oldReviews)));
        // Exit code 1 is expected for an output named report.txt, which is relative to the working
        // directory and does not end in .html.
        run(() -> ReportSegmentReviews.newReporter(new String[] { "-o", "report.txt", txlf }), 1);

        String notes = dir.resolve("notes.html").toString();
        run(() -> ReportSegmentNotes.main2(new String[] { "-o", notes, txlf }), 0);
        assertTrue(Files.readString(Path.of(notes)).contains("Is this right?"));

        String dummy = dir.resolve("dummy.html").toString();
        // Only the presence of the filter-button script is checked in the page the dummy writer
        // produces.
        DummyTestWriter.main(new String[] { dummy });
        assertTrue(Files.readString(Path.of(dummy)).contains("makeCheckTableFilterButtons"));
    }

    @Test
    void segmentChangesWithRevisionsOfEqualTime() throws Exception {
        // 33 earlier versions: every other one was saved at the same moment as the current target
        StringBuilder versions = new StringBuilder();
        // Even i reuse the current target's own timestamp; odd i get a distinct later day via %02d
        // of i/2+1, so i=1 gives 01 and i=31 gives 16. That makes 17 versions tied with the target
        // and 16 distinct ones.
        for (int i = 0; i < 33; i++) {
            versions.append("<alt-trans alttranstype=\"previous-version\" gs4tr:seginfo='timestamp=\"2024")
                    .append(i % 2 == 0 ? "0101T000000Z" : String.format("05%02dT100000Z", i / 2 + 1))
                    .append("\"'><target>v").append(i).append("</target></alt-trans>");
        }
        String checks = new String(getClass().getResourceAsStream("/org/brarimex/tm3/transcheck/checks.txlf").readAllBytes(),
                StandardCharsets.UTF_8);
        // Only the target with exactly this text gets a timestamp and the 33 previous versions
        // appended after it.
        String txlf = Files.writeString(dir.resolve("versions.txlf"), checks.replace("<target state=\"translated\">Öffne das Fenster.</target>",
                "<target state=\"translated\" gs4tr:seginfo='timestamp=\"20240101T000000Z\"'>Öffne das Fenster.</target>" + versions))
                .toString();
        String changes = dir.resolve("versions.html").toString();
        run(() -> ReportSegmentChanges.newReporter(new String[] { "-n", "-o", changes, txlf }), 0);
        String page = Files.readString(Path.of(changes));
        // The last version, v32, must appear, and no entry may carry an error, so equal timestamps
        // must not break the report.
        assertTrue(page.contains("v32") && !page.contains("\"error\""));
    }

    @Test
    void oldReportsOnReviewVersionsAndFailedFiles() throws Exception {
        String txlf = dir.resolve("checks.txlf").toString();
        Files.copy(getClass().getResourceAsStream("/org/brarimex/tm3/transcheck/checks.txlf"), Path.of(txlf));
        // The noted segment gets a previous review version by rita; no segment has a current review.
        String reviewed = Files.writeString(dir.resolve("reviewed.txlf"), Files.readString(Path.of(txlf)).replace("<target state=\"translated\">Lies das.</target>",
                "<target state=\"translated\">Lies das.</target><alt-trans alttranstype=\"x-previous-review-version\" phase-name=\"Translation\""
                + " gs4tr:seginfo='username=\"rita\" timestamp=\"20240502T100000Z\"'><target>Lies das.</target>"
                + "<gs4tr:review from=\"rita\" timestamp=\"20240502T100000Z\"><gs4tr:review-note>Fine wording</gs4tr:review-note></gs4tr:review></alt-trans>")).toString();

        // The filter menu offers the review's user and phase, and the button that opens it exists.
        String reviews = dir.resolve("reviews.html").toString();
        // The old reporter runs with -d; the page must offer filters for the reviewer and phase
        // taken from the review version.
        run(() -> ReportSegmentReviews.oldReporter(new String[] { "-d", "-o", reviews, reviewed }), 0);
        String page = Files.readString(Path.of(reviews));
        assertTrue(page.contains("showHideUser(this, 'rita')") && page.contains("showHidePhase(this, 'Translation')")
                && page.contains("js-slideout-toggle\""), page);

        // The review version turns the review column on, so its comment is shown under a header.
        String changes = dir.resolve("changes.html").toString();
        // Called directly rather than through the command line, with the two boolean options set
        // to false and true.
        new SegmentChangesReporter().createReport(List.of(reviewed), changes, false, true);
        page = Files.readString(Path.of(changes));
        assertTrue(page.contains("<th>Reviewer Comments</th>") && page.contains("Fine wording"), page);

        // A failed file's section is closed, so the next file's section is not nested in it.
        String bad = Files.writeString(dir.resolve("bad.txlf"), "garbage").toString();
        String notes = dir.resolve("notes.html").toString();
        // The garbage file comes first, so its failure section precedes the valid file's section.
        run(() -> ReportSegmentNotes.main2(new String[] { "-o", notes, bad, txlf }), 0);
        page = Files.readString(Path.of(notes));
        assertTrue(page.contains("Could not initialize the document."), page);
        // Equal piece counts mean every opened div is closed, including the failed file's section;
        // the limit of -1 keeps trailing empty pieces, so a tag at the very end is still counted.
        assertEquals(page.split("<div", -1).length, page.split("</div>", -1).length, page);
    }
}
