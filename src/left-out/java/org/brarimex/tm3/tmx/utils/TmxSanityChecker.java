/*
 * Checks a TMX file for segment text that looks decoded with the wrong encoding, streaming it
 * through a validating SAX reader. Element handlers record the tmx version and turn the header
 * into a TmxHeader. They also count and inspect each tu as its end tag is read, detaching it
 * afterwards. Findings go through log, which prints to the console or, once process(SplitInfo) has
 * set one, to the SplitInfo; a summary with the error counters is logged at the end. main2 wraps
 * this as a command line tool whose exit code is 1 when process reports failure.
 */
package org.brarimex.tm3.tmx.utils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmxSanityChecker {

    static Logger logger = LoggerFactory.getLogger(TmxSanityChecker.class);

    /**
     * Position of the tu being read, 1 for the first; reset by process(String) and used in
     * messages.
     */
    private int m_tuCount = 0;
    /**
     * These counters are not reset by process(String), so they add up across calls on one
     * instance.
     */
    private int m_incorrectEncodingCount = 0;
    private int m_incorrectLanguageCount = 0;
    /**
     * When non-null, log and pauseLog write to it instead of the console.
     */
    private SplitInfo m_splitInfo = null;
    private TmxHeader m_tmx;
    /**
     * Set at the tmx start tag, which the parser reports before the header ends, so it is ready
     * when the header handler reads it.
     */
    private String m_tmxVersion = "";

    public static void main(String argv[]) {
        // Exit status is 0, 1 when the check failed, or -1 for usage errors and unexpected
        // exceptions.
        System.exit(main2(argv));
    }

    public static int main2(String argv[]) {
        TmxSanityChecker analyzer = new TmxSanityChecker();

        Arguments getopt = new Arguments();
        int errCode = 0;
        try {
            getopt.setUsage(new String[] {
                    "Usage: TmxSanityChecker file.tmx", "",
                    "Checks a TMX file for semantic correctness.",
                    "Prints out TUs that have encoding errors or wrong language.",
                    "", "Options:", "\t-h: show this help.", "" });
            getopt.parseArgumentTokens(argv, new char[] { 'c' });

            int c;

            for (;;) {
                // A return of -1 ends option parsing, -c is accepted and skipped, and -h or any
                // other option prints usage and returns -1.
                switch (c = getopt.getArguments()) {
                case -1:
                    break;

                case 'c':
                    continue;

                case 'h':
                default:
                    if (c != 'h') {
                        System.err.println("Unrecognized option -" + (char) c + ".\n");
                    }
                    getopt.printUsage();
                    return -1;
                }

                // Reached only from case -1, leaving the loop.
                break;
            }
            List<String> fileNames = getopt.getAllFiles();
            // Exactly one existing file is required; anything else prints usage and returns -1.
            if (fileNames.size() == 0) {
                System.err.println("No filename specified.\n");
                getopt.printUsage();
                return -1;
            }
            else if (fileNames.size() > 1) {
                System.err.println("More than one filename specified.\n");
                getopt.printUsage();
                return -1;
            }
            else {
                String fileName = fileNames.get(0);
                File file = new File(fileName);
                if (!file.exists()) {
                    System.err.println("File `" + fileName + "' does not exist.\n");
                    getopt.printUsage();
                    return -1;
                }
            }

            // process returns true only when reading threw, so a file with suspicious TUs alone
            // still exits with 0.
            if (analyzer.process(fileNames.get(0))) {
                errCode = 1;
            }
            return errCode;
        }
        catch (Throwable ex) {
            // Any throwable, including one from argument parsing, becomes exit code -1 without a
            // message.
            return -1;
        }
    }

    public void log(String p_message) {
        if (m_splitInfo == null) {
            System.out.println(p_message);
        }
        else {
            m_splitInfo.logAnalysisMsg(p_message);
        }
    }

    public void pauseLog(String p_message) {
        if (m_splitInfo == null) {
            // The leading carriage return and missing newline let successive progress messages
            // overwrite one console line.
            System.out.print("\r" + p_message);
        }
        else {
            m_splitInfo.logAnalysisMsg(p_message);
        }
    }

    private void logSuspiciousEncoding(int tuCount, String id, String text) {
        StringBuffer message = new StringBuffer();
        message.append("Suspicious encoding in TU ").append(tuCount);
        // The id part is left out when the tu has no tuid or a blank one.
        if (StringUtils.isNotBlank(id)) {
            message.append(" (id ").append(id).append(")");
        }
        message.append(": ").append(text);
        log(message.toString());
    }

    private void logSuspiciousLanguage(int tuCount, String id, Locale locale, String text) {
        StringBuffer message = new StringBuffer();
        message.append("Suspicious language in TU ").append(tuCount);
        if (StringUtils.isNotBlank(id)) {
            message.append(" (id ").append(id).append(")");
        }
        message.append(", expected ").append(locale).append(": ").append(text);
        log(message.toString());
    }

    /**
     * Guesses whether text was decoded with the wrong encoding from the share of chars in the
     * Basic Latin and Latin-1 Supplement blocks. Counting is per char, so each half of a surrogate
     * pair counts as one other character.
     */
    private boolean isInvalidUtf8InUnicode(String text) {
        try {
            if (text == null) {
                return false;
            }
            int garbageCnt = 0;
            int latinCnt = 0;
            int otherCnt = 0;
            int textLen = text.length();
            for (int i = 0, max = textLen; i < max; i++) {
                char ch = text.charAt(i);
                // No-break spaces (160) are skipped and taken out of the length, so they neither
                // help nor hurt the percentages.
                if (text.codePointAt(i) == 160) {
                    // allow nbsp
                    textLen--;
                }
                else if (Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.BASIC_LATIN)) {
                    latinCnt++;
                }
                else if (Character.UnicodeBlock.of(ch).equals(Character.UnicodeBlock.LATIN_1_SUPPLEMENT)) {
                    garbageCnt++;
                }
                else {
                    otherCnt++;
                }
            }

            // Empty text, or text of only no-break spaces, gives 0/0 = NaN; every comparison below
            // is then false, so the text is not flagged.
            double pctGarbage = ((double) garbageCnt / (double) textLen) * 100;
            double pctLatin = ((double) latinCnt / (double) textLen) * 100;
            // short strings (<= 6 characters) that are at least 50% latin are
            // accepted
            boolean latinEdgeCase = (pctLatin >= 50 && textLen <= 6);
            // Example: 10 chars with 5 Basic Latin, 3 Latin-1 Supplement and 2 others give 50%
            // latin, below 70% and too long for the short-string rule, plus 30% garbage, above
            // 10%, so the text is flagged. With 7 of 10 Basic Latin it passes at once.
            if (pctLatin >= 70 || latinEdgeCase) {
                return false;
            }
            // a significant share of Latin-1 supplement characters suggests
            // text decoded with the wrong encoding
            if (pctGarbage > 10) {
                return true;
            }
        }
        catch (Exception ex) {
            // detection failed: flag the text as suspicious
            StringBuffer codepoints = new StringBuffer();
            // Reached, for example, when UnicodeBlock.of returns null for a char outside every
            // block and equals is then called on it; the code points are logged at debug level.
            for (int i = 0; i < text.length(); i++) {
                codepoints.append(text.codePointAt(i) + ",");
            }
            logger.debug(
                    "isInvalidUtf8InUnicode() failed detection on the following code point(s) " + codepoints
                            + " : will go ahead and flag as suspicious.",
                    ex);
            return true;
        }

        // Text mostly outside both Latin blocks, such as other scripts, ends here and is not
        // flagged.
        return false;
    }

    private boolean hasWrongEncoding(Locale locale, String text) {
        // Check for mis-decoded text
        if (isInvalidUtf8InUnicode(text)) {
            // Only this line increments the counter, which feeds the summary.
            m_incorrectEncodingCount++;
            return true;
        }

        return false;
    }

    private boolean hasWrongLanguage(Locale locale, String text) {
        // Nothing at this time.
        return false;
    }

    public boolean process(SplitInfo p_splitInfo) {
        boolean result = false;
        // Set before logging so the banner and all later messages go to the SplitInfo.
        m_splitInfo = p_splitInfo;

        log("\nSanity Check ================================================== ");

        result = process(p_splitInfo.getTMXInputWorkFile());

        return result;
    }

    public boolean process(String p_url) {
        // Per-file state is reset so a version or header from a previous file does not remain.
        m_tuCount = 0;
        m_tmxVersion = "";
        m_tmx = null;
        boolean result = false;

        try {

            try {

                SAXReader reader = new SAXReader();
                // Validation is turned on, and DTD lookups go to TmxDtdResolver.
                reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
                reader.setEntityResolver(new TmxDtdResolver());
                reader.setValidation(true);

                reader.addHandler("/tmx", new ElementHandler() {
                    @Override
                    public void onStart(ElementPath path) {
                        Element element = path.getCurrent();
                        m_tmxVersion = element.attributeValue("version");
                    }

                    @Override
                    public void onEnd(ElementPath path) {
                    }
                });

                reader.addHandler("/tmx/header", new ElementHandler() {
                    @Override
                    public void onStart(ElementPath path) {
                    }

                    @Override
                    public void onEnd(ElementPath path) {
                        // Header
                        Element element = path.getCurrent();
                        // Detached so the header does not stay in the document being built;
                        // TmxHeader gets it along with the version captured at the tmx start tag.
                        element.detach();
                        m_tmx = new TmxHeader(element);
                        m_tmx.setTmxVersion(m_tmxVersion);
                    }
                });

                reader.addHandler("/tmx/body/tu", new ElementHandler() {
                    @Override
                    public void onStart(ElementPath path) {
                        // Counted at the start tag so the number is set before onEnd inspects the
                        // tu.
                        m_tuCount++;
                    }

                    @Override
                    public void onEnd(ElementPath path) {
                        Element element = path.getCurrent();

                        List<Element> tuvs = element.elements("tuv");
                        for (int i = 0, max = tuvs.size(); i < max; i++) {
                            Element tuv = tuvs.get(i);

                            String localeStr = tuv.attributeValue("lang");
                            Locale locale = Locale.makeLocale(localeStr);

                            Element segment = tuv.element("seg");
                            String text = segment.getText();

                            // Only the first suspicious tuv of a tu is reported; the break skips
                            // the rest.
                            if (hasWrongEncoding(locale, text)) {
                                logSuspiciousEncoding(m_tuCount, element.attributeValue("tuid"), text);
                                break;
                            }
                            else if (hasWrongLanguage(locale, text)) {
                                logSuspiciousLanguage(m_tuCount, element.attributeValue("tuid"), locale, text);
                                break;
                            }
                        }

                        // Detaching each finished tu keeps the in-memory tree small while the file
                        // streams through.
                        element.detach();
                    }
                });

                reader.read(new File(p_url));
                StringBuffer sb = new StringBuffer();
                sb.append("\n     Sanity Check Summary: ");
                sb.append(new java.util.Date());
                sb.append("\n              File: ");
                sb.append(p_url);
                sb.append("\n     Encoding errors: ");
                sb.append(m_incorrectEncodingCount);
                sb.append("\n     Language errors: ");
                sb.append(m_incorrectLanguageCount);
                // With a SplitInfo the summary is written there, then again to the console once
                // m_splitInfo is cleared; without one it is printed once.
                if (m_splitInfo != null) {
                    log(sb.toString());
                }

                m_splitInfo = null;
                log(sb.toString());
            }
            catch (Exception ex) {
                // Logs the exception message, or the stack trace when there is none; on this path
                // m_splitInfo is not cleared.
                log((ex.getMessage() != null) ? ex.getMessage() : ExceptionUtils.getStackTrace(ex));
                log("\n\nSanity check failed!");
                // true means the check itself failed, not that suspicious text was found.
                result = true;
            }
            return result;
        }
        finally {
        }
    }
}
