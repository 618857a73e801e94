/*
 * Command-line entry point that builds an HTML report for TXLF files and prints a per-file summary
 * to standard output. main picks one of two flows. The newer flow fills a
 * SegmentChangesReporterConfiguration from flags, runs SegmentChangesReporter and copies its
 * per-file results into SegmentStatistic objects for writeStatistics. The older flow, chosen by
 * -d, builds an instance of this class that holds a Configuration and locales; its createReport
 * passes them to a SegmentReviewsReporter and its writeStats prints the result. Both flows report
 * progress and errors on stderr, can open the report in a browser, and return 0 on success, 1 on
 * bad input or failure, and 2 when the user aborts.
 */
package org.brarimex.tm3.transcheckext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.BrowserLauncher;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.transcheck.segmentchanges.FileChangesStatistic;
import org.brarimex.tm3.transcheck.segmentchanges.FileData;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesReporter;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentChangesReporterConfiguration;
import org.brarimex.tm3.transcheck.segmentchanges.SegmentStatistic;
import org.brarimex.tm3.transcheckext.segmentchanges.SegmentChangesStatistics;
import org.brarimex.tm3.transcheckext.segmentchanges.SegmentReviewsReporter;

/*
 * Command line tool for creating segment review reports.
 */

@Deprecated
public class ReportSegmentReviews {
    /**
     * The constructor sets this Apache Commons Configuration, and createReport hands it unchanged
     * to each SegmentReviewsReporter it builds.
     */
    private Configuration config;

    /**
     * Progress listener passed on to SegmentReviewsReporter; it stays null unless setListener is
     * called before createReport.
     */
    private ProcessStatusListener listener;

    /**
     * Runs the chosen flow and ends the JVM with its return value as the exit status, so the shell
     * sees 0, 1 or 2; each flow parses the full argv again on its own.
     */
    public static void main(String[] argv) {
        int exitStatus;
        Arguments getopt = new Arguments();
        getopt.parseArgumentTokens(argv, new char[]{'d'});
        // Only one value is read here. 100 is the char code of 'd', so the old reporter runs when
        // getArguments first yields d; any other value, including -1, picks the new one.
        int useOldVersion = getopt.getArguments();
        if (useOldVersion == 100) {
            exitStatus = oldReporter(argv);
        } else {
            exitStatus = newReporter(argv);
        }
        System.exit(exitStatus);
    }

    /**
     * Returns an exit code instead of exiting, so main decides when to stop; every failing branch
     * prints the usage text or a stack trace before it returns 1.
     */
    public static int newReporter(String[] args) {
        boolean viewResult = false;
        String outputFile = "report.html";
        SegmentChangesReporterConfiguration config = new SegmentChangesReporterConfiguration();
        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[]{"Usage: ReportSegmentReviews [-o report.html] file.txlf [files...]",
                    "Note: By skipping -d option new report will be shown,",
                    "pay attention to different flag meanings for different versions of report", "",
                    "Creates a segment change report for the given TXLF files.",
                    "The report is written to " + outputFile + " by default.", "", "Options:",
                    "\t-f \tcomma separated phases for filtering",
                    "\t-p \tcomma separated processes for filtering", "\t-l \tshow only last revision from phases",
                    "\t-i \t include all phases before selected phase", "\t-n \tshow notes",
                    "\t-c \tshow comments", "\t-r \tshow ratings", "\t-e \tshow edit distance",
                    "\t-h \tshow diff highlight", "\t-a \tshow all segments",
                    "\t-o \treport.html: specifies the report file path", "\t-v \tview report in Browser",
                    "\t-- \tshow this help", ""});

            getopt.parseArgumentTokens(args, new char[]{'f', 'p', 'o', '-'});
            int arg;
            // getArguments yields one option character per call until -1, and each case sets one
            // flag on config, so a repeated flag just sets the same value again.
            while ((arg = getopt.getArguments()) != -1) {
                switch (arg) {
                    case 'l':
                        config.setShowOnlyLastRevision(true);
                        break;
                    case 'i':
                        config.setIncludeAllPhasesBefore(true);
                        break;
                    case 'f':
                        String temp = getopt.getStringParameter();
                        // String.split keeps inner empty tokens but drops trailing ones, so
                        // "ph1,,ph2," gives [ph1, "", ph2]; the tokens are copied into a new
                        // ArrayList.
                        String[] splitArg = temp.split(",");
                        List<String> phases = new ArrayList<>();
                        for (String split : splitArg) {
                            phases.add(split);
                        }
                        // A later -f replaces the earlier list instead of adding to it.
                        config.setPhases(phases);
                        break;
                    case 'p':
                        // Same splitting as -f, reusing the phases variable, but the list goes to
                        // setProcesses.
                        temp = getopt.getStringParameter();
                        splitArg = temp.split(",");
                        phases = new ArrayList<>();
                        for (String split : splitArg) {
                            phases.add(split);
                        }
                        config.setProcesses(phases);
                        break;
                    case 'n':
                        config.setShowNotes(true);
                        break;
                    case 'c':
                        config.setShowComments(true);
                        break;
                    case 'r':
                        config.setShowRatings(true);
                        break;
                    case 'e':
                        config.setShowEditDistance(true);
                        break;
                    case 'h':
                        config.setShowDiffHighlight(true);
                        break;
                    case 'a':
                        config.setShowAllSegments(true);
                        break;
                    case 'o':
                        outputFile = getopt.getStringParameter();
                        // Lowercasing with Locale.ROOT keeps the check free of the default locale:
                        // "Report.HTML" and "out.htm" pass, while "out.txt" returns 1 before any
                        // file is read.
                        if (!outputFile.toLowerCase(java.util.Locale.ROOT).endsWith(".htm") &&
                                !outputFile.toLowerCase(java.util.Locale.ROOT).endsWith(".html")) {
                            System.err.println("Report filename must end with '.html'.\n");
                            getopt.printUsage();
                            return 1;
                        }
                        break;
                    case 'v':
                        viewResult = true;
                        break;
                    // Options the switch does not handle, including the -- help flag, land here,
                    // print usage and give 1.
                    default:
                        getopt.printUsage();
                        return 1;
                }
            }

            // The plain arguments are expanded through DirectoryUtils with the txlf extension; if
            // that leaves none, the run stops with usage and exit 1.
            List<String> fileNames = getopt.getAllFiles();
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[]{"txlf"});
            if (fileNames.size() == 0) {
                System.err.println("No TXLF files found.\n");
                getopt.printUsage();
                return 1;
            }

            // Progress text goes to stderr so that stdout holds only the statistics; one file
            // prints "Creating report for 1 file.", three print "Creating report for 3 files."
            System.err.println("Creating report for " + fileNames.size() + " file" + ((fileNames.size() == 1) ? "" : "s") + ".");
            SegmentChangesReporter reporter = new SegmentChangesReporter(new SegmentChangesListener());

            // Each path is wrapped in a FileData, in the same order as fileNames.
            List<FileData> filesData = new ArrayList<>();
            for (String fileName : fileNames) {
                filesData.add(new FileData(fileName));
            }
            List<SegmentStatistic> stats = new ArrayList<>();
            // createReport writes the report to outputFile. Its per-file results are copied field
            // by field into SegmentStatistic, including any exception, so writeStatistics prints
            // that file's error in place of its counts.
            for (FileChangesStatistic fileStat : reporter.createReport(config, filesData, outputFile).getFileChangesStatistic()) {
                SegmentStatistic stat = new SegmentStatistic();
                stat.setFileName(fileStat.getFileName());
                stat.setTotalSegments(fileStat.getTotalSegments());
                stat.setTargetChanges(fileStat.getTargetChanges());
                stat.setSourceChanges(fileStat.getSourceChanges());
                stat.setException(fileStat.getException());
                stats.add(stat);
            }
            
            // The writer is flushed but never closed, because closing it would also close
            // System.out and break the println that comes later.
            Writer writer = new OutputStreamWriter(System.out);
            writeStatistics(stats, writer);
            writer.flush();

            // The browser opens only when -v was given and the file exists; in every other case,
            // -v with no file on disk included, the path is printed instead.
            if (viewResult && new File(outputFile).exists()) {
                viewResultFile(outputFile);
            } else {
                System.out.println("Segment Reviews report written to " + outputFile + ".");
            }
            return 0;
        } catch (UserAbortException ex) {
            System.err.println("Aborted by user.");
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    /**
     * Old flow, run when main sees d first; unlike newReporter it works through an instance of
     * this class and reads SegmentChangesStatistics.
     */
    public static int oldReporter(String[] argv) {
        // Empty default, so the reporter always gets a non-null Configuration when -c is not
        // given.
        Configuration config = new BaseConfiguration();
        String outputFile = "report.html";
        Locale sourceLocale = null;
        Locale targetLocale = null;
        // Grades are shown unless -g clears this flag; notes stay off until -n sets them.
        boolean showGrades = true;
        boolean showNotes = false;
        boolean viewResult = false;
        // Stays null when -P is absent, and null is then passed on to createReport.
        List<String> phaseNames = null;
        try {
            Arguments getopt = new Arguments();
            getopt.setUsage(new String[]{
                    "Usage: ReportSegmentReviews -d [-c config] [-o report.html] [-l locale] [-p locale] file.txlf [files...]",
                    "",
                    "Creates a segment review report for the given TXLF files.",
                    "The report is written to " + outputFile + " by default.", "", "Options:",
                    "\t-c config: configuration file.",
                    "\t-l source locale",
                    "\t-p target locale",
                    "\t-o report.html: specifies the report file path.",
                    "\t-P ph1,ph2,...: comma-separated list of phase names to show",
                    "\t-g: show grades/scores in review column",
                    "\t-n: show notes",
                    "\t-v: view report in Browser.",
                    "\t-h: show this help.",
                    ""
            });

            getopt.parseArgumentTokens(argv, new char[]{'c', 'l', 'o', 'p', 'P'});
            int c;
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                    case 'c':
                        String temp = getopt.getStringParameter();
                        // The path is checked before loading, so a missing file gives a plain
                        // message and exit 1 rather than a load exception.
                        if (!(new File(temp)).exists()) {
                            System.err.println("Config file `" + temp + "' not found.\n");
                            getopt.printUsage();
                            return 1;
                        }
                        config = new PropertiesConfiguration(new File(temp));
                        break;
                    case 'P':
                        temp = getopt.getStringParameter();
                        // StringUtils.split skips empty tokens, so "ph1,,ph2," gives [ph1, ph2];
                        // Arrays.asList wraps the result in a fixed-size list.
                        phaseNames = Arrays.asList(StringUtils.split(temp, ","));
                        break;
                    case 'l':
                        temp = getopt.getStringParameter();
                        // Locale.checkLocale must accept the text before makeLocale runs, and a
                        // rejected value stops with usage and exit 1; without -l the source locale
                        // stays null.
                        if (Locale.checkLocale(temp)) {
                            sourceLocale = Locale.makeLocale(temp);
                        } else {
                            System.err.println("Invalid locale -l " + temp + ", specify as XX-YY.\n");
                            getopt.printUsage();
                            return 1;
                        }
                        break;
                    case 'p':
                        temp = getopt.getStringParameter();
                        // Same check as -l, for the target locale.
                        if (Locale.checkLocale(temp)) {
                            targetLocale = Locale.makeLocale(temp);
                        } else {
                            System.err.println("Invalid locale -p " + temp + ", specify as XX-YY.\n");
                            getopt.printUsage();
                            return 1;
                        }
                        break;
                    case 'o':
                        outputFile = getopt.getStringParameter();
                        if (!outputFile.toLowerCase(java.util.Locale.ROOT).endsWith(".htm") &&
                                !outputFile.toLowerCase(java.util.Locale.ROOT).endsWith(".html")) {
                            System.err.println("Report filename must end with '.html'.\n");
                            getopt.printUsage();
                            return 1;
                        }
                        break;
                    // d shows up again because the full argv, switch included, is parsed here a
                    // second time; it is accepted and ignored.
                    case 'd':
                        break;
                    case 'g':
                        showGrades = false;
                        break;
                    case 'n':
                        showNotes = true;
                        break;
                    case 'v':
                        viewResult = true;
                        break;
                    default:
                        getopt.printUsage();
                        return 1;
                }
            }

            List<String> fileNames = getopt.getAllFiles();
            fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[]{"txlf"});
            if (fileNames.size() == 0) {
                System.err.println("No TXLF files found.\n");
                getopt.printUsage();
                return 1;
            }

            System.err.println("Creating report for " + fileNames.size() + " file" + ((fileNames.size() == 1) ? "" : "s") + ".");
            // The Configuration is passed on as loaded from -c, or as the empty BaseConfiguration built above.
            ReportSegmentReviews reporter = new ReportSegmentReviews(config, sourceLocale, targetLocale);
            // The listener must be set before createReport, since that method copies the field
            // into the SegmentReviewsReporter it builds.
            reporter.setListener(new CommandLineListener());
            SegmentChangesStatistics stats = reporter.createReport(fileNames, phaseNames, outputFile, showNotes, showGrades);
            Writer writer = new OutputStreamWriter(System.out);
            reporter.writeStats(stats, writer);
            {
                writer.flush();
            }

            // The path printed comes from the returned statistics, not from -o; when it is null,
            // neither the browser nor the message is used.
            String reportFile = stats.getReportFile();
            if (viewResult && reportFile != null && new File(reportFile).exists()) {
                viewResultFile(reportFile);
            } else if (reportFile != null) {
                System.out.println("Segment Review Report written to " + reportFile + ".");
            }
            return 0;
        } catch (UserAbortException ex) {
            System.err.println("Aborted by user.");
            return 2;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    /**
     * Writes a header, then one line per entry in list order. A file with 10 segments, 2 source
     * changes and 3 target changes gives "a.txlf: 10 segments, 2 segments with source changes, 3
     * segments with target changes." An empty list writes only the header and "No files were
     * processed."
     */
    public static void writeStatistics(List<SegmentStatistic> fileStats, Writer writer) throws IOException {
        writer.write("Segment Reviews Report result:\n");
        if (fileStats.size() == 0) {
            writer.write("No files were processed.\n");
            return;
        }
        for (SegmentStatistic stat : fileStats) {
            Throwable ex = stat.getException();
            // An exception replaces the counts for its own file only, and the loop goes on to the
            // remaining files.
            if (ex != null) {
                // A null message is replaced by the exception's class name and the full stack
                // trace, so the line never just reads "null".
                String message = (ex.getMessage() != null)
                        ? ex.getMessage()
                        : ex.getClass().getSimpleName() + "\n" + ExceptionUtils.getFullStackTrace(ex);
                writer.write(stat.getFileName() + ": " + message);
                writer.write("\n");
            } else {
                writer.write(
                        stat.getFileName() +
                                ": " +
                                stat.getTotalSegments() +
                                " segments, " +
                                stat.getSourceChanges() +
                                " segments with source changes, " +
                                stat.getTargetChanges() +
                                " segments with target changes.");
                writer.write("\n");
            }
        }
    }

    /**
     * An IOException from BrowserLauncher is caught and dropped, so the caller carries on and
     * still returns 0.
     */
    private static void viewResultFile(String fileName) {
        try {
            BrowserLauncher.openURL(fileName, true);
        } catch (IOException e) {
        }
    }

    /**
     * Null when the matching locale option was not given; passed as-is to SegmentReviewsReporter.
     */
    private Locale sourceLocale = null;
    private Locale targetLocale = null;

    /**
     * Stores the arguments without checking them; the listener is supplied separately through
     * setListener.
     */
    public ReportSegmentReviews(Configuration config, Locale sourceLocale, Locale targetLocale) {
        this.config = config;

        this.sourceLocale = sourceLocale;
        this.targetLocale = targetLocale;
    }

    /**
     * Each call builds a fresh SegmentReviewsReporter and gives it this instance's configuration,
     * listener and locales before running it, so setListener must come first for progress to be
     * reported.
     */
    public SegmentChangesStatistics createReport(List<String> fileNames,
                                                 List<String> phaseNames,
                                                 String outputFile,
                                                 boolean showNotes,
                                                 boolean showGrades) {
        SegmentReviewsReporter reporter = new SegmentReviewsReporter();
        reporter.setConfiguration(config);
        reporter.setListener(listener);
        reporter.setSourceLocale(sourceLocale);
        reporter.setTargetLocale(targetLocale);
        return reporter.createReport(fileNames, phaseNames, outputFile, showNotes, showGrades);
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Output has two levels: a run-wide exception writes a single "Exception:" line and stops,
     * skipping the per-file lines; otherwise each file gets either its error or its counts.
     */
    public void writeStats(SegmentChangesStatistics stats, Writer writer) throws IOException {
        writer.write("Review Report result:\n");
        Throwable ex = stats.getException();
        if (ex != null) {
            // A null message falls back to the exception's simple class name plus its full stack
            // trace, as in writeStatistics.
            String message = (ex.getMessage() != null)
                    ? ex.getMessage()
                    : ex.getClass().getSimpleName() + "\n" + ExceptionUtils.getFullStackTrace(ex);
            writer.write("Exception: " + message + "\n");
            return;
        }

        List<SegmentChangesStatistics.SegmentChangesStats> fileStats = stats.getFileStats();
        // An empty file list writes only the header and "No files were processed."
        if (fileStats.size() == 0) {
            writer.write("No files were processed.\n");
            return;
        }

        int max = fileStats.size();
        // Each file's line looks like "b.txlf: 20 segments, 4 segments with reviews."
        for (int i = 0; i < max; i++) {
            SegmentChangesStatistics.SegmentChangesStats stat = fileStats.get(i);
            ex = stat.getException();
            if (ex != null) {
                String message = (ex.getMessage() != null)
                        ? ex.getMessage()
                        : ex.getClass().getSimpleName() + "\n" + ExceptionUtils.getFullStackTrace(ex);
                writer.write(stat.getFileName() + ": " + message);
                writer.write("\n");
            } else {
                writer.write(
                        stat.getFileName() +
                                ": " +
                                stat.getSegmentCount() +
                                " segments, " +
                                stat.getSegmentWithChangesCount() +
                                " segments with reviews.");
                writer.write("\n");
            }
        }
    }
}
