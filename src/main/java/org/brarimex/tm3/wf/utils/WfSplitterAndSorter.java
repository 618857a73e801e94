/*
 * Splits each WF translation-memory text file into two new files: TUs whose first attribute value
 * contains '!' go to a private file, and all others go to a public file. For each input, analyze()
 * resets the state, validates the header and reads the encoding through WfUtils, then parses each
 * remaining line into a TU. Each TU is filed into nested TreeMaps keyed by workgroup (private
 * only) and source segment. Each source's list is then sorted by target before the counts are
 * logged and both files are written. A single instance is reused across all files, so every piece
 * of per-file state lives in fields that init() clears.
 */
package org.brarimex.tm3.wf.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.wf.common.TU;

/**
 * <b>Splits a WF TM into public and private parts, and sorts both parts by target segment</b>
 * <pre>
 * Usage: WfSplitterAndSorter FILE [FILE...]
 *
 * Writes the public and private TUs in a WF TM to separate files,
 * sorted by target segment.
 *
 * 	-h: show this help.
 * </pre>
 *
 * <p>
 */
public class WfSplitterAndSorter
{
    //
    // Private Members
    //
    private static transient String EOL = System.getProperty("line.separator");

    /**
     * Orders TUs by natural String order of their target segments; it is applied only within one
     * source segment's list, never across sources.
     */
    private static final Comparator<TU> s_sortTuByTarget =
        new Comparator<TU>() {
            public int compare(TU tu1, TU tu2)
            {
                return tu1.getTarget().compareTo(tu2.getTarget());
            }
        };

    //
    // Public Methods
    //
    public static void main(String argv[])
    {
        // main2 returns 0 on success, 1 when any Throwable escapes, and -1 for help, an unknown
        // option or no files; that value becomes the process exit status.
        System.exit(main2(argv));
    }

    //
    // Private Members
    //
    private String m_filename;
    /**
     * The first line of the input, written unchanged at the top of both output files.
     */
    private String m_header;
    private String m_encoding;
    private String m_sourceLocale;
    private String m_targetLocale;
    /**
     * Counts only lines that parsed into a TU; skipped blank, "xx" and malformed lines are
     * excluded.
     */
    private int m_tuCount;
    private int m_publicTUs;
    private int m_privateTUs;

    /**
     * Source segment mapped to its TUs; the TreeMap keeps sources in ascending order, which
     * becomes the output order.
     */
    private TreeMap<String, ArrayList<TU>> publicTus;
    /**
     * Workgroup key mapped to a source-keyed map like publicTus, so private output is ordered by
     * workgroup, then source, then target.
     */
    private TreeMap<String, TreeMap<String, ArrayList<TU>>> privateTus;

    public static int main2(String argv[])
    {
        try
        {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] {
                "Usage: WfSplitterAndSorter FILE [FILE...]",
                "",
                "Writes the public and private TUs in a WF TM to separate files,",
                "sorted by target segment.",
                "",
                "\t-h: show this help.",
                ""
            });

            getopt.parseArgumentTokens(argv, new char[] {  });

            int c;

            // Every option, including -h, ends the run here after printing usage, so any option
            // prevents processing.
            while ((c = getopt.getArguments()) != -1)
            {
                switch (c)
                {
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
            // The raw arguments are passed to DirectoryUtils together with the "txt" extension,
            // and the empty check below applies to the result of that expansion.
            fileNames = DirectoryUtils.enumerateFiles(fileNames,
                                                      new String[]{"txt"});

            if (fileNames.size() == 0)
            {
                System.err.println("No files specified.\n");
                getopt.printUsage();
                return -1;
            }

            System.err.printf("Splitting %d WF TM%s.%n", fileNames.size(),
                              (fileNames.size() == 1 ? "" : "s"));

            // One analyzer serves all files; analyze() calls init() first, so nothing carries over
            // from a previous file.
            WfSplitterAndSorter analyzer = new WfSplitterAndSorter();

            for (String filename : fileNames)
            {
                analyzer.analyze(filename);
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            return 1;
        }

        return 0;
    }

    private void log(String p_message)
    {
        System.out.println(p_message);
    }

    private void init()
    {
        m_tuCount = 0;
        m_publicTUs = 0;
        m_privateTUs = 0;
        m_encoding = "";
        m_sourceLocale = "";
        m_targetLocale = "";
        publicTus = new TreeMap<String, ArrayList<TU>>();
        privateTus = new TreeMap<String, TreeMap<String, ArrayList<TU>>>();
    }

    /**
     * Reads, groups, sorts, counts and writes one WF file. A missing file or a failed header check
     * is logged and returns without writing anything. An IOException from reading or writing
     * propagates to main2, which stops the remaining files.
     */
    public void analyze(String filename) throws IOException
    {
        init();

        m_filename = filename;

        File wf = new File(filename);

        if (!wf.exists())
        {
            log( filename+ ": does not exist." );
            return;
        }

        try
        {
            // Any failure here, not just an IOException, is turned into a log line so that the
            // next file can still be processed.
            WfUtils.validateWfHeader(filename);
        }
        catch (Throwable ex)
        {
            log( filename+ ": invalid WF: "+ ex.getMessage() );
            return;
        }

        m_encoding = WfUtils.getEncoding(filename);
        // The file is decoded with the encoding WfUtils reports, and the same encoding is reused
        // when writing both outputs.
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(
                new FileInputStream(filename), m_encoding));

        try
        {
            String line = reader.readLine();
            m_header = line;
            // Locales are taken only for the summary log line; they are not used to filter TUs.
            extractLanguagesFromHeader(line);

            while ( (line = reader.readLine()) != null )
            {
                //skip empty lines and comments
                if (StringUtils.isEmpty(line) || line.startsWith("xx"))
                {
                    continue;
                }

                TU tu = null;

                try
                {
                    tu = new TU(line);
                    // The counter is incremented only after the TU constructor returns, so a line
                    // that throws is silently dropped and not counted.
                    m_tuCount++;
                }
                catch (Throwable ex)
                {
                    continue;
                }

                addTu( tu );
            }
        }
        finally
        {
            reader.close();
        }

        // Sorting must finish before writeSplitTM(), which writes the lists in their stored order;
        // counting does not depend on order.
        sortPublicTus();
        sortPrivateTus();

        countPublicTUs();
        countPrivateTUs();

        log(String.format("%s: %s->%s, %d TU%s", filename, m_sourceLocale,
                          m_targetLocale, m_tuCount, (m_tuCount == 1?"":"s")) );
        log(String.format("\tPUBLIC TUs: %d", m_publicTUs));
        log(String.format("\tPRIVATE TUs: %d", m_privateTUs));

        writeSplitTM();
    }

    /**
     * Collections.sort is stable, so TUs with equal targets under the same source keep their input
     * order.
     */
    private void sortPublicTus()
    {
        Collection<ArrayList<TU>> sources = publicTus.values();

        for(ArrayList<TU> tus : sources)
        {
            Collections.sort( tus, s_sortTuByTarget );
        }
    }

    private void sortPrivateTus()
    {
        Collection<TreeMap<String, ArrayList<TU>>> workgroups =
            privateTus.values();

        for(TreeMap<String, ArrayList<TU>> workgroupTus : workgroups)
        {
            Collection<ArrayList<TU>> sources = workgroupTus.values();

            for(ArrayList<TU> tus : sources)
            {
                Collections.sort( tus, s_sortTuByTarget );
            }
        }
    }

    /**
     * These counters are not cleared between the two count calls; they rely on init() having
     * zeroed them for this file.
     */
    private void countPublicTUs()
    {
        Collection<ArrayList<TU>> sources = publicTus.values();

        for(ArrayList<TU> tus : sources)
        {
            m_publicTUs += tus.size();
        }
    }

    private void countPrivateTUs()
    {
        Collection<TreeMap<String, ArrayList<TU>>> workgroups =
            privateTus.values();

        for(TreeMap<String, ArrayList<TU>> workgroupTus : workgroups)
        {
            Collection<ArrayList<TU>> sources = workgroupTus.values();

            for(ArrayList<TU> tus : sources)
            {
                m_privateTUs += tus.size();
            }
        }
    }

    /**
     * Writes the public file, then the private file, each starting with the original header and
     * one TU per platform line separator. If the public write fails, the private file is not
     * created, and each writer is closed in its own finally block.
     */
    private void writeSplitTM() throws IOException
    {
        String newname = getPublicName( m_filename );
        log( "Writing public TUs to "+ newname );
        // The writer is closed even if a write fails.
        Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(newname), m_encoding));

        int writtenTUs = 0;

        try
        {
            writer.write(m_header);
            writer.write(EOL);

            Collection<ArrayList<TU>> sources = publicTus.values();

            for(ArrayList<TU> tus : sources)
            {
                for(TU tu : tus)
                {
                    writer.write(tu.toString());
                    writer.write(EOL);

                    writtenTUs++;
                }
            }
        }
        finally
        {
            writer.close();
        }

        // The private file is written only after the public file has been closed.
        newname = getPrivateName( m_filename );
        log( "Writing private TUs to "+ newname );
        writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(newname), m_encoding));

        try
        {
            writer.write(m_header);
            writer.write(EOL);

            Collection<TreeMap<String, ArrayList<TU>>> workgroups =
                privateTus.values();

            for(TreeMap<String, ArrayList<TU>> workgroupTus : workgroups)
            {
                Collection<ArrayList<TU>> sources = workgroupTus.values();

                for(ArrayList<TU> tus : sources)
                {
                    for(TU tu : tus)
                    {
                        writer.write(tu.toString());
                        writer.write(EOL);

                        writtenTUs++;
                    }
                }
            }
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * Appends a suffix to the full input name, so "tm.txt" becomes "tm.txt-public".
     */
    private String getPublicName(String filename)
    {
        return filename + "-public";
    }

    private String getPrivateName(String filename)
    {
        return filename + "-private";
    }

    /**
     * Each parsed TU goes into exactly one of the two trees, chosen by isPrivateTu().
     */
    private void addTu( TU tu )
    {
        if ( isPrivateTu( tu ) )
        {
            addPrivateTu( tu );
        }
        else
        {
            addPublicTu( tu );
        }
    }

    private void addPrivateTu( TU tu )
    {
        // Finds or creates the workgroup's map and then the source's list, so the first TU of a
        // new workgroup and source creates both levels.
        String workgroup = getWorkgroupId( tu );
        TreeMap<String, ArrayList<TU>> tusByWorkgroup =
            privateTus.get( workgroup );

        if ( tusByWorkgroup == null )
        {
            tusByWorkgroup = new TreeMap<String, ArrayList<TU>>();
            privateTus.put( workgroup, tusByWorkgroup );
        }

        ArrayList<TU> tus = tusByWorkgroup.get( tu.getSource() );

        if ( tus == null )
        {
            tus = new ArrayList<TU>();
            tusByWorkgroup.put( tu.getSource(), tus );
        }

        tus.add( tu );
    }

    private void addPublicTu( TU tu )
    {
        // TUs with identical source text share one list, which later gets sorted by target.
        ArrayList<TU> tus = publicTus.get( tu.getSource() );

        if ( tus == null )
        {
            tus = new ArrayList<TU>();
            publicTus.put( tu.getSource(), tus );
        }

        tus.add( tu );
    }

    private boolean isPrivateTu( TU tu )
    {
        // A '!' anywhere in the value marks the TU as private; for example "abc!wg1" is private
        // and "abc" is public.
        return tu.getAttributeValueId1().indexOf('!') != -1;
    }

    private String getWorkgroupId( TU tu )
    {
        String custom1 = tu.getAttributeValueId1();
        int workgroupSeparator = custom1.indexOf('!');

        if ( workgroupSeparator >= 0 )
        {
            // The key keeps the '!' itself, so "abc!wg1" gives "!wg1". Callers reach this only
            // after isPrivateTu() has returned true, so the exception below is not reached from
            // addTu().
            return custom1.substring( workgroupSeparator );
        }

        throw new RuntimeException( "private tu has no workgroup" );
    }

    private void extractLanguagesFromHeader(String line)
    {
        // The header is split on tabs, and fields 4 and 6 (indexes 3 and 5) are trimmed and have
        // their first character removed before normalization; a header with fewer than six fields
        // throws here.
        String[] parts = line.split("\t");
        m_sourceLocale = WfUtils.normalizeHeaderLocale(parts[3].trim().substring(1));
        m_targetLocale = WfUtils.normalizeHeaderLocale(parts[5].trim().substring(1));
    }
}
