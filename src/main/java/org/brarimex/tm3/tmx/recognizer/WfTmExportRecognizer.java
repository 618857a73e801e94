/*
 * Decides whether a TMX file is a Wordfast TM export by searching the header creationtool
 * attribute for "Wordfast", ignoring case. The String overload holds the only rule. The File
 * overload gets the header through getTmxHeaderInfo, and the Document overload reads the header
 * element of a parsed tree, and both feed the attribute into that rule. main2 turns the check into
 * a command-line tool that takes one TMX path and speaks a verdict.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.tm3.tmx.common.TmxHeader;

public class WfTmExportRecognizer extends AbstractTmxRecognizeProcessor
{
    public static final String s_TOOLNAME = "TDC WfTmExportRecognizer";
    public static final String s_TOOLVERSION = "1.0";

    /**
     * "Wordfast Pro" and "WORDFAST" both match, because this is a case-insensitive substring test.
     * A null value gives false.
     */
    public boolean process(String creationtool)
    {
        if (StringUtils.containsIgnoreCase(creationtool,"Wordfast"))
        {
            return true;
        }
        return false;
    }

    public boolean process(File tmxFile)
    {
        TmxHeader header = getTmxHeaderInfo(tmxFile);
        // A missing header turns into "headerNotFound", which lacks "Wordfast", so the answer is
        // false.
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
        // A missing header or attribute leaves null, and the String overload answers false for it.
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
     * 0 means a verdict was spoken, whether or not it matched. -1 means something was thrown, and
     * its stack trace is printed.
     */
    public static int main2(String[] argv)
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: java WfTmExportRecognizer <File>",
                    "",
                    "Attempts to confirm that the TMX file is from Wordfast TM export",
                    "\t-h: show this help.                                      ",
                    "                                                           " });

            int c;
            // 'c' is the only option accepted, and it changes nothing. Any other option prints
            // usage and returns 1.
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
            WfTmExportRecognizer recognizer = new WfTmExportRecognizer();
            recognizer.setListener(new CommandLineListener());

            // Exactly one argument, the path, is needed. With none or several, usage is printed
            // and 1 is returned.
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
                recognizer.speak("Content appears to be from Wordfast TM export.");
            }
            else
            {
                recognizer.speak("Content does NOT appear to be from Wordfast TM export.");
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
