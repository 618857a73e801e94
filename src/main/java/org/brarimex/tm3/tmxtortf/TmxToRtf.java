package org.brarimex.tm3.tmxtortf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codec.RtfCodec;
import org.brarimex.foundation3.codeset.LCID;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;

/**
 * This class coverts TMX files into RTF files.
 * The results are quite basic, but still useful
 * for reviewing tasks.
 */

public class TmxToRtf
    extends SystemConfigurable
{
    /**
     * Also used as a regex pattern in replaceAll, so it must not contain regex metacharacters. RTF
     * readers ignore bare line breaks, so this only lays out the file.
     */
    public static final String EOL = "\n";

    public static final String CONFIG_DEFAULT_FONT = "RTF.DefaultFont";

    public static final String CONFIG_DEFAULT_FONT_DOT = CONFIG_DEFAULT_FONT + ".";

    public static final String CONFIG_DOCUMENT_DEFAULTS = "RTF.DocumentViewKind";

    public static final String PRODUCTNAME = "TmxToRtf v1.0.11";

    public static final String COMPANY = "GS4TR";

    /** RTF command strings, (partial) color and font tables */
    private static final String RTF_HEADER_START = "\\rtf1\\ansi\\ansicpg1252\\uc0\\deff0\\stshfdbch0\\stshfloch0\\stshfhich0\\stshfbi0";

    private static final String RTF_FONTTABLE_START = "{\\fonttbl" + EOL;

    /**
     * The font numbers here must match FONT_COURIER through FONT_ARIAL_UNICODE. The final brace
     * closes the table opened by RTF_FONTTABLE_START.
     */
    protected static final String RTF_FONTTABLE_END = "{\\f3\\fmodern\\fcharset0\\fprq1{\\*\\panose 02070309020205020404}Courier New;}" + EOL
        + "{\\f4\\fswiss\\fcharset0\\fprq2 Arial;}" + EOL
        + "{\\f5\\froman\\fcharset0\\fprq2{\\*\\panose 02020603050405020304} Times New Roman;}" + EOL
        + "{\\f6\\fswiss\\fcharset128\\fprq2{\\*\\panose 020b0604020202020204} Arial Unicode MS;}"
        + EOL + "}" + EOL;

    /**
     * The empty first entry is color 0 (auto), so black is cf1. The COLOR_ constants and the cf
     * numbers in RTF_STYLESHEET_END index this table by position; inserting or reordering entries
     * shifts them all.
     */
    private static final String RTF_COLORTABLE = "{\\colortbl;" + EOL
        + "\\red0\\green0\\blue0;" + EOL //cf1, code 0
        + "\\red0\\green0\\blue255;" + EOL //cf2, code 1
        + "\\red0\\green255\\blue255;" + EOL //cf3, code 2
        + "\\red0\\green255\\blue0;" + EOL //cf4, code 3
        + "\\red255\\green0\\blue255;" + EOL //cf5, code 4
        + "\\red255\\green0\\blue0;" + EOL //cf6, code 5
        + "\\red255\\green255\\blue0;" + EOL //cf7, code 6
        + "\\red255\\green255\\blue255;" + EOL //cf8, code 7
        + "\\red0\\green0\\blue128;" + EOL //cf9, code 8
        + "\\red0\\green128\\blue128;" + EOL //cf10, code 9
        + "\\red0\\green128\\blue0;" + EOL //cf11, code 10
        + "\\red128\\green0\\blue128;" + EOL //cf12, code 11
        + "\\red128\\green0\\blue0;" + EOL //cf13, code 12
        + "\\red128\\green128\\blue0;" + EOL //cf14, code 13
        + "\\red128\\green128\\blue128;" + EOL //cf15, code 14
        + "\\red192\\green192\\blue192;" + EOL //cf16, code 15
        + "\\red204\\green255\\blue255;" + EOL //cf17, code 16
        + "\\red230\\green230\\blue230;" + EOL //cf18, code 17
        + "\\red255\\green102\\blue0;" + EOL //cf19, code 18
        + "\\red102\\green255\\blue0;" + EOL //cf20, code 19
        + "}" + EOL;

    /**
     * Opens the Normal paragraph style; writeRtfHeader inserts the target language controls
     * between this and RTF_STYLESHEET_END.
     */
    private static final String RTF_STYLESHEET_START = "{\\stylesheet" + EOL
        + "{\\ql \\li0\\ri0\\widctlpar\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0 ";

    // switch the font to standard font-0
    private static final String RTF_STYLESHEET_END = " \\cgrid\\loch\\f0\\hich\\af0\\dbch\\af16\\fs24 \\snext0 Normal;}" + EOL
        + "{\\*\\cs10 \\additive \\ssemihidden Default Paragraph Font;}" + EOL
        + "{\\*\\cs1 \\additive \\v\\f4\\fs24\\sub\\cf11\\noproof tw4winMark;}" + EOL
        + "{\\*\\cs2 \\additive \\f4\\cf3\\fs40 tw4winError;}" + EOL
        + "{\\*\\cs3 \\additive \\f4\\cf10\\lang1024 tw4winPopup;}" + EOL
        + "{\\*\\cs4 \\additive \\f4\\cf9\\lang1024 tw4winJump;}" + EOL
        + "{\\*\\cs5 \\additive \\f4\\fs24\\cf15\\lang1024\\noproof tw4winExternal;}" + EOL
        + "{\\*\\cs6 \\additive \\f4\\fs24\\cf6\\lang1024\\noproof tw4winInternal;}" + EOL
        + "{\\*\\cs7 \\additive \\cf1 tw4winTerm;}" + EOL
        + "{\\*\\cs8 \\additive \\f4\\cf12\\lang1024\\noproof DO_NOT_TRANSLATE;}" + EOL
        + "{\\*\\cs9 \\additive \\f2\\fs20\\cf15\\lang1024\\noproof Header;}" + EOL + "}"
        + EOL;

    /** Character style definitions. */
    public static final String CSTYLE_TW4WIN_MARK = "\\cs1";

    /**
     * These style numbers must match the cs entries defined in RTF_STYLESHEET_END.
     */
    public static final String CSTYLE_TW4WIN_EXTERNAL = "\\cs5";

    public static final String CSTYLE_TW4WIN_INTERNAL = "\\cs6";

    public static final String CSTYLE_TW4WIN_TERM = "\\cs7";

    public static final String CSTYLE_TW4WIN_DO_NOT_TRANSLATE = "\\cs8";

    /** Paragraph style definitions. */
    public static final String PSTYLE_PLAIN = "\\s15";

    public static final String FONT_TARGET = "\\f0";

    public static final String FONT_SOURCE = "\\f1";

    public static final String FONT_HEADER = "\\f2";

    public static final String FONT_COURIER = "\\f3";

    public static final String FONT_ARIAL = "\\f4";

    public static final String FONT_TIMES = "\\f5";

    public static final String FONT_ARIAL_UNICODE = "\\f6";

    public static final String COLOR_BLACK = "\\cf1";

    public static final String COLOR_BLUE = "\\cf2";

    public static final String COLOR_GREEN = "\\cf4";

    public static final String COLOR_PURPLE = "\\cf5";

    public static final String COLOR_RED = "\\cf6";

    public static final String COLOR_DARK_GREEN = "\\cf11";

    public static final String COLOR_GREY = "\\cf15";

    public static final String COLOR_GREY_10PCT = "\\cf18";

    public static final String COLOR_ORANGE = "\\cf19";

    public static final String COLOR_LIGHT_GREEN = "\\cf20";

    /**
     * \fs counts half-points: \fs24 is 12 pt, \fs6 is 3 pt.
     */
    public static final String SIZE_3PT = "\\fs6";

    public static final String SIZE_6PT = "\\fs12";

    public static final String SIZE_8PT = "\\fs16";

    public static final String SIZE_9PT = "\\fs18";

    public static final String SIZE_10PT = "\\fs20";

    public static final String SIZE_12PT = "\\fs24";

    public static final String NO_PROOF = "\\noproof";

    public static final String HIDDEN = "\\v";
    /**
     * The lazy first group with DOTALL lets group 2 take all trailing whitespace, line breaks
     * included. Both groups may be empty, so every string matches.
     */
    private static final Pattern RE_TRAILINGWHITE = Pattern.compile(
        "^(.*?)(\\s*)$",
        Pattern.DOTALL);

    private ProcessStatusListener listener;

    private RtfCodec codec = new RtfCodec();

    private boolean hideSubText = false;

    private String originalSourceLocale;

    private String sourceLocale;

    private String targetLocale;

    private int sourceLcid = 1033;

    private int targetLcid = 1033;

    private boolean sourceIsRtlLang = false;

    private boolean targetIsRtlLang = false;

    private final String defaultLcidStr = "\\lang1033\\langfe1033\\cgrid\\langnp1033\\langfenp1033";

    private String sourceLcidStr = defaultLcidStr;

    private String targetLcidStr = defaultLcidStr;


    private String defaultStyleStr;

    private String sourceTextStyleStr;

    private String targetTextStyleStr;

    private String internalStyleStr;

    private String externalStyleStr;

    private String markerStyleStr;

    private String documentDefaults;

    private Configuration configuration;

    /**
     * Calls main2 and then exit with the proper exit value.
     */

    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }

    /**
     * Converts TMX files to RTF. Reads command-line arguments from argv.
     *
     * @return 0 if the files were converted, -1 if the given config file
     *         does not exist and 1 if the arguments were wrong, no TMX
     *         files were found or an exception occurred.
     */

    public static int main2(String[] argv)
    {
        boolean hideSubText = false;
        Configuration config = new BaseConfiguration();

        try
        {
            Arguments getopt = new Arguments();

            getopt.setUsage(new String[] {
                "Usage: TmxToRtf [-c config] [-s] file.tmx ...",
                "",
                "Converts TMX to RTF. The results are written to file.rtf.",
                "",
                "Options:",
                "\t-s: hide sub-texts inside their containing tags",
                ""
            });

            // 'c' is declared as taking a parameter; 's' is a plain flag.
            getopt.parseArgumentTokens(argv, new char[] { 'c' });

            int c;

            while ((c = getopt.getArguments()) != -1)
            {
                switch (c)
                {
                case 'c':
                    String temp = getopt.getStringParameter();

                    if (!new File(temp).exists())
                    {
                        System.err.println("Config file `" + temp
                                           + "' does not exist." + "\n");
                        getopt.printUsage();
                        // A missing config file returns -1, distinct from the 1 used for bad
                        // arguments.
                        return -1;
                    }

                    config = new PropertiesConfiguration(temp);
                    break;
                case 's':
                    hideSubText = true;
                    break;
                default:
                    getopt.printUsage();
                    return 1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();

            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[]
            {
                "tmx"
            });

            // An empty file list is treated as a usage error.
            if (fileNames.size() == 0)
            {
                getopt.printUsage();
                return 1;
            }

            System.err.println("Converting " + fileNames.size()
                               + " TMX file" + (fileNames.size() == 1 ? "" : "s")
                               + " to RTF.");

            TmxToRtf converter = new TmxToRtf();
            converter.setListener(new CommandLineListener());
            converter.setConfiguration(config);
            converter.setHideSubText(hideSubText);
            converter.convertFiles(fileNames);
            return 0;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 1;
        }
    }

    public TmxToRtf()
    {
        super("properties/tmx/tmxtortf.properties");
    }

    /**
     * Sets the configuration.
     */

    public void setConfiguration(Configuration userConfig)
    {
        configuration = mergeConfigs(userConfig);
    }

    /**
     * Gets the configuration.
     *
     * @return The configuration to use. The returned object is never null.
     */

    public Configuration getConfiguration()
    {
        if (configuration == null)
        {
            // Without setConfiguration, the system configuration alone is used.
            return getSystemConfiguration();

        }

        return configuration;
    }

    public void setListener(ProcessStatusListener listener)
    {
        this.listener = listener;
    }

    private void speak(String message)
    {
        if (listener != null)
        {
            try
            {
                // Errors from the listener are swallowed so status output never interrupts a
                // conversion.
                listener.listen(0, 0, message);

            }
            catch (IOException e)
            {

            }
        }
    }


    /**
     * Converts one or more files from TMX to RTF.
     *
     * @param fileNames The file names for the tmx files that should be
     *                  converterd. The result of each file is written to
     *                  the file name with ".rtf" appended.
     */

    public void convertFiles(List<String> fileNames) throws Exception
    {
        int max = fileNames.size();

        for (int i = 0; i < max; i++)
        {
            String fileName = fileNames.get(i);

            if (!new File(fileName).exists())
            {
                speak("File " + fileName + " does not exist, skipping.");
                continue;
            }

            if (!fileName.endsWith(".tmx"))
            {
                speak("File " + fileName + " is not a .tmx file.");
                continue;
            }

            // The extension is appended, not replaced: "a.tmx" becomes "a.tmx.rtf". The suffix
            // check above is case-sensitive, so "a.TMX" is skipped.
            String newFile = fileName + ".rtf";

            try
            {
                SAXReader reader = new SAXReader();
                reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
                reader.setEntityResolver(new TmxDtdResolver());

                Document xml = reader.read(new File(fileName));
                String rtf = convertTmx(xml);
                // Written as US-ASCII, so a non-ASCII character left in rtf would be replaced on
                // output.
                Writer writer = new BufferedWriter(new OutputStreamWriter
                    (new FileOutputStream(newFile), "US-ASCII"));
                try
                {
                    writer.write(rtf);
                }
                finally
                {
                    writer.close();
                }
            }
            catch (IOException ex)
            {
                // Only IOException is reported per file. A parse error or a RuntimeException from
                // setDefaults leaves convertFiles and stops the remaining files.
                speak("Could not write " + newFile + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Converts the contents of an TMX file to an RTF file.
     *
     * @param xml The TMX file to convert.
     * @return The RTF file.
     */
    public String convertTmx(Document xml)
    {
        StringBuffer result = new StringBuffer();
        convertTmxDocument(xml.getRootElement(), result);
        return result.toString();
    }

    /**
     * Converts the contents of an tmx element to an RTF file.
     * The results are written in a StringBuffer.
     * <p/>
     * The RTF file is generated in the following order:
     * <p/>
     * - writeRtfHeader
     * - writeRtfInfoSection
     * - default styles
     * - writeTmx
     * - end tag
     *
     * @param root   The root element of the parsed TMX file.
     * @param result The string buffer to put the RTF file in.
     */
    public void convertTmxDocument(Element root, StringBuffer result)
    {
        // Must run first. It sets the locales, LCIDs and style strings used by everything below,
        // and throws on a missing source locale or on anything but exactly one target.
        setDefaults(root);

        result.append("{");

        // Start the rtf - everything gets appended to result
        result.append("\\rtf1\\ansi\\ansicpg1252\\uc0\\deff0\\stshfdbch0\\stshfloch0\\stshfhich0\\stshfbi0");
        // The document's default language is the target LCID.
        result.append("\\lang" + targetLcid + "\\langfe" + targetLcid).append(EOL);

        writeRtfHeader(root, result);
        writeRtfInfoSection(root, result);

        // Assemble the styles

        result.append(defaultStyleStr);
        // Extra document-level controls come from RTF.DocumentViewKind; this is empty when not
        // configured.
        result.append(documentDefaults);
        result.append(EOL);

        // Go through every tu

        writeTmx(root, result);

        // End the RTF file

        result.append("}");
    }


    /**
     * Generates the RTF header.
     */
    private void writeRtfHeader(Element root, StringBuffer result)
    {
        String sourceFont = getFont(sourceLocale);
        String targetFont = getFont(targetLocale);

        // Set up the font table
        result.append(RTF_FONTTABLE_START);
        // f0 must stay the target font and f1 the source font, since FONT_TARGET and FONT_SOURCE
        // refer to them. RTF_FONTTABLE_END continues the table from f3.
        result.append("{\\f0").append(targetFont).append("}").append(EOL);
        result.append("{\\f1").append(sourceFont).append("}").append(EOL);
        result.append(RTF_FONTTABLE_END);

        // Set up the colors
        result.append(RTF_COLORTABLE);

        // Set up the styles
        result.append(RTF_STYLESHEET_START);
        result.append("\\lang").append(targetLcid);
        result.append("\\langnp").append(targetLcid);
        result.append("\\langfe").append(targetLcid);
        result.append("\\langfenp").append(targetLcid);
        result.append(RTF_STYLESHEET_END);
    }


    /**
     * Generates the RTF info section.
     */
    private void writeRtfInfoSection(Element root, StringBuffer result)
    {
        // Set up the info section

        result.append("{\\info" + EOL);
        result.append("{\\title ");
        result.append("translation file");
        result.append("}");
        result.append(EOL);

        result.append("{\\author ");
        result.append(PRODUCTNAME);
        result.append("}");
        result.append(EOL);

        result.append("{\\*\\company ");
        result.append(COMPANY);
        result.append("}");
        result.append(EOL);

        Calendar creationDate = GregorianCalendar.getInstance();

        result.append("{\\creatim ");
        result.append("\\yr").append(creationDate.get(Calendar.YEAR));
        // Calendar months are zero-based, RTF months start at 1
        result.append("\\mo").append(creationDate.get(Calendar.MONTH) + 1);
        result.append("\\dy").append(creationDate.get(Calendar.DAY_OF_MONTH));
        result.append("\\hr").append(creationDate.get(Calendar.HOUR_OF_DAY));
        result.append("\\min").append(creationDate.get(Calendar.MINUTE));
        result.append("}");
        result.append(EOL);

        result.append("}");
        result.append(EOL);
    }

    /**
     * Converts the contents of an TMX file to RTF.
     */
    private void writeTmx(Element root, StringBuffer result)
    {
        // The start tag of the document

        writeSkeleton(XmlUtils.elementToString(root), result);
        // Closing tags for tmx, header, body, tu, tuv and seg are appended as literal strings.
        // They must stay paired with the element strings written before them.
        writeSkeleton(EOL, result);

        // The header

        Element header = root.element("header");
        writeTmxHeader(header, result);

        // The body

        Element body = root.element("body");
        writeTmxBody(body, result);

        // The end tag of the document

        writeSkeleton("</tmx>" + EOL, result);

    }

    /**
     * Converts the <header> element to RTF.
     */
    private void writeTmxHeader(Element header, StringBuffer result)
    {
        writeSkeleton(XmlUtils.elementToString(header), result);
        // Only the string value of each header child is written, so nested elements contribute
        // their text alone.
        writeSkeleton(header.content(), result);
        writeSkeleton("</header>" + EOL, result);
    }

    /**
     * Converts the <body> element to RTF.
     */
    private void writeTmxBody(Element body, StringBuffer result)
    {
        writeSkeleton(XmlUtils.elementToString(body) + EOL, result);
        writeTmxTus(body, result);
        writeSkeleton(EOL, result);
        writeSkeleton("</body>" + EOL, result);
    }

    /**
     * Converts the <tu> elements one by one to RTF.
     */
    private void writeTmxTus(Element body, StringBuffer result)
    {
        List<Element> elements = body.elements();
        int max = elements.size();

        for (int i = 0; i < max; i++)
        {
            Element element = elements.get(i);

            if (element.getName().equals("tu"))
            {
                writeTmxTu(element, result);
            }
            else
            {
                // Only element children of body are visited; text between them is not written.
                writeSkeleton(element, result);
            }
        }
    }

    private void writeTmxTu(Element tu, StringBuffer result)
    {
        writeSkeleton(XmlUtils.elementToString(tu) + EOL, result);

        // Find the source segment in the <tu>.

        Element sourceSegment = (Element) tu.selectSingleNode(
            "./tuv[@lang='" + originalSourceLocale + "']/seg");

        // The XPath uses srclang exactly as written in the header. Plain lang is tried first, then
        // xml:lang.
        if (sourceSegment == null)
        {
            sourceSegment = (Element) tu.selectSingleNode(
                "./tuv[@xml:lang='" + originalSourceLocale + "']/seg");
        }

        // Otherwise the tuv whose normalized lang matches the source locale is used.
        if (sourceSegment == null)
        {
            List<Element> tuvs = tu.elements("tuv");

            for (Element tuv : tuvs)
            {
                if (sourceLocale.equals(normalizeTmxLocale(tuv.attributeValue("lang"))))
                {
                    sourceSegment = tuv.element("seg");
                    break;
                }
            }
        }

        List<Element> elements = tu.elements();
        int max = elements.size();

        for (int i = 0; i < max; i++)
        {
            Element element = elements.get(i);
            if (element.getName().equals("tuv"))
            {
                String locale = normalizeTmxLocale(
                    element.attributeValue("lang"));

                // The source tuv is copied verbatim as skeleton. Every other tuv is written as the
                // target with segment markers.
                if (sourceLocale.equals(locale))
                {
                    writeSkeleton(element, result);
                }
                else
                {
                    writeTmxTargetTuv(element, sourceSegment, result);
                }
            }
            else
            {
                // Non-tuv children are written whole, including their markup.
                writeSkeleton(element, result);
                writeSkeleton(EOL, result);
            }
        }

        writeSkeleton("</tu>" + EOL, result);
    }

    private void writeTmxTargetTuv(Element tuv, Element sourceSegment,
                                   StringBuffer result)
    {
        // Convert the segment of a target TUV

        writeSkeleton(XmlUtils.elementToString(tuv) + EOL, result);

        Element segment = tuv.element("seg");
        writeSkeleton(XmlUtils.elementToString(segment), result);
        convertSegment(segment, sourceSegment, result);
        writeSkeleton("</seg>" + EOL, result);
        writeSkeleton("</tuv>" + EOL, result);
    }

    /**
     * Puts a piece of text in the skeleton style (using 10-point Courier New).
     */
    private void writeSkeleton(String text, StringBuffer result)
    {
        result.append("{").append(externalStyleStr);
        result.append(fixSkeleton(text));
        result.append("}").append(EOL);
    }

    /**
     * Puts a piece of text in the skeleton style (using 10-point Courier New).
     */
    private void writeSkeleton(Element skeleton, StringBuffer result)
    {
        result.append("{").append(externalStyleStr);
        result.append(fixSkeleton(skeleton.asXML()));
        result.append("}").append(EOL);
    }

    /**
     * Puts a piece of text in the skeleton style (using 10-point Courier New).
     */
    private void writeSkeleton(List<Node> nodes, StringBuffer result)
    {
        result.append("{").append(externalStyleStr);

        int max = nodes.size();

        for (int i = 0; i < max; i++)
        {
            Node node = nodes.get(i);
            result.append(fixSkeleton(node.getStringValue()));
        }

        result.append("}").append(EOL);
    }


    /**
     * Converts a pair of segments to RTF.
     *
     * @param segment       The target segment
     * @param sourceSegment The source segment
     * @param result        The buffer containing the RTF file
     */
    private void convertSegment(Element segment, Element sourceSegment, StringBuffer result)
    {
        // If the source is blank or numeric, then just convert to skeleton.

        if (sourceSegment == null)
        {
            writeSkeleton(segment.content(), result);
            return;
        }

        sourceSegment.normalize();
        // normalize merges adjacent text nodes in both segments; the trailing-whitespace split in
        // writeSegment relies on this. A tu without a source seg leaves the target as plain
        // skeleton.
        segment.normalize();

        String segmentText = sourceSegment.getTextTrim();

        // Text needs to be different from whitespace and must not be only numeric
        if (StringUtils.isBlank(segmentText) ||
            Text.isNumeric(segmentText))
        {
            // Whether markers are written depends only on the source text. A blank or numeric
            // source leaves the target as plain skeleton without segment markers.
            writeSkeleton(segment.content(), result);
        }
        else
        {
            writeSegment(segment, sourceSegment, result);
        }
    }

    /**
     * Writes a source and target segment.
     */
    private void writeSegment(Element segment, Element sourceSegment,
                              StringBuffer result)
    {
        // Write the source segment marker
        result.append("{").append(markerStyleStr).append("\\{0>").append("}");

        // Write the source segment contents
        result.append("{").append(sourceTextStyleStr);
        // The source text is hidden; only the target and the skeleton are visible.
        result.append(HIDDEN).append(" ");

        String trailingWhite = "";

        List<Node> nodes = sourceSegment.content();
        int max = nodes.size();

        for (int i = 0; i < max; i++)
        {
            Node node = nodes.get(i);

            switch (node.getNodeType())
            {
                case Node.TEXT_NODE:
                    String segmentText = fixSegment(node.getText());

                    // Trailing whitespace is split off only from the last source node. normalize()
                    // in convertSegment merged adjacent text nodes, so the whole tail sits in that
                    // node. For example, "Save the file. " puts "Save the file." inside the
                    // markers and writes " " as skeleton after the closing marker.
                    if (i == nodes.size() - 1)
                    {
                        Matcher matcher = RE_TRAILINGWHITE.matcher(segmentText);

                        if (matcher.matches())
                        {
                            segmentText = matcher.group(1);
                            trailingWhite = matcher.group(2);

                        }
                    }
                    result.append(segmentText);
                    break;

                case Node.ELEMENT_NODE:
                    result.append("{").append(internalStyleStr);
                    writeTag((Element) node, false, result);
                    result.append("}");
                    break;

                // Ignore the rest

                default:
            }
        }

        result.append("}");

        String score = "0";

        // Write the target segment marker

        result.append("{").append(markerStyleStr).append("<\\}");
        // The middle marker is "<\}", the score, then "\{>", giving <\}0\{> with the fixed score.
        // \{ and \} are literal braces, not groups.
        result.append(score);

        result.append("\\{>").append("}");

        // Write the target segment contents
        result.append("{").append(targetTextStyleStr);

        nodes = segment.content();

        max = nodes.size();

        for (int i = 0; i < max; i++)
        {
            Node node = nodes.get(i);

            switch (node.getNodeType())
            {
                case Node.TEXT_NODE:
                    result.append(fixSegment(node.getText()));
                    break;

                case Node.ELEMENT_NODE:
                    result.append("{").append(internalStyleStr);
                    writeTag((Element) node, true, result);
                    result.append("}");
                    break;

                // Ignore the rest

                default:
            }
        }

        result.append("}");

        // Write the target segment marker
        result.append("{").append(markerStyleStr).append("<0\\}").append("}");
        result.append(EOL);

        if (StringUtils.isNotEmpty(trailingWhite))
        {
            writeSkeleton(trailingWhite, result);
        }
    }

    /**
     * Writes an internal or external sub.
     */
    private void writeTag(Element tag, boolean isTarget, StringBuffer result)
    {
        List<Node> nodes = tag.content();
        int max = nodes.size();

        for (int i = 0; i < max; i++)
        {
            Node node = nodes.get(i);

            switch (node.getNodeType())
            {
                case Node.TEXT_NODE:
                    result.append(fixSegment(node.getText()));
                    break;

                case Node.ELEMENT_NODE:

                    // If hideSubText, only write the text of the element
                    // otherwise write out the sub

                    if (isHideSubText())
                    {
                        // With hideSubText the sub element is not expanded; its text stays in the
                        // surrounding internal style.
                        result.append(fixSegment(node.getText()));
                    }
                    else
                    {
                        // Close the internal style group around the sub and reopen it afterwards
                        result.append("}");
                        // writeSub writes its text in the plain source or target style, so the
                        // caller's internal-style group is closed before it and reopened after it.
                        // The caller's closing brace then ends the reopened group.
                        writeSub((Element) node, isTarget, result);
                        result.append("{").append(internalStyleStr);
                    }
                    break;

                // Ignore the rest

                default:
            }
        }
    }

    /**
     * Write an internal or external sub.
     */
    private void writeSub(Element sub, boolean isTarget, StringBuffer result)
    {
        List<Node> nodes = sub.content();
        int max = nodes.size();

        for (int i = 0; i < max; i++)
        {
            Node node = nodes.get(i);

            switch (node.getNodeType())
            {
                case Node.ELEMENT_NODE:
                    result.append("{").append(internalStyleStr);
                    writeTag((Element) node, isTarget, result);
                    result.append("}");
                    break;

                case Node.TEXT_NODE:
                    // Sub text takes the source or target text style of the side being written;
                    // nested tags go back to the internal style through writeTag.
                    result.append("{").append(
                        isTarget ? targetTextStyleStr : sourceTextStyleStr);
                    result.append(fixSegment(node.getText()));
                    result.append("}");
                    break;

                // Ignore the rest

                default:
            }
        }
    }


    /**
     * Encodes skeleton text for RTF, turning each line break into a
     * paragraph break that reopens the skeleton style, and each tab
     * into an RTF tab.
     */
    private String fixSkeleton(String text)
    {
        String result = text;
        result = codec.encode(result);

        // Highlight each newline in skeleton text

        String replacement = "}{\\\\cs10\\\\par}" + EOL + "{"
            + externalStyleStr.replaceAll("\\\\","\\\\\\\\");

        // This is a regex replacement string, so every backslash is doubled, including those
        // copied from externalStyleStr. Each line break closes the current skeleton group, emits a
        // paragraph in the cs10 style, then reopens a group with the skeleton style, so the braces
        // written by writeSkeleton stay balanced. The codec runs before these substitutions, so
        // the control words added here never pass through it.
        result = result.replaceAll(EOL, replacement);
        result = result.replaceAll("\t", "\\\\tab ");

        return result;
    }

    /**
     * Encodes segment text for RTF, turning tabs into RTF tabs and
     * line breaks into RTF line breaks.
     */
    private String fixSegment(String text)
    {
        String result = text;

        result = codec.encode(result);

        result = result.replaceAll("\t", "\\\\tab ");
        // Inside a segment a line break becomes \line, a break within the paragraph, so the
        // segment and its markers stay in one paragraph.
        result = result.replaceAll(EOL, "\\\\line" + EOL);

        return result;
    }

    /** Sets sourceLocale and targetLocale to the values in the header and body of the TMX document, and sets up the styles. */

    private void setDefaults(Element root)
    {
        // The header element and its srclang attribute are mandatory; a missing header throws
        // here. The raw value is kept for the XPath lookup in writeTmxTu, the normalized one for
        // comparisons.
        originalSourceLocale = root.element("header").attributeValue("srclang");
        sourceLocale = originalSourceLocale;

        if (StringUtils.isEmpty(sourceLocale))
        {
            throw new RuntimeException("TMX file is missing mandatory source locale in header.");
        }

        sourceLocale = normalizeTmxLocale(sourceLocale);

        // Check that we have exactly one target language

        List<String> targetLocales = getTargetLocales(root, sourceLocale);

        // Only one target is supported: the font table, document language and target style are
        // built for one locale, and every non-source tuv is treated as that target.
        if (targetLocales.size() == 0 || targetLocales.size() > 1)
        {
            throw new RuntimeException("TMX document contains 0 or more than 1 target locales (" + targetLocales + ")");
        }
        else
        {
            targetLocale = targetLocales.get(0);
            targetLocale = normalizeTmxLocale(targetLocale);
        }

        // Find the LCID of each language

        sourceLcid = LCID.getLocaleId(sourceLocale);
        sourceLcidStr = "\\lang" + sourceLcid;

        targetLcid = LCID.getLocaleId(targetLocale);
        targetLcidStr = "\\lang" + targetLcid;

        // Check if the locales are R2L

        sourceIsRtlLang = Locale.makeLocale(sourceLocale).isRTL();
        targetIsRtlLang = Locale.makeLocale(targetLocale).isRTL();

        sourceLcidStr = "\\lang" + sourceLcid + "\\langfe" + sourceLcid + "\\cgrid\\langnp" + sourceLcid + "\\langfenp" + sourceLcid;
        targetLcidStr = "\\lang" + targetLcid + "\\langfe" + targetLcid + "\\cgrid\\langnp" + targetLcid + "\\langfenp" + targetLcid;

        // Create the default styles
        defaultStyleStr = PSTYLE_PLAIN + FONT_TARGET + SIZE_12PT + NO_PROOF + targetLcidStr + "\\margl720\\margr720 ";
        // Every style string ends with a space so following text is not read as part of the last
        // control word. Without it, text "5" after \lang1033 would become \lang10335.
        // \margl720\margr720 above sets 720-twip (half-inch) left and right margins.
        sourceTextStyleStr = FONT_SOURCE + SIZE_12PT + NO_PROOF + sourceLcidStr + " ";
        if (sourceIsRtlLang)
        {
            sourceTextStyleStr = "\\rtlch" + sourceTextStyleStr;
        }
        targetTextStyleStr = FONT_TARGET + SIZE_12PT + targetLcidStr + " ";
        if (targetIsRtlLang)
        {
            targetTextStyleStr = "\\rtlch" + targetTextStyleStr;
        }
        internalStyleStr = CSTYLE_TW4WIN_INTERNAL + COLOR_RED + FONT_ARIAL + SIZE_12PT + NO_PROOF + "\\ltrch ";
        externalStyleStr = CSTYLE_TW4WIN_EXTERNAL + COLOR_GREY + FONT_COURIER + SIZE_10PT + NO_PROOF + " ";
        markerStyleStr = CSTYLE_TW4WIN_MARK + COLOR_DARK_GREEN + FONT_ARIAL + NO_PROOF + "\\sub" + HIDDEN + " ";
        documentDefaults = getConfiguration().getString(CONFIG_DOCUMENT_DEFAULTS, "");
    }


    /**
     * Returns the list of target locales.
     */
    private List<String> getTargetLocales(Element root, String sourceLocale)
    {
        HashSet<String> locales = new HashSet<String>();
        // This absolute path counts only tuvs under /tmx/body/tu. Locales are compared and
        // collected normalized, so "en-us" and "EN_US" are one target. Each tuv must carry a lang
        // attribute.
        List<Element> tuvs = root.selectNodes("/tmx/body/tu/tuv");

        for (Element tuv : tuvs)
        {
            String locale = tuv.attributeValue("lang");
            locale = normalizeTmxLocale(locale);

            if (!sourceLocale.equals(locale))
            {
                locales.add(locale);
            }
        }

        return new ArrayList<String>(locales);
    }

    /**
     * Gets the font name for a locale from the configuration.
     */
    private String getFont(String locale)
    {
        // Lowercase the locale and use a hyphen as separator.

        locale = locale.toLowerCase(java.util.Locale.ROOT);
        // Locales arrive already normalized, so this usually only lowercases them. Any other
        // character at index 2 is replaced by a hyphen, so "en_us" becomes "en-us".
        if (locale.length() > 2 && locale.charAt(2) != '-')
        {
            locale = locale.substring(0, 2) + "-" + locale.substring(3);
        }

        // Lookup order is RTF.DefaultFont.<lang-region>, then RTF.DefaultFont.<lang>, then
        // RTF.DefaultFont, then the built-in Arial.
        String result = getConfiguration().getString(CONFIG_DEFAULT_FONT_DOT + locale);

        if (StringUtils.isEmpty(result))
        {
            // Try just the language part of the code

            result = getConfiguration().getString(CONFIG_DEFAULT_FONT_DOT + locale.substring(0, 2));

            if (StringUtils.isEmpty(result))
            {
                speak("No RTF font defined for locale `" + locale + "', using default.");
                result = getConfiguration().getString(CONFIG_DEFAULT_FONT);

                if (StringUtils.isEmpty(result))
                {
                    speak("Default RTF font not defined, please fix configuration (using hardcoded Arial).");
                    // Every configured value must be the body of a font table entry after \fN:
                    // family, charset, pitch, name and the closing semicolon, as in this fallback.
                    result = "\\fswiss\\fcharset0\\fprq2 Arial;";
                }
            }
        }

        return result;
    }

    /**
     * Normalizes a TMX locale to upper case, e.g. EN-US, ZH-CN.
     */
    public static String normalizeTmxLocale(String locale)
    {
        // Expects either a two-letter code or a code of at least five characters with a separator
        // at index 2. Characters after the fifth are dropped: "en" gives "EN", "en_us" gives
        // "EN-US", "zh-Hant" gives "ZH-HA". A null, three- or four-character code throws.
        if (locale.length() == 2)
        {
        	return locale.toUpperCase(java.util.Locale.ROOT);
        }

        return locale.substring(0, 2).toUpperCase(java.util.Locale.ROOT)
            + "-"
            + locale.substring(3, 5).toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Whether to hide sub-texts inside their containing tags.
     */

    public boolean isHideSubText()
    {
        return hideSubText;
    }

    /**
     * Sets whether to hide sub-texts inside their containing tags.
     */

    public void setHideSubText(boolean hideSubText)
    {
        this.hideSubText = hideSubText;
    }
}
