/*
 * Streams each interim file and copies its tus into consecutive part files, opening a new part
 * when none is open or the current one is full. The open writer, the tu count of that part and the
 * running part number are fields shared by process, divide and closePart. Because they are shared,
 * part numbers keep rising across files, while each file's part names restart at 1.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.DocumentException;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.utils.split.io.TmxWriter;

/**
 * Divides the interim files of a TmxSplitAll locale (SplitInfo.getInterimProcessOutput) into parts
 * of at most MAX_TUS_PER_PART tus, each with the header of its file, and registers the parts in the
 * SplitInfo as the locale's text-only or tags parts, numbered from 1 across all the files.
 */
public class TmxSplitter
{
    /**
     * A part is closed once it holds this many tus, so a file of 25000 tus gives parts of 10000,
     * 10000 and 5000.
     */
    public static final int MAX_TUS_PER_PART = 10000;

    private TmxWriter m_writer;
    private int m_tusInPart;
    /**
     * Total parts made so far by this instance across all files; it is the number registered in
     * the SplitInfo.
     */
    private int m_partNum;

    /** Returns true on failure. */
    public boolean process(SplitInfo p_splitInfo)
    {
        try
        {
            // Sorting the keys fixes the order of the files and thus which part numbers each one
            // gets.
            for (String key : new TreeSet<String>(p_splitInfo.getInterimProcessOutput().keySet()))
            {
                divide(p_splitInfo, p_splitInfo.getInterimProcessOutput().get(key));
            }
            return false;
        }
        catch (Exception ex)
        {
            p_splitInfo.logSplitMsgCritical("\t\tDivision failed!", ex);
            return true;
        }
        finally
        {
            // Closes a part left open when an exception stops the loop.
            closePart();
        }
    }

    private void divide(final SplitInfo p_splitInfo, String p_path) throws DocumentException
    {
        final String base = FilenameUtils.removeExtension(p_path) + "-part";
        final String ext = "." + FilenameUtils.getExtension(p_path);
        // Part number that the first part of this file will get.
        final int first = m_partNum + 1;
        // One-slot array so the header lambda can store the header that the tu lambda reads later.
        final TmxHeader[] header = new TmxHeader[1];
        read(p_path, h -> header[0] = h, tu -> {
            if (m_writer == null || m_tusInPart >= MAX_TUS_PER_PART)
            {
                closePart();
                // The suffix counts parts within this file. If earlier files made 3 parts, first
                // is 4, so this file's parts are named base-part1, base-part2 and so on, while
                // being registered as 4, 5 and so on.
                String part = base + (m_partNum + 2 - first) + ext;
                m_partNum++;
                m_writer = new TmxWriter(header[0], part);
                try
                {
                    m_writer.writeHeader();
                }
                catch (IOException ex)
                {
                    // The lambda cannot throw the checked IOException, so it is wrapped.
                    throw new FatalProcessingError(ex);
                }
                if (p_splitInfo.isInterimProcessLevelOneNoTags())
                    p_splitInfo.setSplitTMXLevelOneFilePart(p_splitInfo.getInterimProcessLocale(), Integer.toString(m_partNum), part);
                else
                    p_splitInfo.setSplitTMXLevelTwoFilePart(p_splitInfo.getInterimProcessLocale(), Integer.toString(m_partNum), part);
            }
            m_writer.writeSegment(tu);
            m_tusInPart++;
        });
        closePart();
        // Gives 0 part(s) for a file without tus, since no part is opened for it.
        p_splitInfo.logSplitMsg("\t\t" + p_path + ": " + (m_partNum - first + 1) + " part(s)");
    }

    private void closePart()
    {
        if (m_writer != null)
            m_writer.close();
        m_writer = null;
        // Reset so the next part starts counting from zero.
        m_tusInPart = 0;
    }

    /**
     * Streams a TMX file without validation: the header (with the TMX version) and then each tu
     * go to the consumers, and each element is dropped once handled.
     */
    static void read(String p_path, final Consumer<TmxHeader> p_header, final Consumer<Tu> p_tu) throws DocumentException
    {
        final String[] version = new String[1];
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new TmxDtdResolver());
        reader.setValidation(false);
        reader.addHandler("/tmx", new ElementHandler()
        {
            public void onStart(ElementPath path)
            {
                // Read at element start so the version is already known when the header handler
                // runs at header end.
                version[0] = path.getCurrent().attributeValue("version");
            }

            public void onEnd(ElementPath path)
            {
            }
        });
        reader.addHandler("/tmx/header", new ElementHandler()
        {
            public void onStart(ElementPath path)
            {
            }

            public void onEnd(ElementPath path)
            {
                TmxHeader header = new TmxHeader(path.getCurrent());
                header.setTmxVersion(version[0]);
                p_header.accept(header);
                // Detaching each handled element keeps the parsed tree from growing with the file
                // size.
                path.getCurrent().detach();
            }
        });
        reader.addHandler("/tmx/body/tu", new ElementHandler()
        {
            public void onStart(ElementPath path)
            {
            }

            public void onEnd(ElementPath path)
            {
                p_tu.accept(new Tu(path.getCurrent()));
                path.getCurrent().detach();
            }
        });
        reader.read(new File(p_path));
    }
}
