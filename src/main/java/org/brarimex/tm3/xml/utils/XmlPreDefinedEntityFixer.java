/*
 * Rewrites an XML file into a copy in the same encoding, replacing '&' sequences that a parser
 * without a DTD would reject. clean first detects the encoding on its own stream. It then reads
 * the input again and streams it line by line through fixLine, which rewrites each '&' that is
 * neither a character reference nor a predefined entity. When built from a SplitInfo, the copy
 * goes to its temporary path and is registered there once fully written.
 */
package org.brarimex.tm3.xml.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.brarimex.tm3.tmx.utils.SplitInfo;
import org.brarimex.tm3.tmx.utils.XmlEncodingDetector;

/**
 * Copies an XML file (in its own encoding) so that it parses without a DTD: named entities other
 * than the five XML ones become character references when HTML 4 knows them (&amp;nbsp; gives
 * &amp;#160;), and any other '&amp;' that starts no reference is escaped as &amp;amp;.
 */
public class XmlPreDefinedEntityFixer
{
    /**
     * Group 1 matches a decimal or hex character reference or one of the five predefined entities,
     * which are left as they are. Group 2 captures any other entity name. When neither matches,
     * the '&' stands alone.
     */
    private static final Pattern AMPERSAND = Pattern.compile("&(?:(#[0-9]+;|#x[0-9A-Fa-f]+;|(?:lt|gt|amp|quot|apos);)|([A-Za-z][A-Za-z0-9]*);)?");

    private File m_input;
    private File m_output;
    private SplitInfo m_splitInfo;

    public XmlPreDefinedEntityFixer(File p_input, File p_output)
    {
        m_input = p_input;
        m_output = p_output;
    }

    /** Fixes the TMX input of a TmxSplitAll run into its work copy, which it then registers. */
    public XmlPreDefinedEntityFixer(SplitInfo p_splitInfo)
    {
        m_splitInfo = p_splitInfo;
        m_input = new File(p_splitInfo.getTMXInputFile());
        m_output = new File(p_splitInfo.makeTMXInputTEMPPath());
    }

    /** Returns true on failure (reported to the SplitInfo log when there is one). */
    public boolean clean()
    {
        try
        {
            if (m_output.getParentFile() != null)
                m_output.getParentFile().mkdirs();
            String encoding;
            try (InputStream in = new FileInputStream(m_input))
            {
                encoding = XmlEncodingDetector.getEncoding(in);
            }
            int fixes = 0;
            // The writer reuses the detected encoding, so the copy keeps the input's encoding.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_input), encoding));
                    Writer writer = new OutputStreamWriter(new FileOutputStream(m_output), encoding))
            {
                StringBuilder line = new StringBuilder();
                int c;
                // Characters are gathered up to and including each '\n', so line endings pass
                // through unchanged. The last line, which may lack one, is flushed when read
                // returns -1.
                do
                {
                    c = reader.read();
                    if (c >= 0)
                        line.append((char) c);
                    if ((c == '\n' || c < 0) && line.length() > 0)
                    {
                        fixes += fixLine(line, writer);
                        line.setLength(0);
                    }
                }
                while (c >= 0);
            }
            if (m_splitInfo != null)
            {
                // This is only reached after the whole copy is written, so a failed run registers
                // no work file.
                m_splitInfo.setTMXInputWorkFile(m_output);
                m_splitInfo.logAnalysisMsg("Entity fixes: " + fixes + " in " + m_input.getPath());
            }
            return false;
        }
        catch (Exception ex)
        {
            // Without a SplitInfo there is no log to write to, so the failure surfaces as an
            // unchecked exception instead of a true result.
            if (m_splitInfo == null)
                throw new RuntimeException("Cannot fix entities of " + m_input + ": " + ex.getMessage(), ex);
            m_splitInfo.logAnalysisMsg("Cannot fix entities of " + m_input, ex);
            return true;
        }
    }

    private static int fixLine(CharSequence p_line, Writer p_writer) throws IOException
    {
        int fixes = 0;
        StringBuffer result = new StringBuffer(p_line.length() + 16);
        Matcher m = AMPERSAND.matcher(p_line);
        while (m.find())
        {
            String replacement = m.group();
            // Both remaining cases count as fixes. "&nbsp;" unescapes to one character, giving
            // "&#160;". "&foo;" stays unescaped at length 5, giving "&amp;foo;". A bare "&" has no
            // group 2, so html is "" and it becomes "&amp;".
            if (m.group(1) == null)
            {
                String html = m.group(2) == null ? "" : StringEscapeUtils.unescapeHtml(m.group());
                replacement = html.length() == 1 ? "&#" + (int) html.charAt(0) + ";" : "&amp;" + m.group().substring(1);
                fixes++;
            }
            m.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(result);
        p_writer.write(result.toString());
        return fixes;
    }
}
