/*
 * Writes one record per writeTus call into a UTF-8 file opened in append mode. Each record holds
 * the filename, the segment ID, the segment's source content and its query attributes, followed by
 * a blank line. The constructor first writes a dashed separator with the current date, so each
 * instance adds a new section to the same file. close must be called to flush the buffered text.
 */
package org.brarimex.tm3.leverager.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public class NomatchLogWriter {
    PrintWriter writer;

    public NomatchLogWriter(String filename) {

        try {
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
            Map<String, String> queryAttributes) {
        writer.print("Filename: ");
        writer.println(filename);
        writer.print("Segment ID: ");
        writer.println(tu.getId());
        writer.print("Segment: ");
        writer.println(tu.getSource().getXliffContent());
        writer.print("Attributes: ");
        writer.println(printAttributes(queryAttributes));
        writer.println();
    }

    /**
     * The TreeMap copy gives sorted key order, so the output is stable across runs. A null map is
     * printed as the word null rather than causing a failure.
     */
    private String printAttributes(Map<String, String> attrs) {
        if (attrs == null) {
            return "null";
        }
        return new TreeMap<String, String>(attrs).toString();
    }
}
