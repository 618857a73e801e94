/*
 * Splits a large XML file into numbered files, each holding up to a fixed number of record
 * elements under an element with the root's name. split registers two dom4j path handlers on a
 * streaming SAXReader. The root handler opens the first output file. The record handler rolls over
 * to a new file when the limit is reached and writes each finished record. The shared m_writer
 * holds the file currently open, and split closes the last one after parsing.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.TmxEntityResolver;

public class RecordSplitter
{
    private int m_entryCount = 0;
    private int m_fileCount = 0;
    private PrintWriter m_writer;

    /**
     * Returns everything before the last dot, e.g. data/big.tmx gives data/big. The name needs a
     * dot, since without one lastIndexOf returns -1 and substring(0, -1) throws.
     */
    public String getBaseName(String name)
    {
        return name.substring(0, name.lastIndexOf("."));
    }

    /**
     * Returns everything after the last dot, e.g. big.tmx gives tmx; with no dot the index becomes
     * 0 and the whole name comes back.
     */
    public String getExtension(String name)
    {
        return name.substring(name.lastIndexOf(".") + 1);
    }

    public void log(String message)
    {
        System.err.println(message);
    }

    public void startFile(String base, String extension, String root)
        throws Exception
    {
        m_fileCount++;

        String filename = base + "-";

        // Zero-pads to three digits: file 7 becomes base-007, 42 becomes base-042, and from 100 on
        // the number is written as is.
        if (m_fileCount < 10)
        {
            filename = filename + "00" + m_fileCount;
        }
        else if (m_fileCount < 100)
        {
            filename = filename + "0" + m_fileCount;
        }
        else
        {
            filename = filename + m_fileCount;
        }

        filename = filename + "." + extension;

        log("Starting file " + filename);

        // Replaces m_writer without closing the old one, so closeFile must run before the next
        // startFile.
        m_writer = new PrintWriter(
                new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream(filename)),
                    "UTF8"));
        m_writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        // Only the root's name is written; its original attributes are not carried over.
        m_writer.println("<" + root + ">");
    }

    public void closeFile(String root)
        throws Exception
    {
        m_writer.println("</" + root + ">");
        m_writer.close();
    }

    public void writeEntry(String message)
    {
        m_writer.println(message);
    }

    /**
     * A non-numeric numEntries makes parseInt throw before any file is created. Outputs land next
     * to the input because the base name keeps its directory.
     */
    public void split(String url, String numEntries, final String root, final String record)
        throws Exception
    {
        final int maxEntries = Integer.parseInt(numEntries);
        final String baseName = getBaseName(url);
        final String extension = getExtension(url);

        m_fileCount = 0;
        m_entryCount = 0;

        SAXReader reader = new SAXReader();
        reader.setXMLReaderClassName( "org.apache.xerces.parsers.SAXParser" );
        reader.setEntityResolver(new TmxEntityResolver());

        log("Splitting document `" + url + "'");

        // Matches only a document element named root; with any other name no output file is
        // opened.
        reader.addHandler("/" + root, new ElementHandler() {
               public void onStart(ElementPath path)
               {

                   try
                   {
                        startFile(baseName, extension, root);
                   }
                   catch (Exception ex)
                   {
                        log(ex.toString());
                        // Failing to create an output file ends the whole process with status 1.
                        System.exit(1);
                   }
               }

               public void onEnd(ElementPath path)
               {

               }
           } );

        reader.addHandler("/" + root + "/" + record, new ElementHandler() {
                public void onStart(ElementPath path)
                {
                    // With maxEntries 1000, record 1001 gives (1001 - 1) % 1000 == 0, so -001 is
                    // closed and -002 started.
                    m_entryCount++;

                    // The switch happens at a record's start, before onEnd writes it, so record
                    // NUM+1 (the one that triggers it) goes into the new file.
                    if (m_entryCount > 1 && ((m_entryCount - 1) % maxEntries) == 0)
                    {
                        try
                        {
                            closeFile(root);
                            startFile(baseName, extension, root);
                        }
                        catch (Exception ex)
                        {
                            log(ex.toString());
                            System.exit(1);
                        }
                    }
                }

                // onEnd fires once the record is fully built, so asXML has the whole subtree.
                // Detaching it afterwards drops it from the document, so memory does not grow with
                // the file.
                public void onEnd(ElementPath path)
                {
                    Element element = path.getCurrent();
                    writeEntry(element.asXML());
                    element.detach();
                    element = null;
                }
            } );


        reader.read(new File(url));

        // Writes the last file's closing root tag, since the root handler's onEnd does nothing.
        closeFile(root);
    }


    public static void main(String[] argv)
        throws Exception
    {
		// The usage text below is built from these defaults, so it shows them even when options
		// change them.
		String root = "root";
		String record = "record";
		String num = "1000";

        try
        {
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {
                "Usage: java RecordSplitter [-a root] [-b record] [-n num] FILE [FILE...]",
				"",
				"\tSplits an XML file <FILE> after <NUM> records.",
				"",
				"\tFiles are expected to have a /" + root + "/" + record + " structure.",
				"\tEvery NUM records (default=" + num + ") a new output file is started.",
				"",
				"\tOutput files are named FILE-001.ext, FILE-002.ext etc."
			});


            int c;

            getopt.parseArgumentTokens( argv, new char[] {'a', 'b', 'n'});
            // -a, -b and -n each take a value; -h or any other option prints usage and exits with
            // status 1.
            while ((c = getopt.getArguments()) != -1)
            {
                switch (c)
                {

                case 'a':
					root = getopt.getStringParameter();
                    break;

                case 'b':
					record = getopt.getStringParameter();
                    break;

                case 'n':
					num = getopt.getStringParameter();
                    break;

                case 'h':
                default:
                    if (c != 'h')
                    {
                        System.err.println("Unrecognized option -" + (char)c + ".\n");
                    }

					getopt.printUsage();
                    System.exit(1);
                }
            }

            RecordSplitter splitter = new RecordSplitter();

            List<String> fileNames = getopt.getAllFiles();

            if (fileNames.size() > 0)
            {
                int max = fileNames.size();

                for (int i = 0; i < max; ++i)
                {
                    splitter.split(fileNames.get(i), num, root, record);
                }
            }
            else
            {
				getopt.printUsage();
                System.exit(1);
            }
        }
        catch (Exception ex)
        {
            // Any exception from option parsing or splitting, including a bad -n value, ends the
            // run with status 1.
            ex.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }
}
