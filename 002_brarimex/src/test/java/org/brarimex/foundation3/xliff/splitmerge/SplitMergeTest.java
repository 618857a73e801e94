package org.brarimex.foundation3.xliff.splitmerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
        List<List<TextHolder>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (List<TextHolder> segment : simplified.getSegmentsAndWhitespaces()) {
            result.add(segment);
            result.add(new ArrayList<>());
        }
        simplified.setSegmentsAndWhitespaces(result);
    };

    @Test
    void splitThenMergeBack() throws Exception {
        File file = dir.resolve(dir.getFileName() + ".txlf").toFile(); // unique, so is its temporary data
        try (InputStream in = getClass().getResourceAsStream("/org/brarimex/foundation3/xliff/sample.txlf")) {
            Files.copy(in, file.toPath());
        }
        XliffDocument document = new XliffDocument(file, dir.toFile());
        XliffParagraph paragraph = document.getParagraphById("paragraph-1-3");
        XliffSegment segment = paragraph.getFirstSegment();

        assertThrows(IllegalArgumentException.class, () -> segment.split(new SplitPosition(0, 0), KEEP));
        AlteredParagraphs split = segment.split(new SplitPosition(0, 5), KEEP);
        assertEquals("Last ", segment.getSource().extractTextOnly());
        assertEquals("& final.", split.getAddedSegment().getSource().extractTextOnly());
        assertEquals(2, paragraph.getSegmentCount());

        segment.merge(KEEP);
        assertEquals(1, paragraph.getSegmentCount());
        assertEquals("Last & final.", paragraph.getFirstSegment().getSource().extractTextOnly());
        // the last segment of the last paragraph has nothing to merge with
        assertThrows(SplitMergeException.class, () -> paragraph.getFirstSegment().merge(KEEP));
        document.dispose();
    }
}
