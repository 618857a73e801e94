package org.brarimex.tm3.cleaner;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.codec.HtmlCodec;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.codeset.Transcoder;
import org.brarimex.foundation3.core.utils.Text;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.analyzer.AnalyzerComponent;
import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.analyzer.AnalyzerNotificationCallback;
import org.brarimex.tm3.analyzer.InitializeException;
import org.brarimex.tm3.analyzer.XliffParagraphHolder;
import org.brarimex.tm3.api.DatatypeUtils;
import org.brarimex.tm3.api.TmException;

/**
 * Run a maxlen check analysis on paragraphs of an XLIFF document.
 */
public class MaxlenCheckAnalyzerComponent implements AnalyzerComponent {
    /**
     * String/ID used to reference the maxlencheck component in configuration.
     */

    public static final String COMPONENTID = "maxlencheck";
    private static transient String EOL = System.getProperty("line.separator");
    /**
     * Configuration key for the IANA encoding used by the <em>db-bytes</em>
     * maxlen check when the document does not define its own target encoding.
     */
    public static final String CONFIG_CLEANUP_TARGETENCODING = "cleaner.files.targetencoding";
    /**
     * Configuration key for the maxlen check. Valid values are
     * <ul>
     * <li/><em>db-bytes</em> check against number of DB bytes needed to store a
     * text in the target encoding.
     * <li/><em>html-chars</em> check against number of printable and visible
     * HTML characters.
     * </ul>
     */
    public static final String CONFIG_CLEANUP_MAXLENCHECK = "cleaner.files.maxlencheck";
    public static final String CONFIG_CLEANUP_MAXLENCHECK_HTML_CHARS = "html-chars";
    public static final String CONFIG_CLEANUP_MAXLENCHECK_DB_BYTES = "db-bytes";
    private AnalyzerNotificationCallback listener;
    private String currentDocument = null;
    private int currentParagraphCount = 0;
    private int totalParagraphCount = 0;
    private String targetEncodingIana = "UTF-8";
    private String targetEncoding = "UTF8";
    private String maxlenCheck = CONFIG_CLEANUP_MAXLENCHECK_HTML_CHARS;

    /**
     * Collect important configuration variables that are to be used throughout
     * the duration of the session.
     */
    public void initialize(AnalyzerConfiguration configuration, AnalyzerNotificationCallback callback)
            throws InitializeException {

        listener = callback;
        Configuration config = configuration.getConfiguration();

        // pick out maxlen check variables
        maxlenCheck = config.getString(CONFIG_CLEANUP_MAXLENCHECK, maxlenCheck);

        if (StringUtils.isNotEmpty(maxlenCheck)) {
            // Only db-bytes and html-chars are accepted. Any other non-empty value fails
            // initialization.
            if (!CONFIG_CLEANUP_MAXLENCHECK_DB_BYTES.equals(maxlenCheck)
                    && !CONFIG_CLEANUP_MAXLENCHECK_HTML_CHARS.equals(maxlenCheck)) {
                throw new InitializeException("invalid value for " + CONFIG_CLEANUP_MAXLENCHECK
                        + ", allowed values are " + CONFIG_CLEANUP_MAXLENCHECK_DB_BYTES + ", "
                        + CONFIG_CLEANUP_MAXLENCHECK_HTML_CHARS);
            }

            // The configured encoding is read and mapped only in db-bytes mode. In html-chars mode
            // targetEncoding keeps its default.
            if (CONFIG_CLEANUP_MAXLENCHECK_DB_BYTES.equals(maxlenCheck)) {
                targetEncodingIana = config.getString(CONFIG_CLEANUP_TARGETENCODING, targetEncodingIana);
                targetEncoding = CodesetMapper.getJavaEncoding(targetEncodingIana);
                // A null result means CodesetMapper knows no Java name for the IANA value.
                if (targetEncoding == null) {
                    throw new InitializeException("invalid IANA encoding " + CONFIG_CLEANUP_TARGETENCODING + "="
                            + targetEncodingIana);
                }
            }
        }
    }

    public void endSession() {
    }

    /**
     * Resets only the per-document counter. totalParagraphCount stays as last set through
     * setTotalParagraphCount.
     */
    public void beginDocument(AnalysisDocument document) {
        currentDocument = document.getName();
        currentParagraphCount = 0;
    }

    public void endDocument(AnalysisDocument document) {
    }

    /**
     * Perform actual all analysis work.
     */
    @Override
    public AnalyzerComponentInfo process(XliffParagraphHolder paragraphHolder) throws TmException {
        // Counting and progress come before the mode check, so progress still advances when checks
        // are disabled.
        currentParagraphCount++;
        speak("");

        if (StringUtils.isEmpty(maxlenCheck)) {
            return null;
        }

        XliffParagraph paragraph = paragraphHolder.getParagraph();

        String datatype = DatatypeUtils.getDatatype(paragraph);
        int maxlen = paragraph.getMaxlen();

        // A maxlen of zero or less means no limit, and the paragraph is not checked.
        if (maxlen > 0) {
            runMaxlenCheck(paragraph, maxlen, datatype);
        }

        // Always returns null. An overlong target is reported only by the exception from
        // runMaxlenCheck, which propagates out of process.
        return null;
    }

    /**
     * Perform a maxlen check on the currently translated paragraph text.
     * <p/>
     * If the paragraph exceeds the maxlen boundaries an exception will be
     * thrown explaining by how much the text is too long and some other useful
     * information like paragraph Unit ID.
     *
     * @param paragraph to check.
     */
    private void runMaxlenCheck(XliffParagraph paragraph, int maxlen, String datatype) {
        // this method gets the translated paragraph from the TXLF file.
        // that is, the <target> in a <trans-unit>
        String targetParagraph = XliffUtils.getTranslatedParagraphText(paragraph.getDocument(), paragraph);

        if (CONFIG_CLEANUP_MAXLENCHECK_DB_BYTES.equals(maxlenCheck)) {
            // The document's own target encoding, when present, overrides the configured one.
            String encoding = getEffectiveEncoding(paragraph);
            int tooLongBy = targetTextTooLong(targetParagraph, maxlen, encoding);
            // tooLongBy is encodedLength - maxlen. For example, 12 encoded bytes against maxlen 10
            // give 2, and the paragraph fails.
            if (tooLongBy > 0) {
                throw new RuntimeException(currentDocument + ": paragraph " + paragraph.getId() + " is " + tooLongBy
                        + " bytes too long in encoding " + encoding + " (maxlen=" + maxlen + ")." + EOL
                        + "Target=`" + StringUtils.abbreviate(targetParagraph, 100) + "'");
            }
        }

        else {
            if (CONFIG_CLEANUP_MAXLENCHECK_HTML_CHARS.equals(maxlenCheck)) {
                int tooLongBy = targetHtmlTooLong(targetParagraph, datatype, maxlen);
                if (tooLongBy > 0) {
                    throw new RuntimeException(currentDocument + ": paragraph " + paragraph.getId() + " is "
                            + tooLongBy + " characters too long." + EOL + "Target=`"
                            + StringUtils.abbreviate(targetParagraph, 100) + "'");
                }
            }
        }
    }

    /**
     * Check whether the given targetText, when converted into the given
     * encoding, would be too long for the database column.
     *
     * @return number of bytes the text exceeds the maxlen by
     */
    private int targetTextTooLong(String targetText, int maxlen, String targetEncoding) {
        // transcode into target encoding
        int encodedLength = Transcoder.transcode(targetText, targetEncoding).length;

        // Zero or negative means the text fits.
        return (encodedLength - maxlen);
    }

    private int targetHtmlTooLong(String targetHtml, String datatype, int maxlen) {
        // interpret html
        String targetText = interpretHtml(targetHtml, datatype);
        // Counts UTF-16 chars, so a character outside the BMP counts as 2.
        int characterCount = targetText.length();

        return (characterCount - maxlen);
    }

    private String interpretHtml(String targetHtml, String datatype) {
        String target;
        HtmlCodec codec = new HtmlCodec();

        target = targetHtml;
        {
            // If the markup arrives entity-escaped, it is unescaped once so the tag removal below
            // also strips those tags.
            if (targetHtml.indexOf("&lt;") >= 0 && targetHtml.indexOf("gt;") >= 0
                    || targetHtml.indexOf("&amp;amp;") >= 0 || targetHtml.indexOf("&amp;#") >= 0) {
                // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
                target = (targetHtml.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
                        .replaceAll("&amp;", "&"));
            }
        }

        // Remove every <...> tag
        target = target.replaceAll("<[^>]+>", "");

        // Each remaining entity counts as one character, so "&amp;" has length 1.
        target = codec.decode(target);

        // Normalize whitespace
        target = Text.normalizeWhiteSpaces(target).trim();

        return target;

    }

    /**
     * Get the encoding used to measure the byte length of the paragraph text:
     * the target encoding of the paragraph's document if set, otherwise the
     * configured target encoding.
     *
     * @return Java encoding
     */
    private String getEffectiveEncoding(XliffParagraph paragraph) {
        String filterEncodingIana = paragraph.getDocument().getTargetEncoding();

        // A blank header encoding falls back to the configured target encoding.
        if (StringUtils.isNotBlank(filterEncodingIana)) {
            String filterEncoding = CodesetMapper.getJavaEncoding(filterEncodingIana);
            if (filterEncoding == null) {
                // An unknown header encoding fails the paragraph rather than falling back.
                throw new RuntimeException("Invalid IANA encoding `" + filterEncodingIana + "' found in TXLF header.");
            }
            return filterEncoding;
        }

        return targetEncoding;
    }

    private void speak(String message) {
        if (listener == null) {
            return;
        }

        int percentage = 0;
        // Integer division. For example, paragraph 25 of 200 reports 12 percent.
        if (totalParagraphCount > 0) { // protect against div.by.zero
            percentage = ((currentParagraphCount * 100) / totalParagraphCount);
        }
        listener.handleProgress(currentDocument, -1, -1, percentage, message);
    }

    /**
     * Set the total paragraph count used to compute progress percentages.
     *
     * @param count total number of paragraphs in the current document
     */
    public void setTotalParagraphCount(int count) {
        totalParagraphCount = count;
    }

    /**
     * @see AnalyzerComponent#getComponentId
     */
    public String getComponentId() {
        return COMPONENTID;
    }
}
