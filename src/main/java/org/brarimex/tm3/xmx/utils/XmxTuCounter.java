/*
 * Validates XMX files against their DTD with a Xerces SAX parser and prints how many TUs each one
 * contains. main2 parses the options and loops over the files. countXmx registers dom4j path
 * handlers that count each body TU when its start tag is read and detach header and TU elements
 * once they end. This keeps the document tree small while the whole file is still parsed and
 * validated.
 */
package org.brarimex.tm3.xmx.utils;

import java.io.File;
import java.util.List;

import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.xmx.common.XmxDtdResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This program validates an XMX file and prints out the number of TUs.
 *
 */
public class XmxTuCounter
{
    static Logger logger = LoggerFactory.getLogger(XmxTuCounter.class);

    /**
     * Shared with the anonymous TU handler in countXmx, which increments it; reset at the start of
     * each countXmx.
     */
    private int m_tuCount = 0;

    public static void main(String[] argv)
    {
        System.exit(main2(argv));
    }

    /**
     * Returns -1 for -h, an unknown option or no file names, and 0 otherwise; missing files and
     * read errors are only reported for each file.
     */
    public static int main2(String[] argv)
    {
        // Parse the command line options
        Arguments getopt = new Arguments();

        getopt.setUsage(new String[]
        { "Usage: XmxTuCounter file.xmx [files...]", "", "Analyzes an XMX file for syntactical correctness and prints out the number of TUs.", "", "Options:", "\t-h: show this help.", "" });

        // -c is listed here and accepted by the switch below, where it has no effect.
        getopt.parseArgumentTokens(argv, new char[]
        { 'c' });

        int c;

        while ((c = getopt.getArguments()) != -1)
        {
            switch (c)
            {
                case 'c':
                    break;

                case 'h':
                default:

                    if (c != 'h')
                    {
                        System.err.println("Unrecognized option -" + (char) c + ".\n");
                    }

                    getopt.printUsage();

                    return -1;
            }
        }

        List<String> fileNames = getopt.getAllFiles();

        if (fileNames.size() == 0)
        {
            System.err.println("No filename specified.\n");
            getopt.printUsage();

            return -1;
        }

        // One instance serves all files, since countXmx resets the count each time.
        XmxTuCounter analyzer = new XmxTuCounter();

        for (String fileName : fileNames)
        {
            if (!new File(fileName).exists())
            {
                System.err.println("File `" + fileName + "' does not exist.");
                continue;
            }

            try
            {
                int tuCount = analyzer.countXmx(fileName);

                System.out.println(fileName + ": " + tuCount + " TUs");
            }
            catch (Throwable ex)
            {
                System.err.println(fileName + ": error: " + ex.getMessage());
            }
        }

        return 0;
    }

    public int countXmx(String filename) throws Exception
    {
        m_tuCount = 0;

        SAXReader reader = new SAXReader();
        reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
        reader.setEntityResolver(new XmxDtdResolver());
        // Validation is on, and XmxDtdResolver is used to locate the DTD that the file is checked
        // against.
        reader.setValidation(true);
        reader.addHandler("/xmx", new ElementHandler()
        {
            public void onStart(ElementPath path)
            {
            }

            public void onEnd(ElementPath path)
            {
            }
        });
        reader.addHandler("/xmx/header", new ElementHandler()
        {
            public void onStart(ElementPath path)
            {
            }

            public void onEnd(ElementPath path)
            {
                path.getCurrent().detach();
            }
        });
        // Counting in onStart counts each TU as soon as its start tag is read; detaching it in
        // onEnd keeps only the current TU in memory.
        reader.addHandler("/xmx/body/tu", new ElementHandler()
        {
            public void onStart(ElementPath path)
            {
                m_tuCount++;
            }

            public void onEnd(ElementPath path)
            {
                path.getCurrent().detach();
            }
        });

        // The count is returned only if read completes; a read failure throws instead, and main2
        // reports it as an error for that file.
        reader.read(new File(filename));

        return m_tuCount;
    }
}
