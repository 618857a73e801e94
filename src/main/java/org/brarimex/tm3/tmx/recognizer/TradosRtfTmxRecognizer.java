/*
 * Decides whether a TMX file came from Trados Translator's Workbench and counts the translation
 * units carrying RTF markup. The String overload accepts a creationtool attribute holding all
 * three words "TRADOS", "Translator" and "Workbench". The Document overload applies that test,
 * then walks every tu under body and asks the inherited isRtf whether each one holds RTF, using
 * the header datatype as the default. That count is only reported. Once the creationtool test
 * passes, the verdict depends only on whether any tu exists. main2 wraps this as a one-argument
 * command-line tool.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradosRtfTmxRecognizer extends AbstractTmxRecognizeProcessor
{
    /**
     * Receives a copy of the count message at debug level.
     */
    static Logger logger = LoggerFactory.getLogger(TradosRtfTmxRecognizer.class);

    public static final String s_TOOLNAME = "TDC TradosRtfTmxRecognizer";
    public static final String s_TOOLVERSION = "1.0";

    /**
     * Set by the Document overload: the number of tu elements seen, and how many of them isRtf
     * accepted.
     */
    private int m_tuCount = 0;
    private int m_rtfTuCount = 0;
    /**
     * Holds the header datatype of the last Document processed. It is passed to isRtf as the
     * fallback datatype.
     */
    private String defaultDataType = "";
    private boolean debug = false;

    /**
     * All three words must appear somewhere, in any order and ignoring case. "SDL Trados
     * Translator's Workbench" matches, "Trados Studio" does not, and null does not.
     */
    public boolean process(String creationtool)
    {
        if (StringUtils.containsIgnoreCase(creationtool,"TRADOS")&&
            StringUtils.containsIgnoreCase(creationtool,"Translator")&&
            StringUtils.containsIgnoreCase(creationtool,"Workbench"))
        {
            return true;
        }
        return false;
    }

    public boolean process(File tmxFile)
    {
        TmxHeader header = getTmxHeaderInfo(tmxFile);
        // This form checks only the header creationtool and counts no units. A missing header
        // gives "headerNotFound", which fails the test.
        return process(header == null ? "headerNotFound" : header.getCreationTool());
    }

    public boolean process(Document doc)
    {
        if (doc == null)
        {
            return false;
        }
        Element root = doc.getRootElement();
        Element header = root.element("header");
        if (header == null)
        {
            return false;
        }
        String creationtool = header.attributeValue("creationtool");
        // Read before the creationtool test, so the field changes even when the document is then
        // rejected.
        defaultDataType = header.attributeValue("datatype");
        if(!process(creationtool))
        {
            return false;
        }
        Element body = root.element("body");
        Iterator<Element> i = body.elementIterator("tu");
        // Counters are fields and are reset here, so each call counts only its own document.
        m_tuCount = 0;
        m_rtfTuCount = 0;
        while (i.hasNext())
        {
            m_tuCount++;
            Element tu = i.next();
            // Each tu is judged on its own. The header datatype is passed along for isRtf to use.
            if (isRtf(tu,defaultDataType,debug))
            {
                m_rtfTuCount++;
            }
        }
        // A document from the right tool with no tu at all is rejected, and the listener is told
        // why.
        if (m_tuCount == 0)
        {
            speak("There were no TUs found in " + doc.getName());
            return false;
        }
        StringBuffer sb = new StringBuffer("TradosRtfRecognizer: There were ");
        // The buffer is appended in place, so the debug log below gets the full sentence, not just
        // the prefix.
        speak( sb.append(Integer.toString(m_rtfTuCount)).
                append(" confirmed Tu's containing rtf contols words.").
                toString()
        );
        logger.debug( sb.toString() );
        // True even when no unit held RTF. With 5 units and 0 RTF units, this reports 0 and still
        // returns true.
        return true;
    }

    // start the tool from the command line...
    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }

    /**
     * Returns 0 after the verdict is spoken, 1 for bad options or an argument count other than
     * one, and -1 after printing the stack trace of any Throwable.
     */
    public static int main2(String[] argv)
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: java TradosTmxRtfRecognizer <File>",
                    "",
                    "Attempts to confirm that the TMX file is from Trados and contains RTF markup",
                    "\t-h: show this help.                                      ",
                    "                                                           " });

            int c;
            getopt.parseArgumentTokens(argv, new char[]
                    { 'c' });

            while ((c = getopt.getArguments()) != -1)
                switch (c)
                {
                    case 'c':
                        break;
                    default:
                        getopt.printUsage();
                        return (1);
                }
            TradosRtfTmxRecognizer recognizer = new TradosRtfTmxRecognizer();
            recognizer.setListener(new CommandLineListener());

            if (argv.length != 1)
            {
                getopt.printUsage();
                return (1);
            }

            File inputFile = new File(argv[0]);
            recognizer.validateDocument(inputFile.getPath());

            // analyze the TMX document...

            Document doc = recognizer.getDocument(inputFile.getPath());
            if (recognizer.process(doc))
            {
                recognizer.speak("Content appears to be Trados-Rtf.");
            }
            else
            {
                recognizer.speak("Content does NOT appear to be Trados-Rtf.");
            }
            return 0;

        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            return -1;
        }
    }

}
