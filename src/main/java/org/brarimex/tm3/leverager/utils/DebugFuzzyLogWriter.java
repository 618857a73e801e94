/*
 * Appends a readable trace of one query segment and its match candidates to a UTF-8 log file. The
 * constructor opens the file in append mode and writes a dashed line with the current date, so
 * each writer instance starts a new section after any earlier text. writeTus may then be called
 * any number of times. close must follow so the buffered text reaches the file.
 */
package org.brarimex.tm3.leverager.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.XliffTmSegment;

public class DebugFuzzyLogWriter {
    PrintWriter writer;

    public DebugFuzzyLogWriter(String filename) {

        try {
            // touch creates the file if it does not yet exist. Any I/O failure here is rethrown
            // unchecked, so construction either yields an open writer or fails.
            FileUtils.touch(new File(filename));
            writer = new PrintWriter(new BufferedWriter(
                    new FileWriterWithEncoding(filename, "UTF8", true)));
            writer.println("-------------------------------------------------- "
                    + new Date());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void close() {
        IOUtils.closeQuietly(writer);
    }

    public void writeTus(String filename, XliffSegment tu,
            List<XliffTmSegment> matches, Map<String, String> queryAttributes) {

        writer.println("Filename: " + filename);
        writer.println("Segment " + tu.getId() + ": "
                + tu.getSource().getXliffContent());
        writer.print("Attributes: ");
        writer.println(printAttributes(queryAttributes));
        writer.println("Matches:");
        // Each match produces a score and metadata line, source and target lines with their
        // locales, its attributes, its evaluation text and a blank separator line. An empty list
        // leaves only the four header lines.
        int max = matches.size();
        for (int i = 0; i < max; i++) {
            XliffTmSegment match = matches.get(i);
            writer.println("score=" + match.getTarget().getScore().getValue()
                    + " created on=" + match.getCreationDate()
                    + " created by=" + match.getCreationUser() + " private="
                    + match.isPrivate() + (match.isMt() ? " is MT" : ""));
            writer.println("src(" + match.getSourceLocale() + ")="
                    + match.getSource().getXliffContent());
            writer.println("trg(" + match.getTargetLocale() + ")="
                    + match.getTarget().getXliffContent());
            writer.print("Attributes: ");
            writer.println(printAttributes(match.getAttributeMap()));
            writer.println(match.getEvaluation());
            writer.println();
        }
    }

    /**
     * Copying into a TreeMap prints keys in sorted order, so a map holding b=2 and a=1 always logs
     * as {a=1, b=2} whatever the original map's iteration order. A null map is printed as the word
     * null.
     */
    private String printAttributes(Map<String, String> attrs) {
        if (attrs == null) {
            return "null";
        }
        return new TreeMap<String, String>(attrs).toString();
    }
}
