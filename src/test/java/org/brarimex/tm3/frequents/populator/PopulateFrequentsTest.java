/*
 * Copies two .txlf resources into a temporary folder and runs PopulateFrequents from en-US to
 * de-DE, writing the populated job into an "out" folder. It then reads each paragraph's first
 * target back from the written job and checks the HTML report whose path process returns. The
 * configuration must be set before process, and the XliffDocument must be initialized before it is
 * iterated and disposed afterwards.
 */
package org.brarimex.tm3.frequents.populator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PopulateFrequentsTest {

    @TempDir
    Path dir;

    /**
     * Reads the resource relative to this class's package and copies it under the same name;
     * Files.copy fails if the file already exists.
     */
    String copy(String name) throws Exception {
        Path file = dir.resolve(name);
        Files.copy(getClass().getResourceAsStream(name), file);
        return file.toString();
    }

    @Test
    void populatesFromTranslatedFrequentsAndReports() throws Exception {
        String frequents = copy("frequents.txlf"), job = copy("job.txlf");
        // The output folder is created up front; createDirectory throws if it already exists.
        Path out = Files.createDirectory(dir.resolve("out"));
        PopulateFrequents populator = new PopulateFrequents(Locale.makeLocale("en-US"), Locale.makeLocale("de-DE"),
                frequents, job, out.toString());
        populator.setConfiguration(new BaseConfiguration());
        String report = dir.resolve("population.html").toString();
        // process hands back the report path it was given, which here is population.html in the
        // temporary folder.
        assertEquals(report, populator.process(report, false, true));

        // The document needs its own working folder, so a fresh temporary one is created inside
        // dir.
        XliffDocument populated = new XliffDocument(out.resolve("job.txlf").toFile(), Files.createTempDirectory(dir, "t").toFile());
        populated.initialize();
        List<String> targets = new ArrayList<>();
        for (XliffParagraph paragraph : populated.getParagraphIterator()) {
            // A paragraph whose first segment has no target adds null, which keeps the list
            // aligned with the paragraph order.
            targets.add(paragraph.getFirstSegment().getTarget() == null ? null
                    : paragraph.getFirstSegment().getTarget().extractTextOnly());
        }
        populated.dispose();
        // a frequent replaces an existing target too; a segment without a frequent stays empty
        assertEquals(java.util.Arrays.asList("Öffne die Datei.", null, "Schließe das Fenster."), targets);
        String page = Files.readString(Path.of(report));
        // stripDirectories: the frequents file table names the file without its folders
        assertTrue(page.contains("Frequents Population Report") && page.contains("<td>frequents.txlf</td>") && page.contains("job.txlf"));
    }
}
