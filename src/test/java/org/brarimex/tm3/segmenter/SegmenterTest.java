/*
 * Runs the analyzer's segmenter component with the trados, icu and srx strategies over one
 * unsegmented paragraph. It compares the segments in the output file and checks their number
 * against the batch statistics. It also drives SrxSentenceBreakIterator and SrxFile directly with
 * a one-rule SRX file, and checks the office simplifier on a leading tag pair. Last, it splits and
 * then merges a segment through SplitMerger on an XliffDocument.
 */
package org.brarimex.tm3.segmenter;

import static org.brarimex.tm3.analyzer.AnalyzerRun.analyze;
import static org.brarimex.tm3.analyzer.AnalyzerRun.segments;
import static org.brarimex.tm3.analyzer.AnalyzerRun.source;
import static org.brarimex.tm3.analyzer.AnalyzerRun.target;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.breakiterator.MyBreakIterator;
import org.brarimex.tm3.breakiterator.SrxSentenceBreakIterator;
import org.brarimex.tm3.segmenter.splitmerge.SplitMerger;
import org.brarimex.tm3.segmenter.srx.v1.SrxFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The segmenter component with each sentence strategy on an unsegmented paragraph, and split/merge
 * of a segment.
 */
class SegmenterTest {

    /**
     * Mr. and a.m. must not end a sentence, while ! and ? must. The expected result is four
     * sentences.
     */
    private static final String TEXT = "Mr. Smith arrived at 10 a.m. on Monday! Was it late? "
            + "See page 5. Then leave.";

    @TempDir
    Path dir;

    private List<String> segment(String name, String settings) throws Exception {
        return segment(name, TEXT, settings);
    }

    private List<String> segment(String name, String text, String settings) throws Exception {
        File in = txlf(dir, name + ".txlf", "<group id=\"paragraph-1\" restype=\"x-paragraph\"><trans-unit id=\"1-1\">"
                + "<source>" + text + "</source></trans-unit></group>");
        // The segment count from the batch statistics is checked against the number of segments
        // read back from the output file.
        int count = analyze(dir, "analyzer.components = segmenter\n" + settings, null, in).getBatchStatistics()
                .getSegmentationInfo().getSegmentCount();
        List<String> result = segments(dir.resolve("out/" + name + ".txlf").toFile(), s -> source(s));
        assertEquals(result.size(), count);
        return result;
    }

    @Test
    void tradosKeepsAbbreviationsInTheSentence() throws Exception {
        assertEquals(List.of("Mr. Smith arrived at 10 a.m. on Monday!", "Was it late?", "See page 5.", "Then leave."),
                segment("trados", "segmenter.default.strategy = trados"));
    }

    @Test
    void icuAndSrxBreakAtSentenceEnds() throws Exception {
        // The icu strategy is checked only at index 1, while trados and srx compare the whole
        // list.
        assertEquals("Was it late?", segment("icu", "segmenter.default.strategy = icu").get(1));
        File rules = dir.resolve("rules.srx").toFile();
        // The bundled default.srx is copied to a file because the srx strategy reads its rules
        // from a path setting.
        try (InputStream in = getClass().getResourceAsStream("/properties/breakiterator/default.srx")) {
            Files.copy(in, rules.toPath());
        }
        // Backslashes become slashes because the settings text is read as properties, where a
        // backslash is an escape character.
        assertEquals(List.of("Mr. Smith arrived at 10 a.m. on Monday!", "Was it late?", "See page 5.", "Then leave."),
                segment("srx", "segmenter.default.strategy = srx\nbreakiterator.strategy.sentence.srx.rules = "
                        + rules.getPath().replace('\\', '/')));
    }

    @Test
    void icuKeepsANumberWithAFollowerInTheSentence() throws Exception {
        // With de-DE, 3. followed by Januar is not a sentence end, so the sentence stays whole.
        assertEquals(List.of("Am 3. Januar kam er."), segment("follower", "Am 3. Januar kam er.",
                "segmenter.default.strategy = icu\nanalyzer.source.locale = de-DE"));
    }

    /** An SRX file whose only rule breaks after . ? or ! (an empty, lookbehind-only match) before whitespace. */
    private File srx() throws Exception {
        File file = dir.resolve("lookbehind.srx").toFile();
        // The rule matches an empty string after the punctuation and requires whitespace to
        // follow. Wait.Then therefore gets no break.
        Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<srx version=\"1.0\">"
                + "<header segmentsubflow=\"yes\"/><body><languagerules><languagerule languagerulename=\"Default\">"
                + "<rule break=\"yes\"><beforebreak>(?&lt;=[.?!])</beforebreak><afterbreak>\\s</afterbreak></rule>"
                + "</languagerule></languagerules><maprules><maprule maprulename=\"Main\">"
                + "<languagemap languagepattern=\".*\" languagerulename=\"Default\"/></maprule></maprules></body></srx>");
        return file;
    }

    @Test
    void srxIteratorEndsOnAnEmptyBeforebreakMatch() throws Exception {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.setProperty(SrxSentenceBreakIterator.KEY_SRX_ITERATOR_RULES, srx().getPath());
        SrxSentenceBreakIterator iterator = new SrxSentenceBreakIterator(Locale.makeLocale("en-US"));
        iterator.setConfiguration(config);
        // The timeout makes a setText that never returns on the empty lookbehind match fail
        // instead of hanging the run.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> iterator.setText("Wait.Then go. Done"));
        // In Wait.Then go. Done, the first break is 14, the start of Done. The next is 18, the
        // text length, and then DONE follows.
        assertEquals(List.of(14, 18, MyBreakIterator.DONE), List.of(iterator.next(), iterator.next(), iterator.next()));
        // Once the iterator is exhausted, current also reports DONE.
        assertEquals(MyBreakIterator.DONE, iterator.current());
    }

    @Test
    void srxFileSavedAndLoadedAgainKeepsNamesAndRules() throws Exception {
        File file = srx();
        SrxFile srx = new SrxFile();
        srx.loadFromFile(file.getPath());
        // save writes back to the file that was loaded, so the second load reads the saved form.
        srx.save();
        srx.loadFromFile(file.getPath());
        assertEquals("Main", srx.getMapRules().get(0).getName());
        // The .* language map sends en_US to the Default rule.
        assertEquals("(?<=[.?!])", srx.getRules("en_US").get(0).getBeforeBreak());
        // Absent attributes must not be written as the literal string null.
        assertFalse(Files.readString(file.toPath()).contains("\"null\""));
    }

    @Test
    void unknownStrategyFails() {
        // Any RuntimeException passes the check, since the exception type is not narrowed.
        assertThrows(RuntimeException.class, () -> segment("bad", "segmenter.default.strategy = nonsense"));
    }

    @Test
    void officeSimplifierKeepsALeadingTagWhosePartnerIsInTheSentence() throws Exception {
        File in = txlf(dir, "office.txlf", "<group id=\"paragraph-1\" restype=\"x-paragraph\"><trans-unit id=\"1-1\">"
                + "<source><bpt id=\"1\" rid=\"1\">&lt;b&gt;</bpt><ph id=\"2\">&lt;br/&gt;</ph>Bold<ept id=\"3\" rid=\"1\">"
                + "&lt;/b&gt;</ept> text.</source></trans-unit></group>");
        // The expected output shows the bpt and ph gaining ctype x-unknown, while the ept is
        // written as it came.
        analyze(dir, "analyzer.components = segmenter\nsegmenter.default.strategy = trados\n"
                + "segmenter.default.simplifier = office", null, in);
        // the bpt's partner is in the sentence, so neither it nor the ph after it leaves the segment
        assertEquals(List.of("<bpt ctype=\"x-unknown\" id=\"1\" rid=\"1\">&lt;b&gt;</bpt><ph ctype=\"x-unknown\" id=\"2\">"
                + "&lt;br/&gt;</ph>Bold<ept id=\"3\" rid=\"1\">&lt;/b&gt;</ept> text."),
                segments(dir.resolve("out/office.txlf").toFile(), s -> s.getSource().getXliffContent()));
    }

    @Test
    void splitThenMergeRestoresTheSegment() throws Exception {
        File file = txlf(dir, "split.txlf", "<group id=\"paragraph-1\" restype=\"x-paragraph\" gs4tr:segmented=\"true\">"
                + "<trans-unit id=\"1-1\"><source>First part second part.</source>"
                + "<target>Erster Teil zweiter Teil.</target></trans-unit></group>");
        File split = dir.resolve("split2.txlf").toFile();
        // Offset 11 is the s of second. The split gives First part and second part., and the space
        // at offset 10 is not kept in either part.
        edit(file, split, segment -> new SplitMerger().split(segment, 11));
        assertEquals(List.of("First part", "second part."), segments(split, s -> source(s)));
        File merged = dir.resolve("merged.txlf").toFile();
        edit(split, merged, segment -> new SplitMerger().merge(segment));
        assertEquals(List.of("First part second part."), segments(merged, s -> source(s)));
        // trim makes the target check ignore whitespace at its ends.
        assertEquals("Erster Teil zweiter Teil.", segments(merged, s -> target(s)).get(0).trim());
    }

    /**
     * A separate interface is used so the edit lambdas can throw checked exceptions, which
     * Consumer does not allow.
     */
    private interface Edit {
        void apply(XliffSegment segment) throws Exception;
    }

    private static void edit(File in, File out, Edit edit) throws Exception {
        XliffDocument document = new XliffDocument(in);
        document.initialize();
        XliffSegment segment = document.getSegment(1);
        edit.apply(segment);
        // The paragraph is updated after the edit so that save writes the changed segments.
        segment.getParagraph().update();
        document.save(out);
        document.dispose();
    }
}
