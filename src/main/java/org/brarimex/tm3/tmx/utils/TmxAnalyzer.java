/*
 * Validates a TMX file with a streaming SAX reader and gathers counts of TUs, TUVs and per-locale
 * statistics, then prints or stores a summary. The standalone path runs main2 and then
 * process(String). The split path runs process(SplitInfo), which cleans the input copy, calls
 * process(String) on the work file and builds a stored report. Handlers registered on the reader
 * fill the instance counters as the header and each TU close, and detach those elements so the
 * tree stays small. The header and counters live on the instance, so isAnalysisOkForSplitAll and
 * the getters mean something only after a successful process call; both process methods return
 * true on failure.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.utils.preprocessor.TmxSyntaxFixer;
import org.brarimex.tm3.xml.utils.XmlPreDefinedEntityFixer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * An instance keeps the results of its last run. process(String) resets the scalar counters and
 * the locale set but not the per-locale tables; each table entry is set back to 0 when its locale
 * is first seen in a run.
 */
public class TmxAnalyzer {
    static Logger logger = LoggerFactory.getLogger(TmxAnalyzer.class);

    private int m_tuCount = 0;
    private int m_tuvCount = 0;
    private int m_localeCount = 0;
    /**
     * Counts, per TUV lang, the extra TUVs that repeat a locale already used inside the same TU.
     */
    private Hashtable<String, Integer> m_ambiguousTranslationsCnt = new Hashtable<String, Integer>();
    /**
     * Counts, per locale, the TUVs whose seg has no inner XML at all.
     */
    private Hashtable<String, Integer> m_emptyTuvCnt = new Hashtable<String, Integer>();
    /**
     * TUVs whose enclosing TU has no inline tags; the next table holds those whose TU has tags.
     */
    private Hashtable<String, Integer> m_levelOneTuvCount = new Hashtable<String, Integer>();
    private Hashtable<String, Integer> m_levelTwoTuvCount = new Hashtable<String, Integer>();
    /**
     * Keyed by the TU srclang attribute rather than by TUV lang; used to pick a source when the
     * header declares none.
     */
    private Hashtable<String, Integer> m_sourceLangCandidateCount = new Hashtable<String, Integer>();
    /**
     * Report text for the split path. It is only appended to and never cleared, so repeated
     * process(SplitInfo) calls on one instance accumulate reports.
     */
    StringBuffer sbSplitAllReport = new StringBuffer();
    /**
     * Non-null only during a split run. It routes log output to the SplitInfo and suppresses the
     * console summary in process(String).
     */
    private SplitInfo m_splitInfo = null;
    /**
     * Suppresses both the console summary and the error messages printed by process(String).
     */
    private boolean beSilent = false;

    private HashSet<String> m_locales = new HashSet<String>();
    private TmxHeader m_tmx;
    /**
     * Read when the root element opens, then copied into the header once the header closes.
     */
    private String m_tmxVersion = "";

    public static void main(String[] argv) {
        System.exit(main2(argv));
    }

    /**
     * Returns -1 for help, an unknown option, a wrong file count, a missing file or any Throwable.
     * Returns 1 when the analysis fails and 0 otherwise; main hands this value to System.exit.
     */
    public static int main2(String[] argv) {
        TmxAnalyzer analyzer = new TmxAnalyzer();
        Arguments getopt = new Arguments();
        String fileName;
        int c;

        int errCode = 0;

        try {

            getopt.setUsage(new String[] { "Usage: TmxAnalyzer file.tmx", "",
                    "Analyzes a TMX file for syntactical correctness.",
                    "Prints out the number of TUs, TUVs and list of locales.", "", "Options:",
                    "\t-h: show this help.", "" });

            getopt.parseArgumentTokens(argv, new char[] { 'c' });

            while ((c = getopt.getArguments()) != -1) {
                switch (c) {
                case 'h':
                    getopt.printUsage();
                    return -1;
                // A 'c' option is accepted and skipped without any effect on the run.
                case 'c':
                    continue;
                default:
                    if (c != 'h') {
                        System.err.println("Unrecognized option -" + (char) c + ".\n");
                    }
                    getopt.printUsage();
                    return -1;
                }
            }

            // Exactly one non-option argument is required; zero or several end the run with usage
            // text.
            List<String> fileNames = getopt.getAllFiles();

            if (fileNames.size() == 0) {
                System.err.println("No filename specified.\n");
                getopt.printUsage();
                return -1;
            }

            if (fileNames.size() > 1) {
                System.err.println("More than one filename specified.\n");
                getopt.printUsage();
                return -1;
            }

            fileName = fileNames.get(0);

            if (!new File(fileName).exists()) {
                System.err.println("File `" + fileName + "' does not exist.\n");
                getopt.printUsage();
                return -1;
            }

            // process returns true on failure, which maps to exit code 1.
            if (analyzer.process(fileName)) {
                errCode = 1;
            }
        } catch (Throwable ex) {
            // Any error in option handling or analysis ends with -1 and prints nothing further.
            return -1;
        }

        return errCode;
    }

    public void setSilent(boolean p_silientFlag) {
        beSilent = p_silientFlag;
    }

    /**
     * Needs a prior successful process call, because it reads m_tmx. When the header declares no
     * source, it picks the srclang with the highest candidate count and writes it into the header.
     * The comparison is strict, so a count of 0 never wins, and ties keep whichever key the
     * Hashtable iterator returned first. Example: en-US=5 and de-DE=2 gives en-US; if every count
     * is 0, the source becomes "" and the method returns false.
     */
    public boolean isAnalysisOkForSplitAll() {
        String topCandidate;
        int topCnt = 0;
        if (StringUtils.isBlank(m_tmx.getSourceLang())) {
            topCandidate = "";
            Set<String> keys = m_sourceLangCandidateCount.keySet();
            Iterator<String> iter = keys.iterator();
            String locale;
            while (iter.hasNext()) {
                locale = iter.next();
                if (m_sourceLangCandidateCount.get(locale).intValue() > topCnt) {
                    topCnt = m_sourceLangCandidateCount.get(locale).intValue();
                    topCandidate = locale;
                }
            }

            m_tmx.setSourceLang(topCandidate);
            logger.warn(
                    "Source locale is not declared in the header. Defaulting to the most often declared Tu-srcLang: "
                            + topCandidate);

            // A blank value here means no candidate existed, which is the only false result.
            if (!StringUtils.isBlank(m_tmx.getSourceLang())) {
                return true;
            }

            log("\nSource locale is not declared.");
            logger.error("Source locale is not declared.");

            return false;
        }

        return true;
    }

    public String getDeclaredSource() {
        return m_tmx.getSourceLang();
    }

    public HashSet<String> getLocales() {
        return m_locales;
    }

    // Output method for display on stdout or reporting to SplitInfo object.
    // /////////////////////////////////////////////////////////////////////
    public void log(String p_message) {
        // The same message goes either to the console or into the SplitInfo analysis log, never to
        // both.
        if (m_splitInfo == null) {
            System.out.println(p_message);
        } else {
            m_splitInfo.logAnalysisMsg(p_message);
        }
    }

    public void pauseLog(String p_message) {
        if (m_splitInfo == null) {
            // The carriage return without a newline redraws the current console line, for
            // progress-style output.
            System.out.print("\r" + p_message);
        } else {
            m_splitInfo.logAnalysisMsg(p_message);
        }
    }

    // Per-locale TUV counters //
    // /////////////////////////////////////////////////////////////////////
    private void initDupLocaleTuCnt(String p_locale) {
        // Called when a locale first appears in a run, so later increments find a key and add one.
        m_ambiguousTranslationsCnt.put(p_locale, new Integer(0));
    }

    /**
     * Called for the second and later TUVs of one locale within a TU. Example: a TU with TUVs en,
     * en, en makes two calls, so en goes from 0 to 2.
     */
    private void incrementDupLocaleTuCnt(String p_locale) {
        Integer cnt = null;

        cnt = m_ambiguousTranslationsCnt.get(p_locale);
        // An absent key is stored as 0 instead of 1; keys created through the init method never
        // take this branch.
        if (cnt == null) {
            m_ambiguousTranslationsCnt.put(p_locale, new Integer(0));
        } else {
            cnt = (Integer) (cnt.intValue() + 1);
            m_ambiguousTranslationsCnt.put(p_locale, cnt);
        }
    }

    private void initEmptyTuvCnt(String p_locale) {
        m_emptyTuvCnt.put(p_locale, new Integer(0));
    }

    /**
     * Follows the same pattern as the ambiguous-translation counter: an absent key is stored as 0,
     * and a present key gains one.
     */
    private void incrementEmptyTuvCnt(String p_locale) {
        Integer cnt = null;

        cnt = m_emptyTuvCnt.get(p_locale);
        if (cnt == null) {
            m_emptyTuvCnt.put(p_locale, new Integer(0));
        } else {
            cnt = (Integer) (cnt.intValue() + 1);
            m_emptyTuvCnt.put(p_locale, cnt);
        }
    }

    private void initLevelOneTuvCount(String p_locale) {
        m_levelOneTuvCount.put(p_locale, new Integer(0));
    }

    /**
     * Same counting pattern; called for each TUV whose TU holds no inline tags.
     */
    private void incrementLevelOneTuvCount(String p_locale) {
        Integer cnt = null;

        cnt = m_levelOneTuvCount.get(p_locale);
        if (cnt == null) {
            m_levelOneTuvCount.put(p_locale, new Integer(0));
        } else {
            cnt = (Integer) (cnt.intValue() + 1);
            m_levelOneTuvCount.put(p_locale, cnt);
        }
    }

    private void initLevelTwoTuvCount(String p_locale) {
        m_levelTwoTuvCount.put(p_locale, new Integer(0));
    }

    /**
     * Same counting pattern; called for each TUV whose TU holds inline tags.
     */
    private void incrementLevelTwoTuvCount(String p_locale) {
        Integer cnt = null;

        cnt = m_levelTwoTuvCount.get(p_locale);
        if (cnt == null) {
            m_levelTwoTuvCount.put(p_locale, new Integer(0));
        } else {
            cnt = (Integer) (cnt.intValue() + 1);
            m_levelTwoTuvCount.put(p_locale, cnt);
        }
    }

    private void initSourceLangCandidateCount(String p_locale) {
        m_sourceLangCandidateCount.put(p_locale, new Integer(0));
    }

    /**
     * The key is a srclang value that may never have gone through the init method, which is keyed
     * by TUV lang. In that case the first call stores 0 and only later calls add one. Example:
     * srclang fr seen in three TUVs, but never as a TUV lang, ends at 2.
     */
    private void incrementSourceLangCandidateCount(String p_locale) {
        Integer cnt = null;

        cnt = m_sourceLangCandidateCount.get(p_locale);
        if (cnt == null) {
            m_sourceLangCandidateCount.put(p_locale, new Integer(0));
        } else {
            cnt = (Integer) (cnt.intValue() + 1);
            m_sourceLangCandidateCount.put(p_locale, cnt);
        }
    }

    // Public Processing method for SplitAll ////////////////////////////////
    // The actual file passed to process() method is the prepared input file copy at
    // tmxWorkFile. //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean process(SplitInfo p_splitInfo) {
        // Returns true on failure. The steps run in order: entity cleanup, then TMX syntax fixes
        // on the work file, then analysis of that work file. m_splitInfo is set first so that
        // process(String) skips the console summary and sends its messages to SplitInfo.
        XmlPreDefinedEntityFixer preDefinedEntityFixer = null;
        TmxSyntaxFixer tmxSyntaxFixer = null;

        // set working vars
        m_splitInfo = p_splitInfo;
        m_splitInfo.sendConsoleMsg("\nPreping input...");

        preDefinedEntityFixer = new XmlPreDefinedEntityFixer(p_splitInfo);
        // A true result from clean() ends the run as a failure before any analysis.
        if (preDefinedEntityFixer.clean()) {
            return true;
        }

        // now call TmxSyntaxFixer to do TMX syntax fixes
        tmxSyntaxFixer = new TmxSyntaxFixer();
        tmxSyntaxFixer.process(p_splitInfo);

        m_splitInfo.sendConsoleMsg("Analyzing input...");

        // On failure, the exit code is set to -1 and the error is counted under the fixed key
        // AnalysisError against the original input file.
        if (process(p_splitInfo.getTMXInputWorkFile())) {
            p_splitInfo.setProcessExitCode(-1);
            if (p_splitInfo.getCreateCreationToolsCounter() != null) {
                p_splitInfo.getCreateCreationToolsCounter().countInstance("AnalysisError", p_splitInfo.getTMXInputFile());
            }
            return true;
        }

        // collect counts of analysis in sbSplitAllReport
        startSplitAllReport();
        // The report was built while m_splitInfo was still set, so its File line names the work
        // file; the logger gets the same text.
        logger.info(sbSplitAllReport.toString());
        // Clearing m_splitInfo makes the next log call print to the console instead of the
        // SplitInfo.
        m_splitInfo = null;

        // print the final report
        log(sbSplitAllReport.toString());

        if (p_splitInfo.getCreateCreationToolsCounter() != null) {
            p_splitInfo.getCreateCreationToolsCounter().countInstance(m_tmx.getCreationTool(),
                    p_splitInfo.getTMXInputFile());
        }

        // Inverted so that true still means failure, for example when no source locale can be
        // found.
        return !isAnalysisOkForSplitAll();
    }

    // Public Processing method for standalone console version ////////////////////
    // ////////////////////////////////
    public boolean process(String p_url) {
        // Initialize members.
        m_tuCount = 0;
        // m_tmx is set to null so the check after reading can tell whether a header element was
        // seen in this run.
        m_tuvCount = 0;
        m_localeCount = 0;
        m_locales = new HashSet<String>();
        m_tmxVersion = "";
        m_tmx = null;

        // Only the catch block writes this flag, so it ends true exactly when parsing or the
        // checks threw.
        final BooleanHolder result = new BooleanHolder(false);

        SAXReader reader = new SAXReader();

        try {
            // Use the Xerces parser.
            reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");

            // Resolve the TMX DTD.
            reader.setEntityResolver(new TmxDtdResolver());

            // Turn on validation.
            reader.setValidation(true);

            try {
                // Xerces dynamic validation checks only documents that declare a grammar. If the
                // parser rejects the feature, the validation set above stays in force.
                reader.setFeature("http://apache.org/xml/features/validation/dynamic", true);
            } catch (org.xml.sax.SAXException e) {
                // ignore this
            }

            // The root opens before the header closes, so the version is already known when the
            // header handler builds TmxHeader.
            reader.addHandler("/tmx", new ElementHandler() {
                public void onStart(ElementPath p_path) {
                    Element element = p_path.getCurrent();

                    m_tmxVersion = element.attributeValue("version");
                }

                public void onEnd(ElementPath p_path) {
                    // nothing for onEnd since all done in onStart().
                }
            });

            reader.addHandler("/tmx/header", new ElementHandler() {
                public void onStart(ElementPath p_path) {
                }

                public void onEnd(ElementPath p_path) {
                    // onEnd fires once the header is complete, so all its attributes and children
                    // are available to TmxHeader; detaching it keeps it out of the document tree.
                    Element element = p_path.getCurrent();

                    // Get rid of <header> tag.
                    element.detach();
                    // Build the header from the <header> element.
                    m_tmx = new TmxHeader(element);
                    m_tmx.setTmxVersion(m_tmxVersion);
                }
            });

            reader.addHandler("/tmx/body/tu", new ElementHandler() {
                public void onStart(ElementPath p_path) {
                    m_tuCount++;

                    if (m_tuCount % 1000 == 0) {
                    }
                }

                public void onEnd(ElementPath p_path) {
                    Element element = p_path.getCurrent();
                    // All tuv children are counted, including repeats of a locale and TUVs whose
                    // seg is empty.
                    List<Element> tuvs = element.elements("tuv");

                    m_tuvCount += tuvs.size();

                    HashSet<String> tu_locales = new HashSet<String>();

                    // Add all locales, counting duplicates and empty TUVs.
                    int max = tuvs.size();

                    // tu_locales is fresh for every TU, so a repeated locale is counted only
                    // within one TU, not across the file.
                    for (int i = 0; i < max; i++) {
                        Element tuv = tuvs.get(i);
                        String locale = tuv.attributeValue("lang");

                        // if lang for srcLang="*all*" processing, use first tuv.lang for source
                        if (m_tmx.getSourceLang().equalsIgnoreCase("*all*") && StringUtils.isNotBlank(locale)) {
                            if (m_splitInfo != null) {
                                logger.warn("NextFile: srcLang=" + m_tmx.getSourceLang()
                                        + ", SplitAll will choose the first tuv lang to be srcLang: " + locale);
                            }
                            m_tmx.setSourceLang(locale);
                        }

                        // Resetting a locale to 0 when it first appears also clears values left by
                        // an earlier run on the same instance.
                        if (!m_locales.contains(locale)) {
                            initDupLocaleTuCnt(locale);
                            initEmptyTuvCnt(locale);
                            initLevelOneTuvCount(locale);
                            initLevelTwoTuvCount(locale);

                            initSourceLangCandidateCount(locale);
                        }

                        if (tu_locales.contains(locale)) {
                            incrementDupLocaleTuCnt(locale);
                        }

                        tu_locales.add(locale);

                        m_locales.add(locale);

                        // analyze tuv
                        Element segment = tuv.element("seg");
                        // The inner XML is used, so markup counts as content: a seg holding only
                        // an inline tag is not counted as empty.
                        String text = XmlUtils.getInnerXml(segment);

                        if (text.length() == 0) {
                            incrementEmptyTuvCnt(locale);
                        }

                        // count TUVs with and without tags
                        if (!Util.containsTags(element)) {
                            // The tag test runs on the whole TU element, so all TUVs of one TU
                            // land in the same bucket.
                            incrementLevelOneTuvCount(locale);
                        } else {
                            incrementLevelTwoTuvCount(locale);
                        }

                        // get tu-srclang value to use for source analysis of *ALL* processing
                        String srcLang = element.attributeValue("srclang");
                        // srclang is read from the TU inside the TUV loop, so a TU with three TUVs
                        // adds three to its srclang's count.
                        if (StringUtils.isNotBlank(srcLang)) {
                            incrementSourceLangCandidateCount(srcLang);
                        }

                    }

                    // Now, get rid of everything to avoid memory problems.
                    element.detach();
                    // Detaching each finished TU keeps memory flat, so files with many TUs can be
                    // analysed.
                    element = null;
                }
            });

            // Now we are ready to read in the document.
            Document document = reader.read(new File(p_url));

            // Make sure that the root element of the document is TMX.
            if (!"tmx".equals(document.getRootElement().getName()) || m_tmx == null) {
                // A file whose root is not tmx never fires the /tmx/header handler, so m_tmx stays
                // null. Either case becomes a failure through the catch below.
                throw new Exception(p_url + " is not a TMX file.");
            }

            // Make locale count available
            m_localeCount = m_locales.size();

            // The console summary appears only in standalone mode and only when silent mode is
            // off.
            if ((m_splitInfo == null) && !beSilent) {
                StringBuffer sb = new StringBuffer();

                // Header
                sb.append("\n  Analysis Summary: ");
                sb.append(new Date());

                sb.append("\n              File: ");
                sb.append(m_splitInfo != null ? m_splitInfo.getTMXInputFile() : p_url);

                sb.append("\n     Creation tool: ");
                sb.append(m_tmx.getCreationTool());

                sb.append("\n Creation tool ver: ");
                sb.append(m_tmx.getCreationToolVersion());

                sb.append("\n      Segment type: ");
                sb.append(m_tmx.getSegtype());

                sb.append("\nOriginal TM format: ");
                sb.append(m_tmx.getOriginalFormat());

                sb.append("\n   Declared Source: ");
                sb.append(m_tmx.getSourceLang());

                sb.append("\n  Default datatype: ");
                sb.append(m_tmx.getDatatype());

                sb.append("\n       Creation id: ");
                sb.append(m_tmx.getCreationId());

                sb.append("\n         Total TUs: ");
                sb.append(Integer.toString(m_tuCount));

                sb.append("\n        Total TUVs: ");
                sb.append(Integer.toString(m_tuvCount));

                sb.append("\n      TUV/TU ratio: ");
                // With no TUs this is 0.0/0.0, which prints NaN. Example: 10 TUVs over 4 TUs
                // prints 2.5.
                sb.append(Double.toString((double) m_tuvCount / (double) m_tuCount));

                sb.append("\n     Total Locales: ");
                sb.append(Integer.toString(m_localeCount));

                // Show every locale in the file.
                ArrayList<String> locales = getSortedLocales(m_locales);
                int max = locales.size();

                for (int i = 0; i < max; i++) {
                    String locale = locales.get(i);

                    sb.append("\n             ");
                    sb.append(locale);
                    sb.append(": AmbiguousTrans=");
                    // Every locale in m_locales had all four counters set when it was first seen,
                    // so these lookups always find a value.
                    sb.append(m_ambiguousTranslationsCnt.get(locale));
                    sb.append("  EmptyTuv=");
                    sb.append(m_emptyTuvCnt.get(locale));
                    sb.append("  TuvWithoutTags=");
                    sb.append(m_levelOneTuvCount.get(locale));
                    sb.append("  TuvWithTags=");
                    sb.append(m_levelTwoTuvCount.get(locale));
                }

                log(sb.toString());

            }
        } catch (Exception ex) {
            if (!beSilent) {
                // Prints the exception message, or the full stack trace when the exception has no
                // message.
                log(ex.getMessage() != null ? ex.getMessage() : ExceptionUtils.getStackTrace(ex));
                log("\n\nAnalysis failed!");
                // Only the split path also records the exception in the logger.
                if (m_splitInfo != null) {
                    logger.error("Analysis failed!", ex);
                }
            }

            result.setBoolean(true);
        }

        return result.getBoolean();
    }

    /**
     * Copies the set and sorts it in natural String order, which is case-sensitive. Example:
     * {fr-FR, de-DE, en-US} gives de-DE, en-US, fr-FR, and uppercase letters sort before
     * lowercase.
     */
    public static ArrayList<String> getSortedLocales(Set<String> locales) {
        ArrayList<String> result = new ArrayList<String>(locales);

        Collections.sort(result);

        return result;
    }

    /**
     * Mirrors the console summary of process(String) but appends to sbSplitAllReport. It is called
     * only from process(SplitInfo) while m_splitInfo is still set, so the File line shows the work
     * file.
     */
    private void startSplitAllReport() {
        // Header
        sbSplitAllReport.append("\n  Analysis Summary: ");
        sbSplitAllReport.append(new Date());

        sbSplitAllReport.append("\n              File: ");
        sbSplitAllReport.append(m_splitInfo != null ? m_splitInfo.getTMXInputWorkFile() : "p_url");

        sbSplitAllReport.append("\n     Creation tool: ");
        sbSplitAllReport.append(m_tmx.getCreationTool());

        sbSplitAllReport.append("\n Creation tool ver: ");
        sbSplitAllReport.append(m_tmx.getCreationToolVersion());

        sbSplitAllReport.append("\n      Segment type: ");
        sbSplitAllReport.append(m_tmx.getSegtype());

        sbSplitAllReport.append("\nOriginal TM format: ");
        sbSplitAllReport.append(m_tmx.getOriginalFormat());

        sbSplitAllReport.append("\n   Declared Source: ");
        sbSplitAllReport.append(m_tmx.getSourceLang());

        sbSplitAllReport.append("\n  Default datatype: ");
        sbSplitAllReport.append(m_tmx.getDatatype());

        sbSplitAllReport.append("\n       Creation id: ");
        sbSplitAllReport.append(m_tmx.getCreationId());

        sbSplitAllReport.append("\n         Total TUs: ");
        sbSplitAllReport.append(Integer.toString(m_tuCount));

        sbSplitAllReport.append("\n        Total TUVs: ");
        sbSplitAllReport.append(Integer.toString(m_tuvCount));

        sbSplitAllReport.append("\n      TUV/TU ratio: ");
        sbSplitAllReport.append(Double.toString((double) m_tuvCount / (double) m_tuCount));

        sbSplitAllReport.append("\n     Total Locales: ");
        sbSplitAllReport.append(Integer.toString(m_localeCount));

        // Show every locale in the file.
        ArrayList<String> locales = getSortedLocales(m_locales);
        int max = locales.size();

        for (int i = 0; i < max; i++) {
            String locale = locales.get(i);

            sbSplitAllReport.append("\n             ");
            sbSplitAllReport.append(locale);
            sbSplitAllReport.append(": AmbiguousTrans=");
            sbSplitAllReport.append(m_ambiguousTranslationsCnt.get(locale));
            sbSplitAllReport.append("  EmptyTuv=");
            sbSplitAllReport.append(m_emptyTuvCnt.get(locale));
            sbSplitAllReport.append("  TuvWithoutTags=");
            sbSplitAllReport.append(m_levelOneTuvCount.get(locale));
            sbSplitAllReport.append("  TuvWithTags=");
            sbSplitAllReport.append(m_levelTwoTuvCount.get(locale));
        }

    }

    /**
     * A mutable flag held in a final local in process(String); only the catch block writes it, and
     * true means failure.
     */
    private static class BooleanHolder {
        boolean b;

        public BooleanHolder(boolean p_b) {
            b = p_b;
        }

        public boolean getBoolean() {
            return b;
        }

        public void setBoolean(boolean p_b) {
            b = p_b;
        }
    }
}
