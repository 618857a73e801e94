/*
 * Decides whether TMX content comes from TRADOS WinAlign and carries RTF markup. The File overload
 * reads only the header through getTmxHeaderInfo, and the Document overload reads the header
 * attributes directly. Both feed the creation tool name to the String overload, whose test needs
 * both tool names. The Document overload then goes on to count the direct tu children of body and
 * how many of them the inherited isRtf accepts. The counters and defaultDataType are instance
 * fields overwritten on each Document call, so one instance must not check two documents at once.
 * main2 wires this to a one-file command line.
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

public class WinAlignRtfTmxRecognizer extends AbstractTmxRecognizeProcessor {

    static Logger                   logger        = LoggerFactory.getLogger(WinAlignRtfTmxRecognizer.class);
    public static final String s_TOOLNAME = "TDC WinAlignRtfTmxRecognizer";
    public static final String s_TOOLVERSION = "1.0";

    /**
     * Number of tu elements under body in the last document checked; reset to zero on every
     * Document call before counting.
     */
    private int                      m_tuCount                = 0;
    /**
     * Number of those tu elements for which isRtf returned true; it never exceeds m_tuCount.
     */
    private int                      m_rtfTuCount             = 0;
    /**
     * Set from the header's datatype attribute on each Document call and passed to isRtf for every
     * tu.
     */
    private String                   defaultDataType          = "";
    private boolean                  debug                    = false;

    @Override
    public boolean process(File tmxFile) {
        TmxHeader tmxHeader = getTmxHeaderInfo(tmxFile);
        // The "headerNotFound" sentinel contains neither tool name, so a file without a readable
        // header is rejected.
        return process(tmxHeader == null ? "headerNotFound" : tmxHeader.getCreationTool());
    }

    @Override
    public boolean process(String creationtool) {
        // Both substrings must appear, in any case. For example, "SDL TRADOS WinAlign" passes,
        // while "TRADOS Translator's Workbench" fails. A null name also fails, because
        // containsIgnoreCase returns false for null.
        return StringUtils.containsIgnoreCase(creationtool, "TRADOS")
                && StringUtils.containsIgnoreCase(creationtool, "WinAlign");
    }

    @Override
    public boolean process(Document doc) {
        if (null == doc) {
            return false;
        }

        Element tmxRoot = doc.getRootElement();
        Element header = tmxRoot.element("header");
        if (null == header) {
            return false;
        }
        String creationtool = header.attributeValue("creationtool");
        // Read before the tool check so that the datatype is on hand when the tu loop passes it to
        // isRtf.
        defaultDataType = header.attributeValue("datatype");

        if (!process(creationtool)) {
            return false;
        }

        Element body = tmxRoot.element("body");
        // Only tu elements that are direct children of body are counted, and only those of this
        // document.
        m_tuCount = 0;
        m_rtfTuCount = 0;
        // elementIterator("tu") yields only direct children of body, so nested tu elements are not
        // counted.
        for (Iterator i = body.elementIterator("tu"); i.hasNext();) {
            m_tuCount++;
            Element tu = (Element)i.next();
            if (isRtf(tu, defaultDataType, debug)) {
                m_rtfTuCount++;
            }
        }

        // There are three outcomes. With no TUs the result is false, with one or more RTF TUs it
        // is true, and with TUs but none RTF it is false (for example, 12 TUs and 0 RTF).
        if (0 == this.m_tuCount) {
            speak("There were no TUs found in " + doc.getName());
            logger.info("There were no TUs found in " + doc.getName());
            return false;
        } else if (this.m_rtfTuCount >= 1) {
            StringBuffer sb = new StringBuffer("There were ");
            String message = sb.append(Integer.toString(this.m_rtfTuCount)).append("confirmed Tu's containing rtf contols words.").toString();
            speak(message);
            logger.info(message);
            return true;
        }

        return false;
    }

    /**
     * Entry point for command line execution.
     */
    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    /**
     * Worker method for main().
     */
    public static int main2(String[] argv) {

        try {
            Arguments opt = new Arguments();

            // Set Usage().
            String[] usage = { "Usage: java " + WinAlignRtfTmxRecognizer.class.getSimpleName() + " <File>", "",
                    "Attempts to confirm that the TMX file is from WinAlign and contains RTF markup",
                    "\t-h: show this help.                                      ",
                    "                                                           ", };
            opt.setUsage(usage);

            // Parse command-line options.
            char[] optlist = { 'c' };
            // Only 'c' is declared, and the switch accepts it without acting on it. Any other
            // option prints usage and returns 1.
            opt.parseArgumentTokens(argv, optlist);

            int c = 0;
            while ((c = opt.getArguments()) != -1) {
                switch (c) {
                    case 'c':
                        break;
                    default:
                        opt.printUsage();
                        return 1;
                }
            }

            WinAlignRtfTmxRecognizer tmxRecognizeProcessor = new WinAlignRtfTmxRecognizer();
            tmxRecognizeProcessor.setListener(new CommandLineListener());
            // Exactly one raw argument is required. Any other count prints usage and returns 1.
            if (1 == argv.length) {
                File tmxFile = new File(argv[0]);
                // The file is validated before it is parsed into the Document that process
                // inspects.
                tmxRecognizeProcessor.validateDocument(tmxFile.getPath());
                Document doc = tmxRecognizeProcessor.getDocument(tmxFile.getPath());

                if (tmxRecognizeProcessor.process(doc)) {
                    tmxRecognizeProcessor.speak("Content appears to be WinAlign-Rtf.");
                } else {
                    tmxRecognizeProcessor.speak("Content does NOT appear to be WinAlign-Rtf.");
                }
            } else {
                opt.printUsage();
                return 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }
}
