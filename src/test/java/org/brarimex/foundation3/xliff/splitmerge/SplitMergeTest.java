/*
 * Splits and merges segments of TXLF documents copied from resources, using a simplifier callback
 * that keeps all content inside the segments. One test splits plain text and merges it back. The
 * other splits inside a bold tag pair and checks the phantom tags each half receives. It then
 * merges back, and finally merges the paragraph's last segment with the first segment of the next
 * paragraph.
 */
package org.brarimex.foundation3.xliff.splitmerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.segmenter.splitmerge.SplitMergeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplitMergeTest {

    @TempDir
    Path dir;

    /**
     * Leaves all content in the segments: empty whitespace around each of them.
     */
    private static final SimplifierCallback KEEP = simplified -> {
        // Builds whitespace, segment, whitespace and so on: for n segments the result holds 2n + 1
        // lists, so two segments give five.
        List<List<TextHolder>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (List<TextHolder> segment : simplified.getSegmentsAndWhitespaces()) {
            result.add(segment);
            result.add(new ArrayList<>());
        }
        simplified.setSegmentsAndWhitespaces(result);
    };

    /**
     * Returns the document right after construction, with no initialize call.
     */
    private XliffDocument open(String name) throws Exception {
        File file = dir.resolve(dir.getFileName() + ".txlf").toFile(); // unique, so is its temporary data
        try (InputStream in = getClass().getResourceAsStream("/org/brarimex/foundation3/xliff/" + name)) {
            Files.copy(in, file.toPath());
        }
        return new XliffDocument(file, dir.toFile());
    }

    @Test
    void splitThenMergeBack() throws Exception {
        XliffDocument document = open("sample.txlf");
        XliffParagraph paragraph = document.getParagraphById("paragraph-1-3");
        XliffSegment segment = paragraph.getFirstSegment();

        // Splitting at (0, 0), before any content, throws; (0, 5) cuts the text "Last & final."
        // after five characters.
        assertThrows(IllegalArgumentException.class, () -> segment.split(new SplitPosition(0, 0), KEEP));
        AlteredParagraphs split = segment.split(new SplitPosition(0, 5), KEEP);
        assertEquals("Last ", segment.getSource().extractTextOnly());
        assertEquals("& final.", split.getAddedSegment().getSource().extractTextOnly());
        // The added segment goes into the same paragraph, which now holds two.
        assertEquals(2, paragraph.getSegmentCount());

        // merge joins the segment with the one after it, here the added segment, in the same
        // paragraph.
        segment.merge(KEEP);
        assertEquals(1, paragraph.getSegmentCount());
        assertEquals("Last & final.", paragraph.getFirstSegment().getSource().extractTextOnly());
        // the last segment of the last paragraph has nothing to merge with
        assertThrows(SplitMergeException.class, () -> paragraph.getFirstSegment().merge(KEEP));
        document.dispose();
    }

    @Test
    void splitInsideTagPairThenMergeAcrossParagraphs() throws Exception {
        XliffDocument document = open("tags.txlf");
        XliffParagraph paragraph = document.getParagraphById("paragraph-1-2");
        XliffSegment segment = paragraph.getFirstSegment();
        String source = segment.getSource().getXliffContent();
        String target = segment.getTarget().getXliffContent();

        // after the bpt and "two": each half gets a phantom for the tag the other one holds
        XliffSegment added = segment.split(new SplitPosition(1, 3), KEEP).getAddedSegment();
        // Phantoms keep the real rid 1 and carry the fake attribute, with ids -1 and -2 that set
        // them apart from real tags.
        String fake = "rid=\"1\" gs4tr:fake=\"true\">";
        // The first half loses " three", the real ept and the full stop, and ends with a phantom
        // ept -1.
        assertEquals(source.replace(" three<ept id=\"2\" rid=\"1\">&lt;/b&gt;</ept>.", "<ept id=\"-1\" " + fake + "&lt;/b&gt;</ept>"),
                segment.getSource().getXliffContent());
        assertEquals("<bpt ctype=\"bold\" id=\"-2\" " + fake + "&lt;b&gt;</bpt> three<ept id=\"2\" rid=\"1\">&lt;/b&gt;</ept>.",
                added.getSource().getXliffContent());
        segment.merge(KEEP);
        // Merging the halves restores the original source exactly, without the phantoms.
        assertEquals(source, segment.getSource().getXliffContent());

        // the last segment takes the first one of the next paragraph; its tags are renumbered after ours
        AlteredParagraphs altered = segment.merge(KEEP);
        // The next paragraph's content follows an x-paragraph placeholder whose equiv text is a
        // space, with its italic pair renumbered to ids 4 and 5 and rid 2.
        String next = "<x ctype=\"x-paragraph\" id=\"3\" equiv-text=\" \"/><bpt ctype=\"italic\" id=\"4\" rid=\"2\">&lt;i&gt;</bpt>%s"
                + "<ept id=\"5\" rid=\"2\">&lt;/i&gt;</ept>.";
        assertEquals(source + String.format(next, "Next"), segment.getSource().getXliffContent());
        // In the target an extra space comes before the placeholder.
        assertEquals(target + " " + String.format(next, "Weiter"), segment.getTarget().getXliffContent());
        // The current paragraph is marked as merged, and the next one is left empty.
        assertTrue(paragraph.isMerged() && altered.getNextParagraph().isEmpty());
        // once the altered paragraphs are stored, the emptied one is skipped and nothing follows it
        paragraph.update();
        altered.getNextParagraph().update();
        // After both paragraphs are updated, merging again throws.
        assertThrows(SplitMergeException.class, () -> segment.merge(KEEP));
        document.dispose();
    }
}
