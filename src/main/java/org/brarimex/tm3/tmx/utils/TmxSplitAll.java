/*
 * Drives a command-line pipeline that turns TMX translation-memory files into Wordfast TMs, one
 * input file at a time. main2 parses options into this object's flags, collects input files by
 * extension, sets up logging, then loops over the files and calls one mode method per file (split,
 * fix, merge, cvt, fixcvt, mergecvt, doall and their level variants). Each mode method fills
 * m_splitInfo, copies the command-line options into it with setCmdLineValues, and runs analyzer,
 * splitter, auto-fixer, merger and Wordfast writer steps in order; each step returns true on
 * failure. A failing step sets a -1 exit code that main2 folds into its return value, while
 * exceptions are rethrown as FatalProcessingError and end the file loop. The doall modes also
 * append per-locale commands to analyze.bat through a writer opened before their loop and closed
 * after it.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.LogfileWriterListener;
import org.brarimex.foundation3.core.utils.BrowserLauncher;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the option flags set by main2 and the SplitInfo of the file being processed; one instance
 * serves every input file of a run.
 */
public class TmxSplitAll {

    /**
     * Static and shared by all instances under one fixed logger name; initLog4j, the mode methods
     * and main2 write progress and errors here.
     */
    static Logger logger = LoggerFactory.getLogger("org.brarimex.tm3.tmx");

    /**
     * When set, initLog4j puts the HTML log under the relative directory target instead of the
     * working directory; main2 does not set it.
     */
    static boolean junit = false;

    /**
     * Both files are created in the working directory by the doall modes and removed again by
     * doallCleanUp unless -p was given.
     */
    static final String ANALYSIS_CFG_NAME = "apConfig.cfg";
    static final String ANALYSIS_BAT_NAME = "analyze.bat";

    /**
     * Written to the working directory at the end of main2 when -g installed a
     * CreationToolsCounter.
     */
    static final String ANALYSIS_CREATIONTOOLS_REPORT = "TmxSplitAll-RecognizerAnalysis.txt";

    /**
     * Text log written by the listener that initOldLog creates under -d.
     */
    static final String SPLITALL_DEBUGLOG_NAME = "debug.txt";
    /**
     * Base name for the HTML log; initLog4j strips its five-character .html suffix and inserts a
     * batch or per-file part before adding it back.
     */
    static final String SPLITALL_LOG4J_NAME = "SplitAllLog.html";

    /**
     * Path opened in a browser under -b; it keeps the bare default name until initLog4j replaces
     * it with the absolute path of the log it created.
     */
    private String m_logPath = SPLITALL_LOG4J_NAME;

    /**
     * State of the file being processed. split, doAll and analysis-only mode replace it with a new
     * SplitInfo per file, while fix, merge, cvt, fixcvt and mergecvt reload it in place with
     * myLoad; main2 reads its exit code after each mode loop.
     */
    private SplitInfo m_splitInfo = null;
    /**
     * Null unless -g was given; setCmdLineValues hands this same object to every SplitInfo of the
     * run.
     */
    private CreationToolsCounter m_creationToolsCounter = null;

    /**
     * Set by -a; main2 then runs TmxAnalyzer on each file and skips the mode selected with -m.
     */
    private boolean m_analysisOnly = false;
    private boolean m_dropAllUtTagsInWfOutput = false;

    private boolean m_silentMode = false;

    /**
     * True by default and cleared by -p. setCmdLineValues copies it into SplitInfo as the
     * remove-output-dirs flag, which doAll checks in its finally block.
     */
    private boolean m_postCleanUp = true;
    /**
     * main2 turns this on before parsing, off when -m is seen without an earlier -o, and on again
     * for -o.
     */
    private boolean m_overwrite = false;

    private boolean m_wftm_output = false;
    private boolean m_verbose = false;
    private boolean m_debugMode = false;

    private boolean m_viewLogUponExit = false;

    private boolean m_writeInvalidTusToSeparateFiles = false;
    /**
     * Value of -f, passed unchanged into each SplitInfo; null when -f is absent.
     */
    private String m_textToTagConfig = null;

    /**
     * Value of -l; main2 presets it to all before parsing options.
     */
    private String m_cmdLineLocaleToProcess = null;

    /**
     * Assigned only in openBatchFileWriter, and only when analyze.bat did not exist yet;
     * appendAnalysisBatchFile writes nothing while it is null.
     */
    private PrintWriter m_batchFileWriter = null;

    /* log */
    private LogfileWriterListener m_mainListener = null;

    /**
     * Creates a placeholder SplitInfo so main2 can send console messages through m_splitInfo
     * before any input file has been read.
     */
    public TmxSplitAll() {

        m_splitInfo = new SplitInfo();
    }

    public void setAnalysisOnly() {
        m_analysisOnly = true;
    }

    public void setDropAllUtTagsInWfOutput(boolean enabled) {
        m_dropAllUtTagsInWfOutput = enabled;
    }

    public boolean isDropAllUtTagsInWfOutput() {
        return m_dropAllUtTagsInWfOutput;
    }

    public void setCreationToolsCounter(
            CreationToolsCounter creationToolsCounter) {
        m_creationToolsCounter = creationToolsCounter;
    }

    public CreationToolsCounter getCreationToolsCounter() {
        return m_creationToolsCounter;
    }

    public void setVerbose() {
        m_verbose = true;
    }

    public boolean isVerbose() {
        return m_verbose;
    }

    public void setViewLogUponExit() {
        m_viewLogUponExit = true;
    }

    public boolean isViewLogUponExit() {
        return m_viewLogUponExit;
    }

    public void setDebugMode() {
        m_debugMode = true;
    }

    public boolean isDebugMode() {
        return m_debugMode;
    }

    /**
     * Called for -p; the flag reaches SplitInfo through setCmdLineValues and decides whether doAll
     * deletes its output directory and helper files.
     */
    public void setNoPostCleanUp() {
        m_postCleanUp = false;
    }

    public boolean isPostCleanUp() {
        return m_postCleanUp;
    }

    public void setSilent() {
        m_silentMode = true;
    }

    public boolean isSilent() {
        return m_silentMode;
    }

    public void enableOverwrite() {
        m_overwrite = true;
    }

    /**
     * Used by main2 when -m is parsed before any -o.
     */
    public void disableOverwrite() {
        m_overwrite = false;
    }

    public boolean isOverwrite() {
        return m_overwrite;
    }

    public void setWFTMOutput() {
        m_wftm_output = true;
    }

    public boolean isWFTMOutput() {
        return m_wftm_output;
    }

    /**
     * Takes a single locale name or all, as given to -l; the value is passed on to SplitInfo as
     * is.
     */
    public void setCmdLineLocalesToProcess(String p_locales) {

        m_cmdLineLocaleToProcess = p_locales;
    }

    public String getCmdLineLocaleSToProcess() {

        return m_cmdLineLocaleToProcess;
    }

    /**
     * Set by -e; copied into each SplitInfo by setCmdLineValues.
     */
    public void setWriteInvalidTusToSeparateFiles() {

        m_writeInvalidTusToSeparateFiles = true;
    }

    public void setTextToTagConfig(String config) {
        m_textToTagConfig = config;
    }

    public boolean isWriteInvalidTusToSeparateFiles() {

        return m_writeInvalidTusToSeparateFiles;
    }

    public String getTextToTagConfig() {
        return m_textToTagConfig;
    }

    /**
     * Copies the run's command-line options (all but -a, -b and -d), the -d log listener and the
     * creation-tools counter into the given SplitInfo. Each mode method calls it right after
     * creating or loading m_splitInfo and before any processing step reads those values, so a
     * reloaded properties file is processed with the current command line's options.
     */
    private void setCmdLineValues(SplitInfo p_splitInfo) {

        p_splitInfo.setSilent(isSilent());
        p_splitInfo.setVerbose(isVerbose());
        p_splitInfo.setOverwrite(isOverwrite());
        // The post clean-up flag becomes the remove-output-dirs flag that doAll reads back with
        // isRemoveOuputDirs.
        p_splitInfo.setRemoveOuputDirs(isPostCleanUp());
        p_splitInfo.setCmdLineLocales(getCmdLineLocaleSToProcess());
        p_splitInfo.setWriteInvalidTusToSeparateFiles(isWriteInvalidTusToSeparateFiles());
        p_splitInfo.setTextToTagConfig(getTextToTagConfig());
        p_splitInfo.setWFTMOutput(isWFTMOutput());
        // Null unless -d created the listener; the whole option loop in main2 finishes before any
        // SplitInfo is built, so the position of -d on the command line does not matter.
        p_splitInfo.setMainListener(m_mainListener);

        p_splitInfo.setCreationToolsCounter(m_creationToolsCounter);

        p_splitInfo.setDropAllUtTagsInWfOutput(isDropAllUtTagsInWfOutput());
    }

    /**
     * Sends a message to the -d text log; without -d the listener is null and the message is
     * dropped. Any exception from the listener is printed to stderr instead of being propagated,
     * so a progress message cannot abort processing.
     */
    public void speak(String p_msg) {
        try {
            if (m_mainListener != null)
                m_mainListener.listen(0, 0, p_msg);
        }
        catch (Exception ex) {
            System.err.println(ex);
        }
    }

    /**
     * TmxSplitAll generates files with suffix "-SPLITALL" (and "-fixed.tmx")
     * as results. We need to make sure these files don't get processed again
     * as potential inputs.
     */
    public void removeOwnTmxOutput(List<String> p_files) {
        // Walks backwards so that removing an element does not shift indices still to be visited.
        // Example: [a.tmx, a-SPLITALL-fr.tmx, b-fixed.tmx, c.properties] leaves [a.tmx,
        // c.properties]; a name containing -SPLITALL but not ending in .tmx is kept.
        for (int i = p_files.size() - 1; i >= 0; i--) {
            if (p_files.get(i).contains("-SPLITALL")
                    && p_files.get(i).endsWith(".tmx")) {
                p_files.remove(i);
                // After the removal, index i holds an element already checked or lies past the
                // end, so the second test must be skipped.
                continue;
            }
            if (p_files.get(i).endsWith("-fixed.tmx")) {
                p_files.remove(i);
            }
        }
    }

    /**
     * Creates the -d text log listener in the working directory; main2 calls it while parsing -d,
     * before any SplitInfo receives the listener.
     */
    public void initOldLog() {
        m_mainListener = new LogfileWriterListener(
                System.getProperty("user.dir") + File.separator
                        + SPLITALL_DEBUGLOG_NAME,
                "TmxSplitAll", true, true);
    }

    /**
     * Creates an empty HTML log file in the working directory (or under target when junit is set),
     * replacing any earlier file of the same name, and records its absolute path in m_logPath for
     * -b. p_batch chooses between a timestamped batch name and a name built from the first input
     * file.
     */
    public void initLog4j(boolean p_debugMode, Boolean p_batch,
            String p_firstFilename) {

        File log;
        String logFname;
        // Date.toString contains spaces and colons; both are replaced with underscores so the
        // timestamp can be part of a file name.
        if (p_batch.booleanValue()) {
            logFname = (SPLITALL_LOG4J_NAME.substring(0,
                    SPLITALL_LOG4J_NAME.length() - 5) + "-Batch_" + new Date()
                            + ".html").replace(' ', '_').replace(':', '_');
        }
        else {
            // Example: first input my data.tmx gives SplitAllLog-my_data.tmx.html; only spaces are
            // replaced in this branch.
            logFname = (SPLITALL_LOG4J_NAME.substring(0,
                    SPLITALL_LOG4J_NAME.length() - 5) + "-" + p_firstFilename
                            + ".html").replace(' ', '_');
        }

        String title = p_batch.booleanValue()
                ? "TMX Batch Conversion"
                : "TMX Conversion of " + p_firstFilename;

        try {
            if (junit) {
                log = new File("target" + File.separator + logFname);
            }
            else {
                log = new File(
                        System.getProperty("user.dir") + File.separator
                                + logFname);
            }

            // Recorded before the file is touched, so -b still receives this path if the writes
            // below fail.
            m_logPath = log.getAbsolutePath();

            if (log.exists()) {
                log.delete();
            }

            // Deleting any earlier file and then opening and closing a UTF-8 writer leaves an
            // empty file, so each run starts a fresh log of this name.
            new OutputStreamWriter(new FileOutputStream(log), "UTF8").close();

            // Read from the classpath; the stream is closed quietly whether or not load succeeds.
            InputStream stream = getClass().getClassLoader().getResourceAsStream(
                    "properties/tmx/tmxprocessor.properties");

            Properties props = new Properties();
            try {
                props.load(stream);
            }
            finally {
                IOUtils.closeQuietly(stream);
            }

            // In debug mode the log points readers to debug.txt, which initOldLog created while -d
            // was parsed.
            if (p_debugMode) {
                logger.debug(
                        "DEBUG : Also see the old log in " + SPLITALL_DEBUGLOG_NAME);
                logger.debug("user.dir=" + System.getProperty("user.dir"));
            }

        }
        catch (IOException ex) {
            // IO failures are reported on stdout and processing continues without this log file.
            System.out.println("ERROR : Cannot initialize logging... "
                    + ex.getMessage());
        }
    }

    /**
     * Runs TmxAnalyzer and, on success, stores the detected locales and declared source in the
     * SplitInfo and writes its analysis text log. Returns true on failure and false on success,
     * the same convention as the processing steps. Every caller passes m_splitInfo itself, so the
     * analyzer and the result setters work on the same object.
     */
    public boolean analysis(SplitInfo p_splitInfo) {

        TmxAnalyzer analyzer = new TmxAnalyzer();

        // Analysis
        if (analyzer.process(m_splitInfo)) {
            // Analysis failed, it should tell why.
            p_splitInfo.logSplitMsg("Analysis failed!");
            logger.error("Analysis failed! : " + p_splitInfo.getTMXInputPath());
            p_splitInfo.sendConsoleMsgSeeLogs("\nAnalysis failed!");
            return true;
        }

        // process later iterates exactly these locales and skips the declared source among them.
        p_splitInfo.setLocales(analyzer.getLocales());
        p_splitInfo.setDeclaredSource(analyzer.getDeclaredSource());

        // Called without arguments here; analysis-only mode in main2 uses the overload with an
        // explicit Analysis.log path.
        p_splitInfo.writeAnalyisLogAsText();
        return false;
    }

    /**
     * Handles one input for -m split: a fresh SplitInfo for the file, analysis, then the
     * per-locale split. Step failures set exit code -1 and return normally; any exception is
     * logged and rethrown as FatalProcessingError, which ends main2's file loop for the remaining
     * inputs.
     */
    public void split(String p_url) {
        try {
            m_splitInfo = new SplitInfo(new File(p_url));
            setCmdLineValues(m_splitInfo);
            m_splitInfo.logGeneralStartMsg("-m split");

            logger.info("NextFile: " + p_url);
            logger.info("-m split");
            m_splitInfo.sendConsoleMsg("\n-m split");

            // Analysis
            if (!analysis(m_splitInfo)) {
                // Split
                if (process()) {
                    m_splitInfo.setProcessExitCode(-1);
                    m_splitInfo.sendConsoleMsgSeeLogs("\n\nSplit failed!");
                }
            }
            else {
                // On analysis failure the split is not attempted and the SplitInfo is not saved,
                // since saving happens inside process.
                m_splitInfo.setProcessExitCode(-1);
                m_splitInfo.sendConsoleMsgSeeLogs("\nAnalysis failed!");
            }

        }
        catch (Exception ex) {
            // Break out because we can't really recover from this.

            m_splitInfo.setProcessExitCode(-1);
            m_splitInfo.logSplitMsgCritical("TmxSplitAll: Fatal error", ex);
            logger.error(new StringBuffer("Split failed! : ").append(p_url).toString(),
                    ex);
            throw new FatalProcessingError(ex);
        }
    }

    /**
     * Splits each non-source locale out of the analysed TMX and then into level and datatype
     * files, and saves the SplitInfo once all locales succeed. Returns true at the first locale
     * whose bilingual split fails, leaving later locales unprocessed and the SplitInfo unsaved;
     * exceptions are logged and also reported as true.
     */
    private boolean process() {
        try {
            logger.info("Spliting TMX");
            m_splitInfo.logSplitMsg("\n"
                    + "Split ================================================== ");
            m_splitInfo.sendConsoleMsg("Spliting TMX");

            // One splitter instance serves all locales; its output file name is read right after
            // each locale's process call, before the next locale's call.
            TmxBilingual bilingualSplitter = new TmxBilingual();

            for (Iterator<String> iter = m_splitInfo.getLocales().iterator(); iter.hasNext();) {
                String localeName = iter.next();

                // Case-insensitive match, so a declared source of en-US also skips a locale listed
                // as en-us.
                if (localeName.equalsIgnoreCase(m_splitInfo.getDeclaredSource()))
                    continue;

                m_splitInfo.sendConsoleMsg("   " + localeName);
                m_splitInfo.logSplitMsg("\n" + localeName);
                logger.info(localeName);

                // Split out the bilingual TMX for this locale.
                if (bilingualSplitter.process(m_splitInfo, localeName)) {
                    m_splitInfo.setProcessExitCode(-1);
                    m_splitInfo.logSplitMsg("Bilingual split failed!");
                    logger.error(
                            "Bilingual split failed! (" + localeName + ") " + m_splitInfo.getTMXInputFile());
                    m_splitInfo.sendConsoleMsgSeeLogs("Bilingual split failed!");
                    return true;
                }
                // Failures in the later stages come back as a thrown FatalProcessingError rather
                // than as a return value.
                stageTwoSplitAll(localeName, bilingualSplitter.getOutputFilename());
            }

            m_splitInfo.save();
            m_splitInfo.logSplitMsg("Done.");
            return false;
        }
        catch (Exception ex) {
            m_splitInfo.logSplitMsgCritical("TmxSplitAll: Fatal error", ex);
            logger.error("Split failed!", ex);
            return true;
        }
    }

    /**
     * Second stage for one locale: splits the bilingual file at p_path into a text-only (level 1)
     * and a tagged (level 2) file, splits the tagged file by datatype, divides those files, then
     * copies the text-only file beside them and divides it too. Each failing step sets exit code
     * -1, logs, and throws FatalProcessingError, so the later steps for this locale do not run.
     */
    private void stageTwoSplitAll(String p_LocalName, String p_path) {

        String tmxLevelOneText_Fname = null;
        String tmxLevelTwoTags_Fname = null;
        File Tmxlev1Fname;
        File Tmxlev2Fname;

        // Split Tmx into text and text with tags.
        TmxLevelSplitter levelSplitter = new TmxLevelSplitter();
        levelSplitter.setSplitInfo(m_splitInfo);

        TmxTuSplitter tuSplitter = new TmxTuSplitter();
        tuSplitter.setSplitInfo(m_splitInfo);

        // Split TMX into "text" and "text with tags" files.
        m_splitInfo.logSplitMsg(
                "\t------ TMX split (text with tags / text without tags) ------");
        // The thrown error ends this locale's processing before either level file is used.
        if (levelSplitter.process(p_path)) {
            m_splitInfo.setProcessExitCode(-1);
            String msg = "Tmx level 1&2 split failed!";
            m_splitInfo.logSplitMsgCritical(msg, null);
            logger.error(msg + " : " + p_path);

            m_splitInfo.sendConsoleMsgSeeLogs(msg);

            throw new FatalProcessingError(msg);
        }

        tmxLevelOneText_Fname = levelSplitter.getTmxLevelOneOutputFname();
        tmxLevelTwoTags_Fname = levelSplitter.getTmxLevelTwoOutputFname();

        // The bilingual, level-1 and level-2 files are intermediates; deleteOnExit removes them
        // when the JVM ends, not now, so they stay readable by the steps below and for the rest of
        // the run.
        File TmxBilingual = new File(p_path);
        TmxBilingual.deleteOnExit();
        Tmxlev1Fname = new File(tmxLevelOneText_Fname);
        Tmxlev1Fname.deleteOnExit();
        Tmxlev2Fname = new File(tmxLevelTwoTags_Fname);
        Tmxlev2Fname.deleteOnExit();

        m_splitInfo.logSplitMsg(
                "\t------ TMX split (text with tags by datatype) ------");

        if (tuSplitter.process(tmxLevelTwoTags_Fname)) {
            m_splitInfo.setProcessExitCode(-1);
            String msg = "Split level-2 by data type failed!";
            m_splitInfo.logSplitMsgCritical(msg, null);
            logger.error(msg + " (" + p_LocalName + ") " + p_path);

            m_splitInfo.sendConsoleMsgSeeLogs(msg);

            throw new FatalProcessingError(msg);
        }

        // The first argument differs between the two divisions: false for these datatype files,
        // true for the text-only file further down.
        m_splitInfo.setInterimProcessOutput(false, p_LocalName,
                tuSplitter.getFilenames());

        TmxSplitter divider = new TmxSplitter();

        m_splitInfo.logSplitMsg("\t------ Divide tag files ------");
        if (divider.process(m_splitInfo)) {
            m_splitInfo.setProcessExitCode(-1);
            String msg = "Division of level-2 tag files failed!";
            m_splitInfo.logSplitMsgCritical(msg, null);
            logger.error(msg + " (" + p_LocalName + ") " + p_path);
            m_splitInfo.sendConsoleMsgSeeLogs(msg);

            throw new FatalProcessingError(msg);
        }

        // Cleared between the two divisions, each of which reads the interim output registered
        // just before it.
        m_splitInfo.clearInterimProcessOutput();

        // NOTE! After tagged files have been split, copy the Level-ONE
        // text-only file
        // to the current file output dir.
        {
            // The target directory is read from tuSplitter after its run, so this copy has to
            // follow tuSplitter.process.
            File from = new File(tmxLevelOneText_Fname);
            File to = new File(
                    tuSplitter.getCurOutputDirectory() + File.separator + from.getName());

            m_splitInfo.copyFile(from.getPath(), to.getPath());

            // From here on the text-only name refers to the copy, which is what the second
            // division processes; the copy is also marked for deletion at JVM exit.
            tmxLevelOneText_Fname = to.getPath();
            Tmxlev1Fname = new File(tmxLevelOneText_Fname);
            Tmxlev1Fname.deleteOnExit();
        }

        // Divide the Level-ONE text files (with no tags).
        Hashtable<String, String> fileToProcess = new Hashtable<String, String>();
        // Hashtable rejects null values; the value here is the copy's path from getPath and is not
        // null.
        fileToProcess.put("text-only", tmxLevelOneText_Fname);

        m_splitInfo.setInterimProcessOutput(true, p_LocalName, fileToProcess);
        // A fresh TmxSplitter is used for the second division instead of reusing the first
        // instance.
        divider = new TmxSplitter();

        m_splitInfo.logSplitMsg("\t------ Divide text-only files ------");
        if (divider.process(m_splitInfo)) {
            m_splitInfo.setProcessExitCode(-1);
            String msg = "Division of level-1 text-only files failed!";
            m_splitInfo.logSplitMsgCritical(msg, null);
            logger.error(msg + " (" + p_LocalName + ") " + p_path);
            m_splitInfo.sendConsoleMsgSeeLogs(msg);
            throw new FatalProcessingError(msg);
        }

        m_splitInfo.clearInterimProcessOutput();
    }

    /**
     * Handles one SplitAll.properties file for -m fix: reloads the saved state into the existing
     * m_splitInfo, reapplies the command-line options, and runs TmxAutoFix. save runs whether or
     * not the fix reported failure; exceptions are logged and rethrown as FatalProcessingError.
     */
    private void autoFixTMX(String Fname) {
        try {
            m_splitInfo.myLoad(Fname);
            setCmdLineValues(m_splitInfo);
            m_splitInfo.logGeneralStartMsg("-m fix");

            logger.info("NextFile: " + Fname);
            logger.info("-m fix");

            m_splitInfo.sendConsoleMsg("Auto-fix TMX");

            // FIX
            TmxAutoFix autoFix = new TmxAutoFix();
            if (autoFix.process(m_splitInfo)) {
                m_splitInfo.setProcessExitCode(-1);
                m_splitInfo.sendConsoleMsgSeeLogs("\n\nAuto-fix failed!");
            }

            m_splitInfo.save();
            m_splitInfo.logMergeMsg("Done.");
        }
        catch (Exception ex) {
            // Break out because we can't really recover from this.
            m_splitInfo.setProcessExitCode(-1);
            m_splitInfo.logMergeMsgCritical("TmxSplitAll: Fatal error", ex);
            logger.error("Auto-Fix TMX failed!", ex);

            throw new FatalProcessingError(ex);
        }
    }

    /**
     * Handles one SplitAll.properties file for fixcvt: auto-fix, then merge from the fixed output,
     * then Wordfast TM writing, each step only if the previous one succeeded. Exceptions are
     * logged and rethrown as FatalProcessingError.
     */
    private void fixcvt(String p_splitInfoFname, int p_tmxMergeLevel) {
        try {
            m_splitInfo.myLoad(p_splitInfoFname);
            setCmdLineValues(m_splitInfo);
            m_splitInfo.sendConsoleMsg("Fix + Merge + Convert TMX");

            // TMX_LEVEL_1 and TMX_LEVEL_2 restrict the merge to one level; any other value,
            // including the TMX_LEVEL_ALL that main2 passes for this mode, selects both.
            if (p_tmxMergeLevel == SplitInfo.TMX_LEVEL_1) {
                m_splitInfo.setTmxMergeLevel1Only();
                m_splitInfo.sendConsoleMsg("\n-m fixcvt-lev1");
                m_splitInfo.logGeneralStartMsg("-m fixcvt-lev1");
                logger.info("-m fixcvt-lev1");
            }
            else if (p_tmxMergeLevel == SplitInfo.TMX_LEVEL_2) {
                m_splitInfo.setTmxMergeLevel2Only();
                m_splitInfo.sendConsoleMsg("\n-m fixcvt-lev2");
                m_splitInfo.logGeneralStartMsg("-m fixcvt-lev2");
                logger.info("-m fixcvt-lev2");
            }
            else {
                m_splitInfo.setTmxMergeLevelAll();
                m_splitInfo.sendConsoleMsg("\n-m fixcvt (Tmx level-1&2)");
                m_splitInfo.logGeneralStartMsg("-m fixcvt");
                logger.info("-m fixcvt");
            }

            TmxAutoFix autoFixer = new TmxAutoFix();
            if (autoFixer.process(m_splitInfo)) {
                m_splitInfo.setProcessExitCode(-1);
                m_splitInfo.sendConsoleMsgSeeLogs("\n\nAuto-fix failed!");
            }
            else {
                // This ensures that Merger will use the output locations from
                // TmxAutoFix.
                m_splitInfo.setMergeSourceFixedOutput(true);

                TmxMerger merger = new TmxMerger();

                if (merger.process(m_splitInfo)) {
                    m_splitInfo.setProcessExitCode(-1);
                    m_splitInfo.sendConsoleMsgSeeLogs("\n\nMerge failed!");
                }
                else {
                    // TM write to TM
                    // Wordfast TMs
                    WfWriter tmWriter = new WfWriter();
                    if (tmWriter.process(m_splitInfo)) {
                        m_splitInfo.setProcessExitCode(-1);
                        m_splitInfo.sendConsoleMsgSeeLogs("\n\nCreate TM failed!");
                    }
                }

                // Cleared once merge and TM writing have run, on both their success and failure
                // paths; an exception thrown by either step skips this line.
                m_splitInfo.setMergeSourceFixedOutput(false);

            } // End else.fixed
            // Saved whatever the outcome of the three steps, so the state after this run is
            // persisted.
            m_splitInfo.save();

            m_splitInfo.logFixMsg("Done.");
            m_splitInfo.logTmxToTMMsg("Done.");

            m_splitInfo.sendConsoleMsg("\nFix + Merge + Convert, complete.");
            // Writes nothing in this mode, because the batch writer is opened only by the doall
            // branches of main2.
            appendAnalysisBatchFile();
        }
        catch (Exception ex) {
            // Break out because we can't really recover from this.
            m_splitInfo.setProcessExitCode(-1);

            m_splitInfo.logSplitMsgCritical("TmxSplitAll: Fatal error", ex);
            logger.error("-fixcvt failed!", ex);
            throw new FatalProcessingError(ex);
        }
    }

    /**
     * Like fixcvt without the auto-fix step: merge, then Wordfast TM writing, for one
     * SplitAll.properties file. setMergeSourceFixedOutput is not touched here, so the merger runs
     * with whatever source setting the loaded SplitInfo holds.
     */
    private void mergecvt(String p_splitInfoFname, int p_tmxMergeLevel) {
        try {
            m_splitInfo.myLoad(p_splitInfoFname);
            setCmdLineValues(m_splitInfo);
            m_splitInfo.sendConsoleMsg("Merge + Convert, in progress...");

            if (p_tmxMergeLevel == SplitInfo.TMX_LEVEL_1) {
                m_splitInfo.setTmxMergeLevel1Only();
                m_splitInfo.sendConsoleMsg("\n-m mergecvt-lev1");
                m_splitInfo.logGeneralStartMsg("-m mergecvt-lev1");
                logger.info("-m mergecvt-lev1");

            }
            else if (p_tmxMergeLevel == SplitInfo.TMX_LEVEL_2) {
                m_splitInfo.setTmxMergeLevel2Only();
                m_splitInfo.sendConsoleMsg("\n-m mergecvt-lev2");
                m_splitInfo.logGeneralStartMsg("-m mergecvt-lev2");
                logger.info("-m mergecvt-lev2");
            }
            else {
                m_splitInfo.setTmxMergeLevelAll();
                m_splitInfo.sendConsoleMsg("\n-m mergecvt (Tmx level-1&2)");
                m_splitInfo.logGeneralStartMsg("-m mergecvt");
                logger.info("-m mergecvt");
            }

            TmxMerger merger = new TmxMerger();

            if (merger.process(m_splitInfo)) {
                m_splitInfo.setProcessExitCode(-1);
                m_splitInfo.sendConsoleMsgSeeLogs("\n\nMerge failed!");
            }
            else {
                // TM write to TM
                // Wordfast TMs
                WfWriter tmWriter = new WfWriter();
                if (tmWriter.process(m_splitInfo)) {
                    m_splitInfo.setProcessExitCode(-1);
                    m_splitInfo.sendConsoleMsgSeeLogs("\n\nCreate TM failed!");
                }
            }
            m_splitInfo.save();
            m_splitInfo.logMergeMsg("Done.");
            m_splitInfo.logTmxToTMMsg("Done.");

            m_splitInfo.sendConsoleMsg("Merge + Convert complete.");
            appendAnalysisBatchFile();
        }
        catch (Exception ex) {
            // Break out because we can't really recover from this.
            m_splitInfo.setProcessExitCode(-1);
            m_splitInfo.logSplitMsgCritical("TmxSplitAll: Fatal error", ex);
            logger.error("mergecvt failed!", ex);
            throw new FatalProcessingError(ex);
        }
    }

    /**
     * Handles -m merge for one SplitAll.properties file: reload, reapply options, run TmxMerger,
     * save. No Wordfast TM is written and the batch file is not touched.
     */
    private void mergeTMX(String p_splitInfoFname) {
        try {
            m_splitInfo.myLoad(p_splitInfoFname);
            setCmdLineValues(m_splitInfo);

            m_splitInfo.logGeneralStartMsg("-m merge");
            m_splitInfo.sendConsoleMsg("Merge TMX");

            TmxMerger merger = new TmxMerger();

            if (merger.process(m_splitInfo)) {
                m_splitInfo.setProcessExitCode(-1);
                m_splitInfo.sendConsoleMsgSeeLogs("\n\nMerge failed!");
            }

            m_splitInfo.save();
            m_splitInfo.logMergeMsg("Done.");

            m_splitInfo.sendConsoleMsg("Merge complete.");
        }
        catch (Exception ex) {
            // Break out because we can't really recover from this.
            m_splitInfo.setProcessExitCode(-1);

            m_splitInfo.logMergeMsgCritical("TmxSplitAll: Fatal error", ex);
            logger.error("mergeTMX failed!", ex);

            throw new FatalProcessingError(ex);
        }
    }

    /**
     * Handles -m cvt for one SplitAll.properties file: runs only WfWriter on the loaded state,
     * then saves and appends to the batch file if one is open.
     */
    private void convert(String p_splitInfoFname) {
        try {
            m_splitInfo.myLoad(p_splitInfoFname);
            setCmdLineValues(m_splitInfo);

            m_splitInfo.logGeneralStartMsg("-m cvt");

            logger.info("-m cvt");

            // TM write to TM
            // Wordfast TMs
            WfWriter tmWriter = new WfWriter();
            if (tmWriter.process(m_splitInfo)) {
                m_splitInfo.setProcessExitCode(-1);
                m_splitInfo.sendConsoleMsgSeeLogs("\nCreate TM failed!");
            }

            m_splitInfo.save();
            m_splitInfo.logTmxToTMMsg("Done.");
            m_splitInfo.sendConsoleMsg("Done.");
            appendAnalysisBatchFile();
        }
        catch (Exception ex) {

            // Break out because we can't really recover from this.
            m_splitInfo.setProcessExitCode(-1);

            m_splitInfo.logTmxToTMMsgCritical("TmxSplitAll: Fatal error", ex);
            logger.error("Convert failed!", ex);

            throw new FatalProcessingError(ex);
        }
    }

    /**
     * Full pipeline for one TMX file: a fresh SplitInfo covering all locales, analysis, split,
     * auto-fix, merge from the fixed output, then Wordfast TM writing. Each step depends on the
     * previous one succeeding, and after the split and after the merge also on the SplitInfo not
     * being aborted. The finally block removes helper files and this file's output directory when
     * post clean-up is on, even while an exception is propagating.
     */
    private void doAll(String p_TMXInputFname, int p_tmxMergeLevel) {
        try {
            m_splitInfo = new SplitInfo(new File(p_TMXInputFname));
            setCmdLineValues(m_splitInfo);
            // By default, we are doing ALL locales.
            m_splitInfo.setDoAllLocales();

            logger.info("NextFile: " + p_TMXInputFname);

            // Same level selection as fixcvt and mergecvt: level 1, level 2, or both for any other
            // value.
            if (p_tmxMergeLevel == SplitInfo.TMX_LEVEL_1) {
                m_splitInfo.setTmxMergeLevel1Only();
                m_splitInfo.sendConsoleMsg("\n-m doall-lev1(split + merge-convert level-1)");
                m_splitInfo.logGeneralStartMsg("-m doall-lev1");
                logger.info("-m doall-lev1");

            }
            else if (p_tmxMergeLevel == SplitInfo.TMX_LEVEL_2) {
                m_splitInfo.setTmxMergeLevel2Only();
                m_splitInfo.sendConsoleMsg("\n-m doall-lev2 (split + merge-convert level-2)");
                m_splitInfo.logGeneralStartMsg("-m doall-lev2");
                logger.info("-m doall-lev2");
            }
            else {
                m_splitInfo.setTmxMergeLevelAll();
                m_splitInfo.sendConsoleMsg("\n-m doall");
                m_splitInfo.logGeneralStartMsg("-m doall");
                logger.info("-m doall");
            }

            // When analysis fails nothing else runs, not even save or the batch-file append; only
            // the exit code is set.
            if (!analysis(m_splitInfo)) // Analysis
            {
                if (process()) // Split TMX, returns true if there was a problem.
                {
                    m_splitInfo.setProcessExitCode(-1);
                    m_splitInfo.sendConsoleMsgSeeLogs("\nSplitAll failed!");
                }
                else
                // auto fix
                if (!m_splitInfo.isAborted()) {
                    TmxAutoFix autoFixer = new TmxAutoFix();
                    if (autoFixer.process(m_splitInfo)) {
                        m_splitInfo.setProcessExitCode(-1);
                        m_splitInfo.sendConsoleMsgSeeLogs("\nAutoFix failed!");
                    }
                    else {
                        // This ensures that Merger will use the output
                        // locations from TmxAutoFix.
                        TmxMerger merger = new TmxMerger();
                        m_splitInfo.setMergeSourceFixedOutput(true);

                        if (merger.process(m_splitInfo)) {
                            m_splitInfo.setProcessExitCode(-1);
                            m_splitInfo.sendConsoleMsgSeeLogs("\n\nMerge failed!");
                        }
                        else if (!m_splitInfo.isAborted())
                        // The final step, on success is to write the TMs
                        {
                            // Wordfast TMs
                            WfWriter tmWriter = new WfWriter();
                            if (tmWriter.process(m_splitInfo)) {
                                m_splitInfo.setProcessExitCode(-1);
                                m_splitInfo.sendConsoleMsgSeeLogs("\n\nCreate WF-TM failed!");
                            }
                            else {
                                m_splitInfo.logTmxToTMMsg("Done.");
                                m_splitInfo.sendConsoleMsg("doall complete.");
                            }
                        }
                        // Runs on both merge outcomes; an exception thrown by merge or TM writing
                        // skips it.
                        m_splitInfo.setMergeSourceFixedOutput(false);
                    }
                }
                else {
                    m_splitInfo.setProcessExitCode(-1);
                }

                // append analysis
                m_splitInfo.save();
                // Saved and appended for every file whose analysis succeeded, even when a later
                // step failed, so the batch file gets blocks for whichever locales have a TM
                // output path set.
                appendAnalysisBatchFile();
            }
            else {
                m_splitInfo.setProcessExitCode(-1);
            }
        }
        catch (Exception ex) {
            // Break out because we can't really recover from this.
            m_splitInfo.setProcessExitCode(-1);

            m_splitInfo.logTmxToTMMsgCritical("TmxSplitAll: Fatal error", ex);
            logger.error("doall failed!", ex);
            throw new FatalProcessingError(ex);
        }

        finally {

            // isRemoveOuputDirs mirrors isPostCleanUp through setCmdLineValues, so -p keeps the
            // output directory and helper files.
            if (m_splitInfo.isRemoveOuputDirs()) {
                doallCleanUp(m_splitInfo);
            }
        }
    }

    /**
     * Writes a default configuration for the batch file's tools into the working directory,
     * leaving an existing file untouched. The first nine settings are written commented out with
     * #, the last three active. The writer uses the platform default encoding, and any failure
     * only produces a console message.
     */
    private void writeAnalysisConfig() {
        File out = null;
        PrintWriter writer = null;
        try {
            out = new File(System.getProperty("user.dir") + File.separator
                    + ANALYSIS_CFG_NAME);

            if (!out.exists()) {
                writer = new PrintWriter(new OutputStreamWriter(
                        new BufferedOutputStream(new FileOutputStream(out))));

                writer.println("#breakiterator.strategy.sentence.default=srx");
                writer.println("#breakiterator.strategy.sentence.srx.rules=SDLX_Default.srx");
                writer.println("#segmenter.forceresegmentation=true");
                writer.println("# trados or office ------");
                writer.println("#segmenter.default.simplifier=office");
                writer.println("# overrides anything else, must be false ----");
                writer.println("#segmenter.default.brsegmenter=false");
                writer.println("#segmenter.default.strategy=srx");
                writer.println("#wordcounter.default.strategy=sdlx");
                writer.println("acceptTrackChanges=true");
                writer.println("penalizer.autocorrection=true");
                writer.println(
                        "analyzer.tm.leverage.fuzzylogfile.writewf=true");
            }
        }
        catch (Exception ex) {
            m_splitInfo.sendConsoleMsg("Could not write to " + out, ex);
        }
        finally {
            IOUtils.closeQuietly(writer);
        }

    }

    /**
     * Deletes apConfig.cfg at once but only schedules analyze.bat and tmserver.log for deletion at
     * JVM exit, which leaves analyze.bat in place while a doall loop may still be appending to it.
     * Then removes the current file's output directory.
     */
    private void doallCleanUp(SplitInfo p_splitInfo) {
        File cfg;
        cfg = new File(
                System.getProperty("user.dir") + File.separator + ANALYSIS_CFG_NAME);
        if (cfg.exists()) {
            cfg.delete();
        }

        File bat = new File(System.getProperty("user.dir") + File.separator
                + ANALYSIS_BAT_NAME);
        if (bat.exists()) {
            bat.deleteOnExit();
        }

        File tmserverlog = new File(
                System.getProperty("user.dir") + File.separator + "tmserver.log");
        if (tmserverlog.exists()) {
            tmserverlog.deleteOnExit();
        }

        SplitInfo.deleteDir(new File(p_splitInfo.getCurOutputDirName()));
    }

    /**
     * Prepares the doall helpers: writes apConfig.cfg if absent, then opens analyze.bat only when
     * it does not exist yet, so an existing batch file is left as is and m_batchFileWriter stays
     * null. The first output is cls without a line break; each appended block starts with its own
     * blank lines.
     */
    private void openBatchFileWriter() {
        File out = null;
        try {
            writeAnalysisConfig();

            out = new File(System.getProperty("user.dir") + File.separator
                    + ANALYSIS_BAT_NAME);

            if (!out.exists()) {

                m_batchFileWriter = new PrintWriter(new OutputStreamWriter(
                        new BufferedOutputStream(new FileOutputStream(out, true))));

                m_batchFileWriter.print("cls");
            }
        }
        catch (Exception ex) {
            m_splitInfo.sendConsoleMsg("Could not create " + out, ex);
        }
    }

    /**
     * Closes the writer when openBatchFileWriter created one; otherwise it reports that the
     * existing batch file was kept.
     */
    private void closeBatchFileWriter() {
        if (m_batchFileWriter != null)
            IOUtils.closeQuietly(m_batchFileWriter);
        else
            m_splitInfo.sendConsoleMsg(ANALYSIS_BAT_NAME
                    + " already exists and was not updated.");

    }

    /**
     * Appends one block of batch commands per target locale of the current m_splitInfo, using
     * values read back from its stored keys: the locale list, the declared source to skip, and
     * each locale's TM output path. Nothing is written while no writer is open.
     */
    private void appendAnalysisBatchFile() {
        if (m_batchFileWriter == null) {
            return;
        }
        try {
            // The source locale is excluded from the loop below by a case-insensitive match
            // against this value.
            String declaredSrc = m_splitInfo.getString("TMX.input.declaredSource");

            List<String> locales = Arrays.stream(m_splitInfo.getStringArray("TMX.input.locales")).collect(
                    Collectors.toList());

            m_batchFileWriter.println("\n\nREM @Perl %QA_VALIDATETM_HOME%\\validateTM6.pl\n\n");

            for (String locale : locales) {

                if (locale.equalsIgnoreCase(declaredSrc)) {
                    continue;
                }

                // Example: locale fr with fr.TM.output set to out/tm-fr.txt writes a block with
                // TEST_FILES=fr and TM=out/tm-fr.txt; a blank value skips the locale.
                String TM = m_splitInfo.getString(locale + ".TM.output");

                // Skipped locale will have a blank path string.
                if (StringUtils.isBlank(TM))
                    continue;

                m_batchFileWriter.print("\n@echo .");

                m_batchFileWriter.print("\n\n@echo ");
                m_batchFileWriter.print(new File(TM).getName());
                m_batchFileWriter.print("  [");
                m_batchFileWriter.print(locale);
                m_batchFileWriter.print("] ");
                m_batchFileWriter.println("   ------ ( !!! Set the TEST_FILES path, REPORT_FORMAT and segmentation (default Trados).!!! )");

                m_batchFileWriter.print("@SET TEST_FILES=");
                m_batchFileWriter.println(locale);

                m_batchFileWriter.print("@SET TM=");
                m_batchFileWriter.println(TM);

                m_batchFileWriter.println("@SET REPORT_FORMAT= -e");

                // Each block runs ConvertDoc and then segmentTxml on the locale's test folder with
                // the generated apConfig.cfg, deletes earlier result files, then runs AnalyzeTxml
                // against the TM.
                StringBuffer sb = new StringBuffer(
                        "@call ConvertDoc ").append("-c .\\").append(
                                ANALYSIS_CFG_NAME).append(" %TEST_FILES%");
                m_batchFileWriter.println(sb.toString());

                sb = new StringBuffer("@call segmentTxml ").append(
                        "-c .\\").append(ANALYSIS_CFG_NAME).append(
                                " -s trados -f %TEST_FILES%");
                m_batchFileWriter.println(sb.toString());

                m_batchFileWriter.println("@del .\\%TEST_FILES%\\fuzzy.log");
                m_batchFileWriter.println("@del .\\%TEST_FILES%\\nomatch.log");
                m_batchFileWriter.println("@del .\\%TEST_FILES%\\re-analysis.csv");

                sb = new StringBuffer("@call AnalyzeTxml ");

                // The TM variable is quoted so paths containing spaces stay one argument; fuzzy
                // and no-match logs go into the locale's test folder, and the report output is
                // redirected into re-analysis.csv there.
                sb.append(" -c .\\").append(ANALYSIS_CFG_NAME).append(
                        " -t localtm://").append("\"%TM%\"").append(
                                " -f ").append(".\\%TEST_FILES%\\fuzzy.log").append(
                                        " -n ").append(
                                                ".\\%TEST_FILES%\\nomatch.log").append(
                                                        " -p ").append(
                                                                locale).append(
                                                                        " %TEST_FILES%").append(
                                                                                " %REPORT_FORMAT%").append(" > ").append(
                                                                                        "%TEST_FILES%\\re-analysis.csv");
                m_batchFileWriter.println(sb.toString());

            }
        }
        catch (Exception ex) {
            // A failure here only produces a console message; the file's processing result and
            // exit code are unaffected.
            m_splitInfo.sendConsoleMsg("Could not append analysis batch file.", ex);
        }
    }

    /**
     * Command-line entry point; exits with the code returned by main2.
     *
     * @param argv
     *            options and TMX (or SplitAll.properties) files.
     */
    public static void main(String[] argv) {
        // The value returned by main2, 0 or -1, becomes the process exit status.
        System.exit(main2(argv));
    }

    /**
     * Parses options, collects the input files, runs the chosen mode over each file, writes the
     * optional -g report, and returns 0 on success or -1 when anything failed. Unlike main it does
     * not call System.exit, so the caller gets the code back.
     */
    public static int main2(String[] argv) {

        try {

            // One driver instance carries the parsed options across every input file of the run.
            TmxSplitAll driverSplitAll = new TmxSplitAll();
            int errCode = 0;

            Arguments getopt = new Arguments();

            String mode = null;
            List<String> input = null;
            // Input filter extension; switched to properties for the modes that work from a saved
            // SplitAll.properties file.
            String input_file_ext = "tmx";

            // Printed by printUsage for -h, an unknown option, no arguments at all, a blank mode
            // or an unknown mode.
            getopt.setUsage(new String[] {
                    "Description: Converts TMX to WFTM.", "",
                    "Usage: TmxSplitAll <OPTIONS> <TMXFILE | SplitAll.properties>",
                    "",
                    "Example: TmxSplitAll myTmx.tmx",
                    "Example: TmxSplitAll *.*",
                    "Example: TmxSplitAll [DirName]",
                    "",
                    "Please see README.DOC for more details.",
                    "",
                    "\t" + "-a Analysis only (other options are ignored)",
                    "\t" + "-b Browse/open log upon exit",
                    "\t" + "-d Debug mode (enable debug messages in log)",
                    "\t" + "-e Drop suspiciously encoded Tus to [file]-suspiciousTu.txt",
                    "\t" + "-f TextToTag configuration file",
                    "\t" + "-g Make a \"recognizer\" report",
                    "\t" + "-h Help",
                    "\t" + "-i Drop all <ut> related tags in WF.TXT output (use with -w)",
                    "\t" + "-s Silence general prompts  (must include -o if you want to silently overwrite files)",
                    "\t" + "-l <localeName> specify a single locale to process or type \"all\" (default=all)",
                    "\t" + "-m <MODE> where MODE is one of the mode names below:",
                    "\t" + "-o Overwrite",
                    "\t" + "-p use with the 'doall' commands to preserve SPLITALL-output directories, analyze.bat and apConfig.cfg",
                    "\t" + "-v Verbose logging",
                    "\t" + "-w Create Wordfast TMs",
                    "",
                    "Exit codes:",
                    "\t" + "0 = success (yeilds a usable TM, log may have warnings)",
                    "\t" + "-1 = critical error",
                    "",
                    "Automatic processing commands:",
                    "",
                    "\t" + "-m doall <TMX INPUT>",
                    "\t" + "Creates a WF TM",
                    "\t" + "Process Tmx: <split> + <fix> + <merge> + <cvt>.",
                    "\t" + "Output: at same location as tmx",
                    "",
                    "\t" + "-m doall-lev1 <TMX INPUT>",
                    "\t" + "Splits normally, then processes the TUs that have NO in-line tags.",
                    "\t" + "Process: <split> + <fix> + <merge-level-1> + <cvt>.",
                    "\t" + "Output: at same location as tmx",
                    "",
                    "\t" + "-m doall-lev2 <TMX INPUT>",
                    "\t" + "Splits normally, then processes the TUs that have in-line tags.",
                    "\t" + "Process Tmx: <split> + <fix> + <merge-level-2> + <cvt>.",
                    "\t" + "Output: at same location as tmx",
                    "",
                    "Manual processing commands:",
                    "",
                    "\t" + "-m split <TMX INPUT>",
                    "\t" + "Split mode splits the TMX <FILE> by:",
                    "\t  " + "1) Locale pairs",
                    "\t     " + "( with ambiguous translations separated into new TUs )",
                    "\t  " + "2) TMX Levels (text without tags / text with tags)",
                    "\t  " + "3) TU declared datatypes.",
                    "\t     " + "NOTE!: TUs separated by datatype can still have mixed <TUV> and/or <Sub> datatypes",
                    "\t" + "Output: located under \\ByLevelAndType",
                    "\t" + "Creates SplitAll.properties file as output.",
                    "",
                    "\t" + "-m fix <SplitAll.properties>",
                    "\t" + "Requires SplitAll.properties file as input.",
                    "\t" + "Previously split TMX will be auto-fixed for the chosen locales.",
                    "\t" + "Output: located under \\Fixed",
                    "",
                    "\t" + "-m merge <SplitAll.properties>",
                    "\t" + "Requires SplitAll.properties file as input.",
                    "\t" + "Previously split TMX will be Merged for the chosen locales.",
                    "\t" + "Output: located under \\Merged",
                    "",
                    "\t" + "-m cvt <SplitAll.properties>",
                    "\t" + "Requires SplitAll.properties file as input.",
                    "\t" + "Previously merged TMX will be converted to a Wordfast TM for the chosen locales.",
                    "\t" + "Output: at same location as tmx",
                    "",
                    "\t" + "-m fixcvt <SplitAll.properties>",
                    "\t" + "Requires SplitAll.properties file as input.",
                    "\t" + "Process Tmx: <fix> + <merge> + <cvt>.",
                    "\t" + "Output: at same location as tmx",
                    "",
                    "\t" + "-m mergecvt <SplitAll.properties>",
                    "\t" + "Requires SplitAll.properties file as input.",
                    "\t" + "Process Tmx: <merge> + <cvt>.",
                    "\t" + "Output: at same location as tmx",
                    "",
                    "\t" + "-m mergecvt-lev1 <SplitAll.properties>",
                    "\t" + "Requires SplitAll.properties file as input.",
                    "\t" + "Processes the TUs that have NO in-line tags.",
                    "\t" + "Process Tmx: <merge-level-1> + <cvt>..",
                    "\t" + "Output: at same location as tmx",
                    "",
                    "\t" + "-m mergecvt-lev2 <SplitAll.properties>",
                    "\t" + "Requires SplitAll.properties file as input.",
                    "\t" + "Processes the TUs that have in-line tags.",
                    "\t" + "Process Tmx: <merge-level-2> + <cvt>..",
                    "\t" + "Output: at same location as tmx",
                    "",
                    "\t" + "Configuration files:",
                    "\t" + "SplitAll.properties is created by running a \"split\" or \"doall\" operation.",
                    "\t" + "Subsequent operations require this configuration file as input.",
                    "" });

            driverSplitAll.setCmdLineLocalesToProcess("all"); // default

            System.out.println(SplitInfo.getCopyrightForCmdline());

            mode = "doall"; // default
            // Overwrite is on by default; giving -m without -o turns it off,
            // while -o always turns it on (see "case" below).
            driverSplitAll.enableOverwrite(); // default
            boolean userDeclaredOverwriteParam = false;

            // f, m and l are the options that carry a value, read with getStringParameter in the
            // loop below.
            getopt.parseArgumentTokens(argv, new char[] { 'f', 'm', 'l' });

            // With no arguments at all, the usage is printed and -1 returned before any option is
            // handled.
            if (argv.length < 1) {
                getopt.printUsage();
                errCode = -1;
                return errCode;
            }

            int c;
            // getArguments yields one option character per call and -1 once the options are used
            // up; file names are collected afterwards with getAllFiles.
            while ((c = getopt.getArguments()) != -1) {
                switch (c) {

                case ('a'):
                    driverSplitAll.setAnalysisOnly();
                    break;

                case ('b'):
                    driverSplitAll.setViewLogUponExit();
                    break;

                case ('c'):
                    // accepted but has no effect
                    break;

                // -d turns on three things: the debug flag later passed to initLog4j, the
                // debug.txt listener used by speak and by SplitInfo, and verbose logging.
                case ('d'):
                    driverSplitAll.setDebugMode();
                    driverSplitAll.initOldLog();
                    driverSplitAll.setVerbose();
                    break;

                case ('e'):
                    driverSplitAll.setWriteInvalidTusToSeparateFiles();
                    break;

                case ('f'):
                    // The next token is taken as the configuration file name; it is not checked
                    // here.
                    driverSplitAll.setTextToTagConfig(getopt.getStringParameter());
                    break;

                // Installing the counter is what enables the report written after the mode loop.
                case ('g'):
                    driverSplitAll.setCreationToolsCounter(new CreationToolsCounter());
                    break;

                case ('i'):
                    driverSplitAll.setDropAllUtTagsInWfOutput(true);
                    // Default is false.
                    break;

                case ('l'):
                    // a single locale such as "it" or "jp"
                    driverSplitAll.setCmdLineLocalesToProcess(getopt.getStringParameter());
                    break;

                // Any -m without an earlier -o switches overwrite off, undoing the default set
                // above.
                case ('m'):
                    mode = getopt.getStringParameter();

                    if (!userDeclaredOverwriteParam) {
                        driverSplitAll.disableOverwrite(); // default
                    }

                    // Modes other than split and the doall family read saved SplitAll.properties
                    // files, so for them the input filter changes to that extension.
                    if (mode.equalsIgnoreCase("split")
                            || mode.equalsIgnoreCase("doall")
                            || mode.equalsIgnoreCase("doall-lev1")
                            || mode.equalsIgnoreCase("doall-lev2")) {
                        // file filter will be set to "*.tmx"
                    }
                    else {
                        // file filter will be set to "*.properties"
                        input_file_ext = "properties";
                    }

                    break;

                case ('o'):
                    driverSplitAll.enableOverwrite();
                    userDeclaredOverwriteParam = true;
                    break;

                case ('p'):
                    driverSplitAll.setNoPostCleanUp();
                    break;

                case ('s'):
                    // Without -m, overwrite is already on by default; with -m, -o is needed as
                    // well to overwrite silently.
                    driverSplitAll.setSilent();
                    break;

                case ('v'):
                    driverSplitAll.setVerbose();
                    // falls through: -v also enables Wordfast TM output

                case ('w'):
                    driverSplitAll.setWFTMOutput();
                    break;

                // -h also lands here and prints the usage without the error line, but still
                // returns -1.
                default:
                    if (c != 'h') {
                        System.err.println(
                                "Unrecognized option -" + ((char) c) + ".\n");
                    }
                    getopt.printUsage();
                    errCode = -1;
                    return errCode;
                } // end switch
            } // end while

            // mode starts as doall, so this only triggers when -m supplied a blank value.
            if (org.apache.commons.lang.StringUtils.isBlank(mode)) {
                getopt.printUsage();
                errCode = -1;
                return errCode;

            }

            input = getopt.getAllFiles();

            // Arguments are turned into a list of files with the chosen extension, and this tool's
            // own outputs are then dropped from it.
            input = DirectoryUtils.enumerateFiles(input,
                    new String[] { input_file_ext });

            driverSplitAll.removeOwnTmxOutput(input);

            if (input.isEmpty()) {
                // Reported through the placeholder SplitInfo created by the constructor, since no
                // input file has been read yet.
                driverSplitAll.m_splitInfo.sendConsoleMsg(
                        "\nInput file(s) not found.\n");
                driverSplitAll.speak("Input file(s) not found.");
                errCode = -1;
                return errCode;
            }

            /* log */
            driverSplitAll.initLog4j(driverSplitAll.isDebugMode(),
                    input.size() > 1, (new File(input.get(0))).getName());

            // Logging starts only now, after the inputs are known, because the log file name is
            // built from the batch flag or the first input's name.
            logger.info(SplitInfo.getCopyrightForCmdline());
            logger.info(input.size() > 1 ? "Starting batch" : "Start");

            if ((!driverSplitAll.m_analysisOnly)
                    && (org.apache.commons.lang.StringUtils.isEmpty(mode))) {
                getopt.printUsage();
                errCode = -1;
            }
            /* AUTOMATIC LOOPING CONTROLLERS (MODES) */
            else {
                // analysis mode
                if (driverSplitAll.m_analysisOnly) {
                    driverSplitAll.m_splitInfo.sendConsoleMsg("\n -a Analysis only ");
                    logger.info("-a Analysis only ");

                    // Analysis-only mode bypasses analysis() and the splitting steps; a failed
                    // file sets -1 and the loop moves on to the next file instead of stopping.
                    for (String Fname : input) {

                        logger.info("NextFile: " + Fname);
                        driverSplitAll.m_splitInfo = new SplitInfo(
                                new File(Fname));
                        driverSplitAll.setCmdLineValues(driverSplitAll.m_splitInfo);
                        TmxAnalyzer Analyzer = new TmxAnalyzer();

                        // Analysis failed, it will tell why.
                        if (Analyzer.process(driverSplitAll.m_splitInfo)) {
                            errCode = -1;
                            continue;
                        }
                        // Writes the report to an Analysis.log under the path that getTMXInputPath
                        // returns for this file.
                        driverSplitAll.m_splitInfo.writeAnalyisLogAsText(
                                driverSplitAll.m_splitInfo.getTMXInputPath()
                                        + File.separator + "Analysis.log",
                                true);

                        logger.info(
                                driverSplitAll.m_splitInfo.getAnalysisReportAsText());
                    }

                    // The exit code stored in SplitInfo is consulted only when no file has failed,
                    // and only for the last file's SplitInfo, which replaced the earlier ones.
                    errCode = (errCode == 0)
                            ? driverSplitAll.m_splitInfo.getProcessExitCode()
                            : errCode;
                    if (errCode < 0) {
                        driverSplitAll.m_splitInfo.logSplitMsg("Analysis failed!");
                        logger.error("Analysis failed!");
                    }
                }

                // Any mode other than split and doall works by reading the
                // SplitInfo object from the filesystem.

                // split
                else if (mode.equalsIgnoreCase("split")) {
                    // One try spans the whole loop: a FatalProcessingError or any other Throwable
                    // for one file stops the remaining files, puts the stack trace on the console
                    // and sets -1.
                    try {
                        for (String Fname : input) {

                            driverSplitAll.split(Fname);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        // When nothing failed so far, the exit code comes from whichever SplitInfo
                        // m_splitInfo holds now, that is, the one for the last file reached.
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("fix")) {
                    try {
                        for (String Fname : input) {

                            // autoFixTMX reloads each properties file into the same SplitInfo
                            // object instead of creating a new one.
                            driverSplitAll.autoFixTMX(Fname);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("merge")) {
                    try {
                        for (String Fname : input) {

                            // Merge
                            driverSplitAll.mergeTMX(Fname);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("cvt")) {
                    try {
                        for (String Fname : input) {

                            // Convert
                            driverSplitAll.convert(Fname);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("fixcvt")) {
                    // This mode passes TMX_LEVEL_ALL; main2 has no level-1 or level-2 fixcvt mode.
                    try {
                        for (String Fname : input) {

                            // FIX + MERGE + CONVERT-to-TM
                            driverSplitAll.fixcvt(Fname, SplitInfo.TMX_LEVEL_ALL);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("mergecvt")) {
                    try {
                        for (String Fname : input) {

                            // MERGE + CONVERT-to-TM
                            driverSplitAll.mergecvt(Fname, SplitInfo.TMX_LEVEL_ALL);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("mergecvt-lev1")) {
                    // The three mergecvt modes differ only in the level constant passed to
                    // mergecvt.
                    try {
                        for (String Fname : input) {

                            // MERGE + CONVERT-to-TM
                            driverSplitAll.mergecvt(Fname, SplitInfo.TMX_LEVEL_1);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("mergecvt-lev2")) {
                    try {
                        for (String Fname : input) {

                            // MERGE + CONVERT-to-TM
                            driverSplitAll.mergecvt(Fname, SplitInfo.TMX_LEVEL_2);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("doall")) {

                    // The batch writer is opened once before the loop so the blocks for all files
                    // go into one analyze.bat, and closed in finally even after an error.
                    try {
                        driverSplitAll.openBatchFileWriter();
                        for (String Fname : input) {

                            // Split + Fix + Merge + CONVERT-to-TM
                            driverSplitAll.doAll(Fname, SplitInfo.TMX_LEVEL_ALL);

                            driverSplitAll.speak(
                                    "\n\n*****************************************************************************************\n*****************************************************************************************\n\n");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        driverSplitAll.closeBatchFileWriter();
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("doall-lev1")) {
                    try {
                        // Same batch-writer handling as doall; only the level constant passed to
                        // doAll differs.
                        driverSplitAll.openBatchFileWriter();
                        for (String Fname : input) {

                            // Split + Fix + Merge + CONVERT-to-TM
                            driverSplitAll.doAll(Fname, SplitInfo.TMX_LEVEL_1);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        driverSplitAll.closeBatchFileWriter();
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }

                else if (mode.equalsIgnoreCase("doall-lev2")) {
                    try {
                        driverSplitAll.openBatchFileWriter();
                        for (String Fname : input) {

                            // Split + Fix + Merge + CONVERT-to-TM
                            driverSplitAll.doAll(Fname, SplitInfo.TMX_LEVEL_2);

                            driverSplitAll.speak(
                                    "******************************\n******************************");
                        }
                    }
                    catch (Throwable e) {
                        driverSplitAll.m_splitInfo.sendConsoleMsg(
                                ExceptionUtils.getStackTrace(e));
                        errCode = -1;
                    }
                    finally {
                        driverSplitAll.closeBatchFileWriter();
                        errCode = (errCode == 0
                                ? driverSplitAll.m_splitInfo.getProcessExitCode()
                                : errCode);
                    }
                }
                else {
                    // Reached for a mode name that matches none of the branches above; the log
                    // file has already been created at this point.
                    getopt.printUsage();
                    errCode = -1;
                }
            }

            // The report is written whenever -g was given, even after failures or an unknown mode,
            // and replaces any earlier report because the stream is opened without append.
            if (driverSplitAll.getCreationToolsCounter() != null) {
                File out = null;
                try {
                    out = new File(System.getProperty("user.dir")
                            + File.separator + ANALYSIS_CREATIONTOOLS_REPORT);
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                            new BufferedOutputStream(new FileOutputStream(
                                    out, false))));
                    driverSplitAll.getCreationToolsCounter().writeCreationToolsReport(
                            pw);
                    pw.close();
                }
                catch (Exception ex) {
                    driverSplitAll.m_splitInfo.sendConsoleMsg(
                            "Could not create " + out, ex);
                    logger.error("Could not create " + out, ex);
                }
            }

            // Failure is reported once for the whole run, worded as a batch failure when more than
            // one input file was found.
            if (errCode < 0) {
                driverSplitAll.m_splitInfo.sendConsoleMsg(input.size() > 1
                        ? "\nBatch FAILED!\n\n"
                        : "\nFAILED!\n\n");
                logger.error(input.size() > 1
                        ? "\nBatch FAILED!\n\n"
                        : "\nFAILED!\n\n");
            }
            else {
                logger.info(input.size() > 1 ? "Ending batch" : "End");
            }

            if (driverSplitAll.isViewLogUponExit()) {
                // m_logPath is the absolute path set by initLog4j, wrapped in quotes inside a file
                // URL.
                String str = "\"file://" + driverSplitAll.m_logPath + "\"";
                BrowserLauncher.openURL(str, true);
            }

            return errCode;

        }

        catch (Throwable ex) {
            // Any Throwable escaping the code above, for example from option parsing or log setup,
            // ends the run with -1 and a stack trace on stderr.
            logger.error("Batch FAILED!");
            System.err.println("TmxSplitAll: Fatal error");
            System.err.println(ExceptionUtils.getStackTrace(ex));
            return -1;
        }

    }

}
