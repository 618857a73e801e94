/*
 * Runs the analyzer with only the frequentsextractor component over .txlf documents built in a
 * temporary folder. Settings are passed as properties text: the repetition threshold, the per-file
 * limits maxsegments and maxwords, oneperfile, and the TM settings. Results are read from the
 * batch statistics counts and from the source text of the frequents files that are written.
 */
package org.brarimex.tm3.frequents.extractor;

import static org.brarimex.tm3.analyzer.AnalyzerRun.analyze;
import static org.brarimex.tm3.analyzer.AnalyzerRun.localTm;
import static org.brarimex.tm3.analyzer.AnalyzerRun.paragraph;
import static org.brarimex.tm3.analyzer.AnalyzerRun.segments;
import static org.brarimex.tm3.analyzer.AnalyzerRun.source;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * frequentsextractor over two documents: segments repeated at least the threshold number of times
 * go, once each, into frequents files bounded by segment count, or into one file per input.
 */
class FrequentsExtractorTest {

    @TempDir
    Path dir;

    /**
     * Document a holds four segments and b holds two, six in all. "Click the button." occurs three
     * times, "Save the file." twice and "Close the window." once.
     */
    private File[] documents() throws Exception {
        return new File[] {
                txlf(dir, "a.txlf", paragraph("paragraph-1", "Click the button.", null, "Save the file.", null)
                        + paragraph("paragraph-2", "Click the button.", null, "Close the window.", null)),
                txlf(dir, "b.txlf", paragraph("paragraph-1", "Click the button.", null, "Save the file.", null)) };
    }

    @Test
    void extractsRepetitionsIntoBoundedFiles() throws Exception {
        FrequentsInfoBean counts = analyze(dir, "analyzer.components = frequentsextractor\n"
                + "frequents.extractor.threshold = 2\nfrequents.extractor.maxsegments = 1", null, documents())
                .getBatchStatistics().getFrequentsInfo();
        // All six segments are counted, whether or not they repeat.
        assertEquals(6, counts.getSegmentCount());
        // With threshold 2, only "Click the button." (3 times) and "Save the file." (2 times)
        // qualify, so the count is 2 distinct segments.
        assertEquals(2, counts.getRepetitionCount());
        // With maxsegments = 1, each qualifying segment gets its own file, numbered in the order
        // the segments reach the threshold: "Click" does so within a, and "Save" only once b is
        // read.
        assertEquals(List.of("Click the button."), segments(dir.resolve("out/frequents-1.txlf").toFile(), s -> source(s)));
        assertEquals(List.of("Save the file."), segments(dir.resolve("out/frequents-2.txlf").toFile(), s -> source(s)));
    }

    @Test
    void keepsEveryInputsRepetitionsInOneWordBoundedFile() throws Exception {
        // A 100-word limit lets both qualifying segments share frequents-1.txlf.
        analyze(dir, "analyzer.components = frequentsextractor\nfrequents.extractor.threshold = 2\n"
                + "frequents.extractor.maxwords = 100", null, documents());
        // a's repetition stays in the open file when b is analyzed
        assertEquals(List.of("Click the button.", "Save the file."),
                segments(dir.resolve("out/frequents-1.txlf").toFile(), s -> source(s)));
    }

    @Test
    void countsRepeatsOfASegmentWithAFuzzyTmMatch() throws Exception {
        // The TM holds a similar sentence, and a fuzzy threshold of 50 lets it match "Open the
        // blue file.", yet the two repeats are still counted as one repetition.
        String tm = localTm(dir, "tm", false, "Open the red file.", "Öffne die rote Datei.");
        File input = txlf(dir, "c.txlf", paragraph("paragraph-1", "Open the blue file.", null, "Open the blue file.", null));
        FrequentsInfoBean counts = analyze(dir, "analyzer.components = frequentsextractor\nfrequents.extractor.threshold = 2\n"
                + "tm.fuzzythreshold = 50\ntm.loginurl = " + tm, null, input).getBatchStatistics().getFrequentsInfo();
        assertEquals(1, counts.getRepetitionCount());
        assertEquals(List.of("Open the blue file."), segments(dir.resolve("out/frequents-1.txlf").toFile(), s -> source(s)));
    }

    @Test
    void writesOneFrequentsFilePerInput() throws Exception {
        // With oneperfile, each output file is named after its input's path plus
        // "-frequents.txlf".
        File[] inputs = documents();
        analyze(dir, "analyzer.components = frequentsextractor\nfrequents.extractor.threshold = 2\n"
                + "frequents.extractor.oneperfile = true", null, inputs);
        // "Click the button." already repeats inside a, so it lands in a's file.
        assertEquals(List.of("Click the button."), segments(new File(inputs[0] + "-frequents.txlf"), s -> source(s)));
        // b's own repetition of it was extracted with a already
        assertEquals(List.of("Save the file."), segments(new File(inputs[1] + "-frequents.txlf"), s -> source(s)));
    }
}
