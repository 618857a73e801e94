/*
 * Decides whether a TMX file was made by a Wf2Tmx converter by checking the header creationtool
 * attribute for "Wf2Tmx", ignoring case. Each process overload ends in the String overload, with
 * the File form reading the header from disk and the Document form taking it from a parsed tree.
 * main2 runs the check from a command line, returning 0 once a verdict is reported, 1 for bad
 * usage and -1 if anything is thrown.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.tm3.tmx.common.TmxHeader;

public class WfToTmxRecognizer extends AbstractTmxRecognizeProcessor
{
    public static final String s_TOOLNAME = "TDC WfToTmxRecognizer";
    public static final String s_TOOLVERSION = "1.0";

    /**
     * Substring match without regard to case: "APWf2Tmx" and "wf2tmx" both give true, and null
     * gives false. A header reading only "Wordfast" does not match here.
     */
    public boolean process(String creationtool)
    {
        if (StringUtils.containsIgnoreCase(creationtool,"Wf2Tmx"))
        {
            return true;
        }
        return false;
    }

    public boolean process(File tmxFile)
    {
        TmxHeader header = getTmxHeaderInfo(tmxFile);
        // When no header is found, "headerNotFound" is passed in, which cannot match, so the
        // answer is false.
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
        // Null covers both a missing header and a missing attribute, and the String overload
        // rejects it without throwing.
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

    public static int main2(String[] argv)
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: java StarTransitTmxRecognizer <File>",
                    "",
                    "Attempts to confirm that the TMX file is from (AP)Wf2Tmx.exe.",
                    "\t-h: show this help.                                      ",
                    "                                                           " });

            int c;
            getopt.parseArgumentTokens(argv, new char[]
                    { 'c' });

            // Only 'c' is accepted and it has no effect. Any other option prints usage and ends
            // with 1.
            while ((c = getopt.getArguments()) != -1)
                switch (c)
                {
                    case 'c':
                        break;
                    default:
                        getopt.printUsage();
                        return (1);
                }
            WfToTmxRecognizer recognizer = new WfToTmxRecognizer();
            recognizer.setListener(new CommandLineListener());

            // The single remaining argument is the TMX path. Any other count prints usage.
            if (argv.length != 1)
            {
                getopt.printUsage();
                return (1);
            }

            File inputFile = new File(argv[0]);
            recognizer.validateDocument(inputFile.getPath());

            // analyze the TMX document...

            Document doc = recognizer.getDocument(inputFile.getPath());
            // The verdict is spoken through the CommandLineListener set above. Either outcome then
            // returns 0.
            if (recognizer.process(doc))
            {
                recognizer.speak("Content appears to be from (AP)Wf2Tmx.exe.");
            }
            else
            {
                recognizer.speak("Content does NOT appear to be from (AP)Wf2Tmx.exe.");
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
