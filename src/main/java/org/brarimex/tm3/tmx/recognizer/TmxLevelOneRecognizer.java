/*
 * Decides whether a TMX file is text only, meaning that no translation unit holds internal tags as
 * judged by Util.containsTags. Unlike the header-based recognizers, this class ignores the
 * creationtool attribute. Its String overload always answers false. The File overload parses the
 * whole file and delegates to the Document overload, which scans the tu elements under body. main2
 * exposes the check on the command line with the same option handling and exit codes as the other
 * recognizers.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.tm3.tmx.utils.Util;

public class TmxLevelOneRecognizer extends AbstractTmxRecognizeProcessor
{
    public static final String s_TOOLNAME = "TDC LevelOneTmxRecognizer";
    public static final String s_TOOLVERSION = "1.0";

    /**
     * Grows by one for each tu visited, including the tu that ends the scan.
     */
    private int m_tuCount = 0;

    /**
     * There is no text form of this test, so the answer is false for every input, null included.
     */
    public boolean process(String str)
    {
        return false;
    }

    public boolean process(File tmxFile)
    {
        // The absolute path is used, so a relative path resolves against the working directory.
        return process(getDocument(tmxFile.getAbsolutePath()));
    }

    public boolean process(Document doc)
    {
        if (doc == null)
        {
            return false;
        }
        Element root = doc.getRootElement();
        Element body = root.element("body");
        // Only direct tu children of body are visited, in document order.
        Iterator<Element> i = body.elementIterator("tu");
        // The scan stops at the first tagged tu. For units A (plain), B (tagged) and C, the count
        // reaches 2, false is returned, and C is never read. A body with no tu returns true.
        while (i.hasNext())
        {
            m_tuCount++;
            Element tu = i.next();
            if (Util.containsTags(tu))
            {
                return false;
            }
        }
        return true;
    }

    // start the tool from the command line...
    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }

    /**
     * Returns 0 after reporting text-only or not, 1 on a usage error, and -1 with a printed stack
     * trace if anything is thrown.
     */
    public static int main2(String[] argv)
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                    "Usage: java LevelOneTmxRecognizer <File>",
                    "",
                    "Attempts to confirm that the TMX file is text-only (no tags)",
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
            TmxLevelOneRecognizer recognizer = new TmxLevelOneRecognizer();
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
                recognizer.speak("Content is text-only.");
            }
            else
            {
                recognizer.speak("Content is NOT text-only (some tuvs contain internal tags)");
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
