/*
 * Builds small XLIFF 1.2 documents in memory and checks that TxlfForQAComparer compares markup and
 * not text. Files whose tags agree match and give true. A lost tag gives false and a diff report
 * that shows only the lines near the change.
 */
package org.brarimex.tm3.util.qa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TxlfForQAComparerTest {

    /** One trans-unit per content, used as both source and target. */
    static InputStream txlf(String... contents) {
        StringBuilder units = new StringBuilder();
        for (int i = 0; i < contents.length; i++) {
            // Each content becomes a trans-unit with the same text as source and target, numbered
            // 1-1-1, 1-2-1 and so on, so one built file can serve as either side of the
            // comparison.
            units.append("<trans-unit id=\"1-").append(i + 1).append("-1\"><source>").append(contents[i])
                    .append("</source><target>").append(contents[i]).append("</target></trans-unit>");
        }
        String xml = "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\"><file original=\"a.txt\" "
                + "source-language=\"en-US\" target-language=\"de-DE\" datatype=\"plaintext\"><body><group id=\"g\">"
                + units + "</group></body></file></xliff>";
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The markup of the first file's sources against that of the second file's targets; text is left out. */
    @Test
    void sameMarkupMatchesAndALostTagIsReportedInContext() {
        String[] lines = new String[7];
        for (int i = 0; i < lines.length; i++) {
            // Each line's tag takes its id and text from its line number, so the sixth line holds
            // tag6 and every line's markup is distinct.
            lines[i] = "Line " + (i + 1) + " <ph id=\"" + (i + 1) + "\">tag" + (i + 1) + "</ph>.";
        }
        String[] translated = lines.clone();
        translated[0] = "Zeile 1 <ph id=\"1\">tag1</ph>.";
        TxlfForQAComparer comparer = new TxlfForQAComparer();
        assertTrue(comparer.compareForQA(txlf(lines), txlf(translated)));
        translated[5] = "Zeile 6.";
        assertFalse(comparer.compareForQA(txlf(lines), txlf(translated)));
        String report = comparer.getDiffReport();
        // The removed side is marked with a leading "- " and names the lost tag6.
        assertTrue(report.contains("- ") && report.contains("tag6"), report);
        assertFalse(report.contains("tag1"), report); // more than three lines away from the change
    }
}
