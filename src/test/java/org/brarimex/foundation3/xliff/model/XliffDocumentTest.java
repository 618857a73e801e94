/*
 * Exercises the TXLF document model on copies of a sample resource placed in a per-test temporary
 * directory. Covered are opening, counting paragraphs and segments with and without hidden
 * segments, and editing a target with undo and redo of the paragraph, followed by a save and
 * reopen. Further tests cover saving over a stale temporary file and the translated count, along
 * with the paragraph reader's neighbour callback and building a document from scratch. The rest
 * check the TXLF validator, space handling for far-east targets and phase registration in the
 * header. Each test disposes the documents it opens.
 */
package org.brarimex.foundation3.xliff.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.filters.DefaultXliffParagraphReader;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xliff.txlf.validation.TxlfValidationData;
import org.brarimex.foundation3.xliff.txlf.validation.TxlfValidatorImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XliffDocumentTest {

    @TempDir
    Path dir;

    /**
     * Returns a fresh copy of the sample that the test may edit or corrupt without touching the
     * classpath resource.
     */
    private File sample() throws Exception {
        File file = dir.resolve(dir.getFileName() + ".txlf").toFile(); // unique, so is its temporary data
        try (InputStream in = getClass().getResourceAsStream("/org/brarimex/foundation3/xliff/sample.txlf")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /**
     * Constructs a document over the file, with the temporary directory as its working directory,
     * and initializes it before returning it.
     */
    private XliffDocument open(File file) {
        XliffDocument document = new XliffDocument(file, dir.toFile());
        document.initialize();
        return document;
    }

    @Test
    void editTargetSaveAndReopen() throws Exception {
        File file = sample();
        XliffDocument document = open(file);
        assertEquals("de-DE", document.getTargetLocale().toString());
        // The sample has three paragraphs while hidden segments are counted.
        assertEquals(3, document.getParagraphCount());
        // ordinal 3 counts the hidden segment of paragraph-1-2 as well
        assertEquals("1-2-1", document.getSegment(3).getId());
        // Turning hidden segments off shifts segment ordinals, so ordinal 3 now reaches 1-3-1, and
        // paragraph-1-2 drops out of the paragraph count.
        document.setUseHiddenSegments(false);
        assertEquals("1-3-1", document.getSegment(3).getId());
        assertEquals(2, document.getParagraphCount());
        // Switched back on so the rest of the test sees every segment.
        document.setUseHiddenSegments(true);

        XliffParagraph paragraph = document.getParagraphById("paragraph-1-1");
        XliffSegment second = paragraph.getSegmentById("1-1-2");
        // Segment 1-1-2 starts without a target.
        assertNull(second.getTarget());
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
        // The ampersand is plain text here; saving must escape it in the XML, and extractTextOnly
        // gives it back unescaped.
        builder.addText("Zweiter Satz & mehr.");
        second.updateTarget(builder.getTranslatableContent());
        // update stores the edited paragraph as a new version, which the undo and redo checks
        // below walk through.
        paragraph.update();
        // undo back to the original paragraph, then redo
        XliffParagraph original = document.getParagraphById("paragraph-1-1").getPreviousVersion();
        assertNull(original.getSegmentById("1-1-2").getTarget());
        assertEquals("Zweiter Satz & mehr.",
                original.getNextVersion().getSegmentById("1-1-2").getTarget().extractTextOnly());

        File saved = dir.resolve("saved.txlf").toFile();
        // Saved to a new file, so the reopened document reads only what save wrote.
        document.save(saved);
        document.dispose();

        XliffDocument reopened = open(saved);
        XliffParagraph first = reopened.getParagraphById("paragraph-1-1");
        assertEquals("Zweiter Satz & mehr.", first.getSegmentById("1-1-2").getTarget().extractTextOnly());
        XliffSegment translated = first.getSegmentById("1-1-1");
        // Segment 1-1-1 was already translated in the sample, with an exact-match state qualifier
        // and a single space after it.
        assertEquals("Hallo Welt.", translated.getTarget().extractTextOnly());
        assertEquals(XliffTargetStateQualifierEnum.EXACT_MATCH, translated.getTarget().getStateQualifier());
        assertEquals(" ", translated.getAfterWhitespace().extractTextOnly());
        // Two translated segments: 1-1-1 from the sample and 1-1-2 from the edit above.
        assertEquals(2, reopened.getTranslatedSegmentCount());
        assertEquals("Last & final.",
                reopened.getParagraphById("paragraph-1-3").getFirstSegment().getSource().extractTextOnly());
        reopened.dispose();
    }

    @Test
    void saveOverwritesLeftoverSavingFile() throws Exception {
        File file = sample();
        // left behind by an earlier save that failed, and longer than the document
        File leftover = new File(dir.toFile(), "saving-" + XliffUtils.tempFileName(file));
        // The leftover is twice the document's length, so any tail of it not overwritten would
        // show after the new content.
        Files.writeString(leftover.toPath(), "x".repeat(2 * (int) file.length()));
        XliffDocument document = open(file);
        File saved = dir.resolve("saved.txlf").toFile();
        document.save(saved);
        document.dispose();

        // The saved file ends with the closing xliff tag, so no bytes of the longer leftover trail
        // it, and it still parses with all three paragraphs.
        assertEquals(true, Files.readString(saved.toPath()).endsWith("</xliff>"));
        XliffDocument reopened = open(saved);
        assertEquals(3, reopened.getParagraphCount());
        reopened.dispose();
    }

    @Test
    void clearingAnEmptyTargetKeepsTheTranslatedCount() throws Exception {
        XliffDocument document = open(sample());
        XliffParagraph paragraph = document.getParagraphById("paragraph-1-1");
        assertEquals(1, paragraph.getTranslatedParagraphSegmentCount());
        XliffSegment second = paragraph.getSegmentById("1-1-2");
        // Setting an empty target and then clearing it must leave the paragraph's translated count
        // at one.
        second.updateTarget(new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT).getTranslatableContent());
        second.clearTarget();
        assertEquals(1, paragraph.getTranslatedParagraphSegmentCount());
        document.dispose();
    }

    @Test
    void readerHandsEachParagraphWithItsNeighbours() throws Exception {
        List<String> calls = new ArrayList<>();
        DefaultXliffParagraphReader reader = new DefaultXliffParagraphReader(dir.toFile());
        reader.initializeReader(sample(), null, null);
        // The callback gets the previous paragraph, the current one and the next, with null at
        // either end of the file.
        reader.startReader((before, paragraph, after) -> calls.add(id(before) + "<" + id(paragraph) + ">" + id(after)));
        reader.closeReader();
        assertEquals(List.of("null<paragraph-1-1>paragraph-1-2", "paragraph-1-1<paragraph-1-2>paragraph-1-3",
                "paragraph-1-2<paragraph-1-3>null"), calls);
    }

    @Test
    void builtDocumentReadsBack() throws Exception {
        // Source locale en-US, original file name built.txt and format plaintext.
        DefaultXliffBuilder builder = new DefaultXliffBuilder(Locale.makeLocale("en-US"), "built.txt", "plaintext", null, 1);
        builder.setTargetLocale(Locale.makeLocale("fr-FR"));
        // Read back below through canMerge on the reopened document.
        builder.setCanMerge(false);
        for (String text : new String[] { "One.", "Two & three." }) {
            XliffTranslatableContentBuilder content = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
            content.addText(text);
            // Each content becomes a paragraph of its own, read back later through its first
            // segment.
            builder.addParagraph(content.getTranslatableContent());
        }
        File built = dir.resolve("built.txlf").toFile();
        builder.save(built);

        XliffDocument document = open(built);
        assertEquals("fr-FR", document.getTargetLocale().toString());
        // Two paragraphs give a page count of two.
        assertEquals(2, document.getPageCount());
        assertEquals(false, document.canMerge());
        List<String> sources = new ArrayList<>();
        for (XliffParagraph paragraph : document.getParagraphIterator()) {
            sources.add(paragraph.getFirstSegment().getSource().extractTextOnly());
        }
        assertEquals(List.of("One.", "Two & three."), sources);
        document.dispose();
    }

    @Test
    void validatorRejectsTransUnitWithoutSource() throws Exception {
        File sample = sample();
        File broken = dir.resolve("broken.txlf").toFile();
        // Removing the source of the hidden trans-unit 1-2-1 makes this the only invalid file of
        // the two.
        Files.writeString(broken.toPath(), Files.readString(sample.toPath()).replace("<source>Hidden one.</source>", ""));
        List<TxlfValidationData> files = List.of(new TxlfValidationData(sample, "sample.txlf", ""),
                new TxlfValidationData(broken, "broken.txlf", ""));
        // The validator reports only the broken file, with an error text naming the trans-unit.
        List<TxlfValidationData> invalid = new TxlfValidatorImpl().validate(files).getInvalidTxlfs();
        assertEquals(1, invalid.size());
        assertEquals("broken.txlf: trans-unit 1-2-1 has no source", invalid.get(0).getValidationError());
    }

    @Test
    void farEastTargetLosesSpaceBetweenSentences() throws Exception {
        XliffDocument document = open(sample());
        XliffParagraph paragraph = document.getParagraphById("paragraph-1-1");
        // Chinese sentences ending in the ideographic full stop, one for each of the two segments
        // of paragraph-1-1.
        String[] targets = { "\u4f60\u597d\u3002", "\u7b2c\u4e8c\u3002" };
        int i = 0;
        for (XliffSegment segment : paragraph.getSegmentsIterator()) {
            XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
            builder.addText(targets[i++]);
            segment.updateTarget(builder.getTranslatableContent());
        }
        // The joined target has no space between the segments, while the original source keeps the
        // space between its sentences.
        assertEquals(targets[0] + targets[1], paragraph.getTranslatedParagraphContent().extractTextOnly());
        assertEquals("Hello world. Second sentence.", paragraph.getOriginalParagraphContent().extractTextOnly());
        document.dispose();
    }

    @Test
    void phasesAreNumberedPerProcessAndShareTheTool() throws Exception {
        XliffDocument document = open(sample());
        // Each registration under the same process name gets the next number: pseudotranslation-1,
        // then pseudotranslation-2.
        assertEquals("pseudotranslation-1", PhaseHelper.registerPhase(document, "pseudotranslation", new Date()));
        assertEquals("pseudotranslation-2", PhaseHelper.registerPhase(document, "pseudotranslation", new Date()));
        // Both phases refer to the same tool, tm3-1, and the header holds a single tool entry.
        assertEquals("tm3-1", PhaseHelper.getPhaseByID(document.getHeader(), "pseudotranslation-2").getToolId());
        assertEquals(1, PhaseHelper.getTools(document.getHeader()).size());
        document.dispose();
    }

    /**
     * Gives the reader callback's missing neighbours, passed as null, a printable id.
     */
    private static String id(XliffParagraph paragraph) {
        return paragraph == null ? "null" : paragraph.getId();
    }
}
