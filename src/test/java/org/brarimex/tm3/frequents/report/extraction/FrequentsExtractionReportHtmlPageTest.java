/*
 * Fills a ReportInfo by hand with two extracted files and one unique frequents file, then renders
 * FrequentsExtractionReportHtmlPage into the temporary folder. It checks the default file name and
 * the totals rows.
 */
package org.brarimex.tm3.frequents.report.extraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.tm3.frequents.report.ReportInfo;
import org.brarimex.tm3.frequents.report.UniqueFileInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrequentsExtractionReportHtmlPageTest {

    @TempDir
    Path dir;

    @Test
    void pageBuildsFromReportInfoUnderItsDefaultName() throws Exception {
        ReportInfo info = new ReportInfo();
        info.setConfigurationOptions(new ExtractionConfigurationOptions());
        for (String name : new String[] { "a.txlf", "b.txlf" }) {
            ExtractionFileInfo file = new ExtractionFileInfo();
            file.setFileName(name);
            // Each file has 3 extracted and 2 not extracted segments, 5 in all.
            file.addExtractedSegments(3);
            file.addNotExtractedSegments(2);
            info.addFileInfo(file);
        }
        UniqueFileInfo unique = new UniqueFileInfo();
        unique.setFileName("frequents-001.txlf");
        unique.setSegmentNumber(6);
        info.getUniqueFilesInfo().add(unique);
        FrequentsExtractionReportHtmlPage page = new FrequentsExtractionReportHtmlPage().setConfigFilename("extract.properties");
        page.setReportInfo(info);
        page.setPathToReportFile(dir.toString());
        // build writes into the folder given as the report path and returns the file, named
        // extractionReport.html.
        File written = page.build();
        assertEquals(dir.resolve("extractionReport.html").toFile(), written);
        String html = Files.readString(written.toPath());
        // Two files give 10 segments, 6 extracted and 4 not extracted. The unique table totals one
        // file with 6 segments. The page itself is the failure message.
        assertTrue(html.contains("<td>Totals: 2 files</td><td>10</td><td>6</td><td>4</td>")
                && html.contains("<td>Totals: 1 file</td><td>6</td>") && html.contains("frequents-001.txlf"), html);
    }
}
