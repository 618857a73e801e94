/*
 * Decides whether a TMX file came from Star Transit by testing whether the header creationtool
 * attribute contains "transit", ignoring case. All three process overloads end in the String
 * overload. The File form reads the header from disk and the Document form takes it from a parsed
 * tree. main2 is the command-line path: option parsing, a check for one argument, validateDocument
 * and getDocument on the path, then a verdict spoken through a CommandLineListener.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.tm3.tmx.common.TmxHeader;

public class StarTransitTmxRecognizer extends AbstractTmxRecognizeProcessor
{
    public static final String s_TOOLNAME = "TDC StarTransitTmxRecognizer";
    public static final String s_TOOLVERSION = "1.0";

    /**
     * "STAR Transit NXT" and "TRANSIT" both match, because the test is a case-insensitive
     * substring search. A null value returns false.
     */
    public boolean process(String creationtool)
    {
        if (StringUtils.containsIgnoreCase(creationtool,"transit"))
        {
            return true;
        }
        return false;
    }

    public boolean process(File tmxFile)
    {
        TmxHeader header = getTmxHeaderInfo(tmxFile);
        // When no header info is returned, "headerNotFound" is passed on. It holds no "transit",
        // so the result is false.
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
        // Both a missing header and a missing attribute end up as null. The String overload
        // rejects null without throwing.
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
     * Exit codes: 0 once a verdict is reported, 1 for bad options or an argument count other than
     * one, and -1 for any Throwable, whose stack trace is printed.
     */
    public static int main2(String[] argv)
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: java StarTransitTmxRecognizer <File>",
                    "",
                    "Attempts to confirm that the TMX file is from Start Transit.",
                    "\t-h: show this help.                                      ",
                    "                                                           " });

            int c;
            getopt.parseArgumentTokens(argv, new char[]
                    { 'c' });

            // The loop accepts only 'c', which has no effect. The first other option prints usage
            // and returns 1.
            while ((c = getopt.getArguments()) != -1)
                switch (c)
                {
                    case 'c':
                        break;
                    default:
                        getopt.printUsage();
                        return (1);
                }
            StarTransitTmxRecognizer recognizer = new StarTransitTmxRecognizer();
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
                recognizer.speak("Content appears to be from Star Transit.");
            }
            else
            {
                recognizer.speak("Content does NOT appear to be from Star Transit.");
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
