/*
 * Splits a TMX file by reading it through TmxSplitter.read with two callbacks: the header callback
 * opens both writers and writes the header to each, and the tu callback sends each tu to one
 * writer and counts it. The getters return the output names only after process has computed them.
 * Messages go to SplitInfo when it is set, otherwise to standard output.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.tmx.utils.split.io.TmxWriter;

/**
 * Splits a TMX file into its level-1 tus (text only) and its level-2 tus (inline tags in some
 * segment), written beside it as &lt;name>-text-only.&lt;ext> and &lt;name>-tags.&lt;ext>.
 */
public class TmxLevelSplitter
{
    private SplitInfo m_splitInfo;
    private String m_levelOne;
    private String m_levelTwo;

    public void setSplitInfo(SplitInfo p_splitInfo)
    {
        m_splitInfo = p_splitInfo;
    }

    public String getTmxLevelOneOutputFname()
    {
        return m_levelOne;
    }

    public String getTmxLevelTwoOutputFname()
    {
        return m_levelTwo;
    }

    /** Returns true on failure. */
    public boolean process(String p_path)
    {
        // For example, "data/mem.tmx" gives base "data/mem" and ext ".tmx", so the outputs are
        // "data/mem-text-only.tmx" and "data/mem-tags.tmx".
        String base = FilenameUtils.removeExtension(p_path);
        String ext = "." + FilenameUtils.getExtension(p_path);
        m_levelOne = base + "-text-only" + ext;
        m_levelTwo = base + "-tags" + ext;
        // These are arrays because the lambdas can only capture effectively final variables but
        // may change array elements. Index 0 is text-only and index 1 is tags.
        final TmxWriter[] writers = new TmxWriter[2];
        final int[] counts = new int[2];
        try
        {
            TmxSplitter.read(p_path, header -> {
                writers[0] = new TmxWriter(header, m_levelOne);
                writers[1] = new TmxWriter(header, m_levelTwo);
                try
                {
                    writers[0].writeHeader();
                    writers[1].writeHeader();
                }
                catch (IOException ex)
                {
                    throw new FatalProcessingError(ex);
                }
            }, tu -> {
                // A tu with tags gets index 1 and goes to the tags file.
                int level = hasTags(tu) ? 1 : 0;
                writers[level].writeSegment(tu);
                counts[level]++;
            });
            log("\t\t" + counts[0] + " text-only TUs in " + m_levelOne + ", " + counts[1] + " TUs with tags in " + m_levelTwo, null);
            return false;
        }
        catch (Exception ex)
        {
            log("\t\tLevel split of " + p_path + " failed!", ex);
            return true;
        }
        finally
        {
            // A writer is still null when the failure comes before the header callback.
            for (TmxWriter writer : writers)
            {
                if (writer != null)
                    writer.close();
            }
        }
    }

    private static boolean hasTags(Tu p_tu)
    {
        for (Tuv tuv : p_tu.getTuvs())
        {
            // A seg with at least one child element, such as ph, counts as tagged, while plain
            // text does not. A tuv without a seg is skipped.
            if (tuv.getSegment() != null && !tuv.getSegment().elements().isEmpty())
                return true;
        }
        return false;
    }

    private void log(String p_message, Throwable p_ex)
    {
        if (m_splitInfo == null)
            System.out.println(p_message);
        else if (p_ex == null)
            m_splitInfo.logSplitMsg(p_message);
        else
            m_splitInfo.logSplitMsgCritical(p_message, p_ex);
    }
}
