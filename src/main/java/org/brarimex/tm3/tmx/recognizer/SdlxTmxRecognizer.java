/*
 * Decides whether a TMX file came from an SDL tool by looking for "sdl", ignoring case, in the
 * header creationtool attribute. Only the String overload holds the rule. The File overload reads
 * the header through getTmxHeaderInfo, and the Document overload reads the header element of an
 * already parsed tree, and both hand the attribute to that overload. main2 wraps the check as a
 * command-line tool that takes one file path and prints a yes or no verdict.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.tm3.tmx.common.TmxHeader;

public class SdlxTmxRecognizer extends AbstractTmxRecognizeProcessor
{
    public static final String s_TOOLNAME = "TDC SdlRtfRecognizer";
    public static final String s_TOOLVERSION = "1.0";

    /**
     * Any substring match counts, so "SDLX", "SDL Trados Studio" and "sdl" all give true. A null
     * value gives false.
     */
    public boolean process(String creationtool)
    {
        if (StringUtils.containsIgnoreCase(creationtool,"sdl"))
        {
            return true;
        }
        return false;
    }

    public boolean process(File tmxFile)
    {
        TmxHeader header = getTmxHeaderInfo(tmxFile);
        // "headerNotFound" stands in when no header is found. It contains no "sdl", so that case
        // yields false.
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
        // This overload returns early when the header element is missing. A missing attribute
        // still reaches the String overload as null and yields false.
        if (header == null)
        {
            return false;
        }
        String creationtool = header.attributeValue("creationtool");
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
     * Returns 0 after speaking a verdict either way, 1 on a usage error, and -1 if anything is
     * thrown, after printing its stack trace.
     */
    public static int main2(String[] argv)
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: java SdlxTmxRtfRecognizer <File>",
                    "",
                    "Attempts to confirm that the TMX file is from SLDX.",
                    "\t-h: show this help.                                      ",
                    "                                                           " });

            int c;
            // Only 'c' is listed as an accepted option, and it is parsed and ignored. Any other
            // option prints usage and exits with 1.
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
            SdlxTmxRecognizer recognizer = new SdlxTmxRecognizer();
            recognizer.setListener(new CommandLineListener());

            // Exactly one argument is required, the TMX path. Any other count prints usage and
            // returns 1.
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
                recognizer.speak("Content appears to be SLDX.");
            }
            else
            {
                recognizer.speak("Content does NOT appear to be SLDX.");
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
