/*
 * Writes segments as a tab-separated text memory in UTF-8. The constructor truncates the file and
 * writes one header line holding the current date and both normalized locales. Each writeTu then
 * appends one line built by createWfTu. Because fields are joined by tabs, tabs inside user names,
 * texts and attribute values are turned into spaces so the column count stays fixed. close must be
 * called to flush the buffered output.
 */
package org.brarimex.tm3.leverager.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.gltm.wordfast.WordFastDate;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class ProjectTmWriterWf implements ProjectTmWriter {

    PrintWriter writer;

    public ProjectTmWriterWf(String filename, Locale source, Locale target) {
        try {
            FileUtils.touch(new File(filename));
            writer = new PrintWriter(new BufferedWriter(
                    new FileWriterWithEncoding(filename, "UTF8")));

            // Write out WF header, preceded by an explicit UTF-8 BOM
            writer.println("\ufeff%"
                    + WordFastDate.valueOf(new Date())
                    + "\t%User ID,ap ap,\t%TU=00000000\t%"
                    + source.normalizeTmxLocale()
                    + "\t%Wordfast TM v.5.60a/00\t%"
                    + target.normalizeTmxLocale()
                    + "\t%---7913790920061113");

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(writer);
    }

    @Override
    public void writeTu(XliffTmSegment tu) {
        writer.println(createWfTu(tu));
    }

    /**
     * Fields in order are creation date, creation user, a constant 0, source locale, encoded
     * source, target locale and encoded target, then one empty field and four attribute values.
     */
    private String createWfTu(XliffTmSegment tu) {
        StringBuffer result = new StringBuffer();
        // The same map is passed to both the source and the target encoder, so anything the source
        // call records in it is visible when the target is encoded.
        HashMap<String, Character> tags = new HashMap<String, Character>();

        result.append(WordFastDate.valueOf(tu.getCreationDate())).append('\t');
        result.append(tu.getCreationUser().replace('\t', ' ')).append('\t');
        result.append("0").append('\t');
        result.append(tu.getSourceLocale().normalizeTmxLocale())
                .append('\t');
        result.append(
                WordFastCodec
                        .encodeXliffSource(tu.getSource().getXliffContent(),
                                tags).replace('\t', ' ')).append('\t');
        result.append(tu.getTargetLocale().normalizeTmxLocale())
                .append('\t');
        result.append(
                WordFastCodec
                        .encodeXliffTarget(tu.getTarget().getXliffContent(),
                                tags).replace('\t', ' ')).append('\t');

        Map<String, String> attrs = tu.getAttributeMap();
        // Both branches yield five fields after the target. With no attributes, the target's
        // trailing tab plus four more tabs give five empty fields; otherwise an empty field is
        // followed by custom, filename, project and status.
        if (attrs == null || attrs.isEmpty()) {
            // if attributes are unknown, we just append 4 empty fields
            result.append("\t\t\t\t");
        } else {
            // first all attributes are sorted alphabetically
            TreeMap<String, String> sortedAttrs = new TreeMap<String, String>(
                    attrs);
            // then four specific attributes are removed and put in a specific
            // order
            String custom = sortedAttrs.remove(SystemAttributeEnum.CUSTOM
                    .attribute());
            String filename = sortedAttrs.remove(SystemAttributeEnum.FILENAME
                    .attribute());
            String project = sortedAttrs.remove(SystemAttributeEnum.PROJECT
                    .attribute());
            String status = sortedAttrs.remove(SystemAttributeEnum.STATUS
                    .attribute());

            // Only these four attributes are written, each with tabs replaced by spaces. A missing
            // one becomes an empty string through defaultString, so a map holding just project=X
            // gives the fields empty, empty, X, empty.
            result.append('\t').append(StringUtils.defaultString(custom).replace('\t', ' '));
            result.append('\t').append(StringUtils.defaultString(filename).replace('\t', ' '));
            result.append('\t').append(StringUtils.defaultString(project).replace('\t', ' '));
            result.append('\t').append(StringUtils.defaultString(status).replace('\t', ' '));
        }
        return result.toString();
    }
}
