/*
 * Decides whether a TMX file came from a tool whose header creationtool attribute contains
 * "MPTMXPort", ignoring case. The File and Document overloads each pull that attribute from the
 * header and pass it to the String overload, which alone holds the matching rule, so a change
 * there reaches every entry point. main2 runs the check from a command line: it parses options,
 * requires exactly one path, calls validateDocument and then getDocument, reports the verdict
 * through the listener and turns the outcome into an exit code.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.tm3.tmx.common.TmxHeader;

public class MotionPointTmxRecognizer extends AbstractTmxRecognizeProcessor
{
    public static final String s_TOOLNAME = "TDC MotionPointTmxRecognizer";
    public static final String s_TOOLVERSION = "1.0";

    /**
     * A null argument gives false, because containsIgnoreCase returns false on null. "MotionPoint
     * MPTMXPort 2.0" and "mptmxport" both match.
     */
    public boolean process(String creationtool)
    {
        if (StringUtils.containsIgnoreCase(creationtool,"MPTMXPort"))
        {
            return true;
        }
        return false;
    }

    public boolean process(File tmxFile)
    {
        TmxHeader header = getTmxHeaderInfo(tmxFile);
        // A missing header is replaced by the text "headerNotFound", which holds no match, so the
        // answer is false and no exception is thrown.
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
        // A header element without the attribute, or no header at all, leaves null here, and the
        // String overload turns that into false.
        String creationtool = header == null ? null : header.attributeValue("creationtool");
        if(!process(creationtool))
        {
            return false;
        }
        return true;
    }

    // start the tool from the command line...
    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }

    /**
     * Returns 0 once a verdict is spoken, whether it matched or not. It returns 1 for an unknown
     * option or a path count other than one, and -1 after printing the stack trace of anything
     * thrown.
     */
    public static int main2(String[] argv)
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: java MotionPointTmxRecognizer <File>",
                    "",
                    "Attempts to confirm that the TMX file is from Motion Point (MPTMXPort) .",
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
            MotionPointTmxRecognizer recognizer = new MotionPointTmxRecognizer();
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
                recognizer.speak("Content appears to be Motion Point MPTMXPort.");
            }
            else
            {
                recognizer.speak("Content does NOT appear to be MPTMXPort.");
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
