/*
 * Merges, per target locale, the TMX files that SplitInfo lists for that locale into one
 * merged.tmx in a "Merge" folder, then copies the result next to the original TMX input under a
 * "-fixed" name. process drives the work: for each locale it opens one writer and streams every
 * input file through a dom4j SAXReader. The reader's handlers write the header (first file only)
 * and each tu straight to that writer, and afterwards process closes and copies the output. The
 * handlers share the writer, the current header, the version and the first-file flag with process
 * through fields. main and main2 wrap process as a command-line tool that reads a properties file.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class merges the TMX files listed for each target locale into one
 * output file, then copies that file next to the original TMX input.<br>
 */
public class TmxMerger {
    static Logger logger = LoggerFactory.getLogger(TmxMerger.class);
    /**
     * Set by process and read by every helper, so the private helpers and the copy logic only work
     * once process has started.
     */
    SplitInfo m_splitInfo = null;

    public static final String OUTPUT_SUBDIR = "Merge";
    public static final String OUTPUT_FNAME_TMX_MERGED = "merged.tmx";
    public static final String SUFFIX_TMX_FIXED = "-fixed.tmx";
    /**
     * Counts tu elements across all files and locales; it is never reset.
     */
    private int m_toalEntryCount = 0;
    /**
     * Reset before each input file is parsed, so it holds the count for the file being read.
     */
    private int m_entryCount = 0; // entries for a single file
    /**
     * Taken from the version attribute of the current file's root tmx element before its header
     * handler runs, then written into the merged root element.
     */
    private String m_version = "";
    /**
     * Replaced by each parsed file's header; writeEntry uses the latest one to choose the language
     * attribute form.
     */
    private TmxHeader m_tmxHeader = null;

    private File m_outputFile = null;
    /**
     * Null whenever no merge output is open; startFile only opens a writer while it is null, and
     * closeOutput sets it back.
     */
    private PrintWriter m_writer = null;

    /**
     * True until the first header of the current locale's merge has been written; process resets
     * it per locale and also uses it to decide when to open the output.
     */
    private boolean isFirstFileOfCurMerge = true;

    /**
     * Returns the directory of the current merge output file.
     * 
     * @return String
     */
    public String getCurOutputDirectory() {
        // m_outputFile is only set once process reaches the first file of a locale, so this is
        // meaningful only after that.
        return m_outputFile.getParent();
    }

    /**
     * Places the merge output two directory levels above the input file: for
     * "/w/split/fr/part1.tmx" the parent is "/w/split/fr" and its parent is "/w/split", giving
     * "/w/split/Merge/merged.tmx".
     */
    private String makeMergedOutputNameFromInputName(String p_fromFname) {
        File f = new File(p_fromFname);
        File root = new File(f.getParent());
        return root.getParent() + File.separator + TmxMerger.OUTPUT_SUBDIR + File.separator
                + TmxMerger.OUTPUT_FNAME_TMX_MERGED;
    }

    private String makeTmxOutputName(String p_trgLocale) {
        // With more than two locale entries the locale goes into the name to keep the outputs
        // apart: input "/data/foo.tmx" with locale "fr-FR" gives "/data/foo_fr-FR-fixed.tmx";
        // otherwise the result is "/data/foo-fixed.tmx".
        String suffix = (m_splitInfo.getLocales().size() > 2) ? "_" + p_trgLocale + TmxMerger.SUFFIX_TMX_FIXED
                : TmxMerger.SUFFIX_TMX_FIXED;
        String path = FilenameUtils.getFullPath(m_splitInfo.getTMXInputFile());
        String baseName = FilenameUtils.getBaseName(m_splitInfo.getTMXInputFile());
        return path + baseName + suffix;
    }

    /**
     * copyTheMergedTmxToRoot()
     * 
     * @return boolean false=means success
     */
    private boolean copyTheMergedTmxToRoot(String filename) {
        boolean result = false;

        File dest = new File(filename);
        // Copies when overwrite was requested, when the destination is missing, or when the user
        // confirms at the prompt (default yes); if the user declines, nothing is copied and false
        // (success) is still returned.
        if (m_splitInfo.isOverwrite() || !dest.exists() ||
                (dest.exists()
                        && m_splitInfo.cmdPromptYesNo("Overwrite the fixed TMX", true))) {
            try {
                FileUtils.copyFile(m_outputFile, new File(filename));
            } catch (IOException e) {
                m_splitInfo.logMergeMsgCritical("Unable to copy the merged TMX to output", e);
                logger.error("Unable to copy the merged TMX to output", e);
                // Only a failed copy sets the failure flag.
                result = true;
            }
        }

        return result;
    }

    /**
     * Open a output file.
     */
    private void startFile(String p_toFname) {
        // open the output file

        if (m_writer == null) {
            try {
                // Parent folders are created only for a new file; an existing file is truncated by
                // the FileOutputStream.
                m_outputFile = new File(p_toFname);
                if (!m_outputFile.exists()) {
                    new File(m_outputFile.getParent()).mkdirs();
                }
                m_writer = new PrintWriter(new OutputStreamWriter(
                        new BufferedOutputStream(new FileOutputStream(p_toFname)), "UTF8"));
            } catch (Exception ex) {
                m_splitInfo.logMergeMsgCritical("TmxMerger cannot open the output file " + p_toFname,
                        ex);
                logger.error("TmxMerger cannot open the output file " + p_toFname, ex);
                // This unchecked error is thrown outside process's per-file try block, so it
                // leaves process and reaches main2's Throwable handler.
                throw new FatalProcessingError(ex);
            }
        } else {
            // A second open while one is active only logs; the current writer stays in use.
            m_splitInfo.logMergeMsgCritical("Output file is already opened.", null);
            logger.error("Output file is already opened.");
        }
    }

    public void closeOutput() {
        // Does nothing when no output is open, so a second call adds no extra closing tags.
        if (m_writer != null) {
            m_writer.println("</body>");
            m_writer.println("</tmx>");
            m_writer.close();
            m_writer = null;
        }
    }

    /**
     * Write the TMX file's heading.
     */
    public void writeHeader() {
        // Requires an open writer and a parsed header; process calls it only from the header
        // handler for the first file of each locale, so later files' headers are read but not
        // written.
        m_writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        m_writer.println(m_tmxHeader.getTmxDeclaration());
        m_writer.println("<tmx version=\"" + m_version + "\">");
        m_writer.println(m_tmxHeader.getHeaderXml());

        m_writer.println("<body>");
    }

    /**
     * Writes the element out to the output document.
     * 
     * @param p_element
     *            Element
     */
    public void writeEntry(Element p_element) {
        Tu tu = new Tu(p_element);
        // Each tu is serialized with the header of the file it came from, because m_tmxHeader is
        // replaced as each file's header is parsed.
        m_writer.println(tu.getXml(m_tmxHeader.usesXmlLang()));
    }

    /**
     * process()
     * 
     * @param p_splitInfo
     *            SplitInfo
     * @return boolean false = success
     */
    public boolean process(SplitInfo p_splitInfo) {
        // true marks failure; the first failing locale stops the whole run because both loops test
        // !result.
        boolean result = false;

        m_splitInfo = p_splitInfo;
        ArrayList<String> mergeSet = null;

        HashSet<String> locales = null;
        p_splitInfo.sendConsoleMsg(
                "Merge TMX (" + (p_splitInfo.isMergeSourceFixedOputput() ? "MergeSource=\\Fixed)"
                        : "MergeSource=\\byLevelAndType)"));
        p_splitInfo.logMergeMsg("\nMerge ===================================================== ");
        logger.debug("Merging TMX ("
                + (p_splitInfo.isMergeSourceFixedOputput() ? "MergeSource=\\Fixed)"
                        : "MergeSource=\\byLevelAndType)"));
        // Uses either all target locales from the configuration or the ones the user types at the
        // prompt.
        if (p_splitInfo.isDoAllLocales()) {
            locales = p_splitInfo.getTargetLocales();
        } else {
            locales = p_splitInfo.cmdPromptGetTargetLocales();
        }
        // An empty locale set counts as failure.
        if (locales.size() <= 0) {
            p_splitInfo.sendConsoleMsg("No target locales were specified...");
            p_splitInfo.logMergeMsgCritical("No target locales were specified...", null);
            logger.error("No target locales were specified...");
            result = true;
        } else {

            Iterator<String> itLocales = locales.iterator();
            while (itLocales.hasNext() && !result) {
                // Each locale starts a new merge, so the output is opened and the header written
                // again.
                isFirstFileOfCurMerge = true;
                String localeId = itLocales.next();
                p_splitInfo.sendConsoleMsg("   " + localeId);
                p_splitInfo.logMergeMsg("\n" + localeId);
                logger.debug(localeId);
                mergeSet = p_splitInfo.getFilesForMerge(localeId);
                // A locale with no files is a failure and ends processing of any later locales.
                if (mergeSet.size() == 0) {
                    result = true;
                    p_splitInfo.sendConsoleMsg(
                            "WARNING!! there are no files to merge " + "for this locale (check the config file).");
                    p_splitInfo.logMergeMsgCritical(
                            "WARNING!! there are no files to merge "
                                    + "for this locale (check the config file).",
                            null);
                    logger.error("There are no files to merge " + "for this locale (check the config file).");
                } else {

                    Iterator<String> itFilePart = mergeSet.iterator();
                    while (itFilePart.hasNext() && !result) {
                        String nextFile = itFilePart.next();

                        if (isFirstFileOfCurMerge) {
                            // see if the folder/file already exists
                            m_outputFile = new File(makeMergedOutputNameFromInputName(nextFile));
                            p_splitInfo.setMergedTMXPath(localeId, m_outputFile.getPath());
                            String msg = "Output already exists : " + m_outputFile + "\nOverwrite previous merge?";

                            if (!p_splitInfo.isOverwrite() && m_outputFile.exists()) {
                                if (!p_splitInfo.cmdPromptYesNo(msg, false)) {
                                    p_splitInfo.logMergeMsg(msg + " = NO");
                                    logger.debug(msg + " = NO");
                                    // Leaving here opens no writer, so closeOutput does nothing;
                                    // result stays false, so the copy still runs from the existing
                                    // merged file.
                                    break; // abort before we start it all
                                } else {
                                    p_splitInfo.logMergeMsg(msg + " = YES");
                                    logger.debug(msg + " = YES");
                                }
                            } else {
                                // Reached both when overwrite was requested and when the output
                                // does not yet exist, so this log text covers both cases.
                                p_splitInfo.logMergeMsg(msg + " = -o OVERWITE requested");
                                logger.debug(msg + " = -o OVERWITE requested");
                            }
                            // Outside the try below, so an open failure escapes process instead of
                            // setting result.
                            startFile(m_outputFile.getPath());
                        }
                        try {
                            m_entryCount = 0;

                            MyErrorHandler myErrHandler = new MyErrorHandler();
                            SAXReader reader = new SAXReader();
                            reader.setErrorHandler(myErrHandler);
                            // A Xerces parser with validation on; the DTD comes through
                            // TmxDtdResolver, and problems reported to myErrHandler are read from
                            // its log after parsing.
                            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
                            reader.setEntityResolver(new TmxDtdResolver());
                            reader.setValidation(true);
                            p_splitInfo.logMergeMsg("\tMerging document `" + nextFile + "'");
                            logger.debug("\tMerging document `" + nextFile + "'");

                            // The root's onStart fires before the header ends, so m_version is set
                            // before the header handler uses it.
                            reader.addHandler("/tmx", new ElementHandler() {
                                public void onStart(ElementPath path) {
                                    Element element = path.getCurrent();
                                    m_version = element.attributeValue("version");
                                }

                                public void onEnd(ElementPath path) {
                                }
                            });
                            reader.addHandler("/tmx/header", new ElementHandler() {
                                public void onStart(ElementPath path) {
                                }

                                public void onEnd(ElementPath path) {
                                    Element element = path.getCurrent();
                                    // The header is rebuilt for every file, but only the first
                                    // file of a merge writes it.
                                    m_tmxHeader = new TmxHeader(element);
                                    m_tmxHeader.setTmxVersion(m_version);
                                    if (isFirstFileOfCurMerge) {
                                        writeHeader();
                                        isFirstFileOfCurMerge = false;
                                    }
                                    // Detaching each handled element keeps the parsed tree from
                                    // growing, so large files stream in bounded memory.
                                    element.detach();
                                    element = null;
                                }
                            });
                            reader.addHandler("/tmx/body/tu", new ElementHandler() {
                                public void onStart(ElementPath path) {
                                    // Counted on start; the tu is written on end, when its full
                                    // subtree is available.
                                    m_entryCount++;
                                    m_toalEntryCount++;
                                }

                                public void onEnd(ElementPath path) {
                                    Element element = path.getCurrent();

                                    writeEntry(element);

                                    // clean up don't need it anymore to conserve memory
                                    element.detach();
                                    element = null;
                                }
                            });

                            // parse the file
                            reader.read(new File(nextFile));
                            // The handler's log is passed to the merge log even when blank; only a
                            // non-blank log goes to the logger.
                            p_splitInfo.logMergeMsgCritical(myErrHandler.getLog(), null);
                            if (!StringUtils.isBlank(myErrHandler.getLog())) {
                                logger.error(myErrHandler.getLog());
                            }
                        } catch (Throwable e) {
                            p_splitInfo.logMergeMsgCritical("\nMerge: Failed.", e);
                            logger.error("Merge Failed.", e);

                            result = true;
                        }
                    }
                }
                // Runs even after a failure, so partial output still gets its closing tags.
                closeOutput();

                // The copy runs only when the merge succeeded; result then holds the copy outcome.
                if (!result) {
                    // A failed copy sets result, which also stops later locales.
                    result = copyTheMergedTmxToRoot(makeTmxOutputName(localeId));
                }
                // returns true if it failed
                if (result) {
                    // Only reached when result is true; it logs the path of the merge output left
                    // behind.
                    StringBuffer sb = new StringBuffer(result ? "\tPartially created:" : "\tCreated: ");
                    sb.append(m_outputFile);
                    m_splitInfo.logMergeMsgCritical(sb.toString(), null);
                    logger.error(sb.toString());
                }
            }
            if (result) {
                // The console gets a single "Failed" line; the details are in the merge log.
                p_splitInfo.sendConsoleMsg("Failed");
            }
        }
        return result;
    }

    // =================================== static/command line utilities
    // ===========================================
    public static void main(String[] argv) {
        // The process exit status is main2's error code, 0 or -1.
        System.exit(main2(argv));
    }


    /**
     * The property file is read from args[0]. errCode becomes -1 on a usage error, a failed merge
     * or a thrown Throwable.
     */
    public static int main2(String[] args) {

        TmxMerger merger = new TmxMerger();
        int errCode = 0;

        // Exactly one argument, the properties file, is accepted.
        if (args.length != 1) {
            System.out.println(
                    "Usage: TmxMerger <PROP FILE> \n\n" + "\tMerge mode requires a SplitInfo.properties file as input.\n" +
                            "\tWhile assembling the TMX files, the specified repair tools are applied.\n\n" +
                            "\tConfiguration files:\n" +
                            "\tAs a the result of running a split, splitAll.properties is created.\n" +
                            "\tSubsequent merge operations require that configuration file as input.");
            errCode = -1;
        } else {
            SplitInfo splitInfo = new SplitInfo();
            try {
                // Loads the configuration saved by an earlier split run; a load failure lands in
                // the Throwable handler.
                splitInfo.myLoad(args[0]);
                if (merger.process(splitInfo)) {
                    errCode = -1;
                }
                // The log is offered after process returns, whether it succeeded or failed.
                if (splitInfo.cmdPromptYesNo("\nShow log?", false)) {
                    splitInfo.sendConsoleMsg(splitInfo.getMergeReportAsText());
                }
            } catch (Throwable e) {
                splitInfo.sendConsoleMsg("\nMerge failed! ", e);

                // Failures of this prompt are swallowed so the error code is still returned.
                try {
                    if (splitInfo.cmdPromptYesNo("\nShow log?", false)) {
                        splitInfo.sendConsoleMsg(splitInfo.getMergeReportAsText());
                    }
                } catch (Exception e2) {
                }
                errCode = -1;
            } finally {
                // Printed whenever exactly one argument was given, whether the merge worked or
                // not.
                splitInfo.sendConsoleMsg("Done.");
            }
        }

        return errCode;
    }
}
