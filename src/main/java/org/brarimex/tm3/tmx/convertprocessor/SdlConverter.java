/*
 * Command-line and programmatic converter that rewrites a TMX document in place. The source locale
 * comes from the header and the target locale from the caller. Each TU in the body is counted and
 * validated through the base class, and invalid TUs are removed. In each remaining source and
 * target seg, every direct child element becomes a bare ut tag, numbered from 1. main2 parses the
 * options, expands the file list, and writes each converted file next to its input.
 */
package org.brarimex.tm3.tmx.convertprocessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts all TMX-tags in the source and target segments of each TU to ut
 * (unknown) tags, numbered in document order.
 */
public class SdlConverter extends AbstractXmlConvertProcessor
{
    /**
     * Hides the inherited static logger so messages from here are logged under SdlConverter.
     */
    static Logger           logger         = LoggerFactory.getLogger(SdlConverter.class);

    public static final String s_TOOLNAME    = "TDC SdlConverter";
    public static final String s_TOOLVERSION = "1.0";

    public static final String USER_ALIGN  = "ALIGN!";
    public static final String USER_SYSTEM = "system";

    // -------------------------------------------------------------------------
    // ctor
    // -------------------------------------------------------------------------

    public SdlConverter()
    {
        super();
    }

    // -------------------------------------------------------------------------
    // convert utilities
    // -------------------------------------------------------------------------
    @Override
    public void process(String p_file, String p_trglocale) throws IOException
    {
        // Get & verify file
        Document doc = getDocument(p_file);
        // A null document makes process return false, so nothing is written; on success the input
        // file itself is overwritten.
        if (process(doc, p_trglocale))
        {
            writeDocument(doc, p_file);
        }
    }

    public boolean process(InputStream p_xml, Writer p_writer, String p_trglocale) throws IOException
    {
        Document doc = getDocument(p_xml);

        // A null here covers both an unreadable stream and a failed load.
        if (doc == null)
        {
            return false;
        }

        if (process(doc, p_trglocale))
        {
            writeDocument(doc, p_writer);
            return true;
        }

        return false;
    }

    @Override
    public boolean process(Document p_doc, String p_trglocale)
    {
        speak("Fixer: " + s_TOOLNAME);
        logger.debug("Fixer: " + s_TOOLNAME);

        // Verify document
        if (p_doc == null)
        {
            speak("No document (null)");
            logger.warn("No document (null)");
            return false;
        }

        // The source locale is taken from the header's srclang just below, while the target locale
        // comes only from this argument.
        m_targetLocale = p_trglocale;

        // Get 'starting' elements
        Element root = p_doc.getRootElement();
        Element header = root.element("header");
        m_header = new TmxHeader(header);

        String creationtool = header.attributeValue("creationtool");
        m_sourceLocale = header.attributeValue("srclang");

        // Only a warning, and conversion continues; a missing creationtool is treated as not
        // matching, so the warning prints "null".
        if (!StringUtils.containsIgnoreCase(creationtool, "sdlx"))
        {
            StringBuffer sb = new StringBuffer(getClass().getName() + ": Warning: content is from ").append(
                    creationtool);
            speak(sb.toString());
            logger.warn(sb.toString());
        }

        // Convert segments
        Element body = root.element("body");
        for (Iterator<Element> i = body.elementIterator("tu"); i.hasNext();)
        {
            // Counted before conversion, so drop messages use 1-based TU numbers. Neither counter
            // is reset, so the totals accumulate when one instance handles several documents, as
            // main2 does.
            m_entryCount++;
            Element tu = i.next();
            convertTu(tu);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("TUs processed=");
        sb.append(Integer.toString(m_entryCount));
        sb.append(", errors=");
        sb.append(Integer.toString(m_errorCount));
        speak(sb.toString());
        logger.debug(sb.toString());

        // Returns true even when TUs were dropped; only a null document gives false.
        return true;
    }

    // -------------------------------------------------------------------------
    // private stuff
    // -------------------------------------------------------------------------

    // Converts the tags of the source and target segments of a valid TU
    private void convertTu(Element p_tu)
    {
        // First validate & preprocess TU
        if (preProcessTu(p_tu))
        {
            // TUV is invalid if return value is true.
            return;
        }

        // Both lookups succeed here, because validateTu has already confirmed both tuvs and both
        // segs.
        Element sourceTuv = getTuv(p_tu, m_sourceLocale);
        Element targetTuv = getTuv(p_tu, m_targetLocale);

        Element sourceSeg = sourceTuv.element("seg");
        Element targetSeg = targetTuv.element("seg");

        // Convert TUVs
        convertTmxTagsToUt(sourceSeg);
        convertTmxTagsToUt(targetSeg);
    }

    private void convertTmxTagsToUt(Element p_seg)
    {
        // Only direct children are renamed, and numbering restarts for each seg. For example, a
        // seg holding bpt, ph and ept becomes ut x="1", ut x="2" and ut x="3", with all the
        // original attributes removed.
        List<Element> tags = p_seg.elements();
        int max = tags.size();
        for (int i = 0; i < max; i++)
        {
            Element tag = tags.get(i);
            tag.setName("ut");
            tag.attributes().clear();
            tag.addAttribute("x", String.valueOf(i + 1));
        }
    }

    //
    // commandline stand-alone main
    //
    public static void main(String[] argv)
    {
        // The exit status comes straight from main2.
        System.exit(main2(argv));
    }

    /**
     * Returns 0 after processing the file list, 1 on a usage problem, and -1 when anything is
     * thrown.
     */
    public static int main2(String[] argv)
    {
        String targetLocale = null;
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] { "Usage: java SdlConvertor -t targetlocale file.tmx [files...]", "",
                    "Converts SDL TMX tags (created from RTF/DOC)",
                    "\tThe declared source locale is used for source.",
                    "\t-t targetlocale: specifies the TU's target locale.", "\t-h: show this help.", "" });
            // options: configfile (c), targetlocale (t)
            getopt.parseArgumentTokens(argv, new char[] { 'c' /* config */, 't' /* target */});
            int c;
            while ((c = getopt.getArguments()) != -1)
            {
                switch (c) {
                // -c is accepted but has no effect.
                case 'c': // ignore
                    break;
                case 't':
                    targetLocale = getopt.getStringParameter();
                    break;
                default:
                    getopt.printUsage();
                    return 1;
                }
            }

            SdlConverter converter = new SdlConverter();
            converter.setListener(new CommandLineListener());
            // Checked after the listener is attached so this message reaches the console.
            if (StringUtils.isEmpty(targetLocale))
            {
                converter.speak("Target locale not specified, use '-t targetlocale'.");
                return 1;
            }

            List<String> fileNames = getopt.getAllFiles();
            // The named paths pass through DirectoryUtils with the extension ".tmx"; if none
            // remain, usage is printed.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { ".tmx" });
            if (fileNames.size() == 0)
            {
                getopt.printUsage();
                return 1;
            }

            converter.setTargetLocale(targetLocale);
            for (Iterator<String> iterator = fileNames.iterator(); iterator.hasNext();)
            {
                File file = new File(iterator.next());
                // The output sits beside the input with ".xml" appended, so "a.tmx" becomes
                // "a.tmx.xml".
                File outputFile = new File(file.getParent(), file.getName() + ".xml");
                // The returned document is discarded, so validation problems are only reported.
                // The non-validating load below is what gets converted.
                converter.validateDocument(file.getPath());
                Document doc = converter.getDocument(file.getPath());
                // unreadable files are reported by getDocument and skipped
                if (converter.process(doc, targetLocale))
                {
                    converter.writeDocument(doc, outputFile.getPath());
                    converter.speak("Output: " + outputFile.getAbsolutePath());
                }
            }
            return 0;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        return -1;
    }

}
