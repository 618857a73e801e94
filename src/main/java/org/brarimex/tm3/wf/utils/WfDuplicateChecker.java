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
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.wf.common.CustomAttributeEnum;
import org.brarimex.tm3.wf.common.TU;

/**
 * WF duplicate reporter. Summarizes PUBLIC and WORKGROUP duplicate counts and
 * optionally writes unique TUs to a new WF file.
 */
public class WfDuplicateChecker
{
    /**
     * Compares partition sets by TM3 custom attributes.
     */
    private class CompareTuByAttrs implements
            Comparator<Map<CustomAttributeEnum, String>>
    {
        /** Compare custom1? */
        private boolean compareAttr1;

        /** Compare custom2? */
        private boolean compareAttr2;

        /** Compare custom3? */
        private boolean compareAttr3;

        /** Compare custom4? */
        private boolean compareAttr4;

        /**
         * Constructor.
         *
         * @param compareAttr1 Compare custom1?
         * @param compareAttr2 Compare custom2?
         * @param compareAttr3 Compare custom3?
         * @param compareAttr4 Compare custom4?
         */
        public CompareTuByAttrs(boolean compareAttr1, boolean compareAttr2, boolean compareAttr3, boolean compareAttr4)
        {
            this.compareAttr1 = compareAttr1;
            this.compareAttr2 = compareAttr2;
            this.compareAttr3 = compareAttr3;
            this.compareAttr4 = compareAttr4;
        }

        /**
         * Compares two custom attributes maps, returning an indication of
         * their order for a sequence.
         *
         * @param map1 1st set of custom attributes.
         * @param map2 2nd set of custom attributes.
         * @return < 0 if map1 before map2;
         *        == 0 if map1 equals map2;
         *        > 0 if map1 after map2.
         */
        @Override
        public int compare(Map<CustomAttributeEnum, String> map1,
                Map<CustomAttributeEnum, String> map2)
        {
            int code;

            // Attributes are checked in the order 1 to 4, and the first difference decides. With
            // all four flags false every map compares equal, so each source has a single partition
            // and all its TUs fall into one list.
            if (compareAttr1 == true)
            {
                // For every enabled attribute, the first map must hold a non-null value, because
                // compareTo is called on it.
                code = map1.get(CustomAttributeEnum.CUSTOM1).compareTo(map2.get(CustomAttributeEnum.CUSTOM1));
                if (code != 0)
                {
                    return code;
                }
            }
            if (compareAttr2 == true)
            {
                code = map1.get(CustomAttributeEnum.CUSTOM2).compareTo(map2.get(CustomAttributeEnum.CUSTOM2));
                if (code != 0)
                {
                    return code;
                }
            }
            if (compareAttr3 == true)
            {
                code = map1.get(CustomAttributeEnum.CUSTOM3).compareTo(map2.get(CustomAttributeEnum.CUSTOM3));
                if (code != 0)
                {
                    return code;
                }
            }
            if (compareAttr4 == true)
            {
                code = map1.get(CustomAttributeEnum.CUSTOM4).compareTo(map2.get(CustomAttributeEnum.CUSTOM4));
                if (code != 0)
                {
                    return code;
                }
            }

            return 0;
        }
    }

    /**
     * Compares TUs by source or target segment.
     */
    private class CompareTuBySegment implements Comparator<TU>
    {
        private boolean compareSource; // vs. target

        /**
         * Constructor.
         *
         * @param compareSource True to compare source segments; false to compare
         * target segments.
         */
        public CompareTuBySegment(boolean compareSource)
        {
            this.compareSource = compareSource;
        }

        /**
         * Compares two TUs, returning an indication of their order for a
         * sequence. Assumes the compared segments are not null.
         * <p>
         *
         * @param tu1 1st TU.
         * @param tu2 2nd TU.
         * @return < 0 if tu1 before tu2;
         *        == 0 if tu1 equals tu2;
         *        > 0 if tu1 after tu2.
         */
        @Override
        public int compare(TU tu1, TU tu2)
        {
            int code = 0;

            if (compareSource)
            {
                // Only one segment is compared. TUs with equal sources but different targets
                // compare equal here, which is what groups TUs by source in the maps.
                code = tu1.getSource().compareTo(tu2.getSource());
            }
            else
            {
                code = tu1.getTarget().compareTo(tu2.getTarget());
            }
            if (code != 0)
            {
                return code;
            }

            return 0; // equal
        }

        /**
         * Returns true if two TUs are equal. Assumes the compared segments are
         * not null.
         *
         * @param tu1 1st TU.
         * @param tu2 2nd TU.
         * @return true if the compared segments are equal.
         */
        public boolean equals(TU tu1, TU tu2)
        {
            // This overloads rather than overrides Object.equals, so collections never call it. It
            // must agree with compare, because duplicate checks run on lists sorted with compare.
            boolean code = false;

            if (compareSource)
            {
                code = tu1.getSource().equals(tu2.getSource());
            }
            else
            {
                code = tu1.getTarget().equals(tu2.getTarget());
            }
            if (!code)
            {
                return false;
            }

            return true; // equal
        }
    }

    /**
     * Compares TUs by creation date, newest first.
     */
    private class CompareTuByDate implements Comparator<TU>
    {
        /**
         * Compares two TUs, returning an indication of their order for a
         * sequence.
         * <p>
         *
         * @param tu1 1st TU.
         * @param tu2 2nd TU.
         * @return < 0 if tu1 after tu2;
         *        == 0 if tu1 equals tu2;
         *        > 0 if tu1 before tu2.
         */
        @Override
        public int compare(TU tu1, TU tu2)
        {
            // Negation reverses the natural order, putting the newest creation date first. Equal
            // dates compare 0 and keep their relative order under the stable sort.
            return -tu1.getCreationDate().compareTo(tu2.getCreationDate()); // newest date first
        }
    }

    /**
     * Map keyed by custom attributes.
     *
     * @param <K> Key class.
     * @param <V> Value class.
     */
    private class Partitions<K, V> extends TreeMap<K, V>
    {
        private static final long serialVersionUID = -521457384880251607L;

        /**
         * Creates an empty map.
         *
         * @param comparator Comparator.
         */
        public Partitions(Comparator<K> comparator)
        {
            // Keys compare only through the given comparator. Attribute maps that are equal under
            // it share one entry even when their other values differ.
            super(comparator);
        }
    }

    /**
     * The platform line separator is used, so written files get the platform's line endings rather
     * than the input file's.
     */
    private static transient String EOL = System.getProperty("line.separator");

    /** Debug flag. */
    private boolean debug = false;

    /** Name of input WF file. */
    private String m_inputFilename;

    /** Name of output WF file (new file). */
    private String m_outputFilename;

    /** WF header */
    private String m_header;

    /** Input file encoding. */
    private String m_encoding;

    /** Source locale. */
    private String m_sourceLocale;

    /** Target locale. */
    private String m_targetLocale;

    /** Number of TUs. */
    private int m_tuCount;

    /** Number of public uniques. */
    private int m_publicUniques;

    /** Number of public duplicates. */
    private int m_publicDups;

    /** Number of public ambiguities. */
    private int m_publicAmbiguous;

    /** Number of public non-indexable TUs. */
    private int m_publicErrors;

    /** Number of private uniques. */
    private int m_privateUniques;

    /** Number of private duplicates. */
    private int m_privateDups;

    /** Number of private ambiguities. */
    private int m_privateAmbiguous;

    /** Number of private non-indexable TUs. */
    private int m_privateErrors;

    /** Report dups flag. */
    private boolean reportDupTUs;

    /** Report ambiguities flag. */
    private boolean reportAmbTUs;

    /** Write dups flag. */
    private boolean writeDupTUs;

    /** Write latest ambiguous TUs flag. */
    private boolean writeLatestAmbTUs;

    /** Write sorted TUs flag. */
    private boolean writeSortedTUs;

    /** Write uniques flag. */
    private boolean writeUniqueTUs;

    /**
     * All public TUs organized by source segment.
     */
    private TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> publicTus;

    /**
     * All private TUs organized by workgroup.
     */
    private TreeMap<String, TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>> privateTus;

    /** Comparator that compares TUs by TM attribute. */
    private CompareTuByAttrs partitionComparator;

    /** Comparator that compares TUs by source text. */
    private CompareTuBySegment tuBySourceComparator;

    /** Comparator that compares TUs by target text. */
    private CompareTuBySegment tuByTargetComparator;

    /** Comparator that compares TUs by date. */
    private CompareTuByDate tuByDateComparator;

    /** Regex for non-indexable source segments */
    private static Pattern re_tags = Pattern.compile("^(&t.;|\\s)+$");

    /** Compare custom1 during equality comparisons? */
    boolean compareAttr1 = false;

    /** Compare custom2 during equality comparisons? */
    boolean compareAttr2 = false;

    /** Compare custom3 during equality comparisons? */
    boolean compareAttr3 = false;

    /** Compare custom4 during equality comparisons? */
    boolean compareAttr4 = false;

    // ===============================================================
    // Public methods

    /**
     * Main entrance. Calls main2() and exits with its status.
     *
     * @param argv Arguments to parse.
     */
    public static void main(String[] argv)
    {
        // main2 returns a status without exiting, so it can be called in-process. main turns that
        // status into the process exit code.
        System.exit(main2(argv));
    }

    /**
     * Main entrance. Parses arguments and analyzes the given files.
     *
     * @param argv Arguments to parse.
     * @return Process exit status (0 for success, non-0 for failure).
     */
    public static int main2(String[] argv)
    {
        boolean reportDupTUs = false;
        boolean reportAmbTUs = false;
        boolean writeDupTUs = false;
        boolean writeLatestAmbTUs = false;
        boolean writeUniqueTUs = false;
        boolean writeSortedTUs = false;
        boolean compareAttr1 = false;
        boolean compareAttr2 = false;
        boolean compareAttr3 = false;
        boolean compareAttr4 = false;

        try
        {
            // Builds CLI parser.
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[] { "Usage: WfDuplicateChecker FILE [FILE...]", "",
                    "Examines a WF file for duplicates.",
                    "Optionally writes unique or duplicate TUs to new files.",
                    "",
                    "\t-r: report duplicate TUs to stdout (ordered by PUBLIC and WORKGROUP).",
                    "\t-R: report ambiguous TUs to stdout (ordered by PUBLIC and WORKGROUP).",
                    "\t-s: write sorted TM.",
                    "\t-u: write unique TUs to new TM (ordered by PUBLIC and WORKGROUP).",
                    "\t-U: write only latest unique TUs to new TM (ordered by PUBLIC and WORKGROUP).",
                    "\t-v: write duplicate + ambiguous TUs to new TM (ordered by PUBLIC and WORKGROUP).",
                    "\t-1: include attribute 1 in equality comparisons",
                    "\t-2: include attribute 2 in equality comparisons",
                    "\t-3: include attribute 3 in equality comparisons",
                    "\t-4: include attribute 4 in equality comparisons",
                    "\t-h: show this help.", "" });

            // Parse the arguments.
            getopt.parseArgumentTokens(argv, new char[0]);

            // Each option only sets a local flag. The flags are applied to the analyzer after
            // parsing finishes, so option order does not matter.
            for (int c; (c = getopt.getArguments()) != -1;)
            {
                switch (c)
                {
                    case '1':
                        compareAttr1 = true;
                        break;
                    case '2':
                        compareAttr2 = true;
                        break;
                    case '3':
                        compareAttr3 = true;
                        break;
                    case '4':
                        compareAttr4 = true;
                        break;
                    case 'r':
                        reportDupTUs = true;
                        break;
                    case 'R':
                        reportAmbTUs = true;
                        break;
                    case 's':
                        writeSortedTUs = true;
                        break;
                    case 'v':
                        writeDupTUs = true;
                        break;
                    case 'u':
                        writeUniqueTUs = true;
                        break;
                    case 'U':
                        writeLatestAmbTUs = true;
                        break;
                    // -h and any unrecognized option print usage and return -1 without analyzing
                    // anything.
                    default:
                        if (c != 'h')
                        {
                            System.err.println("Unrecognized option -"
                                    + (char) c + ".\n");
                        }
                        getopt.printUsage();
                        return -1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] { "txt" });
            // An empty file list is a usage error with the same -1 status.
            if (fileNames.size() == 0)
            {
                System.err.println("No files specified.\n");
                getopt.printUsage();
                return -1;
            }

            System.err.printf("Checking %d WF TM%s.%n", fileNames.size(),
                    fileNames.size() == 1 ? "" : "s");

            WfDuplicateChecker analyzer = new WfDuplicateChecker();
            analyzer.setReportDupTUs(reportDupTUs);
            analyzer.setReportAmbTUs(reportAmbTUs);
            analyzer.setWriteDupTUs(writeDupTUs);
            analyzer.setWriteLatestAmbTUs(writeLatestAmbTUs);
            analyzer.setWriteUniqueTUs(writeUniqueTUs);
            analyzer.setWriteSortedTUs(writeSortedTUs);
            analyzer.setCompareAttr1(compareAttr1);
            analyzer.setCompareAttr2(compareAttr2);
            analyzer.setCompareAttr3(compareAttr3);
            analyzer.setCompareAttr4(compareAttr4);

            // Files are checked in turn by one analyzer. Any exception escaping analyze stops the
            // loop, and main2 returns 1.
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

    /**
     * Summaries and log lines go to stdout, the same stream the reports use, while errors and
     * progress from main2 go to stderr.
     */
    protected void log(String p_message)
    {
        System.out.println(p_message);
    }

    private void init()
    {
        m_tuCount = 0;
        m_publicUniques = 0;
        m_publicDups = 0;
        m_publicAmbiguous = 0;
        m_publicErrors = 0;
        m_privateUniques = 0;
        m_privateDups = 0;
        m_privateAmbiguous = 0;
        m_privateErrors = 0;
        m_encoding = "";
        m_sourceLocale = "";
        m_targetLocale = "";

        // The comparator captures the compare flags at this moment. The setCompareAttr methods
        // must therefore be called before analyze, and a change takes effect with the next file.
        partitionComparator = new CompareTuByAttrs(compareAttr1, compareAttr2,
                compareAttr3, compareAttr4);
        tuBySourceComparator = new CompareTuBySegment(true);
        tuByTargetComparator = new CompareTuBySegment(false);
        tuByDateComparator = new CompareTuByDate();

        // TUs by source segment.
        publicTus = new TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>(
                tuBySourceComparator);
        // Workgroups are keyed by their string in natural order. Private output therefore runs
        // workgroup by workgroup, in that order, after all public TUs.
        privateTus = new TreeMap<String, TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>>();
    }

    /**
     * Analyze a text-format WF file. Counts PUBLIC and WORKGROUP uniques,
     * duplicates, and ambiguities. Non-indexable source segments are counted
     * separately.
     *
     * @param filename Name of WF file to analyze
     * @return Name of the unique TUs file if one was written; otherwise null.
     * @throws IOException
     */
    public String analyze(String filename) throws IOException
    {
        // One analyzer is reused for every file, so counters, comparators and maps are rebuilt
        // here before each run.
        init();

        m_inputFilename = filename;
        m_outputFilename = null;

        File wf = new File(filename);
        // A missing or invalid file is logged and skipped with a null result instead of throwing,
        // so the remaining files are still checked.
        if (!wf.exists())
        {
            log(filename + ": does not exist.");
            return m_outputFilename;
        }

        try
        {
            WfUtils.validateWfHeader(filename);
        }
        catch (Throwable ex)
        {
            log(filename + ": invalid WF: " + ex.getMessage());
            return m_outputFilename;
        }
        // The detected encoding is used both for reading and for every file written.
        m_encoding = WfUtils.getEncoding(filename);

        LineNumberReader reader = new LineNumberReader(new InputStreamReader(
                new FileInputStream(filename), m_encoding));
        try
        {
            // The first line is the header. It is kept verbatim for the output files and is never
            // parsed as a TU.
            String line = reader.readLine();
            m_header = line;
            extractLanguagesFromHeader(line);

            while ((line = reader.readLine()) != null)
            {
                // Blank lines and lines starting with "xx" are neither parsed nor counted.
                if (StringUtils.isEmpty(line) || line.startsWith("xx"))
                {
                    continue;
                }
                TU tu = null;
                try
                {
                    tu = new TU(line);
                    // Counting only after the constructor returns keeps lines that fail to parse
                    // out of the TU total.
                    m_tuCount++;
                }
                catch (Throwable ex)
                {
                    // skip lines that cannot be parsed as TUs
                    continue;
                }
                addTu(tu);
            }
        }
        finally
        {
            // Closing in finally releases the file even when reading throws partway through.
            reader.close();
        }

        // These sorts must come before the counts and before every report or writer, which all
        // assume each list is in target order.
        sortPublicTus();
        sortPrivateTus();
        countPublicDups();
        countPrivateDups();

        StringBuffer sb = new StringBuffer();
        sb.append(String.format("%s: %s->%s, %d TU%s\n", filename,
                m_sourceLocale, m_targetLocale, m_tuCount,
                m_tuCount == 1 ? "" : "s"));
        sb.append(String.format(
                "\tPUBLIC unique=%d, dup=%d, amb=%d, non-indexable=%d\n",
                m_publicUniques, m_publicDups, m_publicAmbiguous, m_publicErrors));
        sb.append(String.format(
                "\tPRIVATE unique=%d, dup=%d, amb=%d, non-indexable=%d\n",
                m_privateUniques, m_privateDups, m_privateAmbiguous,
                m_privateErrors));
        log(sb.toString());

        if (reportDupTUs)
            reportDups();
        if (reportAmbTUs)
            reportAmbiguities();
        if (writeDupTUs)
            writeDupTM();
        // Order matters here. The latest-ambiguous writer re-sorts every list by date, so any step
        // that relies on equal targets being adjacent must run before it.
        if (writeSortedTUs)
            writeSortedTM();
        if (writeUniqueTUs)
            writeUniqueTM();
        if (writeLatestAmbTUs)
            writeLatestAmbiguousTM();

        return m_outputFilename;
    }

    /**
     * Sorts public TUs by target.
     */
    private void sortPublicTus()
    {
        Collection<Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions = publicTus
                .values();
        for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : partitions)
        {
            Collection<List<TU>> sources = partition.values();
            for (List<TU> tus : sources)
            {
                // Sorting by target puts equal targets next to each other. The counters, reports
                // and writers detect duplicates only by comparing each TU with its immediate
                // predecessor. Collections.sort is stable, so TUs with equal targets keep their
                // file order.
                Collections.sort(tus, tuByTargetComparator);
            }
        }
    }

    /**
     * Sorts private TUs by target.
     */
    private void sortPrivateTus()
    {
        Collection<TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>> workgroups = privateTus
                .values();
        for (TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions : workgroups)
        {
            for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : partitions
                    .values())
            {
                Collection<List<TU>> sources = partition.values();
                for (List<TU> tus : sources)
                {
                    Collections.sort(tus, tuByTargetComparator);
                }
            }
        }
    }

    /**
     * Counts public duplicates. TUs are logically sorted by source segment.
     */
    private void countPublicDups()
    {
        Collection<Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions = publicTus
                .values();
        for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : partitions)
        {
            Collection<List<TU>> sources = partition.values();
            for (List<TU> tus : sources)
            {
                // Lists are never empty, because each one is created together with the TU that
                // needed it. So get(0) always succeeds.
                TU lastTu = tus.get(0);
                int tuDups = 0; // count of dups by SOURCE segment

                // Every TU in the list has the same source under tuBySourceComparator, so checking
                // the first one decides for the whole list. A non-indexable list adds all its TUs
                // to the error count and nothing to uniques, dups or ambiguities.
                if (isNonIndexableSource(lastTu.getSource()))
                {
                    if (debug)
                    {
                        System.err.println("Non-indexable: `" + lastTu.getSource() + "'");
                    }
                    m_publicErrors += tus.size();
                    continue;
                }

                int max = tus.size();
                // Counts adjacent pairs with equal targets. Targets [A, A, A, B] give tuDups = 2,
                // so dups grows by 3 and ambiguous by 4 - 2 - 1 = 1. Targets [A, B, C] give tuDups
                // = 0, so uniques grows by 1 and ambiguous by 2.
                for (int i = 1; i < max; i++)
                {
                    TU thisTu = tus.get(i);
                    if (tuByTargetComparator.equals(lastTu, thisTu))
                    {
                        tuDups++;
                    }
                    lastTu = thisTu;
                }

                // Uniques are counted once per list, while dups adds tuDups + 1 TUs. Targets [A,
                // A, B, B] give tuDups = 2, adding 3 to dups and 1 to ambiguous.
                if (tuDups == 0)
                {
                    m_publicUniques++;
                }
                else
                {
                    m_publicDups += tuDups + 1;
                }

                if (tus.size() - tuDups - 1 > 0)
                {
                    m_publicAmbiguous += tus.size() - tuDups - 1;
                }
            }
        }
    }

    /**
     * Counts private duplicates. TUs are logically sorted by source segment.
     */
    private void countPrivateDups()
    {
        Collection<TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>> workgroups = privateTus
                .values();
        for (TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions : workgroups)
        {
            for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : partitions
                    .values())
            {
                Collection<List<TU>> sources = partition.values();
                for (List<TU> tus : sources)
                {
                    TU lastTu = tus.get(0);
                    int tuDups = 0; // count of dups by SOURCE segment

                    // Same rule as the public count: the first source decides, and the whole list
                    // goes to the private error count.
                    if (isNonIndexableSource(lastTu.getSource()))
                    {
                        if (debug)
                        {
                            System.err.println("Non-indexable: `" + lastTu.getSource() + "'");
                        }
                        m_privateErrors += tus.size();
                        continue;
                    }

                    int max = tus.size();
                    for (int i = 1; i < max; i++)
                    {
                        TU thisTu = tus.get(i);
                        if (tuByTargetComparator.equals(lastTu, thisTu))
                        {
                            tuDups++;
                        }
                        lastTu = thisTu;
                    }

                    if (tuDups == 0)
                    {
                        m_privateUniques++;
                    }
                    else
                    {
                        m_privateDups += tuDups + 1;
                    }

                    if (tus.size() - tuDups - 1 > 0)
                    {
                        m_privateAmbiguous += tus.size() - tuDups - 1;
                    }
                }
            }
        }
    }

    /**
     * Returns true if the segment will never be indexed. Specifically, this is
     * true only if it contains nothing but whitespace and/or tags.
     */
    private boolean isNonIndexableSource(String source)
    {
        // isBlank covers null, empty and whitespace-only text. The pattern needs at least one
        // token and accepts only whitespace and four-character sequences of "&t", any character,
        // and ";".
        return StringUtils.isBlank(source) || re_tags.matcher(source).matches();
    }

    /**
     * Reports PUBLIC and WORKGROUP duplicates to stdout so caller can pipe into
     * a file.
     *
     * @throws IOException
     */
    private void reportDups() throws IOException
    {
        // Reports are encoded as UTF-8 whatever the input file's encoding.
        Writer writer = new BufferedWriter(
                new OutputStreamWriter(System.out, "UTF-8"));

        writer.write("Public duplicates:");
        writer.write(EOL);
        writer.write(EOL);
        Collection<Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions = publicTus
                .values();
        for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> gPartition : partitions)
        {
            Collection<List<TU>> sources = gPartition.values();
            for (List<TU> tus : sources)
            {
                TU lastTu = tus.get(0);
                int max = tus.size();
                for (int i = 1; i < max; i++)
                {
                    TU thisTu = tus.get(i);
                    // Writes the second and later TUs of each run of equal targets, not the first
                    // of a run. For [A, A, A, B], the two later A TUs are written.
                    if (tuByTargetComparator.equals(lastTu, thisTu))
                    {
                        writer.write(thisTu.toString());
                        writer.write(EOL);
                    }
                    lastTu = thisTu;
                }
            }
        }

        writer.write(EOL);
        writer.write("Private duplicates:");
        writer.write(EOL);
        writer.write(EOL);
        Collection<TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>> workgroups = privateTus
                .values();
        for (TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> pPartitions : workgroups)
        {
            for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : pPartitions
                    .values())
            {
                Collection<List<TU>> sources = partition.values();
                for (List<TU> tus : sources)
                {
                    TU lastTu = tus.get(0);
                    int max = tus.size();
                    for (int i = 1; i < max; i++)
                    {
                        TU thisTu = tus.get(i);
                        if (tuByTargetComparator.equals(lastTu, thisTu))
                        {
                            writer.write(thisTu.toString());
                            writer.write(EOL);
                        }
                        lastTu = thisTu;
                    }
                }
            }
        }

        // Flushed but not closed, because closing would close System.out, which log and later
        // reports still use.
        writer.flush();
    }

    /**
     * Reports PUBLIC and WORKGROUP ambiguities to stdout so caller can pipe
     * into a file.
     *
     * @throws IOException
     */
    private void reportAmbiguities() throws IOException
    {
        Writer writer = new BufferedWriter(
                new OutputStreamWriter(System.out, "UTF-8"));

        writer.write("Public ambiguities:");
        writer.write(EOL);
        writer.write(EOL);
        Collection<Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions = publicTus
                .values();
        for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> gPartition : partitions)
        {
            Collection<List<TU>> sources = gPartition.values();
            for (List<TU> tus : sources)
            {
                TU lastTu = tus.get(0);
                int max = tus.size();
                for (int i = 1; i < max; i++)
                {
                    TU thisTu = tus.get(i);
                    // Writes each TU whose target differs from its predecessor. The first TU of a
                    // list is never written, so [A, B, C] reports B and C.
                    if (!tuByTargetComparator.equals(lastTu, thisTu))
                    {
                        writer.write(thisTu.toString());
                        writer.write(EOL);
                    }
                    lastTu = thisTu;
                }
            }
        }

        writer.write(EOL);
        writer.write("Private ambiguities:");
        writer.write(EOL);
        writer.write(EOL);
        Collection<TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>> workgroups = privateTus
                .values();
        for (TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> pPartitions : workgroups)
        {
            for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : pPartitions
                    .values())
            {
                Collection<List<TU>> sources = partition.values();
                for (List<TU> tus : sources)
                {
                    TU lastTu = tus.get(0);
                    int max = tus.size();
                    for (int i = 1; i < max; i++)
                    {
                        TU thisTu = tus.get(i);
                        if (!tuByTargetComparator.equals(lastTu, thisTu))
                        {
                            writer.write(thisTu.toString());
                            writer.write(EOL);
                        }
                        lastTu = thisTu;
                    }
                }
            }
        }

        writer.flush();
    }

    /**
     * Writes duplicate and ambiguous TUs into a new file. Copies the WF header
     * line and uses the input encoding.
     *
     * @throws IOException
     */
    private void writeDupTM() throws IOException
    {
        int writtenTUs = 0;
        String newname = getDupName(m_inputFilename);
        log("Writing duplicate + ambiguous TUs to " + newname);

        // Uses the input header and encoding so the result is again a WF file with the same
        // languages. FileOutputStream truncates any existing file of that name.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                newname), m_encoding));
        try
        {
            writer.write(m_header);
            writer.write(EOL);

            Collection<Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions = publicTus
                    .values();
            for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> gPartition : partitions)
            {
                Collection<List<TU>> sources = gPartition.values();
                for (List<TU> tus : sources)
                {
                    // A list of one TU has neither duplicate nor ambiguity, so it is left out.
                    if (tus.size() == 1)
                    {
                        continue;
                    }

                    // lastTu stays the first TU for both passes. The first pass writes every TU
                    // whose target equals the first one's, and the second writes all the others.
                    // Every list of two or more TUs is written in full: [A, A, B] writes A, A, B,
                    // and [A, B] writes A, B.
                    TU lastTu = tus.get(0);
                    for (TU tu : tus)
                    {
                        if (tuByTargetComparator.equals(lastTu, tu))
                        {
                            writer.write(tu.toString());
                            writer.write(EOL);
                            writtenTUs++;
                        }
                    }
                    for (TU tu : tus)
                    {
                        if (!tuByTargetComparator.equals(lastTu, tu))
                        {
                            writer.write(tu.toString());
                            writer.write(EOL);
                            writtenTUs++;
                        }
                    }
                }
            }

            Collection<TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>> workgroups = privateTus
                    .values();
            for (TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> pPartitions : workgroups)
            {
                for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : pPartitions
                        .values())
                {
                    Collection<List<TU>> sources = partition.values();
                    for (List<TU> tus : sources)
                    {
                        if (tus.size() == 1)
                        {
                            continue;
                        }

                        TU lastTu = tus.get(0);
                        for (TU tu : tus)
                        {
                            if (tuByTargetComparator.equals(lastTu, tu))
                            {
                                writer.write(tu.toString());
                                writer.write(EOL);
                                writtenTUs++;
                            }
                        }
                        for (TU tu : tus)
                        {
                            if (!tuByTargetComparator.equals(lastTu, tu))
                            {
                                writer.write(tu.toString());
                                writer.write(EOL);
                                writtenTUs++;
                            }
                        }
                    }
                }
            }
            writer.close();
        }
        finally
        {
            // closeQuietly hides exceptions raised while closing after an earlier failure; on the
            // normal path the writer is already closed above, so flush errors propagate.
            IOUtils.closeQuietly(writer);
        }

        log("Wrote " + writtenTUs + " TUs.");
    }

    /**
     * Writes the latest TU of each group, based on creation date, into a new
     * file.
     *
     * @throws IOException
     */
    private void writeLatestAmbiguousTM() throws IOException
    {
        int writtenTUs = 0;
        String newname = getAmbName(m_inputFilename);
        log("Writing ambiguous TUs to " + newname);

        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                newname), m_encoding));
        try
        {
            writer.write(m_header);
            writer.write(EOL);

            Collection<Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions = publicTus
                    .values();
            for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> gPartition : partitions)
            {
                Collection<List<TU>> sources = gPartition.values();
                for (List<TU> tus : sources)
                {
                    // Sorts the list in place by creation date, newest first, so exactly one TU
                    // per list is written and it is the latest one. The lists stay in this order
                    // afterwards, so analyze calls this writer after every step that needs
                    // target order.
                    Collections.sort(tus, tuByDateComparator);
                    writer.write(tus.get(0).toString());
                    writer.write(EOL);
                    writtenTUs++;
                }
            }

            Collection<TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>> workgroups = privateTus
                    .values();
            for (TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> pPartitions : workgroups)
            {
                for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : pPartitions
                        .values())
                {
                    Collection<List<TU>> sources = partition.values();
                    for (List<TU> tus : sources)
                    {
                        Collections.sort(tus, tuByDateComparator);
                        writer.write(tus.get(0).toString());
                        writer.write(EOL);
                        writtenTUs++;
                    }
                }
            }

            writer.close();
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }

        log("Wrote " + writtenTUs + " TUs.");
    }

    /**
     * Writes sorted TUs into a new file. Copies the WF header line and uses the
     * input encoding.
     *
     * @throws IOException
     */
    private void writeSortedTM() throws IOException
    {
        int writtenTUs = 0;
        String newname = getSortedName(m_inputFilename);
        log("Writing sorted TUs to " + newname);

        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                newname), m_encoding));
        try
        {
            writer.write(m_header);
            writer.write(EOL);

            Collection<Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions = publicTus
                    .values();
            for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> gPartition : partitions)
            {
                Collection<List<TU>> sources = gPartition.values();
                for (List<TU> tus : sources)
                {
                    // Writes every TU: public ones first, then each workgroup. They are grouped by
                    // source and partition order, and each list is written in its current order.
                    for (TU tu : tus)
                    {
                        writer.write(tu.toString());
                        writer.write(EOL);
                        writtenTUs++;
                    }
                }
            }

            Collection<TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>> workgroups = privateTus
                    .values();
            for (TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> pPartitions : workgroups)
            {
                for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : pPartitions
                        .values())
                {
                    Collection<List<TU>> sources = partition.values();
                    for (List<TU> tus : sources)
                    {
                        for (TU tu : tus)
                        {
                            writer.write(tu.toString());
                            writer.write(EOL);
                            writtenTUs++;
                        }
                    }
                }
            }
            writer.close();
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }

        log("Wrote " + writtenTUs + " TUs.");
    }

    /**
     * Writes unique TUs into a new file. Copies the WF header line and uses the
     * input encoding.
     *
     * @throws IOException
     */
    private void writeUniqueTM() throws IOException
    {
        int writtenTUs = 0;
        // Only this writer sets the output name, so analyze returns a file name only when unique
        // output was requested.
        m_outputFilename = getUniqueName(m_inputFilename);
        log("Writing unique TUs to " + m_outputFilename);

        Writer writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(m_outputFilename),
                        m_encoding));
        try
        {
            writer.write(m_header);
            writer.write(EOL);

            Collection<Partitions<Map<CustomAttributeEnum, String>, List<TU>>> partitions = publicTus
                    .values();
            for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> gPartition : partitions)
            {
                Collection<List<TU>> sources = gPartition.values();
                for (List<TU> tus : sources)
                {
                    TU lastTu = tus.get(0);

                    if (isNonIndexableSource(lastTu.getSource()))
                    {
                        continue;
                    }

                    // The first TU is always written. Each later one is written only when its
                    // target differs from the one before it, so target-sorted [A, A, B] writes A
                    // and B. Non-indexable lists are dropped entirely.
                    writer.write(lastTu.toString());
                    writer.write(EOL);
                    writtenTUs++;

                    int max = tus.size();
                    for (int i = 1; i < max; i++)
                    {
                        TU thisTu = tus.get(i);
                        if (!tuByTargetComparator.equals(lastTu, thisTu))
                        {
                            writer.write(thisTu.toString());
                            writer.write(EOL);
                            writtenTUs++;
                        }
                        lastTu = thisTu;
                    }
                }
            }

            Collection<TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>> workgroups = privateTus
                    .values();
            for (TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> pPartitions : workgroups)
            {
                for (Partitions<Map<CustomAttributeEnum, String>, List<TU>> partition : pPartitions
                        .values())
                {
                    Collection<List<TU>> sources = partition.values();
                    for (List<TU> tus : sources)
                    {
                        TU lastTu = tus.get(0);

                        if (isNonIndexableSource(lastTu.getSource()))
                        {
                            continue;
                        }

                        writer.write(lastTu.toString());
                        writer.write(EOL);
                        writtenTUs++;

                        int max = tus.size();
                        for (int i = 1; i < max; i++)
                        {
                            TU thisTu = tus.get(i);
                            if (!tuByTargetComparator.equals(lastTu, thisTu))
                            {
                                writer.write(thisTu.toString());
                                writer.write(EOL);
                                writtenTUs++;
                            }
                            lastTu = thisTu;
                        }
                    }
                }
            }
            writer.close();
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }

        log("Wrote " + writtenTUs + " TUs.");
    }

    /**
     * Add a TU to the private or public TU maps.
     *
     * @param tu TU to check.
     */
    private void addTu(TU tu)
    {
        if (isPrivateTu(tu))
        {
            addPrivateTu(tu);
        }
        else
        {
            addPublicTu(tu);
        }
    }

    /**
     * Returns the name of the duplicates file, tags appended.
     *
     * @param filename Base name of text-format WF file
     * @return Base name plus duplicates tag.
     */
    private String getDupName(String filename)
    {
        return filename + "-dups";
    }

    /**
     * Returns the name of the ambiguities file, tags appended.
     *
     * @param filename Base name of text-format WF file
     * @return Base name plus ambiguities tag.
     */
    private String getAmbName(String filename)
    {
        return filename + "-ambs";
    }

    /**
     * Returns the name of the sorted TM file, tags appended.
     *
     * @param filename Base name of text-format WF file
     * @return Base name plus sorted TM tag.
     */
    private String getSortedName(String filename)
    {
        return filename + "-sorted";
    }

    /**
     * Returns the name of the unique TUs file, tags appended.
     *
     * @param filename Base name of text-format WF file
     * @return Base name plus unique TUs tag.
     */
    private String getUniqueName(String filename)
    {
        return filename + "-unique";
    }

    /**
     * Add the TU to the private TU map, ordered by workgroup, source segment,
     * and attributes. Assumes the TU has a non-blank workgroup.
     *
     * @param tu TU to add.
     */
    private void addPrivateTu(TU tu)
    {
        TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>> tusByWorkgroup;
        Partitions<Map<CustomAttributeEnum, String>, List<TU>> partitions;
        List<TU> tus;

        // Only TUs with a non-blank workgroup reach here, so the key is never null or blank.
        String workgroup = tu.getWorkgroup();

        // TUs by workgroup
        tusByWorkgroup = privateTus.get(workgroup);
        if (tusByWorkgroup == null)
        {
            tusByWorkgroup = new TreeMap<TU, Partitions<Map<CustomAttributeEnum, String>, List<TU>>>(tuBySourceComparator);
            privateTus.put(workgroup, tusByWorkgroup);
        }

        // Within a workgroup the lookup is by source text only, as for public TUs.
        partitions = tusByWorkgroup.get(tu);
        if (partitions == null)
        {
            partitions = new Partitions<Map<CustomAttributeEnum, String>, List<TU>>(
                    partitionComparator);
            tusByWorkgroup.put(tu, partitions);

            tus = new ArrayList<TU>();
            partitions.put(tu.getAttributeMap(), tus);
        }
        else
        {
            tus = partitions.get(tu.getAttributeMap());
            if (tus == null)
            {
                tus = new ArrayList<TU>();
                partitions.put(tu.getAttributeMap(), tus);
            }
        }
        tus.add(tu);
    }

    /**
     * Add the TU to the public TU map, ordered by source segment and
     * attributes. Assumes the TU has no workgroup.
     *
     * @param tu TU to add.
     */
    private void addPublicTu(TU tu)
    {
        Partitions<Map<CustomAttributeEnum, String>, List<TU>> partitions;
        List<TU> tus;

        // Lookup is by source text only. The first TU with a given source becomes the map key, and
        // later TUs with the same source find its partitions through that key.
        partitions = publicTus.get(tu);
        if (partitions == null)
        {
            partitions = new Partitions<Map<CustomAttributeEnum, String>, List<TU>>(
                    partitionComparator);
            publicTus.put(tu, partitions);

            tus = new ArrayList<TU>();
            partitions.put(tu.getAttributeMap(), tus);
        }
        else
        {
            // The attribute map stored as key belongs to the first TU of the partition. Later TUs
            // whose enabled attributes match join that list.
            tus = partitions.get(tu.getAttributeMap());
            if (tus == null)
            {
                tus = new ArrayList<TU>();
                partitions.put(tu.getAttributeMap(), tus);
            }
        }
        tus.add(tu);
    }

    /**
     * Returns true if the TU is private (belongs to a non-empty workgroup).
     *
     * @param tu TU to check.
     * @return true if the given TU is private.
     */
    private boolean isPrivateTu(TU tu)
    {
        // A whitespace-only workgroup counts as blank, so such TUs are treated as public.
        return StringUtils.isNotBlank(tu.getWorkgroup());
    }

    /**
     * Reads source and target locales from the WF header line and sets class
     * members.
     *
     * @param line Header to decode.
     */
    private void extractLanguagesFromHeader(String line)
    {
        // Fields are tab-separated, and at least six are needed, or the index access throws. If
        // the file has no lines, line is null and split throws.
        String[] parts = line.split("\t");

        // Locale fields carry a one-character prefix.
        m_sourceLocale = parts[3].trim().substring(1);
        m_targetLocale = parts[5].trim().substring(1);
    }

    /**
     * Sets the report duplicates flag.
     *
     * @param reportDupTUs
     */
    public void setReportDupTUs(boolean reportDupTUs)
    {
        this.reportDupTUs = reportDupTUs;
    }

    /**
     * Sets the report ambiguities flag.
     *
     * @param reportAmbTUs
     */
    public void setReportAmbTUs(boolean reportAmbTUs)
    {
        this.reportAmbTUs = reportAmbTUs;
    }

    /**
     * Sets the write duplicates flag.
     *
     * @param writeDupTUs
     */
    public void setWriteDupTUs(boolean writeDupTUs)
    {
        this.writeDupTUs = writeDupTUs;
    }

    /**
     * Sets the write latest ambiguous flag.
     *
     * @param writeLatestAmbTUs
     */
    public void setWriteLatestAmbTUs(boolean writeLatestAmbTUs)
    {
        this.writeLatestAmbTUs = writeLatestAmbTUs;
    }

    /**
     * Sets the write unique TUs flag.
     *
     * @param writeUniqueTUs
     */
    public void setWriteUniqueTUs(boolean writeUniqueTUs)
    {
        this.writeUniqueTUs = writeUniqueTUs;
    }

    /**
     * Sets the write sorted TUs flag.
     *
     * @param writeSortedTUs
     */
    public void setWriteSortedTUs(boolean writeSortedTUs)
    {
        this.writeSortedTUs = writeSortedTUs;
    }

    /**
     * Sets the compare custom1 flag.
     *
     * @param compareAttr1 True to compare custom1; false to ignore.
     */
    public void setCompareAttr1(boolean compareAttr1)
    {
        this.compareAttr1 = compareAttr1;
    }

    /**
     * Sets the compare custom2 flag.
     *
     * @param compareAttr2 True to compare custom2; false to ignore.
     */
    public void setCompareAttr2(boolean compareAttr2)
    {
        this.compareAttr2 = compareAttr2;
    }

    /**
     * Sets the compare custom3 flag.
     *
     * @param compareAttr3 True to compare custom3; false to ignore.
     */
    public void setCompareAttr3(boolean compareAttr3)
    {
        this.compareAttr3 = compareAttr3;
    }

    /**
     * Sets the compare custom4 flag.
     *
     * @param compareAttr4 True to compare custom4; false to ignore.
     */
    public void setCompareAttr4(boolean compareAttr4)
    {
        this.compareAttr4 = compareAttr4;
    }
}
