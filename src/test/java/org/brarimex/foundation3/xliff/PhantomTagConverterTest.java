/*
 * Copies a tagged TXLF resource into a temporary directory, runs breakIsolated over every
 * paragraph, then saves and reopens the result. It checks the phantom tags written for tag pairs
 * that segment boundaries cut apart. It then checks that removeFakePlaceables drops those phantoms
 * again, and that a real tag left without its partner becomes an isolated tag.
 */
package org.brarimex.foundation3.xliff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhantomTagConverterTest {

    @TempDir
    Path dir;

    @Test
    void isolatedTagsGetPhantomsThatComeOffAgain() throws Exception {
        File file = dir.resolve("tags.txlf").toFile();
        try (InputStream in = getClass().getResourceAsStream("tags.txlf")) {
            Files.copy(in, file.toPath());
        }
        // what main does, but with test-fake.txlf in dir rather than in the working directory
        PhantomTagConverter converter = new PhantomTagConverter();
        XliffDocument original = new XliffDocument(file, dir.toFile());
        for (XliffParagraph paragraph : original.getParagraphIterator()) {
            converter.breakIsolated(paragraph);
            // update stores the paragraph altered by breakIsolated in the document before the save
            // writes it out.
            paragraph.update();
        }
        File result = dir.resolve("test-fake.txlf").toFile();
        original.save(result);
        original.dispose();

        XliffDocument document = new XliffDocument(result, dir.toFile());
        XliffParagraph paragraph = document.getParagraphById("paragraph-1-1");
        String b = "<bpt ctype=\"bold\" id=\"%s\" rid=\"%s\"%s>&lt;b&gt;</bpt>";
        String eb = "<ept id=\"%s\" rid=\"%s\"%s>&lt;/b&gt;</ept>";
        String fake = " gs4tr:fake=\"true\"";
        // Format arguments run id, rid and extra attribute for the bpt, then the same for the ept:
        // segment one keeps the real bpt 1 and gains a fake ept -1 closing rid 1.
        assertEquals(String.format(b + "One." + eb, 1, 1, "", -1, 1, fake),
                paragraph.getSegmentById("1-1-1").getSource().getXliffContent());
        // the middle segment lies inside the bold span: a phantom pair with the same ids in source and target
        XliffSegment middle = paragraph.getSegmentById("1-1-2");
        // The middle phantoms take ids -3 and -4 with rid -1, which keeps them apart from the real
        // pair's rid 1.
        assertEquals(String.format(b + "Two." + eb, -3, -1, fake, -4, -1, fake), middle.getSource().getXliffContent());
        assertEquals(String.format(b + "Zwei." + eb, -3, -1, fake, -4, -1, fake), middle.getTarget().getXliffContent());
        // Segment three gains a fake bpt -5 opening rid 1 before the real ept 2, so the tags of
        // each segment balance.
        assertEquals(String.format(b + "Three" + eb + ".", -5, 1, fake, 2, 1, ""),
                paragraph.getSegmentById("1-1-3").getSource().getXliffContent());

        // Stripping the phantom pair from the middle segment leaves only its text.
        assertEquals("Zwei.", converter.removeFakePlaceables(middle).getTarget().getXliffContent());
        // With the fake bpt gone, the real ept has no partner in the segment and comes back as an
        // it with pos close.
        assertEquals("Three<it ctype=\"bold\" id=\"2\" rid=\"1\" pos=\"close\">&lt;/b&gt;</it>.",
                converter.removeFakePlaceables(paragraph.getSegmentById("1-1-3")).getSource().getXliffContent());
        document.dispose();
    }
}
