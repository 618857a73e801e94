/*
 * Counts the TU lines in each WF file named on the command line without parsing them. For each
 * existing file it validates the header, reads the file with the encoding WfUtils reports, and
 * counts every line after the header that is neither empty nor starts with "xx". Missing files and
 * per-file errors are reported on stderr, and processing continues with the next file.
 */
package org.brarimex.tm3.wf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;

public class WfTuCounter
{
    public static void main(String argv[])
    {
        System.exit(main2(argv));
    }

    public static int main2(String argv[])
    {
        Arguments getopt = new Arguments();
        int errCode = 0;

        getopt.setUsage(new String[] {
            "Usage: WfTuCounter file.txt",
            "",
            "Analyzes a WF file for syntactical correctness. Prints out the number of TUs.",
            ""
        });

        // 'c' is listed here and matched in the switch below, so the parser accepts it.
        getopt.parseArgumentTokens(argv, new char[] { 'c' });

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
                    System.err.println("Unrecognized option -" +
                        (char)c + ".\n");
                }

                getopt.printUsage();

                return -1;
            }
        }

        List<String> fileNames = getopt.getAllFiles();

        if (fileNames.size() == 0)
        {
            System.err.println("No files specified.\n");
            getopt.printUsage();
            return -1;
        }

        WfTuCounter analyzer = new WfTuCounter();

        for (String fileName : fileNames)
        {
            // A missing file marks the run as failed with code 1 but does not stop the remaining
            // files.
            if (!new File(fileName).exists())
            {
                System.err.println("File `" + fileName +
                    "' does not exist.");
                errCode = 1;
                continue;
            }

            try
            {
                int tuCount = analyzer.countWf( fileName );
                System.out.println( fileName +": "+ tuCount +" TUs" );
            }
            catch (Throwable ex)
            {
                System.err.println( fileName +": error: "+ ex.getMessage() );
                errCode = 1;
            }
        }

        // Returns 0 only when every file existed and was counted without error.
        return errCode;
    }

    /**
     * Counts lines rather than parsed TUs, so a malformed TU line is still counted. A header that
     * fails validation throws before the file is read.
     */
    public int countWf( String filename ) throws Exception
    {
        int tuCount = 0;
        WfUtils.validateWfHeader(filename);

        String encoding = WfUtils.getEncoding(filename);
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(
                new FileInputStream(filename), encoding));

        try
        {
            // The first line is the header; it is read only to be skipped, and the loop reassigns
            // the variable.
            String line = reader.readLine();

            while ( (line = reader.readLine()) != null )
            {
                //skip empty lines and comments
                if (StringUtils.isEmpty(line) || line.startsWith("xx"))
                {
                    continue;
                }

                tuCount++;
            }
        }
        finally
        {
            reader.close();
        }

        return tuCount;
	}
}
