/*
 * Converts segmented TXML files into TTX files by wrapping every piece of the original markup in
 * external ut placeholders and turning each segment's source and target into a Tu translation
 * unit. main2 parses the options, collects the txml files and runs one reused converter over them
 * in turn. For each file, convert reads the locales from the TXML header, opens the output stream
 * and writes the TTX header. It then builds the body as an in-memory element tree, prints that
 * tree's inner XML and closes the stream. The locale fields, the writer and the tree are per-file
 * state that convert resets or replaces on every call.
 */
package org.brarimex.tm3.ttx.utils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.ttx.common.TtxHeader;
import org.brarimex.tm3.txml.common.TxmlHeader;
import org.brarimex.tm3.txml.common.TxmlUtils;

/**
 * This class converts a TXML file to a Trados TTX file.
 *
 * It does not do any extensive checking, such as for consistency of
 * languages, etc.
 */
public class TxmlToTtx
{
    /**
     * When this is null, debug, info and error print to standard error instead.
     */
    static private Log m_logger;

    /**
     * Reported as the creation tool in every TTX header, with s_TOOLVERSION as its version.
     */
    public static final String s_TOOL = "TDC TxmlToTtx";
    public static final String s_TOOLVERSION = "1.0";

    /** debug flag */
    private boolean debug;
    /** the filename being processed */
    private String m_filename;
    /** a writer to the output file */
    private PrintWriter m_writer;
    /**
     * Rebuilt from the root element of each file that convert parses.
     */
    private TxmlHeader txmlHeader;
    /** the explicit -t target locale if given */
    private String targetLocale;
    /** the effective source locale, taken from the TXML header */
    private String effectiveSourceLocale;
    /** the effective target locale, either from TXML header or command line */
    private String effectiveTargetLocale;

    /** the font used for source segments */
    private String sourceFont = "Arial Unicode MS";
    /** the font used for target segments */
    private String targetFont = "Arial Unicode MS";

    /**
     * the TTX output file is built in a tree in memory before writing it out
     */
    private Element ttx;

    /**
     * Exits with main2's status: 0 when every file converted, 1 after a usage error or any
     * failure.
     */
    public static void main(String p_argv[])
    {
        System.exit(main2(p_argv));
    }
    
    /**
     * Returns an exit status rather than exiting, so it can be called without ending the JVM.
     */
    public static int main2(String p_argv[])
    {
        boolean debug = false;
        String targetLocale = null;
        String sourceFont = "Arial Unicode MS";
        String targetFont = "Arial Unicode MS";

        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                "Usage: TxmlToTtx [-t targetlocale] file file ...", "",
                "Converts TXML files to Trados TTX for translation with Trados tools.", "",
                "Options:",
                "\t-t targetlocale: target locale to register in TTX file",
                "\t-S: set the source font name for TTX segments",
                "\t-T: set the target font name for TTX segments",
                "\t-d: debug flag.",
                "\t-h: show this help.",
                "" });

            // t, S and T are the options whose values are read with getStringParameter below.
            getopt.parseArgumentTokens(p_argv, new char[] {'t', 'S', 'T' });

            int c;
            while ((c = getopt.getArguments()) != -1)
            {
                switch (c)
                {
                    case 't':
                        targetLocale = getopt.getStringParameter();
                        break;
                    case 'S':
                        sourceFont = getopt.getStringParameter();
                        break;
                    case 'T':
                        targetFont = getopt.getStringParameter();
                        break;
                    case 'd':
                        debug = true;
                        break;
                    case 'h':
                    // -h and any unknown option both print usage and return 1; the "Unrecognized"
                    // line is printed only for the unknown ones.
                    default:
                        if (c != 'h')
                        {
                            System.err.println("Unrecognized option -" +
                                (char) c + ".\n");
                        }
                        getopt.printUsage();
                        return 1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            if (fileNames.size() == 0)
            {
                System.err.println("No files specified.\n");
                getopt.printUsage();
                return 1;
            }

            // The list is checked again after enumeration, because the names may yield no txml
            // files even when some were given.
            fileNames = DirectoryUtils.enumerateFiles(fileNames, 
                    new String[]{"txml"});

            if (fileNames.size() == 0)
            {
                System.err.println("No files specified.\n");
                getopt.printUsage();
                return 1;
            }

            System.err.println("Converting " + fileNames.size() + " file" +
                (fileNames.size() == 1 ? "" : "s") + ".");

            // One converter serves every file; convert recomputes the locales from each file's
            // header, so options set here are the only state shared between files.
            TxmlToTtx converter = new TxmlToTtx();
            converter.setTargetLocale(targetLocale);
            converter.setSourceFont(sourceFont);
            converter.setTargetFont(targetFont);
            converter.setDebug(debug);
            int max = fileNames.size();
            for (int i = 0; i < max; i++)
            {
                // A failure on one file throws out of the loop, so later files are skipped while
                // earlier outputs stay written.
                converter.convert(fileNames.get(i));
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            return 1;
        }

        return 0;
    }

    public void debug(String p_message)
    {
        // Debug output needs this flag and, when a logger is present, the logger's own debug level
        // as well.
        if (!debug)
        {
            return;
        }
        if (m_logger != null)
        {
            if (m_logger.isDebugEnabled())
            {
                m_logger.debug(p_message);
            }
        }
        else
        {
            System.err.println("debug: " + p_message);
        }
    }

    public void info(String p_message)
    {
        if (m_logger != null)
        {
            m_logger.info(p_message);
        }
        else
        {
            System.err.println("info: " + p_message);
        }
    }

    public void error(String p_message)
    {
        if (m_logger != null)
        {
            m_logger.error(p_message);
        }
        else
        {
            System.err.println("error: " + p_message);
        }
    }

    /**
     * The source and target languages come from the effective locales, so convert must set those
     * before startOutputFile calls this.
     */
    private TtxHeader createTtxHeader(String filename)
    {
        TtxHeader result = new TtxHeader();
        result.setTtxVersion("2.0");
        result.setCreationTool(s_TOOL);
        result.setCreationToolVersion(s_TOOLVERSION);
        result.setCreationDate(new Date());
        result.setDatatype("XML");
        result.setSettingsName("TXML");
        result.setOriginalEncoding("utf-8");
        result.setSourceLanguage(this.getEffectiveSourceLocale());
        result.setTargetLanguage(this.getEffectiveTargetLocale());
        result.setTargetDefaultFont("Arial Unicode MS");
        // Records the input path, which is the value startOutputFile passes as filename.
        result.setSourceDocumentPath(filename);

        return result;
    }

    private void startOutputFile(String p_base) throws IOException
    {
        // The extension is appended, not swapped: input "doc.txml" is written to "doc.txml.ttx",
        // next to the input.
        m_filename = p_base + ".ttx";

        debug("Writing to file " + m_filename);
        // Output is encoded as UTF-8 to match the XML declaration written next.
        m_writer = new PrintWriter(new OutputStreamWriter(
                new BufferedOutputStream(new FileOutputStream(
                        m_filename)), "UTF8"));

        m_writer
                .println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

        TtxHeader header = createTtxHeader(p_base);

        m_writer.println(header.getTtxDeclaration());
        m_writer.println("<TRADOStag Version" + "=\""
                + header.getTtxVersion() + "\">");

        m_writer.print(header.getHeaderXml());
        m_writer.print("<Body>");
        // Body and Raw are left open; convert prints the segment content and closeOutputFile
        // closes them, so the two calls must bracket the body.
        m_writer.print("<Raw>");
    }

    private void closeOutputFile() throws IOException
    {
        m_writer.print("</Raw>");

        m_writer.println("</Body>");
        m_writer.println("</TRADOStag>");
        m_writer.close();
        // PrintWriter swallows I/O exceptions, so write errors surface only through checkError and
        // are rethrown here.
        if (m_writer.checkError())
        {
            throw new IOException("Error writing file " + m_filename);
        }
    }

    //------------------------------------------------------------------------
    // building the skeleton - the source TXML with placeholders for
    // Trados segments
    //------------------------------------------------------------------------

    private void addProcessingInstruction(Element ttx, String skeleton)
    {
        // setText stores the markup as text, so it is escaped on output and shows in the ut as
        // literal characters, not as elements.
        Element skel = ttx.addElement("ut");
        skel.addAttribute("Class", "procinstr");
        skel.addAttribute("DisplayText", "Instruction");
        skel.setText(skeleton);
    }

    private void addSkeleton(Element ttx, String skeleton)
    {
        Element skel = ttx.addElement("ut");
        skel.addAttribute("Style", "external");
        skel.addAttribute("DisplayText", "skel");
        skel.setText(skeleton);
    }

    /**
     * Each start placeholder must later be matched by addSkeletonEnd with the same display name,
     * so that the open and close tags of the TXML element are paired in the TTX.
     */
    private void addSkeletonStart(Element ttx, String skeleton, String display)
    {
        Element skel = ttx.addElement("ut");
        skel.addAttribute("Style", "external");
        skel.addAttribute("Type", "start");
        skel.addAttribute("RightEdge", "angle");
        skel.addAttribute("DisplayText", display);
        skel.setText(skeleton);
    }

    private void addSkeletonEnd(Element ttx, String skeleton, String display)
    {
        Element skel = ttx.addElement("ut");
        skel.addAttribute("Style", "external");
        skel.addAttribute("Type", "end");
        skel.addAttribute("LeftEdge", "angle");
        skel.addAttribute("DisplayText", display);
        skel.setText(skeleton);
    }

    /**
     * This converts a txml <ws> tag to a <ut> tag for Trados.
     */
    private Element convertWs(Element ws)
    {
        // The ut is created detached; the caller must add it to the tree.
        Element ttxtag = DocumentFactory.getInstance().createElement(
                "ut");
        ttxtag.addAttribute("DisplayText", "ws");
        ttxtag.setText(ws.asXML());
        return ttxtag;
    }

    /**
     * This converts a txml internal tag to a <ut> tag for Trados.
     */
    private void convertInternalTag(Element tuv, Element tag)
    {
        Element ut = tuv.addElement("ut");
        ut.addAttribute("DisplayText", "ut");
        // The whole internal element, children included, goes into one ut as text; nested tags are
        // not converted separately.
        ut.addText(tag.asXML());
    }

    /**
     * This converts a txml tuv to tuv contents for a Trados segment.
     */
    private void convertTuv(Element tuv, Element txmlTuv)
    {
        // A null TUV leaves the df element empty.
        if (txmlTuv == null)
        {
            return;
        }

        List<Node> content = txmlTuv.content();
        for (Node node : content)
        {
            // Only element and text nodes are copied; comments and other node types are dropped
            // from the segment.
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                convertInternalTag(tuv, (Element)node);
            }
            else if (node.getNodeType() == Node.TEXT_NODE)
            {
                tuv.addText(node.getText());
            }
        }
    }

    private Element convertSegment(Element source, Element target)
    {
        Element ttxtag = DocumentFactory.getInstance().createElement("Tu");

        // default to 0 if target has no score attribute
        String score = "0";
        // A blank score is treated as absent, so "" and "  " both give MatchPercent "0".
        if (target != null && StringUtils.isNotBlank(target.attributeValue("score")))
        {
            score = target.attributeValue("score");
        }

        ttxtag.addAttribute("MatchPercent", score);

        Element sourceTuv = ttxtag.addElement("Tuv");
        Element targetTuv = ttxtag.addElement("Tuv");
        sourceTuv.addAttribute("Lang", this.getEffectiveSourceLocale());
        targetTuv.addAttribute("Lang", this.getEffectiveTargetLocale());

        Element sourceDf = sourceTuv.addElement("df");
        sourceDf.addAttribute("Font", this.sourceFont);
        Element targetDf = targetTuv.addElement("df");
        targetDf.addAttribute("Font", this.targetFont);

        // Both contents go inside the df elements, so each TUV carries its font.
        convertTuv(sourceDf, source);
        convertTuv(targetDf, target);

        return ttxtag;
    }

    private void addTranslatable(Element ttx, Element translatable)
    {
        addSkeletonStart(ttx, XmlUtils.elementToString(translatable),
                "translatable");

        // Every child element is treated as a segment; element names are not checked.
        List<Element> segments = translatable.elements();
        for (Element segment : segments)
        {
            addSkeletonStart(ttx, XmlUtils.elementToString(segment),
                "segment");

            Element leadingWs  = TxmlUtils.getLeadingSpaceElement(segment);
            Element source     = segment.element("source");
            Element target     = segment.element("target");
            Element trailingWs = TxmlUtils.getTrailingSpaceElement(segment);
            // A missing target is replaced by an empty one scored "0", so a target tag pair and a
            // Tu are still written; a segment with no target gets MatchPercent 0 and an empty
            // target TUV.
            if (target == null)
            {
                target = DocumentFactory.getInstance().createElement(
                        "target");
                target.addAttribute("score", "0");
            }

            if (leadingWs != null)
            {
                ttx.add(convertWs(leadingWs));
            }
            // The source is kept in the skeleton as its tags plus its inner XML, so the original
            // source survives in the TTX in addition to the copy inside the Tu.
            addSkeletonStart(ttx, XmlUtils.elementToString(source),
                    "source");
            addSkeleton(ttx, XmlUtils.getInnerXml(source));
            addSkeletonEnd(ttx, "</source>", "source");

            addSkeletonStart(ttx, XmlUtils.elementToString(target),
                    "target");
            // The Tu sits between the target start and end placeholders, so the translated Tu
            // takes the place of the target element's content.
            ttx.add(convertSegment(source, target));
            addSkeletonEnd(ttx, "</target>", "target");

            if (trailingWs != null)
            {
                ttx.add(convertWs(trailingWs));
            }

            addSkeletonEnd(ttx, "</segment>", "segment");
        }

        addSkeletonEnd(ttx, "</translatable>", "translatable");
    }

/**
 * This converts a TXML file to a TTX file.
 *
 * @param p_url the TXML file to convert
 * @return the name of the written TTX file
 * @throws IOException
 */
    public String convert(String p_url) throws IOException
    {
        Document document = XmlParser.parseXmlFile(p_url);
        // Normalizing merges adjacent text nodes and drops empty ones, so the text copying below
        // sees each text run once.
        document.normalize();
        Element root = document.getRootElement();

        txmlHeader = new TxmlHeader(root);
        this.setEffectiveSourceLocale(txmlHeader);
        this.setEffectiveTargetLocale(txmlHeader);
        // Both checks run before startOutputFile, so a rejected file leaves no partial TTX behind.
        if (!this.haveEffectiveSourceLocale() ||
            !this.haveEffectiveTargetLocale())
        {
            throw new RuntimeException(
                "No source/target locales found in TXML or cmdline (use -t locale)!");
        }
        
        // A header with no segtype is accepted; any value other than "sentence" is rejected.
        if (StringUtils.isNotBlank(txmlHeader.getSegtype()) &&
            !"sentence".equals(txmlHeader.getSegtype()))
        {
            throw new RuntimeException(
                "TXML is not segmented. Run segmentTxml first!");
        }

        startOutputFile(p_url);

        // container element for the body content
        ttx = DocumentFactory.getInstance().createElement("foo");

        // add skeleton that matches the source (TXML) document
        addProcessingInstruction(ttx, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        ttx.addText("\n");
        addSkeletonStart(ttx, XmlUtils.elementToString(root), "txml");

        List<Node> children = root.content();
        for (Node node : children)
        {
            if (node.getNodeType() == Node.TEXT_NODE)
            {
                ttx.addText(node.getText());
            }
            else if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element elem = (Element) node;
                if (node.getName().equals("skeleton"))
                {
                    // A skeleton element is stored as one placeholder holding its full XML, tags
                    // included.
                    addSkeleton(ttx, elem.asXML());
                }
                else if (elem.getName().equals("translatable"))
                {
                    addTranslatable(ttx, elem);
                }
                else
                {
                    // Other elements are only logged in debug mode and do not appear in the
                    // output.
                    debug("unexpected TXML element " + elem.asXML());
                }
            }
        }
        addSkeletonEnd(ttx, "</txml>", "txml");
        ttx.addText("\n");
        // The tree is printed in one step after it has been built completely.
        m_writer.print(XmlUtils.getInnerXml(ttx));

        closeOutputFile();
        // Releases the tree so that it is not held between files.
        ttx = null;

        return m_filename;
    }

    /**
     * Obtain the debug flag.
     * @return true if the debug flag is on, false otherwise
     */
    public boolean isDebug()
    {
        return debug;
    }

    /**
     * Set debug flag to new value.
     * Debug messages will not be emitted unless this is set to true.
     */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    private void setEffectiveSourceLocale(TxmlHeader header)
    {
        // Resetting to null first means a file without a source locale fails the check in convert,
        // rather than reusing the previous file's value.
        this.effectiveSourceLocale = null;
        if (StringUtils.isNotEmpty(header.getLocale()))
        {
            this.effectiveSourceLocale =
            Locale.makeLocale(header.getLocale()).toWordFastLocaleFormat();
        }
    }

    private void setEffectiveTargetLocale(TxmlHeader header)
    {
        String locale = this.targetLocale;
        // A target locale in the TXML header takes precedence over the -t value, which is used
        // only when the header has none.
        if (StringUtils.isNotEmpty(header.getTargetLocale()))
        {
            locale = header.getTargetLocale();
        }

        this.effectiveTargetLocale =
            Locale.makeLocale(locale).toWordFastLocaleFormat();
    }

    private String getEffectiveSourceLocale()
    {
        return this.effectiveSourceLocale;
    }

    private String getEffectiveTargetLocale()
    {
        return this.effectiveTargetLocale;
    }

    private boolean haveEffectiveSourceLocale()
    {
        // Empty and null both count as missing.
        return StringUtils.isNotEmpty(this.effectiveSourceLocale);
    }

    private boolean haveEffectiveTargetLocale()
    {
        return StringUtils.isNotEmpty(this.effectiveTargetLocale);
    }

    /**
     * Set -t targetLocale. Needed if TXML file doesn't have a target locale.
     */
    public void setTargetLocale(String locale)
    {
        // Consulted on every convert call, only for files whose header lacks a target locale.
        this.targetLocale = locale;
    }

    /**
     * Get the source font setting.
     */
    public String getSourceFont()
    {
        return this.sourceFont;
    }

    /**
     * Set source font setting.
     */
    public void setSourceFont(String sourceFont)
    {
        // Written as the Font attribute of every source df; the default is "Arial Unicode MS".
        this.sourceFont = sourceFont;
    }

    /**
     * Get the target font setting.
     */
    public String getTargetFont()
    {
        return this.targetFont;
    }

    /**
     * Set target font setting.
     */
    public void setTargetFont(String targetFont)
    {
        // Written as the Font attribute of every target df; the default is "Arial Unicode MS".
        this.targetFont = targetFont;
    }
}
