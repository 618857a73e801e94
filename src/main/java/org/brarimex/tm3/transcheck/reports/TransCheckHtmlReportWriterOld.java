/*
 * Renders translation-check results as one self-contained HTML page, with embedded CSS and
 * JavaScript, writing straight to a file as it goes. createReport opens the file and writes a
 * summary, then one section per file with its errors grouped by validation check, and finally the
 * source and target consistency tables; generateConsistencyReport writes only the consistency
 * part. Segment text becomes escaped HTML through helpers that turn inline tags into braced ids,
 * highlight words, patterns, glossary hits or tag ids, and mark revisions with ins/del diff
 * markup. All report state (writer, config, file counter, summary flag) lives in instance fields
 * reset when each report starts, so one instance writes one report at a time and the steps must
 * run in order: start page, body, finish page.
 */
package org.brarimex.tm3.transcheck.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.glossary.GlossaryField;
import org.brarimex.tm3.api.glossary.HighlightedTermType;
import org.brarimex.tm3.api.glossary.HitPosition;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.api.glossary.TermAttribute;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.TermHighlightData;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.TransCheckConfig;
import org.brarimex.tm3.transcheck.Version;
import org.brarimex.tm3.transcheck.consistency.SegmentBean;
import org.brarimex.tm3.transcheck.generic.Constants;

/**
 * Writes a TransCheck report in HTML format. This class is one of the implementations of the
 * {@link TransCheckReportWriter} interface.
 */
public class TransCheckHtmlReportWriterOld implements TransCheckReportWriter {

    /**
     * Paired tags: group 1 tag name, group 2 text up to the id value, group 3 id value, group 4 closing quote,
     * group 5 rid attribute, group 6 rest of the tag including its content and end tag.
     * 
     * or
     * 
     * Standalone tags: group 7 tag name, group 8 text up to the id value, group 9 id value, group 10 rest of the
     * tag.
     */
    private static final String CONVERT_TAG_REGEX = "<(bpt|ept|it|ph|g|ut)([^>]*?(?<!r)id=['\"])([^'\"]*?)(['\"])(\\s+rid=['\"][^'\"]*?['\"])*([^>]*?>.*?</\\1>)|<(bx|ex|it|x|ut)([^>]*?(?<!r)id=['\"])([^'\"]*?)(['\"][^>]*?>)";

    /**
     * Group 1: Tag checksum
     */
    private static final String TAG_REGEX = "\\{(-?\\d+)\\}";

    /**
     * Score cell text for segments with no usable score; it is also used for hidden MT scores and
     * for negative aligned or client-provided scores.
     */
    private static final String NO_MATCH_SCORE = "-";
    private static final String HTML_NEW_LINE = "<br/>";
    /**
     * Applied after separators are stripped and needs at least one digit, so a highlight made only
     * of separators, such as "-", is not treated as a number.
     */
    private static final String ONLY_DIGITS = "\\d+";
    private static final String ALIGNED_ADDITIONAL_SCORE = "Align";
    private static final String CLIENT_ADDITIONAL_SCORE = "Client";
    private static final String PIPE = "|";
    /**
     * Characters ignored when deciding whether a highlight is a number: hyphen, en dash,
     * non-breaking hyphen, space, dot, comma, no-break space, apostrophe, Arabic comma and Arabic
     * decimal separator. Example: "1 000,50" strips to "100050".
     */
    private static final String NUMBER_SEPARATORS_REGEX = "[-\u2013\u2011 .,\u00a0'\u060c\u066b]";
    /**
     * Matches one non-word character at the very end of the input; it decides whether \B or \b
     * follows a highlight such as "etc." whose last character is punctuation.
     */
    public static final String STRING_ENDS_WITH_NON_WORD = "\\W$";
    /**
     * Digit lookarounds are used instead of \b around numeric highlights: "5" then matches in
     * "5kg" and "x5" but not inside "15" or "50". With \b the first two would fail, because
     * letters are word characters.
     */
    private static final String NUMBERS_HIGHLIGHT_PATTERN_START = "(?<![0-9])";
    private static final String NUMBERS_HIGHLIGHT_PATTERN_END = "(?![0-9])";

    /**
     * Taken from the report data at the start of each report and read by the summary, the file
     * sections and the consistency tables.
     */
    private TransCheckConfig _config;

    /**
     * Diff engine for every diff highlight; the diff helpers fetch it through getDiffMatcher
     * rather than reading the field.
     */
    private DiffMatchPatch2 _diffMatcher;
    private Locale _sourceLocale;
    private Locale _targetLocale;
    /**
     * Opened by startReport for each report and closed by finishReport; every write helper assumes
     * it is open.
     */
    private Writer _writer;
    /**
     * Built once when the instance is created, so the version and time it contains stay the same
     * for every report this instance writes; it ends up in an HTML comment at the foot of the
     * page.
     */
    private String _defaultSignature = "Created by GLTRCHK " + Version.getVersion() + " on " + new Date() + ".";
    /**
     * Visible footer text; it starts as the default signature and can be replaced through
     * setApplicationSignature.
     */
    private String _appSignature = _defaultSignature;
    private String _fileName;
    private String _projectName;
    private boolean _doReportNotes = false; // should notes be reported
    /**
     * Number of file sections started in the current report; it forms the ids file1, file2, ...
     * that tie file headings, check tables, summary links and the checkbox scripts together.
     */
    private int _fileCount = 0;
    /**
     * True only while a full report with a summary is written; the consistency tables then add a
     * link back to the summary anchor.
     */
    private boolean _haveSummary;

    /**
     * Creates a TransCheck HTML Report Writer with the specified name and project settings. This method initializes a
     * {@link DiffMatchPatch2} automatically.
     * 
     * @param fileName The name of the HTML report file.
     * @param projectName Project name.
     * @param sourceLocale Source locale for the project.
     * @param targetLocale Target locale for the project.
     */
    public TransCheckHtmlReportWriterOld(String fileName, String projectName, Locale sourceLocale, Locale targetLocale) {
        // Delegates with a fresh diff engine, so the locale check of the other constructor applies
        // here as well.
        this(fileName, projectName, sourceLocale, targetLocale, new DiffMatchPatch2());
    }

    /**
     * Allows DiffMatchPatch2 to be passed in instead.
     * 
     * @param fileName
     * @param projectName
     * @param sourceLocale
     * @param targetLocale
     * @param diffMatchPatch
     */
    protected TransCheckHtmlReportWriterOld(String fileName, String projectName,
            Locale sourceLocale, Locale targetLocale, DiffMatchPatch2 diffMatchPatch) {
        _fileName = fileName;
        _projectName = projectName;
        _sourceLocale = sourceLocale;
        _targetLocale = targetLocale;
        _diffMatcher = diffMatchPatch;

        // Both locales are required because every segment cell asks them for isRTL() and the page
        // heading shows their display names. The fields are assigned before this check, but a null
        // locale still aborts construction.
        if (sourceLocale == null || targetLocale == null) {
            throw new InvalidArgumentException("Report locales cannot be null");
        }
    }

    /**
     * Creates a report with given errors. It will include error details or error report if errors occurred.
     * 
     * @param data
     * @throws IOException
     */
    @Override
    public void createReport(TransCheckReportData data) throws IOException {
        // Per-report settings come from the data here rather than from the constructor, so the
        // same writer can produce another report with different settings.
        _config = data.getConfig();
        _doReportNotes = _config.isDoReportNotes();
        _haveSummary = false;

        try {
            // startReport must come first: it opens the output file and writes the page head that
            // everything else is written into.
            startReport();

            // Sets _haveSummary, so the consistency tables written later link back to this
            // summary.
            generateSummary(data);

            Map<String, TransCheckReportData.TransCheckReportBean> errors = data.getErrors();
            Set<String> fileNames = errors.keySet();
            // Files are visited in the key order of the error map. generateSummary numbers its
            // links by walking the same keys with the same skip rule, so summary link file3 lands
            // on the third heading written here.
            for (String fileName : fileNames) {
                TransCheckReportData.TransCheckReportBean bean = errors.get(fileName);
                // Files with no errors and no exception get no section and do not advance
                // _fileCount. A file whose check threw counts as one error and shows only the
                // exception text.
                if (getErrorOrExceptionCount(bean) > 0) {
                    startFileReport(fileName);
                    if (bean.getException() != null) {
                        reportException(bean.getException());
                    } else {
                        // Only the three edited checks get a diff option from the configuration;
                        // every other check looks up null in this map.
                        processErrors(bean.getErrors(),
                                _config.getValidationChecks(),
                                _config.getValidationCheckLabels(),
                                _config.isHideMachineTranslationScore(),
                                getDiffHighlightOptionsEdited());
                    }
                    endFileReport();
                }
            }
            // Generate consistency reports even if the file count is zero.
            if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKTARGETCONSISTENCY) &&
                    MapUtils.isNotEmpty(data.getTargetConsistencyErrors())) {
                // Here a consistency section is written only when its check is enabled and has at
                // least one group; otherwise the summary has already stated zero errors for it.
                reportTargetConsistency(data.getTargetConsistencyErrors(),
                        _config.getValidationCheckLabels(),
                        _config.isHideMachineTranslationScore(),
                        _config.getTargetConsistencyCheckDiffHighlight());
            }
            if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKSOURCECONSISTENCY) &&
                    MapUtils.isNotEmpty(data.getSourceConsistencyErrors())) {
                reportSourceConsistency(data.getSourceConsistencyErrors(),
                        _config.getValidationCheckLabels(),
                        _config.isHideMachineTranslationScore(),
                        _config.getSourceConsistencyCheckDiffHighlight());
            }

            // Writes the footer and closes the writer.
            finishReport();
        } finally {
            // Closes the writer when an exception skipped finishReport; after a normal finish this
            // repeats a close that has no further effect on the already closed writer.
            IOUtils.closeQuietly(_writer);
        }
    }

    /**
     * This method will generate report to display target and source consistencies.
     * 
     * @param data
     * 
     */
    @Override
    public void generateConsistencyReport(TransCheckReportData data) {
        // Writes a page holding only the consistency tables. With no summary, _haveSummary stays
        // false and no back link is written, and an enabled check with an empty map still gets its
        // heading and a zero-errors line.
        _config = data.getConfig();
        _doReportNotes = _config.isDoReportNotes();
        _haveSummary = false;
        try {

            startReport();
            if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKTARGETCONSISTENCY)) {
                reportTargetConsistency(data.getTargetConsistencyErrors(),
                        _config.getValidationCheckLabels(),
                        _config.isHideMachineTranslationScore(),
                        _config.getTargetConsistencyCheckDiffHighlight());
            }
            if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKSOURCECONSISTENCY)) {
                reportSourceConsistency(data.getSourceConsistencyErrors(),
                        _config.getValidationCheckLabels(),
                        _config.isHideMachineTranslationScore(),
                        _config.getSourceConsistencyCheckDiffHighlight());
            }
            finishReport();
        } catch (IOException ex) {
            // This method declares no checked exception, so an IOException is rethrown wrapped in
            // a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Generates a report with given errors. It will include error details or error report if errors occurred.
     * 
     * @param data
     * 
     */
    @Override
    public void generateReport(TransCheckReportData data) {
        try {
            // Same as createReport, but an IOException is rethrown unchecked.
            createReport(data);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Return a DiffMatchPatch2
     * 
     * @return a DiffMatchPatch2
     */
    public DiffMatchPatch2 getDiffMatcher() {
        return _diffMatcher;
    }

    /**
     * Returns file name of a TransCheck report.
     * 
     * @return file name of a TransCheck report.
     */
    @Override
    public String getReportFile() {
        return _fileName;
    }

    /**
     * Sets application signature for a TransCheck report.
     * 
     * @param signature Application signature for a TransCheck report.
     */
    @Override
    public void setApplicationSignature(String signature) {
        // A null signature is ignored and the current one kept; a blank one is accepted and
        // suppresses the visible footer, because finishReport skips blank signatures.
        if (signature != null) {
            _appSignature = signature;
        }
    }

    /**
     * Appends one "type: value" line per attribute, each part encoded for use in a tooltip and the
     * line ended with eol. A null or empty list appends nothing.
     */
    private void appendAttributes(List<TermAttribute> list, StringBuffer builder, String eol) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (TermAttribute attribute : list) {
            String type = attribute.getType();
            String value = attribute.getValue();

            // An attribute with a blank type or a blank value is skipped entirely.
            if (StringUtils.isNotBlank(type) && StringUtils.isNotBlank(value)) {
                builder.append(encodeTooltip(type)).append(": ");
                builder.append(encodeTooltip(value)).append(eol);
            }
        }
    }

    /**
     * Compiled once for all instances; each call creates its own Matcher from it.
     */
    private static final Pattern STRING_ENDS_WITH_NON_WORD_PATTERN = Pattern.compile(STRING_ENDS_WITH_NON_WORD);

    /**
     * Builds one alternation from the highlight words, each quoted so regex metacharacters match
     * literally. Example: ["file", "3.5"] gives \b\Qfile\E\b|(?<![0-9])\Q3.5\E(?![0-9]). An empty
     * list would give an empty pattern that matches everywhere; both callers return earlier for
     * empty lists.
     */
    private Pattern createHighlightPattern(List<String> parts) {
        StringBuffer regexp = new StringBuffer();

        int max = parts.size();
        for (int i = 0; i < max; i++) {
            // Numbers get digit lookarounds, so "10" is not found inside "2010" but is found in
            // "10%".
            if (isPartANumber(parts.get(i))) {
                regexp.append(NUMBERS_HIGHLIGHT_PATTERN_START).append(Pattern.quote(parts.get(i)))
                        .append(NUMBERS_HIGHLIGHT_PATTERN_END);
            } else {
                // Words are bounded by \b; when the word ends in punctuation, \B follows instead,
                // because \b after "etc." would demand a word character next and so miss "etc. "
                // or "etc." at the end of the text.
                regexp.append("\\b").append(Pattern.quote(parts.get(i)))
                        .append(endsWithSpecialCharacter(parts.get(i)) ? "\\B" : "\\b");
            }
            // Adds the separator between alternatives, none after the last one.
            regexp.append(((i < max - 1) ? PIPE : ""));
        }

        return Pattern.compile(regexp.toString());
    }

    private boolean isPartANumber(String highlightPart) {
        // Example: "1,234.5" strips to "12345" and counts as a number; "v1.2" strips to "v12" and
        // does not.
        String partWithoutSeparators = highlightPart.replaceAll(NUMBER_SEPARATORS_REGEX, "");
        return partWithoutSeparators.matches(ONLY_DIGITS);
    }

    /**
     * @param input is a string to check for end with a special (non-word) character.
     * @return true if a the input ends with a special character
     */
    public static boolean endsWithSpecialCharacter(String input) {
        // find() is enough because the pattern is anchored with $. An empty input returns false.
        Matcher matcher = STRING_ENDS_WITH_NON_WORD_PATTERN.matcher(input);
        return matcher.find();
    }

    /**
     * Turns a diff list into HTML: deleted text in <del>, inserted text in <ins>, equal text
     * unmarked. All text is XML-encoded here, so the diff inputs must be plain decoded text such
     * as prettyPrintTags returns.
     */
    private String diffsToHTML(List<DiffMatchPatch2.Diff> diffs) {
        StringBuffer sb = new StringBuffer();
        for (DiffMatchPatch2.Diff diff : diffs) {
            switch (diff.getOperation()) {
            case DELETE:
                sb.append("<del>");
                // Whitespace inside changed runs becomes no-break spaces, so an inserted or
                // deleted space still shows as a visible highlighted box; equal text keeps its
                // whitespace.
                sb.append(XmlUtils.encodeXmlEntities(showWhitespace(diff.getText())));
                sb.append("</del>");
                break;
            case INSERT:
                sb.append("<ins>");
                sb.append(XmlUtils.encodeXmlEntities(showWhitespace(diff.getText())));
                sb.append("</ins>");
                break;
            case EQUAL:
                sb.append(XmlUtils.encodeXmlEntities(diff.getText()));
                break;
            }
        }
        return sb.toString();
    }

    private String encodeTooltip(String s) {
        // The text lands inside a single-quoted JavaScript string within a double-quoted
        // onmouseover attribute, and tooltip.show assigns it to innerHTML. It is therefore
        // JavaScript-escaped first and then entity-encoded twice: the browser removes one layer
        // when it reads the attribute value, and innerHTML decodes the other when the tooltip is
        // shown.
        return XmlUtils.encodeXmlEntities(XmlUtils.encodeXmlEntitiesFull(StringEscapeUtils.escapeJavaScript(s)));
    }

    private void endFileReport()
            throws IOException {
    }

    private void endReportSection()
            throws IOException {
        // Closes the table opened by startReportSection; calls must pair up or the page nesting
        // breaks. The links point at the current file heading (file plus _fileCount) and at the
        // report summary anchor.
        _writer.write("</tbody>\n");
        _writer.write("</table>\n");
        _writer.write("<div><a href='#file" + _fileCount + "'>^Go to File Summary</a><br/>");
        _writer.write("<a href='#summary'>^^Go to Report Summary</a></div>\n");
        _writer.write("</fieldset>\n\n");
    }

    /**
     * Keeps every hit except NO_HIGHLIGHT ones, in their original order. Hits removed here can
     * still appear in tooltips, because highlightTerms passes the unfiltered list to
     * getFoundTerms.
     */
    private List<TermHighlightData> filterNoHighlightData(
            List<TermHighlightData> datas) {
        ArrayList<TermHighlightData> result =
                new ArrayList<TermHighlightData>();
        int max = datas.size();
        for (int i = 0; i < max; i++) {
            TermHighlightData data = datas.get(i);
            if (!(HighlightedTermType.NO_HIGHLIGHT.equals(data.getType()))) {
                result.add(data);
            }
        }
        return result;
    }

    // A highlight that starts inside a previously kept highlight is dropped.
    private List<TermHighlightData> filterOverlappingHighlightData(
            List<TermHighlightData> datas) {
        ArrayList<TermHighlightData> result =
                new ArrayList<TermHighlightData>();
        // Starting both at -1 makes the first test offset >= -2, so the first hit with a
        // non-negative offset is kept.
        int lastOffset = -1;
        int lastLength = -1;
        int max = datas.size();
        for (int i = 0; i < max; i++) {
            TermHighlightData data = datas.get(i);
            // Each hit is compared only with the last kept one. Example: hits (0,5), (3,2), (5,1)
            // keep (0,5), drop (3,2) because 3 < 0 + 5, and keep (5,1) because 5 >= 5. A hit that
            // starts before the last kept one is dropped too.
            if (data.getPosition().getOffset() >= lastOffset + lastLength) {
                lastOffset = data.getPosition().getOffset();
                lastLength = data.getPosition().getLength();
                result.add(data);
            }
        }
        return result;
    }

    private void finishReport()
            throws IOException {
        try {
            // The visible footer and the HTML comment are each skipped when their signature is
            // blank.
            if (StringUtils.isNotBlank(_appSignature)) {
                _writer.write("<p style='text-align:center;font-size:80%;color:gray;'>");
                _writer.write(XmlUtils.encodeXmlEntities(_appSignature));
                _writer.write("</p>\n");
            }
            if (StringUtils.isNotBlank(_defaultSignature)) {
                _writer.write("<!-- ");
                // A double hyphen may not appear inside an HTML comment, so each "--" becomes "__"
                // before the text is placed between <!-- and -->.
                _writer.write(XmlUtils.encodeXmlEntities(_defaultSignature.replaceAll("--", "__")));
                _writer.write(" -->\n");
            }

            _writer.write("</body>\n");
            _writer.write("</html>\n");
        } finally {
            // The writer is closed even when a footer write fails; nothing more can be written
            // until startReport opens a new file.
            IOUtils.closeQuietly(_writer);
        }
    }

    private void generateSummary(TransCheckReportData data)
            throws IOException {
        // Marks that a summary exists, then writes the file count, the error total and, when there
        // are errors, a table with one linked row per file that has errors.
        _haveSummary = true;
        Map<String, TransCheckReportData.TransCheckReportBean> errors = data.getErrors();
        Set<String> fileNames = errors.keySet();
        int fileCount = fileNames.size();
        // An exception counts as one error. Example: three files with 2 errors, 0 errors and an
        // exception give "found 3 errors" for "3 files"; files with no errors still count in the
        // file total.
        int errorCount = getErrorOrExceptionCount(errors);

        // The 'summary' anchor is the target of every "Go to Report Summary" link on the page.
        _writer.write(String.format("<h3><a name='summary' id='summary'>Report Summary (%s)</a></h3>\n",
                (fileCount == 1 ? "1 file" : (fileCount + " files"))));
        if (errorCount == 0) {
            _writer.write("<h3 style='color:green'>");
            _writer.write(String.format("TransCheck ran successfully on %s and found 0 errors. Jolly good!",
                    (fileCount == 1 ? "1 file" : (fileCount + " files"))));
            // A consistency check is reported as clean only when it is enabled and its map is null
            // or empty; a non-empty map gets a link further below instead.
            if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKTARGETCONSISTENCY) &&
                    MapUtils.isEmpty(data.getTargetConsistencyErrors())) {
                _writer.write("\n<BR/>Target Consistency Check ran successfully with 0 errors.");
            }
            if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKSOURCECONSISTENCY) &&
                    MapUtils.isEmpty(data.getSourceConsistencyErrors())) {
                _writer.write("\n<BR/>Source Consistency Check ran successfully with 0 errors.");
            }
            _writer.write("</h3>\n");
        } else {
            _writer.write("<h3 style='color:green'>");
            _writer.write(String.format("TransCheck ran successfully on %s and found %d errors.",
                    (fileCount == 1 ? "1 file" : (fileCount + " files")),
                    errorCount));
            if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKTARGETCONSISTENCY) &&
                    MapUtils.isEmpty(data.getTargetConsistencyErrors())) {
                _writer.write("\n<BR/>Target Consistency Check ran successfully with 0 errors.");
            }
            if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKSOURCECONSISTENCY) &&
                    MapUtils.isEmpty(data.getSourceConsistencyErrors())) {
                _writer.write("\n<BR/>Source Consistency Check ran successfully with 0 errors.");
            }
            _writer.write("</h3>\n");

            _writer.write("<table class='summary'>\n");
            _writer.write("  <tbody>\n");
            _writer.write("    <tr>\n");
            _writer.write("      <th style='width:75%'>File Name</th>\n");
            _writer.write("      <th style='width:25%'>Total Number of Errors</th>\n");
            _writer.write("    </tr>\n");
            // count advances only for files with errors or an exception, the same rule
            // createReport applies before startFileReport increments _fileCount, so the links
            // file1, file2, ... reach the matching headings.
            int count = 0;
            for (String fileName : fileNames) {
                TransCheckReportData.TransCheckReportBean bean = errors.get(fileName);
                String displayName = FilenameUtils.getName(fileName);

                if (getErrorOrExceptionCount(bean) == 0) {
                    continue;
                }
                count++;
                _writer.write("    <tr>\n");
                // A file whose check threw shows ERROR instead of a count; its section holds the
                // exception text.
                if (bean.getException() != null) {
                    _writer.write("      <td><a href='#file" + count + "'>" + XmlUtils.encodeXmlEntities(displayName) + "</a></td>\n");
                    _writer.write("      <td align='center' class='error'>ERROR</td>\n");
                } else {
                    _writer.write("      <td><a href='#file" + count + "'>" + XmlUtils.encodeXmlEntities(displayName) + "</a></td>\n");
                    int errCount = bean.getErrors().size();
                    _writer.write("      <td align='center'>" + errCount + "</td>\n");
                }
                _writer.write("    </tr>\n");
            }
            _writer.write("  </tbody>\n");
            _writer.write("</table><p></p>\n\n");
        }

        // Links to the consistency sections written later. The number shown is the map size, that
        // is the number of groups, not the number of segments.
        if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKTARGETCONSISTENCY) &&
                MapUtils.isNotEmpty(data.getTargetConsistencyErrors())) {
            Map<ValidationCheckType, String> labels = _config.getValidationCheckLabels();
            String label = (labels != null) ? labels.get(ValidationCheckType.CHECKTARGETCONSISTENCY) : null;
            label = StringUtils.defaultIfBlank(label, "Target Consistency Check");
            _writer.write("<div>--&gt; <a href='#targetconsistency'>" + XmlUtils.encodeXmlEntities(label) + "</a>");
            _writer.write(" (" + data.getTargetConsistencyErrors().size() + " errors)</div>\n");
        }

        if (_config.getValidationChecks().containsKey(ValidationCheckType.CHECKSOURCECONSISTENCY) &&
                MapUtils.isNotEmpty(data.getSourceConsistencyErrors())) {
            Map<ValidationCheckType, String> labels = _config.getValidationCheckLabels();
            String label = (labels != null) ? labels.get(ValidationCheckType.CHECKSOURCECONSISTENCY) : null;
            label = StringUtils.defaultIfBlank(label, "Source Consistency Check");
            _writer.write("<div>--&gt; <a href='#sourceconsistency'>" + XmlUtils.encodeXmlEntities(label) + "</a>");
            _writer.write(" (" + data.getSourceConsistencyErrors().size() + " errors)</div>\n");
        }
    }

    /**
     * Maps client-provided scores 0, 75 and 100 to their own CSS classes; any other score returns
     * cssClass unchanged. Example: score 50 with an empty cssClass gives an empty class, so the
     * score cell stays unstyled.
     */
    private String getClientSegmentStateCss(int score, String cssClass) {
        if (score == 0) {
            cssClass = "segstateClientProvided0";
        } else if (score == 75) {
            cssClass = "segstateClientProvided75";
        } else if (score == 100) {
            cssClass = "segstateClientProvided100";
        }

        return cssClass;
    }

    /**
     * Builds a fresh map on each call holding only the three edited checks. Other checks look up
     * null, which is never used, because only edited checks ask for revision diffs.
     */
    private Map<ValidationCheckType, TransCheckDiffHighlightOption> getDiffHighlightOptionsEdited() {
        Map<ValidationCheckType, TransCheckDiffHighlightOption> diffHighlightMap =
                new HashMap<ValidationCheckType, TransCheckDiffHighlightOption>();

        diffHighlightMap.put(ValidationCheckType.CHECKEDITEDCONTEXT,
                _config.getEditedContextCheckDiffHighlight());
        diffHighlightMap.put(ValidationCheckType.CHECKEDITEDEXACT,
                _config.getEditedExactCheckDiffHighlight());
        diffHighlightMap.put(ValidationCheckType.CHECKEDITEDSOURCE,
                _config.getEditedSourceCheckDiffHighlight());

        return diffHighlightMap;
    }

    /**
     * Sums the per-file count over every file in the map.
     */
    private int getErrorOrExceptionCount(Map<String, TransCheckReportData.TransCheckReportBean> errors) {
        int result = 0;
        Set<String> fileNames = errors.keySet();
        for (String fileName : fileNames) {
            TransCheckReportData.TransCheckReportBean bean = errors.get(fileName);
            result += getErrorOrExceptionCount(bean);
        }
        return result;
    }

    /**
     * An exception outweighs any collected errors and counts as exactly one; otherwise the number
     * of errors in the list is returned.
     */
    private int getErrorOrExceptionCount(TransCheckReportData.TransCheckReportBean bean) {
        if (bean.getException() != null) {
            return 1;
        } else {
            return bean.getErrors().size();
        }
    }

    /**
     * Returns data first, followed by hits from datas in list order. A hit is taken only if it
     * begins inside data's span [offset, offset + length) and is not data itself; any other hit is
     * skipped. Example: data at 4 with length 6 covers 4 to 9, so a hit at 10 or at 3 is skipped.
     */
    private List<TermHighlightData> getFoundTerms(
            List<TermHighlightData> datas, TermHighlightData data) {
        ArrayList<TermHighlightData> result =
                new ArrayList<TermHighlightData>();
        result.add(data);

        HitPosition pos = data.getPosition();
        int startOffset = pos.getOffset();
        int endOffset = pos.getOffset() + pos.getLength();
        int max = datas.size();
        for (int i = 0; i < max; i++) {
            TermHighlightData otherData = datas.get(i);
            pos = otherData.getPosition();
            if (pos.getOffset() < startOffset || pos.getOffset() >= endOffset || data.equals(otherData)) {
                continue;
            }
            result.add(otherData);
        }
        return result;
    }

    /**
     * Class for a leveraged segment chosen by how it was matched; golden matches share the
     * in-context colour. A null or unlisted qualifier gives an empty class, so getSegmentStateCSS
     * goes on to its qualifier-only rules.
     */
    private String getLeveragedStateCss(XliffTargetStateQualifierEnum stateQualifier, boolean hideMtScore) {
        String cssClass = StringUtils.EMPTY;

        if (stateQualifier != null) {
            switch (stateQualifier) {
            case IN_CONTEXT_MATCH:
            case GOLDEN_MATCH:
                cssClass = "segstateContext";
                break;

            case EXACT_MATCH:
                cssClass = "segstateExact";
                break;

            case FUZZY_MATCH:
                cssClass = "segstateFuzzy";
                break;

            // With MT scores hidden, an MT suggestion is coloured like a modified segment, in step
            // with the "-" score text provideReportSutiableScore shows in that case.
            case MT_SUGGESTION:
                if (hideMtScore) {
                    cssClass = "segstateModified";
                } else {
                    cssClass = "segstateMtSuggestion";
                }
                break;

            default:
                break;
            }
        }

        return cssClass;
    }

    /**
     * The description is read from the term's metadata, so a value there must be a
     * String.
     */
    private String getLocalGlossaryTermDescription(Term term) {
        // A missing or blank description makes getTooltip show the term's source and target
        // attributes instead.
        return term.getMetadata().get(GlossaryField.DESCRIPTION);
    }

    private String getSegmentStateCSS(SegmentError error, int score, boolean hideMtScore) {
        return getSegmentStateCSS(error.getEditStatus(), error.getStateQualifier(), score, hideMtScore);
    }

    /**
     * Edit status is checked first: MODIFIED and AUTO_PROPAGATED have fixed classes, LEVERAGED
     * depends on the match kind. Only when that yields no class are aligned and client-provided
     * qualifiers tried. Example: LEVERAGED with MT_SUGGESTION and hidden MT scores gives
     * segstateModified; no edit status with ALIGNED gives segstateAligned.
     */
    private String getSegmentStateCSS(XliffSegmentEditStatus editStatus,
            XliffTargetStateQualifierEnum stateQualifier, int score, boolean hideMtScore) {

        String cssClass = StringUtils.EMPTY;

        if (editStatus != null) {
            switch (editStatus) {
            case MODIFIED:
                cssClass = "segstateModified";
                break;

            case AUTO_PROPAGATED:
                cssClass = "segstateAutoPropagated";
                break;

            case LEVERAGED:
                cssClass = getLeveragedStateCss(stateQualifier, hideMtScore);
                break;

            default:
                break;
            }
        }

        // Fallback for segments without a usable edit status, or leveraged ones whose qualifier
        // produced no class.
        if (stateQualifier != null && StringUtils.isEmpty(cssClass)) {
            switch (stateQualifier) {
            case ALIGNED:
                cssClass = "segstateAligned";
                break;

            case CLIENT_PROVIDED:
                cssClass = getClientSegmentStateCss(score, cssClass);
                break;

            default:
                break;
            }
        }

        return cssClass;
    }

    /**
     * Source attributes come before target attributes, each line ending in <BR/>; an empty result
     * leaves the tooltip without an attribute block.
     */
    private String getTMgrTermAttributes(Term term) {
        StringBuffer sb = new StringBuffer();
        appendAttributes(term.getSourceAttributes(), sb, "<BR/>");
        appendAttributes(term.getTargetAttributes(), sb, "<BR/>");
        return sb.toString();
    }

    /**
     * Builds tooltip HTML for the hits in list order and, within each hit, for each of its terms:
     * source, target, then a description or else the term attributes, then the glossary name. A
     * blank line separates terms and hits, none after the last. The line breaks are markup, while
     * every value goes through encodeTooltip.
     */
    private String getTooltip(List<TermHighlightData> datas) {
        StringBuffer result = new StringBuffer("<div>");
        int max = datas.size();
        for (int i = 0; i < max; i++) {
            TermHighlightData data = datas.get(i);
            Term[] terms = data.getTerms();
            int maxj = terms.length;
            for (int j = 0; j < maxj; j++) {
                Term term = terms[j];
                result.append("Source: ").append(encodeTooltip(term.getSource())).append("<BR/>");
                result.append("Target: ").append(encodeTooltip(term.getTarget())).append("<BR/>");
                // A description from the term metadata takes precedence; the attributes are shown
                // only when it is blank.
                String description = getLocalGlossaryTermDescription(term);
                if (StringUtils.isNotBlank(description)) {
                    result.append("Description: ").append(encodeTooltip(description)).append("<BR/>");
                } else {
                    description = getTMgrTermAttributes(term);
                    if (StringUtils.isNotBlank(description)) {
                        result.append(description);
                    }
                }
                result.append("Symbolic Name: ").append(encodeTooltip(term.getGlossaryName())).append("<BR/>");
                if (j < (maxj - 1)) {
                    result.append("<BR/>");
                }
            }
            if (i < (max - 1)) {
                result.append("<BR/>");
            }
        }
        result.append("</div>");
        return result.toString();
    }

    /**
     * Diffs reference against other, so deleted runs come from reference and inserted runs from
     * other. A null option means a word-level diff that ignores tags; CHARACTER_BASED diffs
     * characters and then applies semantic cleanup to merge small fragments into readable runs.
     */
    private String highlightDiffs(String reference, String other, TransCheckDiffHighlightOption diffOption) {
        DiffMatchPatch2 dmp = getDiffMatcher();
        List<DiffMatchPatch2.Diff> diffs = null;
        if (diffOption == null) {
            diffs = dmp.diffMainAtWordLevelIgnoreTags(reference, other);
        } else {
            switch (diffOption) {
            case WORD_BASED:
                diffs = dmp.diffMainAtWordLevel(reference, other);
                break;
            case CHARACTER_BASED:
                diffs = dmp.diffMain(reference, other);
                dmp.diffCleanupSemantic(diffs);
                break;
            default:
                break;
            }
        }
        return diffsToHTML(diffs);
    }

    /**
     * Chooses the diff the same way as highlightDiffs, but the inputs hold {checksum} placeholders
     * from convertTagsToChecksum; they are turned back into {id} in each diff before the HTML is
     * built, so tags that differ only in id are not marked as changed.
     */
    private String highlightDiffsAndConvertChecksumsToTags(String reference, String other,
            Map<BigInteger, List<String>> refMap, Map<BigInteger, List<String>> segMap,
            TransCheckDiffHighlightOption diffOption) {
        DiffMatchPatch2 dmp = getDiffMatcher();
        List<DiffMatchPatch2.Diff> diffs = null;
        if (diffOption == null) {
            diffs = dmp.diffMainAtWordLevelIgnoreTags(reference, other);
        } else {
            switch (diffOption) {
            case WORD_BASED:
                diffs = dmp.diffMainAtWordLevel(reference, other);
                break;
            case CHARACTER_BASED:
                diffs = dmp.diffMain(reference, other);
                dmp.diffCleanupSemantic(diffs);
                break;
            default:
                break;
            }
        }

        convertChecksumToTags(refMap, segMap, diffs);

        return diffsToHTML(diffs);
    }

    /**
     * Replaces each {checksum} in a diff with an original {id}. Deleted text belongs to the
     * reference, so its ids come from referentSegmentMap; equal and inserted text use
     * otherSegmentsMap, so an equal tag shows the id of the segment in this row. Example:
     * reference <ph id='1'/>A and other <ph id='7'/>A both become {N}A, one EQUAL diff, shown as
     * {7}A.
     */
    private void convertChecksumToTags(Map<BigInteger, List<String>> referentSegmentMap,
            Map<BigInteger, List<String>> otherSegmentsMap, List<DiffMatchPatch2.Diff> diffs) {
        Pattern tagPattern = Pattern.compile(TAG_REGEX);
        for (DiffMatchPatch2.Diff diff : diffs) {
            StringBuffer sb = new StringBuffer();
            Matcher m = tagPattern.matcher(diff.getText());
            while (m.find()) {
                String checksumString = m.group(1);
                BigInteger checksum = new BigInteger(checksumString);
                List<String> ids;
                if (diff.getOperation().equals(DiffMatchPatch2.DiffOperation.DELETE)) {
                    ids = referentSegmentMap.get(checksum);
                } else {
                    ids = otherSegmentsMap.get(checksum);
                }
                if (ids != null) {
                    // Each id is used once: removing it lets the next occurrence of the same
                    // checksum take the next id, so repeated identical tags get their ids in
                    // document order. A checksum with no entry in the map is left as it stands.
                    m.appendReplacement(sb, ids.get(0));
                    ids.remove(0);
                }
            }
            // Copies the text after the last placeholder; a diff without placeholders is copied
            // unchanged.
            m.appendTail(sb);
            diff.setText(sb.toString());
        }
    }

    /**
     * Highlights pattern matches only in the text between inline tags; tags are printed as {id}
     * and never highlighted. The qualifier picks the colour class: "green" gives hilitegreen and
     * "red" gives hilitered, both defined in the page CSS. A null pattern just pretty-prints the
     * tags and encodes the text.
     */
    private String highlightPattern(String segment, Pattern hilitePattern, String hiliteQualifier) {
        if (hilitePattern == null) {
            return XmlUtils.encodeXmlEntities(prettyPrintTags(segment));
        }
        hiliteQualifier = StringUtils.defaultString(hiliteQualifier);

        StringBuffer result = new StringBuffer();
        Matcher matcher = Constants.placeablePattern.matcher(segment);
        int pos = 0;
        while (matcher.find(pos)) {
            if (pos != matcher.start()) {
                String text = segment.substring(pos, matcher.start());
                // Text between tags is entity-decoded before matching so the pattern sees real
                // characters; for example "&amp;" is matched as "&" and encoded again on output.
                text = XmlUtils.decodeXmlEntities(text);
                Matcher textMatcher = hilitePattern.matcher(text);
                int pos2 = 0;
                while (textMatcher.find(pos2)) {
                    if (pos2 != textMatcher.start()) {
                        result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(text.substring(pos2, textMatcher.start()))));
                    }
                    result.append("<span class='hilite").append(hiliteQualifier).append("'>");
                    result.append(XmlUtils.encodeXmlEntities(textMatcher.group()));
                    result.append("</span>");
                    pos2 = textMatcher.end();
                }
                if (pos2 < text.length()) {
                    result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(text.substring(pos2))));
                }
            }
            String tag = matcher.group();
            result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(tag)));
            pos = matcher.end();
        }
        // Text after the last tag, or the whole segment when it has no tags, is handled the same
        // way as the runs between tags.
        if (pos < segment.length()) {
            String text = segment.substring(pos);
            text = XmlUtils.decodeXmlEntities(text);
            Matcher textMatcher = hilitePattern.matcher(text);
            int pos2 = 0;
            while (textMatcher.find(pos2)) {
                if (pos2 != textMatcher.start()) {
                    result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(text.substring(pos2, textMatcher.start()))));
                }
                result.append("<span class='hilite").append(hiliteQualifier).append("'>");
                result.append(XmlUtils.encodeXmlEntities(textMatcher.group()));
                result.append("</span>");
                pos2 = textMatcher.end();
            }
            if (pos2 < text.length()) {
                result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(text.substring(pos2))));
            }
        }

        return result.toString();
    }

    /**
     * Wraps glossary term hits in spans with a mouse-over tooltip. Hit offsets count characters of
     * the segment's plain text, where an inline tag counts as the length of its equiv-text
     * attribute. Example: in "Click <ph id='1' equiv-text='X'/>Save", "Click " covers 0 to 5 and
     * the tag adds 1, so a hit at offset 7 with length 4 highlights "Save". A span may run across
     * a tag.
     */
    @SuppressWarnings("unchecked")
    private String highlightTerms(String seg, List<TermHighlightData> fulldata) {
        StringBuffer result = new StringBuffer();

        // Purge "ghost" highlights.
        List<TermHighlightData> datas = filterNoHighlightData(fulldata);

        // Drop highlights that overlap an earlier one.
        datas = filterOverlappingHighlightData(datas);

        // With no hits left, the segment is printed like an unhighlighted one.
        if (datas.isEmpty()) {
            result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(seg)));
        } else {
            // The fragment is parsed as XML with an extra namespace declaration so prefixed
            // extension elements can be parsed; text nodes come back decoded, so output text is
            // encoded again one character at a time.
            Element root = XmlParser.parseXliffFragment(seg,
                    "xmlns:gs4tr=\"http://www.schema.example/schema/xliff-ext\"");
            // normalize merges adjacent text nodes, so each run of text between tags is handled as
            // a single node.
            root.normalize();
            List<Node> content = root.content();

            Iterator<TermHighlightData> dataIt = datas.iterator();
            TermHighlightData data = dataIt.next();
            HitPosition pos = data.getPosition();

            // offset is the plain-text position of the next character, hlOffset the start of the
            // current hit, and hlLength the number of hit characters still to write, -1 before any
            // span opens.
            int offset = 0;
            int hlOffset = pos.getOffset();
            int hlLength = -1;
            int max = content.size();
            for (int i = 0; i < max; i++) {
                Node node = content.get(i);
                // Tags are shown as {id}; their children are not walked, so only equiv-text moves
                // the offset, and a tag without it counts as zero characters.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element tag = (Element) node;
                    result.append('{').
                            append(XmlUtils.encodeXmlEntities(tag.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute())))
                            .append('}');
                    String equivText = tag.attributeValue(XliffAttribute.EQUIVALENT_TEXT.attribute());
                    if (StringUtils.isNotEmpty(equivText)) {
                        offset += equivText.length();
                    }
                } else if (node.getNodeType() == Node.TEXT_NODE) {
                    String text = node.getText();
                    int maxj = text.length();
                    for (int j = 0; j < maxj; j++, offset++) {
                        char ch = text.charAt(j);
                        // Inside an open span: write the character and, after the last one, close
                        // the span and load the next hit's start. When no hits remain, hlOffset
                        // keeps the finished hit's start, which offset has already passed, so no
                        // further span opens.
                        if (hlLength > 0) {
                            result.append(XmlUtils.encodeXmlEntities(String.valueOf(ch)));
                            --hlLength;
                            if (hlLength == 0) {
                                result.append("</span>");
                                if (dataIt.hasNext()) {
                                    data = dataIt.next();
                                    pos = data.getPosition();
                                    hlOffset = pos.getOffset();
                                }
                            }
                        } else if (offset == hlOffset) {
                            // There are only 2 tooltip relevant cases here
                            // 1 - Single Term - Single Metadata Set - display 1 form with each metadata attribute
                            // 2 - Multiple Terms - Multiple metadata set- displays from 1 to n forms with their
                            // metadata attributes in the same format
                            // List<TermHighlightData> foundTerms -- Found multiple highlights
                            // data.getTerms().length >=2 -- Found term with multiple metadata
                            List<TermHighlightData> foundTerms = getFoundTerms(fulldata, data);
                            // The tooltip is built from the unfiltered list, so hits dropped as
                            // NO_HIGHLIGHT or as overlapping still appear in the tooltip of the
                            // hit they start inside.
                            String tooltip = getTooltip(foundTerms);
                            // A hit carrying several terms, or with other hits starting inside it,
                            // gets the extra hilite-multi class, which draws a thicker border.
                            boolean hasMultipleTerms = data.getTerms().length >= 2 ||
                                    foundTerms.size() >= 2;

                            // Each hit type maps to its own class; the checkboxes in the
                            // terminology section restyle these classes in the page's first style
                            // sheet.
                            if (HighlightedTermType.EXACT.equals(data.getType())) {
                                if (hasMultipleTerms) {
                                    result.append("<span class='hilite-exact hilite-multi' ");
                                } else {
                                    result.append("<span class='hilite-exact' ");
                                }
                                result.append("onmouseover=\"tooltip.show('").append(tooltip).append("');\" onmouseout=\"tooltip.hide();\"");
                                result.append(">");
                            } else if (HighlightedTermType.FUZZY.equals(data.getType())) {
                                if (hasMultipleTerms) {
                                    result.append("<span class='hilite-fuzzy hilite-multi' ");
                                } else {
                                    result.append("<span class='hilite-fuzzy' ");
                                }
                                result.append("onmouseover=\"tooltip.show('").append(tooltip).append("');\" onmouseout=\"tooltip.hide();\"");
                                result.append(">");
                            } else if (HighlightedTermType.EXACT_NO_MATCH.equals(data.getType())) {
                                if (hasMultipleTerms) {
                                    result.append("<span class='hilite-exact-nomatch hilite-multi' ");
                                } else {
                                    result.append("<span class='hilite-exact-nomatch' ");
                                }
                                result.append("onmouseover=\"tooltip.show('").append(tooltip).append("');\" onmouseout=\"tooltip.hide();\"");
                                result.append(">");
                            } else if (HighlightedTermType.FUZZY_NO_MATCH.equals(data.getType())) {
                                if (hasMultipleTerms) {
                                    result.append("<span class='hilite-fuzzy-nomatch hilite-multi' ");
                                } else {
                                    result.append("<span class='hilite-fuzzy-nomatch' ");
                                }
                                result.append("onmouseover=\"tooltip.show('").append(tooltip).append("');\" onmouseout=\"tooltip.hide();\"");
                                result.append(">");
                            }
                            result.append(XmlUtils.encodeXmlEntities(String.valueOf(ch)));
                            // The first character is already written, so length minus one remain.
                            // Example: a hit of length 1 leaves 0 and the span closes at once;
                            // length 4 leaves 3 for the following characters.
                            hlLength = pos.getLength() - 1;
                            if (hlLength == 0) {
                                result.append("</span>");
                                if (dataIt.hasNext()) {
                                    data = dataIt.next();
                                    pos = data.getPosition();
                                    hlOffset = pos.getOffset();
                                }
                            }
                        } else {
                            // Characters outside any hit are written encoded, one at a time.
                            result.append(XmlUtils.encodeXmlEntities(String.valueOf(ch)));
                        }
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Combines highlight words and an optional extra pattern into one alternation, and returns
     * null only when there are no words and no pattern. When merging, only the extra pattern's
     * source text is used, so flags it was compiled with are not carried over.
     */
    private Pattern prepareHighlightPattern(List<String> highlights, Pattern additionalPattern) {
        // we may have highlights from tokens and pattern
        Pattern mergedPattern;

        if (CollectionUtils.isEmpty(highlights)) {
            // no tokens
            mergedPattern = additionalPattern == null ? null : additionalPattern;
        } else {
            if (additionalPattern == null) {
                // tokens only
                mergedPattern = createHighlightPattern(highlights);
            } else {
                // merge tokens and pattern
                StringBuilder builder = new StringBuilder();
                builder.append(createHighlightPattern(highlights).toString());
                builder.append(PIPE);
                builder.append(additionalPattern.toString());

                mergedPattern = Pattern.compile(builder.toString());
            }
        }

        return mergedPattern;
    }

    /**
     * Replaces segment tags and highlights the given words and pattern matches with the "hilite" class.
     */
    protected String highlightText(String segment, List<String> highlights, Pattern pattern) {
        // A null merged pattern means there is nothing to highlight, so tags are pretty-printed
        // and the text encoded.
        Pattern mergedPattern = prepareHighlightPattern(highlights, pattern);
        return mergedPattern == null ? XmlUtils.encodeXmlEntities(prettyPrintTags(segment)) : highlightText(segment, mergedPattern);
    }

    /**
     * Replaces segment tags and highlights the given words with the "hilite" class.
     */
    private String highlightText(String segment, List<String> highlights) {
        // Words only, with no extra pattern.
        return highlightText(segment, highlights, null);
    }

    /**
     * Highlights pattern matches in the raw text between inline tags, without decoding entities
     * first. A pattern with no group or one group wraps the whole match in one span; with two or
     * more groups, each group's text gets its own span.
     */
    private String highlightText(String segment, Pattern pattern) {
        StringBuffer result = new StringBuffer();
        Matcher tagMatcher = Constants.placeablePattern.matcher(segment);
        int pos = 0;
        while (tagMatcher.find(pos)) {
            if (pos != tagMatcher.start()) {
                String text = segment.substring(pos, tagMatcher.start());
                Matcher textMatcher1 = pattern.matcher(text);
                int pos2 = 0;
                while (textMatcher1.find(pos2)) {
                    if (pos2 != textMatcher1.start()) {
                        result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(text.substring(pos2, textMatcher1.start()))));
                    }
                    int groupCount = textMatcher1.groupCount();
                    if (groupCount == 0) {
                        result.append("<span class='hilite'>");
                        result.append(XmlUtils.encodeXmlEntities(textMatcher1.group()));
                        result.append("</span>");
                    } else if (groupCount == 1) {
                        result.append("<span class='hilite'>");
                        result.append(XmlUtils.encodeXmlEntities(textMatcher1.group()));
                        result.append("</span>");
                    } else {
                        for (int i = 1; i <= groupCount; i++) {
                            result.append("<span class='hilite'>");
                            result.append(XmlUtils.encodeXmlEntities(textMatcher1.group(i)));
                            result.append("</span>");
                        }
                    }
                    pos2 = textMatcher1.end();
                }
                if (pos2 < text.length()) {
                    result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(text.substring(pos2))));
                }
            }
            String tag = tagMatcher.group();
            result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(tag)));
            pos = tagMatcher.end();
        }
        // Text after the last tag, or the whole segment when it has no tags, is processed the same
        // way.
        if (pos < segment.length()) {
            String text = segment.substring(pos);
            Matcher textMatcher = pattern.matcher(text);
            int pos2 = 0;
            while (textMatcher.find(pos2)) {
                if (pos2 != textMatcher.start()) {
                    result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(text.substring(pos2, textMatcher.start()))));
                }
                int groupCount = textMatcher.groupCount();
                if (groupCount == 0) {
                    result.append("<span class='hilite'>");
                    result.append(XmlUtils.encodeXmlEntities(textMatcher.group()));
                    result.append("</span>");
                } else if (groupCount == 1) {
                    result.append("<span class='hilite'>");
                    result.append(XmlUtils.encodeXmlEntities(textMatcher.group()));
                    result.append("</span>");
                } else {
                    for (int i = 1; i <= groupCount; i++) {
                        result.append("<span class='hilite'>");
                        result.append(XmlUtils.encodeXmlEntities(textMatcher.group(i)));
                        result.append("</span>");
                    }
                }
                pos2 = textMatcher.end();
            }
            if (pos2 < text.length()) {
                result.append(XmlUtils.encodeXmlEntities(prettyPrintTags(text.substring(pos2))));
            }
        }

        return result.toString();
    }

    /**
     * MD5 over the UTF-8 bytes of the string; returns null for null input or when the platform
     * offers no MD5 provider. Here the digest only tells tag shapes apart.
     */
    private byte[] md5string(String string) {
        if (string == null) {
            return null;
        }

        // Create MD5 Hash
        byte[] mdbytes;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            mdbytes = md.digest(string.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return mdbytes;
    }

    /**
     * Score text for aligned segments: 0 gives "Align", a positive score adds a line break and the
     * number (85 gives "Align<br/>85"), a negative one gives "-". The <br/> is written into the
     * cell as markup.
     */
    private String prepareAlignedSegmentScore(int scoreValue) {
        String score = ALIGNED_ADDITIONAL_SCORE;

        if (scoreValue == 0) {
            score = ALIGNED_ADDITIONAL_SCORE;
        } else if (scoreValue > 0) {
            score = ALIGNED_ADDITIONAL_SCORE + HTML_NEW_LINE + String.valueOf(scoreValue);
        } else {
            score = NO_MATCH_SCORE;
        }

        return score;
    }

    /**
     * Score text for client-provided segments: any score from 0 up shows "Client", a line break
     * and the number, e.g. 75 gives "Client<br/>75"; a negative score gives "-".
     */
    private String prepareClientProvidedSegmentScore(int scoreValue) {
        String score = CLIENT_ADDITIONAL_SCORE;

        if (scoreValue < 0) {
            score = NO_MATCH_SCORE;
        } else {
            score = CLIENT_ADDITIONAL_SCORE + HTML_NEW_LINE + String.valueOf(scoreValue);
        }

        return score;
    }

    /**
     * Replaces each inline tag found by Constants.placeableIdRegex with its id in braces, the id
     * taken from group 2 or, when that is blank, from group 4, then decodes entities. The braces
     * sit between the Unicode left-to-right override and pop-directional-formatting marks, so {id}
     * keeps its order inside right-to-left text. The result is plain text; callers encode it
     * before writing.
     */
    private String prettyPrintTags(String text) {
        StringBuffer sb = new StringBuffer();
        Matcher matcher = Constants.placeableIdRegex.matcher(text);
        while (matcher.find()) {
            String id = StringUtils.defaultIfBlank(matcher.group(2), matcher.group(4));
            matcher.appendReplacement(sb, "\u202d{" + id + "}\u202c");
        }
        matcher.appendTail(sb);
        return XmlUtils.decodeXmlEntities(sb.toString());
    }

    /**
     * Like prettyPrintTags, but each tag becomes {checksum}, an MD5 of the tag with its id and rid
     * values emptied, so tags differing only by id get the same placeholder and diff as equal. The
     * original {id} strings are added to map under their checksum in document order for
     * convertChecksumToTags. Example: <ph id='1'>x</ph> and <ph id='9'>x</ph> both hash <ph
     * id=''>x</ph>.
     */
    private String convertTagsToChecksum(String text, Map<BigInteger, List<String>> map) {
        // DOTALL lets a paired tag's content and end tag span line breaks; the (?<!r) lookbehind
        // keeps rid= from being read as the id.
        Pattern placeableIdRegex = Pattern.compile(CONVERT_TAG_REGEX, Pattern.DOTALL);
        Matcher matcher = placeableIdRegex.matcher(text);
        StringBuffer sb = new StringBuffer();
        String id;
        while (matcher.find()) {
            // Rebuild the tag without its id and rid values so that equal tags get equal checksums
            StringBuilder sb2 = new StringBuilder();
            sb2.append('<');
            // Paired tag: name, attributes up to the id, the closing quote, an emptied rid if
            // present, then the rest including content and end tag. Because the content is hashed
            // too, paired tags with different inner text get different checksums.
            if (matcher.group(1) != null) {
                sb2.append(matcher.group(1));
                sb2.append(matcher.group(2));
                sb2.append(matcher.group(4));
                // The rid attribute is kept with an empty value, so rid numbering does not change
                // the checksum either.
                if (matcher.group(5) != null) {
                    Pattern ridRegex = Pattern.compile("(\\s+rid=['\"])([^'\"]*?)(['\"])");
                    Matcher ridMatcher = ridRegex.matcher(matcher.group(5));
                    if (ridMatcher.find()) {
                        sb2.append(ridMatcher.group(1) + ridMatcher.group(3));
                    }
                }
                sb2.append(matcher.group(6));
            } else if (matcher.group(7) != null) {
                // Standalone tag: name, attributes up to the id, then the rest of the tag after
                // the id value.
                sb2.append(matcher.group(7));
                sb2.append(matcher.group(8));
                sb2.append(matcher.group(10));
            }

            // The placeholder is built from this checksum, which is non-negative because the
            // BigInteger is created with signum 1, so it is always plain digits.
            BigInteger checksum = createChecksum(sb2.toString());
            matcher.appendReplacement(sb, "\u202d{" + checksum + "}\u202c");
            // Group 3 is set only for paired tags and group 9 only for standalone ones; a blank id
            // is stored as {}.
            if (matcher.group(3) != null) {
                id = StringUtils.defaultIfBlank(matcher.group(3), "");
            } else {
                id = StringUtils.defaultIfBlank(matcher.group(9), "");
            }
            // Ids that share a checksum are collected in document order in one list.
            List<String> ids = map.get(checksum);
            if (ids != null) {
                ids.add("{" + id + "}");
            } else {
                ids = new ArrayList<String>();
                ids.add("{" + id + "}");
                map.put(checksum, ids);
            }
        }
        matcher.appendTail(sb);
        return XmlUtils.decodeXmlEntities(sb.toString());
    }

    /**
     * Non-negative integer form of the MD5 digest of content.
     */
    private BigInteger createChecksum(String content) {
        byte[] md5bytes = md5string(content);
        return new BigInteger(1, md5bytes);
    }

    /**
     * Writes one table row for an error. Multi-segment and mistranslation errors have their own
     * layouts; for all others source and target are rendered from revision diffs when
     * highlightRevision is set, or else from the highlights attached to the error.
     */
    private void processError(ValidationCheckType type, SegmentError error, boolean highlightRevision,
            boolean hideMtScore, TransCheckDiffHighlightOption highlightOption)
            throws IOException {
        // Checked before the type, so a multi-segment error uses the paragraph layout whatever its
        // check.
        if (error.getMoreBlockIds().size() > 0) {
            processParagraphError(error, hideMtScore);
        } else if (ValidationCheckType.CHECKMISTRANSLATED.equals(type) ||
                ValidationCheckType.CHECKMISTRANSLATED1.equals(type) ||
                ValidationCheckType.CHECKMISTRANSLATED2.equals(type)) {
            processMistranslationError(error, hideMtScore);
        } else {
            String wfpId = error.getWfpId();
            String blockId = error.getBlockId();
            String source = error.getSource();
            String target = error.getTarget();
            int score = error.getScore();
            List<XliffSegmentNote> notes = error.getNotes();
            String refSeg;

            // Edited checks compare the current text with the oldest revision: for
            // CHECKEDITEDSOURCE the source is diffed and the target shown plain, for the other
            // edited checks the reverse. The revision is the diff reference, so <del> marks text
            // it had and <ins> text added since. Without a revision the text is shown plain.
            if (highlightRevision) {
                if (ValidationCheckType.CHECKEDITEDSOURCE.equals(type)) {
                    target = XmlUtils.encodeXmlEntities(prettyPrintTags(target));
                    XliffAltTranslation revision = XliffUtils.getOldestSourceRevision(error.getRevisions());
                    if (revision != null) {
                        refSeg = prettyPrintTags(source);
                        String diffSeg = prettyPrintTags(revision.getSource()
                                .getAcceptedChangesXliffContent());
                        source = highlightDiffs(diffSeg, refSeg, highlightOption);
                    } else {
                        source = XmlUtils.encodeXmlEntities(prettyPrintTags(source));
                    }
                } else {
                    source = XmlUtils.encodeXmlEntities(prettyPrintTags(source));
                    XliffAltTranslation revision = XliffUtils.getOldestTargetRevision(error.getRevisions());
                    if (revision != null) {
                        refSeg = prettyPrintTags(target);
                        String diffSeg = prettyPrintTags(revision.getTarget()
                                .getAcceptedChangesXliffContent());
                        target = highlightDiffs(diffSeg, refSeg, highlightOption);
                    } else {
                        target = XmlUtils.encodeXmlEntities(prettyPrintTags(target));
                    }
                }
            } else {
                // Highlight precedence: none at all, then glossary term hits, then tag ids, then
                // words.
                SegmentError.Highlights highlights = error.getHighlights();
                if (highlights == null) {
                    source = XmlUtils.encodeXmlEntities(prettyPrintTags(source));
                    target = XmlUtils.encodeXmlEntities(prettyPrintTags(target));
                } else if (highlights.getTermHighlights() != null) {
                    source = highlightTerms(source, highlights.getTermHighlights().getSourceData());
                    target = highlightTerms(target, highlights.getTermHighlights().getTargetData());
                } else if (highlights.isTagHighlight()) {
                    source = highlightTags(source, highlights.getSourceHighlights());
                    target = highlightTags(target, highlights.getTargetHighlights());
                } else {
                    source = highlightText(source, highlights.getSourceHighlights());
                    // Only repeated-words errors merge the target highlight pattern into the word
                    // highlights.
                    if (ValidationCheckType.CHECKREPEATEDWORDS == type) {
                        target = highlightText(target, highlights.getTargetHighlights(), highlights.getTargetHighlightPattern());
                    } else {
                        target = highlightText(target, highlights.getTargetHighlights());
                    }
                }
            }
            // Cell order must match the header from startReportSection: segment id, block id,
            // source, target, score, optional notes, comment.
            _writer.write("<tr>\n");
            _writer.write("  <td class='id'>");
            _writer.write(XmlUtils.encodeXmlEntities(wfpId));
            _writer.write("</td>\n");
            _writer.write("  <td class='id'>");
            _writer.write(XmlUtils.encodeXmlEntities(blockId));
            _writer.write("</td>\n");
            _writer.write("  <td class='segment'");
            // dir='rtl' follows each column's own locale, so source and target can run in
            // different directions.
            if (_sourceLocale.isRTL()) {
                _writer.write(" dir='rtl'");
            }
            _writer.write(">");
            _writer.write(source);
            _writer.write("</td>\n");
            _writer.write("  <td class='segment'");
            if (_targetLocale.isRTL()) {
                _writer.write(" dir='rtl'");
            }
            _writer.write(">");
            _writer.write(target);
            _writer.write("</td>\n");
            // Both the state class and the score text are derived from the error's state qualifier
            // and score.
            _writer.write("  <td class='score ");
            _writer.write(getSegmentStateCSS(error, score, hideMtScore));
            _writer.write("'>");
            _writer.write(provideReportSutiableScore(score, error.getStateQualifier(), hideMtScore));
            _writer.write("</td>\n");

            // Same condition as the Notes header in startReportSection, which keeps the column
            // counts aligned.
            if (_doReportNotes ||
                    ValidationCheckType.CHECKNOTES.equals(type)) {
                _writer.write("  <td class='note'>");
                writeNotes(_writer, notes);
                _writer.write("</td>\n");
            }
            _writer.write("  <td class='comment'>");
            // The error comment may contain tags; they are printed as {id} and the text encoded.
            _writer.write(XmlUtils.encodeXmlEntities(prettyPrintTags(error.getErrorComment())));
            _writer.write("</td>\n");
            _writer.write("</tr>\n");
        }
    }

    /**
     * Writes a file's check summary table, then one section per enabled check in the iteration
     * order of the checks map. A null or empty error list writes nothing, not even the summary
     * table. Each label comes from the labels map when not blank, else from a built-in default.
     */
    private void processErrors(List<SegmentError> errors, Map<ValidationCheckType, ValidationResultType> checks,
            Map<ValidationCheckType, String> labels,
            boolean hideMtScore,
            Map<ValidationCheckType, TransCheckDiffHighlightOption> diffHighlightOptions)
            throws IOException {
        if (CollectionUtils.isEmpty(errors)) {
            return;
        }
        // Report File Summary
        this.reportFileSummary(errors, checks, labels);
        // Report File Details
        _writer.write("<div id='filechecks" + _fileCount + "'>\n");

        // The wrapping div id includes _fileCount, so each file's check block has its own id.
        Iterator<Map.Entry<ValidationCheckType, ValidationResultType>> checksIt = checks.entrySet().iterator();

        while (checksIt.hasNext()) {
            Map.Entry<ValidationCheckType, ValidationResultType> validationpair = checksIt.next();
            ValidationCheckType check = validationpair.getKey();
            String label = (labels != null) ? labels.get(check) : null;

            // Null for every check except the three edited ones.
            TransCheckDiffHighlightOption highlightOption = diffHighlightOptions.get(check);

            switch (check) {
            case CHECKBLACKLIST:
                label = StringUtils.defaultIfBlank(label, "Blocklist Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKCAPITALIZATION:
                label = StringUtils.defaultIfBlank(label, "Capitalization Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKDIGITMISMATCH:
                label = StringUtils.defaultIfBlank(label, "Number Difference Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKEDITEDEXACT:
                label = StringUtils.defaultIfBlank(label, "Edited Exact Check");
                // Only the edited checks pass highlightRevision as true, so only their rows show
                // revision diffs.
                processErrorType(errors, check, label, true, hideMtScore, highlightOption);
                break;
            case CHECKEDITEDCONTEXT:
                label = StringUtils.defaultIfBlank(label, "Edited Context Check");
                processErrorType(errors, check, label, true, hideMtScore, highlightOption);
                break;
            case CHECKEDITEDSOURCE:
                label = StringUtils.defaultIfBlank(label, "Edited Source Check");
                processErrorType(errors, check, label, true, hideMtScore, highlightOption);
                break;
            case CHECKEMPTYTARGET:
                label = StringUtils.defaultIfBlank(label, "Empty Target Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKFORBIDDENCHARS:
                label = StringUtils.defaultIfBlank(label, "Forbidden Chars Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKMISTRANSLATED:
                // One enabled mistranslation check writes three sections, one per mistranslation
                // variant, each with its own label. A checks map holding CHECKMISTRANSLATED1 or
                // CHECKMISTRANSLATED2 as its own key reaches the default branch instead.
                check = ValidationCheckType.CHECKMISTRANSLATED;
                label = (labels != null) ? labels.get(check) : null;
                label = StringUtils.defaultIfBlank(label,
                        "Mistranslation Check (only incorrect target found)");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                check = ValidationCheckType.CHECKMISTRANSLATED1;
                label = (labels != null) ? labels.get(check) : null;
                label = StringUtils.defaultIfBlank(label,
                        "Mistranslation Check (no target found)");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                check = ValidationCheckType.CHECKMISTRANSLATED2;
                label = (labels != null) ? labels.get(check) : null;
                label = StringUtils.defaultIfBlank(label,
                        "Mistranslation Check (correct and incorrect target found)");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKNOTES:
                label = StringUtils.defaultIfBlank(label, "Notes Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKPUNCTUATION:
                label = StringUtils.defaultIfBlank(label, "Punctuation Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKREPEATEDWORDS:
                label = StringUtils.defaultIfBlank(label, "Repeated Words Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKSEGMENTLENGTH:
                label = StringUtils.defaultIfBlank(label, "Segment Length Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKPARAGRAPHLENGTH:
                label = StringUtils.defaultIfBlank(label, "Paragraph Length Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKSOURCECOPIEDTOTARGET:
                label = StringUtils.defaultIfBlank(label, "Copied Source Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKSPELLING:
                label = StringUtils.defaultIfBlank(label, "Spell Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKTAGS:
                label = StringUtils.defaultIfBlank(label, "Tag Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKTERMINOLOGY:
                label = StringUtils.defaultIfBlank(label, "Terminology Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKUNCONFIRMED:
                label = StringUtils.defaultIfBlank(label, "Do not write to TM Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKUNEDITEDALIGNED:
                label = StringUtils.defaultIfBlank(label, "Unedited Aligned Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKUNEDITEDCLIENTPROVIDED:
                label = StringUtils.defaultIfBlank(label, "Unedited Client Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKUNEDITEDEXACT:
                label = StringUtils.defaultIfBlank(label, "Unedited Exact Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKUNEDITEDFUZZY:
                label = StringUtils.defaultIfBlank(label, "Unedited Fuzzy Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKUNEDITEDMT:
                label = StringUtils.defaultIfBlank(label, "Unedited MT Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKUNTRANSLATABLE:
                label = StringUtils.defaultIfBlank(label, "Untranslatable Text Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKUNTRANSLATED:
                label = StringUtils.defaultIfBlank(label, "Untranslated Text Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKWHITESPACE:
                label = StringUtils.defaultIfBlank(label, "Whitespace Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            case CHECKSMARTPUNCTUATION:
                label = StringUtils.defaultIfBlank(label, "Smart Punctuation Check");
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            // Consistency checks have no per-file rows; their tables are written after all files.
            case CHECKSOURCECONSISTENCY:
            case CHECKTARGETCONSISTENCY:
                break;
            // Any other check, custom ones included, uses its toString value as the default label.
            default: // for all custom checks
                label = StringUtils.defaultIfBlank(label, check.toString());
                processErrorType(errors, check, label, false, hideMtScore, highlightOption);
                break;
            }
        }
        _writer.write("</div>\n\n");
    }

    /**
     * Collects the errors of one type in list order and writes them as one section; a type with no
     * errors writes nothing here, although the file summary still lists it with zero.
     */
    private void processErrorType(List<SegmentError> errors, ValidationCheckType type, String legend,
            boolean highlightRevision, boolean hideMtScore, TransCheckDiffHighlightOption highlightOption)
            throws IOException {
        ArrayList<SegmentError> temp = new ArrayList<SegmentError>();
        for (int i = 0; i < errors.size(); i++) {
            SegmentError error = errors.get(i);
            if (type.equals(error.getErrorType())) {
                temp.add(error);
            }
        }
        if (temp.size() > 0) {
            startReportSection(type, legend);
            if (temp.size() == 0) {
                _writer.write("<tr>\n");
                _writer.write("<td colspan='6' align='center' style='color:gray !important;'>");
                _writer.write("No errors reported.</td>\n");
                _writer.write("</tr>\n");
            } else {
                for (SegmentError error : temp) {
                    processError(type, error, highlightRevision, hideMtScore, highlightOption);
                }
            }
            endReportSection();
        }
    }

    /**
     * Row for a mistranslation: source pattern matches are highlighted green and target ones red,
     * and the comment cell states the expected source-to-target pair and any wrong target found.
     * Precondition: the error carries highlights.
     */
    private void processMistranslationError(SegmentError error, boolean hideMtScore)
            throws IOException {
        String wfpId = error.getWfpId();
        String blockId = error.getBlockId();
        String source = error.getSource();
        String target = error.getTarget();
        int score = error.getScore();
        List<XliffSegmentNote> notes = error.getNotes();
        String correctSource = error.getSourceWord();
        String correctTarget = error.getTargetWord();
        String incorrectTarget = error.getIncorrectTargetWord();

        SegmentError.Highlights highlights = error.getHighlights();
        // A null pattern on either side leaves that side without highlights.
        source = highlightPattern(source, highlights.getSourceHighlightPattern(), "green");
        target = highlightPattern(target, highlights.getTargetHighlightPattern(), "red");

        _writer.write("<tr>\n");
        _writer.write("  <td class='id'>");
        _writer.write(XmlUtils.encodeXmlEntities(wfpId));
        _writer.write("</td>\n");
        _writer.write("  <td class='id'>");
        _writer.write(XmlUtils.encodeXmlEntities(blockId));
        _writer.write("</td>\n");
        _writer.write("  <td class='segment'");
        if (_sourceLocale.isRTL()) {
            _writer.write(" dir='rtl'");
        }
        _writer.write(">");
        _writer.write(source);
        _writer.write("</td>\n");
        _writer.write("  <td class='segment'");
        if (_targetLocale.isRTL()) {
            _writer.write(" dir='rtl'");
        }
        _writer.write(">");
        _writer.write(target);
        _writer.write("</td>\n");
        _writer.write("  <td class='score ");
        _writer.write(getSegmentStateCSS(error, score, hideMtScore));
        _writer.write("'>");
        _writer.write(provideReportSutiableScore(score, error.getStateQualifier(), hideMtScore));
        _writer.write("</td>\n");
        // The notes column here depends only on the global setting; mistranslation types are never
        // CHECKNOTES, so this matches the section header.
        if (_doReportNotes) {
            _writer.write("  <td class='note'>");
            writeNotes(_writer, notes);
            _writer.write("</td>\n");
        }
        _writer.write("  <td class='comment'>");
        // The comment reads "Correct: source arrow target." then, when one was found, "Incorrect
        // Target: ...", then a blank line and the error's own comment.
        _writer.write("Correct: " + XmlUtils.encodeXmlEntities(correctSource) + " \u279c ");
        _writer.write(XmlUtils.encodeXmlEntities(correctTarget) + ".<BR/>");
        if (StringUtils.isNotBlank(incorrectTarget)) {
            _writer.write("Incorrect Target: "
                    + XmlUtils.encodeXmlEntities(incorrectTarget) + ".<BR/>");
        }
        _writer.write("<BR/>");
        _writer.write(XmlUtils.encodeXmlEntities(prettyPrintTags(error.getErrorComment())));
        _writer.write("</td>\n");
        _writer.write("</tr>\n");
    }

    /**
     * Writes an error spanning several segments as a group of rows: the first segment, then one
     * row per extra segment taken from the parallel "more" lists, which need at least as many
     * entries as getMoreWfpIds. The comment cell appears once and spans all rows.
     */
    private void processParagraphError(SegmentError error, boolean hideMtScore)
            throws IOException {
        // Example: two extra segments give three rows and rowspan='3'.
        int numSegments = error.getMoreWfpIds().size() + 1;

        String wfpId = error.getWfpId();
        String blockId = error.getBlockId();
        String source = error.getSource();
        String target = error.getTarget();
        int score = error.getScore();
        List<XliffSegmentNote> notes = error.getNotes();

        source = XmlUtils.encodeXmlEntities(prettyPrintTags(source));
        target = XmlUtils.encodeXmlEntities(prettyPrintTags(target));
        _writer.write("<tr>\n");
        _writer.write("  <td class='id'>");
        _writer.write(XmlUtils.encodeXmlEntities(wfpId));
        _writer.write("</td>\n");
        _writer.write("  <td class='id'>");
        _writer.write(XmlUtils.encodeXmlEntities(blockId));
        _writer.write("</td>\n");
        _writer.write("  <td class='segment'");
        if (_sourceLocale.isRTL()) {
            _writer.write(" dir='rtl'");
        }
        _writer.write(">");
        _writer.write(source);
        _writer.write("</td>\n");
        _writer.write("  <td class='segment'");
        if (_targetLocale.isRTL()) {
            _writer.write(" dir='rtl'");
        }
        _writer.write(">");
        _writer.write(target);
        _writer.write("</td>\n");
        _writer.write("  <td class='score ");
        _writer.write(getSegmentStateCSS(error, score, hideMtScore));
        _writer.write("'>");
        _writer.write(provideReportSutiableScore(score, error.getStateQualifier(), hideMtScore));
        _writer.write("</td>\n");
        if (_doReportNotes) {
            _writer.write("  <td class='note'>");
            writeNotes(_writer, notes);
            _writer.write("</td>\n");
        }
        // The following rows write no comment cell because this one covers them.
        _writer.write("  <td rowspan='"
                + numSegments + "' style='background-color: white;'>");
        _writer.write(XmlUtils.encodeXmlEntities(prettyPrintTags(error.getErrorComment())));
        _writer.write("</td>\n");
        _writer.write("</tr>\n");
        for (int i = 0, max = error.getMoreWfpIds().size(); i < max; i++) {
            wfpId = error.getMoreWfpIds().get(i);
            blockId = error.getMoreBlockIds().get(i);
            source = error.getMoreSources().get(i);
            target = error.getMoreTargets().get(i);
            // Extra segments have no score of their own: 0 is used together with the first
            // segment's edit status and state qualifier. So an MT suggestion still shows "MT",
            // while an in-context match shows "-".
            score = 0;
            notes = error.getMoreNotes().get(i);
            source = XmlUtils.encodeXmlEntities(prettyPrintTags(source));
            target = XmlUtils.encodeXmlEntities(prettyPrintTags(target));
            _writer.write("<tr>\n");
            _writer.write("  <td class='id'>");
            _writer.write(XmlUtils.encodeXmlEntities(wfpId));
            _writer.write("</td>\n");
            _writer.write("  <td class='id'>");
            _writer.write(XmlUtils.encodeXmlEntities(blockId));
            _writer.write("</td>\n");
            _writer.write("  <td class='segment'");
            if (_sourceLocale.isRTL()) {
                _writer.write(" dir='rtl'");
            }
            _writer.write(">");
            _writer.write(source);
            _writer.write("</td>\n");
            _writer.write("  <td class='segment'");
            if (_targetLocale.isRTL()) {
                _writer.write(" dir='rtl'");
            }
            _writer.write(">");
            _writer.write(target);
            _writer.write("</td>\n");
            _writer.write("  <td class='score ");
            _writer.write(getSegmentStateCSS(error, score, hideMtScore));
            _writer.write("'>");
            _writer.write(provideReportSutiableScore(score, error.getStateQualifier(), hideMtScore));
            _writer.write("</td>\n");
            if (_doReportNotes) {
                _writer.write("  <td class='note'>");
                writeNotes(_writer, notes);
                _writer.write("</td>\n");
            }
            _writer.write("</tr>\n");
        }
    }

    /**
     * Score cell text. MT suggestions show "MT", or "-" when hidden; aligned and client-provided
     * segments use their own formats; other segments show the score with "%" when above 0, with
     * "+" before it for in-context matches, and "-" otherwise. Example: 100 gives "100%",
     * in-context 101 gives "101+%", 0 gives "-".
     */
    private String provideReportSutiableScore(int score, XliffTargetStateQualifierEnum stateQualifier,
            boolean hideMtScore) {
        String convertedScore = NO_MATCH_SCORE;

        if (stateQualifier == XliffTargetStateQualifierEnum.MT_SUGGESTION) {
            convertedScore = hideMtScore ? NO_MATCH_SCORE : "MT";
        } else if (stateQualifier == XliffTargetStateQualifierEnum.ALIGNED) {
            convertedScore = prepareAlignedSegmentScore(score);
        } else if (stateQualifier == XliffTargetStateQualifierEnum.CLIENT_PROVIDED) {
            convertedScore = prepareClientProvidedSegmentScore(score);
        } else if (score > 0) {
            convertedScore = String.valueOf(score);
            if (stateQualifier == XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH) {
                convertedScore = convertedScore + "+";
            }
            convertedScore = convertedScore + "%";
        }

        return convertedScore;
    }

    /**
     * Shows the exception message or, when it has none, the full stack trace, in a red error
     * paragraph.
     */
    private void reportException(Throwable exception)
            throws IOException {
        String message = (exception.getMessage() != null) ? exception.getMessage() : ExceptionUtils.getStackTrace(exception);
        // Line breaks become <BR/> after encoding, so the breaks stay markup; CRLF, LF and a lone
        // CR each become one break.
        String htmlMessage = XmlUtils.encodeXmlEntities(message).replaceAll("\r?\n|\r", "<BR/>");
        _writer.write("\n<p class='error'>");
        _writer.write(htmlMessage);
        _writer.write("</p>\n");
    }

    /**
     * Per-file table: a header row with a master checkbox and the file's total error count, then
     * one row per enabled check. Its id, checkListTable plus _fileCount, is what showHideAllChecks
     * looks up.
     */
    private void reportFileSummary(List<SegmentError> errors, Map<ValidationCheckType, ValidationResultType> checks,
            Map<ValidationCheckType, String> labels)
            throws IOException {
        int errCount = errors.size();
        _writer.write("<table class='checkListTable' id='checkListTable" + _fileCount + "'>\n");
        _writer.write("  <tbody>\n");
        _writer.write("  <tr>\n");
        _writer.write("    <th style='width:75%' align='left'>");
        // The file number is passed as a string; the script appends it to 'checkListTable' to find
        // this table.
        _writer.write("<input type='checkbox' onclick='showHideAllChecks(this, \"" + _fileCount +
                "\");' checked='checked'/>TransCheck");
        _writer.write("</th>\n");
        _writer.write("    <th style='width:25%'>" + errCount + " Errors</th>\n");
        _writer.write("  </tr>\n");
        this.reportFileSummaryErrors(errors, checks, labels);
        _writer.write("  </tbody>\n</table>\n");
    }

    /**
     * Writes one summary row for a check. A check without errors gets a grey row whose hidden
     * checkbox returns false on click; a check with errors gets a live checkbox and a link to its
     * section.
     */
    private void reportFileSummaryByErrorType(List<SegmentError> errors, ValidationCheckType type, String legend)
            throws IOException {
        ArrayList<SegmentError> temp = new ArrayList<SegmentError>();
        for (int i = 0; i < errors.size(); i++) {
            SegmentError error = errors.get(i);
            if (type.equals(error.getErrorType())) {
                temp.add(error);
            }
        }
        if (temp.size() == 0) {
            _writer.write("  <tr>\n");
            _writer.write("    <td style='color:gray !important'>");
            // The input is written right after the opening td with no whitespace, because
            // showHideAllChecks takes the cell's firstChild as the checkbox; the grey rows need
            // one as well.
            _writer.write("<input type='checkbox' style='visibility:hidden' onclick='return false;'/>");
            _writer.write(XmlUtils.encodeXmlEntities(legend));
            _writer.write("</td>\n");
            _writer.write("    <td  style='color:gray !important' align='center'>" + temp.size() + "</td>\n");
            _writer.write("  </tr>\n");
        } else {
            _writer.write("  <tr>\n");
            _writer.write("    <td>");
            // showHideOneCheck shows or hides the element whose id is the check name plus the file
            // number, which is the fieldset id written by startReportSection.
            _writer.write("<input type='checkbox' autocomplete='off' onclick='showHideOneCheck(this, ");
            _writer.write("\"" + _fileCount + "\", \"" + type.name() + "\");' checked='checked'/>");
            // The anchor matches the legend anchor of startReportSection: 'file' plus file number
            // plus check name.
            _writer.write("<a href='#file" + _fileCount + type.name() + "'>");
            _writer.write(XmlUtils.encodeXmlEntities(legend));
            _writer.write("</a>");
            _writer.write("</td>\n");
            _writer.write("    <td align='center'>" + temp.size() + "</td>\n");
            _writer.write("  </tr>\n");
        }
    }

    /**
     * Mirrors the check loop in processErrors, so summary rows and sections come in the same
     * order; unlike that loop it writes a row even for checks without errors.
     */
    private void reportFileSummaryErrors(List<SegmentError> errors, Map<ValidationCheckType, ValidationResultType> checks,
            Map<ValidationCheckType, String> labels)
            throws IOException {
        Iterator<Map.Entry<ValidationCheckType, ValidationResultType>> checksIt = checks.entrySet().iterator();

        while (checksIt.hasNext()) {
            Map.Entry<ValidationCheckType, ValidationResultType> validationpair = checksIt.next();
            ValidationCheckType check = validationpair.getKey();
            String label = (labels != null) ? labels.get(check) : null;

            switch (check) {
            case CHECKBLACKLIST:
                label = StringUtils.defaultIfBlank(label, "Blocklist Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKCAPITALIZATION:
                label = StringUtils.defaultIfBlank(label, "Capitalization Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKDIGITMISMATCH:
                label = StringUtils.defaultIfBlank(label, "Number Difference Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKEDITEDEXACT:
                label = StringUtils.defaultIfBlank(label, "Edited Exact Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKEDITEDCONTEXT:
                label = StringUtils.defaultIfBlank(label, "Edited Context Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKEDITEDSOURCE:
                label = StringUtils.defaultIfBlank(label, "Edited Source Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKEMPTYTARGET:
                label = StringUtils.defaultIfBlank(label, "Empty Target Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKFORBIDDENCHARS:
                label = StringUtils.defaultIfBlank(label, "Forbidden Character Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKMISTRANSLATED:
                check = ValidationCheckType.CHECKMISTRANSLATED;
                label = (labels != null) ? labels.get(check) : null;
                label = StringUtils.defaultIfBlank(label,
                        "Mistranslation Check (only incorrect target found)");
                reportFileSummaryByErrorType(errors, check, label);
                check = ValidationCheckType.CHECKMISTRANSLATED1;
                label = (labels != null) ? labels.get(check) : null;
                label = StringUtils.defaultIfBlank(label,
                        "Mistranslation Check (no target found)");
                reportFileSummaryByErrorType(errors, check, label);
                check = ValidationCheckType.CHECKMISTRANSLATED2;
                label = (labels != null) ? labels.get(check) : null;
                label = StringUtils.defaultIfBlank(label,
                        "Mistranslation Check (correct and incorrect target found)");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKNOTES:
                label = StringUtils.defaultIfBlank(label, "Notes Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKPUNCTUATION:
                label = StringUtils.defaultIfBlank(label, "Punctuation Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKREPEATEDWORDS:
                label = StringUtils.defaultIfBlank(label, "Repeated Words Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKSEGMENTLENGTH:
                label = StringUtils.defaultIfBlank(label, "Segment Length Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKPARAGRAPHLENGTH:
                label = StringUtils.defaultIfBlank(label, "Paragraph Length Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKSOURCECOPIEDTOTARGET:
                label = StringUtils.defaultIfBlank(label, "Copied Source Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKSPELLING:
                label = StringUtils.defaultIfBlank(label, "Spelling Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKTAGS:
                label = StringUtils.defaultIfBlank(label, "Tag Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKTERMINOLOGY:
                label = StringUtils.defaultIfBlank(label, "Terminology Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKUNCONFIRMED:
                label = StringUtils.defaultIfBlank(label, "Do not write to TM Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKUNEDITEDALIGNED:
                label = StringUtils.defaultIfBlank(label, "Unedited Aligned Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKUNEDITEDCLIENTPROVIDED:
                label = StringUtils.defaultIfBlank(label, "Unedited Client Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKUNEDITEDEXACT:
                label = StringUtils.defaultIfBlank(label, "Unedited Exact Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKUNEDITEDFUZZY:
                label = StringUtils.defaultIfBlank(label, "Unedited Fuzzy Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKUNEDITEDMT:
                label = StringUtils.defaultIfBlank(label, "Unedited MT Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKUNTRANSLATABLE:
                label = StringUtils.defaultIfBlank(label, "Untranslatable Text Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKUNTRANSLATED:
                label = StringUtils.defaultIfBlank(label, "Untranslated Text Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKWHITESPACE:
                label = StringUtils.defaultIfBlank(label, "Whitespace Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKSMARTPUNCTUATION:
                label = StringUtils.defaultIfBlank(label, "Smart Punctuation Check");
                reportFileSummaryByErrorType(errors, check, label);
                break;
            case CHECKSOURCECONSISTENCY:
            case CHECKTARGETCONSISTENCY:
                break;
            default: // for all custom checks
                label = StringUtils.defaultIfBlank(label, check.toString());
                reportFileSummaryByErrorType(errors, check, label);
                break;
            }
        }
    }

    /**
     * Writes the source consistency section: per group in the map, one table whose rows are the
     * group's segments sorted by source, shortest first. The first row shows its source plain and
     * is the reference; each later source is shown as a diff against it. A null or empty map gets
     * only the heading and a zero-errors line.
     */
    private void reportSourceConsistency(
            Map<String, List<SegmentBean>> errorSegments,
            Map<ValidationCheckType, String> labels,
            boolean hideMtScore,
            TransCheckDiffHighlightOption diffHighlightOption) throws IOException {
        _writer.write("<h2 class='consistenceCheckHeader'>");
        _writer.write("<a name='sourceconsistency' id='sourceconsistency'></a>");
        _writer.write("TransCheck Consistency Report (Sources)</h2>\n");
        if (MapUtils.isEmpty(errorSegments)) {
            _writer.write("<h3 style='color:green'>Source Consistency Check found 0 errors. Jolly good!</h3>\n");
            return;
        }
        String label = (labels != null) ?
                labels.get(ValidationCheckType.CHECKSOURCECONSISTENCY) : null;
        label = StringUtils.defaultIfBlank(label, "Source Consistency Check");
        _writer.write("<fieldset>\n");
        _writer.write("<legend>");
        _writer.write(XmlUtils.encodeXmlEntities(label));
        _writer.write("</legend>\n");
        // process each segment
        Iterator<String> it = errorSegments.keySet().iterator();
        // Every group gets its own table with a fresh header row.
        while (it.hasNext()) {
            // open table
            _writer.write("<table class='consistencyCheckTable' cellspacing='0'>\n");
            _writer.write(" <thead>\n");
            _writer.write(" <tr>\n");
            // Column widths depend on whether a Notes column is added; each set adds up to 100%.
            if (_doReportNotes) {
                _writer.write("  <th style='width:17%'>Filename</th>\n");
                _writer.write("  <th style='width:5%'>Seg</th>\n");
                _writer.write("  <th style='width:7%'>Block</th>\n");
                _writer.write("  <th style='width:27%'>Source</th>\n");
                _writer.write("  <th style='width:27%'>Target</th>\n");
                _writer.write("  <th style='width:6%'>Score</th>\n");
                _writer.write("  <th style='width:11%'>Notes</th>\n");
            } else {
                _writer.write("  <th style='width:18%'>Filename</th>\n");
                _writer.write("  <th style='width:7%'>Seg</th>\n");
                _writer.write("  <th style='width:5%'>Block</th>\n");
                _writer.write("  <th style='width:32%'>Source</th>\n");
                _writer.write("  <th style='width:32%'>Target</th>\n");
                _writer.write("  <th style='width:6%'>Score</th>\n");
            }
            _writer.write(" </tr>\n");
            _writer.write(" </thead>\n");
            _writer.write("<tbody>\n");
            // process a group
            String trgKey = it.next();
            List<SegmentBean> sourceSegments = errorSegments.get(trgKey);
            // Sorting reorders the caller's list in place; the shortest source, then alphabetical
            // order, picks the reference row.
            Collections.sort(sourceSegments, s_sourceSegmentByLengthComparator);
            for (int i = 0, max = sourceSegments.size(); i < max; i++) {
                SegmentBean srcSeg = sourceSegments.get(i);
                String trgSeg = srcSeg.getTgtSegment();
                // process the segment
                trgSeg = prettyPrintTags(trgSeg);
                String filename = FilenameUtils.getName(srcSeg.getFileName());
                String refSeg;
                int score = srcSeg.getScore();
                List<XliffSegmentNote> notes = srcSeg.getNotes();
                // The maps are rebuilt for each row because convertChecksumToTags removes ids as
                // it uses them, so the reference is converted again every time.
                Map<BigInteger, List<String>> refChecksumIdMap = new HashMap<BigInteger, List<String>>();
                Map<BigInteger, List<String>> segChecksumIdMap = new HashMap<BigInteger, List<String>>();
                // Character-based diffs compare the {id} text directly; the other options go
                // through checksums, so tags that differ only in id are not marked.
                if (TransCheckDiffHighlightOption.CHARACTER_BASED.equals(diffHighlightOption)) {
                    refSeg = prettyPrintTags(sourceSegments.get(0).getSrcSegment());
                } else {
                    refSeg = convertTagsToChecksum(sourceSegments.get(0).getSrcSegment(), refChecksumIdMap);
                }
                String diffSeg;
                // Row 0 is the reference and is shown without diff markup.
                if (i == 0) {
                    diffSeg = prettyPrintTags(srcSeg.getSrcSegment());
                    diffSeg = XmlUtils.encodeXmlEntities(diffSeg);
                } else {
                    if (TransCheckDiffHighlightOption.CHARACTER_BASED.equals(diffHighlightOption)) {
                        diffSeg = prettyPrintTags(srcSeg.getSrcSegment());
                        diffSeg = highlightDiffs(refSeg, diffSeg, diffHighlightOption);
                    } else {
                        diffSeg = convertTagsToChecksum(srcSeg.getSrcSegment(), segChecksumIdMap);
                        diffSeg = highlightDiffsAndConvertChecksumsToTags(refSeg, diffSeg, refChecksumIdMap, segChecksumIdMap,
                                diffHighlightOption);
                    }
                }
                // write the row
                _writer.write("<tr>");
                _writer.write("  <td class='filename'>");
                _writer.write(XmlUtils.encodeXmlEntities(filename));
                _writer.write("</td>\n");
                _writer.write("  <td class='id'>");
                _writer.write(XmlUtils.encodeXmlEntities(srcSeg.getWfpId()));
                _writer.write("</td>\n");
                _writer.write("  <td class='id'>");
                _writer.write(XmlUtils.encodeXmlEntities(srcSeg.getBlockId()));
                _writer.write("</td>\n");
                _writer.write("  <td class='segment'");
                if (_sourceLocale.isRTL()) {
                    _writer.write(" dir='rtl'");
                }
                _writer.write(">");
                // An empty cell gets a no-break space so the row keeps its height and borders.
                _writer.write(StringUtils.isBlank(diffSeg) ? "\u00a0" : diffSeg);
                _writer.write("</td>\n");
                _writer.write("  <td class='segment'");
                if (_targetLocale.isRTL()) {
                    _writer.write(" dir='rtl'");
                }
                _writer.write(">");
                _writer.write(StringUtils.isBlank(trgSeg) ? "\u00a0" : XmlUtils.encodeXmlEntities(trgSeg));
                _writer.write("</td>\n");
                _writer.write("  <td class='score ");
                _writer.write(getSegmentStateCSS(srcSeg.getEditStatus(), srcSeg.getStateQualifier(), score, hideMtScore));
                _writer.write("'>");
                _writer.write(provideReportSutiableScore(score, srcSeg.getStateQualifier(), hideMtScore));
                _writer.write("</td>\n");

                if (_doReportNotes) {
                    _writer.write("  <td class='note'>");
                    writeNotes(_writer, notes);
                    _writer.write("</td>\n");
                }
                _writer.write("</tr>\n");
            }
            _writer.write("</tbody>\n");
            _writer.write("</table>\n");
        }
        _writer.write("</fieldset>\n");
        // A back link is written only when the page has a summary; pages from
        // generateConsistencyReport have none.
        if (_haveSummary) {
            _writer.write("<div><a href='#summary'>^^Go to Report Summary</a></div>\n");
        }
        _writer.write("<p>\u00a0</p>\n");
    }

    /**
     * Target counterpart of reportSourceConsistency: groups are sorted by target text, and the
     * target column holds the diffs while the source column is plain.
     */
    private void reportTargetConsistency(Map<String, List<SegmentBean>> errorSegments,
            Map<ValidationCheckType, String> labels, boolean hideMtScore,
            TransCheckDiffHighlightOption diffHighlightOption) throws IOException {
        _writer.write("<h2 class='consistenceCheckHeader'>");
        _writer.write("<a name='targetconsistency' id='targetconsistency'></a>");
        _writer.write("TransCheck Consistency Report (Targets)</h2>\n");
        if (MapUtils.isEmpty(errorSegments)) {
            _writer.write("<h3 style='color:green'>Target Consistency Check found 0 errors. Jolly good!</h3>\n");
            return;
        }
        String label = (labels != null) ?
                labels.get(ValidationCheckType.CHECKTARGETCONSISTENCY) : null;
        label = StringUtils.defaultIfBlank(label, "Target Consistency Check");
        _writer.write("<fieldset>\n");
        _writer.write("<legend>");
        _writer.write(XmlUtils.encodeXmlEntities(label));
        _writer.write("</legend>\n");
        // process each segment
        Iterator<String> it = errorSegments.keySet().iterator();
        while (it.hasNext()) {
            // open table
            _writer.write("<table class='consistencyCheckTable' cellspacing='0'>\n");
            _writer.write(" <thead>\n");
            _writer.write(" <tr>\n");
            if (_doReportNotes) {
                _writer.write("  <th style='width:17%'>Filename</th>\n");
                _writer.write("  <th style='width:5%'>Seg</th>\n");
                _writer.write("  <th style='width:7%'>Block</th>\n");
                _writer.write("  <th style='width:27%'>Source</th>\n");
                _writer.write("  <th style='width:27%'>Target</th>\n");
                _writer.write("  <th style='width:6%'>Score</th>\n");
                _writer.write("  <th style='width:11%'>Notes</th>\n");
            } else {
                _writer.write("  <th style='width:18%'>Filename</th>\n");
                _writer.write("  <th style='width:5%'>Seg</th>\n");
                _writer.write("  <th style='width:7%'>Block</th>\n");
                _writer.write("  <th style='width:32%'>Source</th>\n");
                _writer.write("  <th style='width:32%'>Target</th>\n");
                _writer.write("  <th style='width:6%'>Score</th>\n");
            }
            _writer.write(" </tr>\n");
            _writer.write(" </thead>\n");
            _writer.write("<tbody>\n");
            // process a group
            String srcKey = it.next();
            List<SegmentBean> targetSegments = errorSegments.get(srcKey);
            // Sorted in place by target length, then text; the first segment becomes the
            // reference.
            Collections.sort(targetSegments, s_targetSegmentByLengthComparator);
            for (int i = 0, max = targetSegments.size(); i < max; i++) {
                SegmentBean trgSeg = targetSegments.get(i);
                String srcSeg = trgSeg.getSrcSegment();
                // process the segment
                srcSeg = prettyPrintTags(srcSeg);
                String filename = FilenameUtils.getName(trgSeg.getFileName());
                String refSeg;
                int score = trgSeg.getScore();
                List<XliffSegmentNote> notes = trgSeg.getNotes();
                // Rebuilt for each row, as in the source report, because ids are consumed while
                // converting placeholders back.
                Map<BigInteger, List<String>> refChecksumIdMap = new HashMap<BigInteger, List<String>>();
                Map<BigInteger, List<String>> segChecksumIdMap = new HashMap<BigInteger, List<String>>();
                if (TransCheckDiffHighlightOption.CHARACTER_BASED.equals(diffHighlightOption)) {
                    refSeg = prettyPrintTags(targetSegments.get(0).getTgtSegment());
                } else {
                    refSeg = convertTagsToChecksum(targetSegments.get(0).getTgtSegment(), refChecksumIdMap);
                }

                String diffSeg;
                // Reference row, shown plain.
                if (i == 0) {
                    diffSeg = prettyPrintTags(trgSeg.getTgtSegment());
                    diffSeg = XmlUtils.encodeXmlEntities(diffSeg);
                } else {
                    if (TransCheckDiffHighlightOption.CHARACTER_BASED.equals(diffHighlightOption)) {
                        diffSeg = prettyPrintTags(trgSeg.getTgtSegment());
                        diffSeg = highlightDiffs(refSeg, diffSeg, diffHighlightOption);
                    } else {
                        diffSeg = convertTagsToChecksum(trgSeg.getTgtSegment(), segChecksumIdMap);
                        diffSeg = highlightDiffsAndConvertChecksumsToTags(refSeg, diffSeg, refChecksumIdMap, segChecksumIdMap,
                                diffHighlightOption);
                    }
                }
                // write the row
                _writer.write("<tr>\n");
                _writer.write("  <td class='filename'>");
                _writer.write(XmlUtils.encodeXmlEntities(filename));
                _writer.write("</td>\n");
                _writer.write("  <td class='id'>");
                _writer.write(XmlUtils.encodeXmlEntities(trgSeg.getWfpId()));
                _writer.write("</td>\n");
                _writer.write("  <td class='id'>");
                _writer.write(XmlUtils.encodeXmlEntities(trgSeg.getBlockId()));
                _writer.write("</td>\n");
                _writer.write("  <td class='segment'");
                if (_sourceLocale.isRTL()) {
                    _writer.write(" dir='rtl'");
                }
                _writer.write(">");
                _writer.write(StringUtils.isBlank(srcSeg) ? "\u00a0" : XmlUtils.encodeXmlEntities(srcSeg));
                _writer.write("</td>\n");
                _writer.write("  <td class='segment'");
                if (_targetLocale.isRTL()) {
                    _writer.write(" dir='rtl'");
                }
                _writer.write(">");
                _writer.write(StringUtils.isBlank(diffSeg) ? "\u00a0" : diffSeg);
                _writer.write("</td>\n");
                _writer.write("  <td class='score ");
                _writer.write(getSegmentStateCSS(trgSeg.getEditStatus(), trgSeg.getStateQualifier(), score, hideMtScore));
                _writer.write("'>");
                _writer.write(provideReportSutiableScore(score, trgSeg.getStateQualifier(), hideMtScore));
                _writer.write("</td>\n");
                if (_doReportNotes) {
                    _writer.write("  <td class='note'>");
                    writeNotes(_writer, notes);
                    _writer.write("</td>\n");
                }
                _writer.write("</tr>\n");
            }
            _writer.write("</tbody>\n");
            _writer.write("</table>\n");
        }

        _writer.write("</fieldset>\n");
        if (_haveSummary) {
            _writer.write("<div><a href='#summary'>^^Go to Report Summary</a></div>\n");
        }
        _writer.write("<p>\u00a0</p>\n");
    }

    /**
     * Each whitespace character, tabs and line breaks included, becomes a no-break space; "a b"
     * keeps its width but can no longer collapse or wrap.
     */
    private String showWhitespace(String text) {
        return text.replaceAll("\\s", "\u00a0");
    }

    /**
     * Starts a file section: advances _fileCount and writes the heading anchor file plus
     * _fileCount that the summary links to. Only the base file name is shown.
     */
    private void startFileReport(String filename)
            throws IOException {
        _fileCount++;
        String displayName = FilenameUtils.getName(filename);
        _writer.write("<h3 class=\"fileName\">");
        _writer.write("<a name='file" + _fileCount + "' id='file" + _fileCount + "'></a>");
        _writer.write(XmlUtils.encodeXmlEntities(displayName));
        _writer.write("</h3>\n");
    }

    /**
     * Resets the file counter, opens the report file as UTF-8, creating or replacing it, and
     * writes the page head with styles and scripts and then the opening of the body with the page
     * title. It must run before any other write.
     */
    private void startReport()
            throws IOException {
        _fileCount = 0;
        // Replaces an existing file; the writer is buffered, so the output is complete on disk
        // only once finishReport closes it.
        _writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(_fileName)), "UTF8"));
        _writer.write("<html>\n");
        _writer.write("<head>\n");
        _writer.write(" <title>Project TransCheck Report</title>\n");
        _writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n");
        // This first style block holds the hilite classes that changeCSSBorder edits through
        // document.styleSheets[0]; moving them to another block would leave the terminology
        // checkboxes without effect.
        _writer.write("<STYLE type=\"text/css\">\n BODY, P, H1, H2, H3, H4, H5, H6, LI, TD, TH, DD, DT {\n   font-family: Verdana, Helvetica, Arial, sans-serif;\n   color: black;\n }\n H2 { font-weight: bold; color: #ff9900; }\n FIELDSET { margin-top: 1em; }\n LEGEND { font-weight: bold; }\n .error { font-weight: bold; color: red; }\n .hilite { background-color: #F78B16; }\n .hilitered   { background-color: rgb(225,80,80); }\n .hilitegreen { background-color: rgb(80,225,80); }\n\n" +
                ".hilite-exact   { border: 1px solid rgb(0,128,0); color: rgb(0,128,0); line-height: 160%; }\n" +
                ".hilite-fuzzy   { border: 1px solid rgb(254,154,5); color: rgb(254,154,5); line-height: 160%; }\n" +
                ".hilite-nomatch { border: 1px solid rgb(202,0,0); color: rgb(202,0,0); line-height: 160%; }\n" +
                ".hilite-exact-nomatch { border: 1px solid rgb(255,0,0); color: rgb(255,0,0); line-height: 160%; }\n" +
                ".hilite-fuzzy-nomatch { border: 1px solid rgb(128,0,128); color: rgb(128,0,128); line-height: 160%; }\n" +
                ".hilite-multi   { border-width: 3px; }\n\n");
        // Score cell colours; the class names must stay in step with the strings returned by
        // getSegmentStateCSS and its helpers.
        _writer.write(".segstateContext  { background-color: #82F9D2; }\n");
        _writer.write(".segstateExact    { background-color: #D1FFD1; }\n");
        _writer.write(".segstateFuzzy    { background-color: #FFFFB4; }\n");
        _writer.write(".segstateModified { background-color: #FFD1E9; }\n");
        _writer.write(".segstateAligned { background-color: #BFC8CF; }\n");
        _writer.write(".segstateClientProvided0 { background-color: #EBEBEB; }\n");
        _writer.write(".segstateClientProvided75 { background-color: #FFFFB4; }\n");
        _writer.write(".segstateClientProvided100 { background-color: #D1FFD1; }\n");
        _writer.write(".segstateAutoPropagated { background-color: #D1DAFF; }\n");
        _writer.write(".segstateMtSuggestion { background-color: #FFE8D1; }\n");
        _writer.write(".fileName {\n" +
                " width: 100%; display: block; font-size: 1.17em;\tfont-weight: bold; }\n\n");
        _writer.write(" .summary {\n" +
                "   border: 1px solid silver;\n" +
                "   border-collapse: collapse;\n" +
                "   table-layout: fixed;\n" +
                "   width: 100%;\n" +
                " }\n" +
                " .summary TH {\n" +
                "   border: 1px solid silver;\n" +
                "   color: white;\n" +
                "   background-color: #336699;\n" +
                " }\n" +
                " .summary TD { border: 1px solid silver; }\n\n");
        _writer.write(" .checkListTable {\n" +
                "   border: 1px solid silver;\n" +
                "   border-collapse: collapse;\n" +
                "   table-layout: fixed;\n" +
                "   width: 100%;\n" +
                " }\n" +
                " .checkListTable TH {\n" +
                "   border: 1px solid silver;\n" +
                "   color: white;\n" +
                "   background-color: #336699;\n" +
                " }\n" +
                " .checkListTable TD { border: 1px solid silver; }\n\n");
        _writer.write(" .checkTable {\n" +
                "   border: 1px solid silver;\n" +
                "   border-collapse: collapse;\n" +
                "   table-layout: fixed;\n" +
                "   width: 100%;\n" +
                " }\n" +
                " .checkTable TH {\n" +
                "   border: 1px solid silver;\n" +
                "   color: white;\n" +
                "   background-color: #336699;\n" +
                " }\n" +
                " .checkTable TD { border: 1px solid silver; }\n" +
                " .checkTable TD.id {\n" +
                "         width: 10%;\n" +
                "         white-space: nowrap;\n" +
                "         text-align: center;\n" +
                " }\n" +
                " .checkTable TD.segment {\n" +
                "        width: 35%;\n" +
                "        word-wrap: break-word;\n" +
                "        word-break: normal /*break-all*/;\n" +
                "        overflow: hidden;\n" +
                "        white-space: normal;\n" +
                " }\n" +
                " .checkTable TD.note {\n" +
                "        word-wrap: break-word;\n" +
                "        word-break: normal /*break-all*/;\n" +
                "        overflow: hidden;\n" +
                "        white-space: normal;\n" +
                " }\n" +
                " .checkTable TD.comment {\n" +
                "        word-wrap: break-word;\n" +
                "        word-break: normal /*break-all*/;\n" +
                "        overflow: hidden;\n" +
                "        white-space: normal;\n" +
                " }\n" +
                " .checkTable TD.score {\n" +
                "        text-align: center;\n" +
                " }\n\n");
        // Alternating row colours for the check tables.
        _writer.write(
                ".checkTable TR:nth-child(odd)  { background-color: #FFFFFF; }\n" +
                        ".checkTable TR:nth-child(even) { background-color: #e4e4f0; }\n\n");
        // Colours for the <ins> and <del> runs produced by diffsToHTML.
        _writer.write(
                ".checkTable ins  { background-color: #B9F08C; text-decoration: none; }\n" +
                        ".checkTable del  { background-color: red; text-decoration: line-through; }\n");
        _writer.write("/* unvisited link */\n" +
                "a:link { color: blue; }\n" +
                "/* visited link */\n" +
                "a:visited { color: blue; }\n" +
                "/* mouse over link */\n" +
                "a:hover { color: blue; background-color: #CCFFFF; }\n" +
                "/* selected link */\n" +
                "a:active { color: blue; }\n");
        _writer.write("</STYLE>\n");
        // write the consistency css
        _writer.write("<STYLE type='text/css'>\n");
        // Styles for the consistency tables, kept in a separate style block.
        _writer.write("  .consistencyCheckHeader     { color: #ff9900; }\n");
        _writer.write("  .consistencyCheckTable { width: 100%; table-layout: fixed; margin-top: 1em; }\n");
        _writer.write(
                "  .consistencyCheckTable TH   { border: 1px solid silver; border-collapse: collapse; color: white; background-color: #336699; }\n");
        _writer.write("  .consistencyCheckTable TD   { border: 1px solid silver; border-collapse: collapse; }\n");
        _writer.write("  .consistencyCheckTable TD.filename { word-wrap: break-word; word-break: break-all; white-space: normal; }\n");
        _writer.write("  .consistencyCheckTable TD.id { text-align: center; white-space: nowrap; }\n");
        _writer.write("  .consistencyCheckTable TD.segment { word-wrap: break-word; word-break: normal /*break-all*/; white-space: normal; }\n");
        _writer.write("  .consistencyCheckTable TD.score { text-align: center; }\n");
        _writer.write("  .consistencyCheckTable TR:nth-child(odd)  { background-color: #FFFFFF; }\n");
        _writer.write("  .consistencyCheckTable TR:nth-child(even) { background-color: #e4e4f0; }\n");
        _writer.write("  .consistencyCheckTable ins  { background-color: #B9F08C; text-decoration: none; }\n");
        _writer.write("  .consistencyCheckTable del  { background-color: red; text-decoration: line-through; }\n");
        _writer.write("</STYLE>\n");
        // write the tooltip css
        _writer.write("<STYLE type='text/css'>\n");
        // The ids tt, tttop, ttcont and ttbot belong to the elements the tooltip script creates on
        // first use.
        _writer.write("#tt     { position:absolute; display:block; }\n" +
                "#tttop  { display:block; height:5px; margin-left:5px; overflow:hidden; }\n" +
                "#ttcont { display:block; padding:2px 12px 3px 7px; margin-left:5px;\n" +
                "          color:black; background:lightyellow; border: 1px solid black;\n" +
                "          word-wrap: break-word; word-break: normal /*break-all*/; white-space: normal; }\n" +
                "#ttbot  { display:block; height:5px; margin-left:5px; overflow:hidden; }\n");
        // The script that follows wires the checkboxes: showHideAllChecks copies the master state
        // to every data row of checkListTable plus id and fires each row's onclick;
        // showHideOneCheck shows or hides the fieldset with id check name plus file number; the
        // term checkboxes keep every checkbox of the same class in step and restyle the matching
        // hilite class.
        _writer.write("</STYLE>\n");
        // write the javascript
        _writer.write("<script>//<![CDATA[\n" +
                "function showHideAllChecks(checkbox, id)\n" +
                "{\n" +
                "  var checked = checkbox.checked;\n" +
                "\n" +
                "  // Show/hide the DIV around all checks for this file.\n" +
                "  //var divFile = document.getElementById('filechecks' + id);\n" +
                "  //divFile.style.display = (checked ? '' : 'none');\n" +
                "\n" +
                "  // Click on all checkboxes in checkListTable data rows.\n" +
                "  var table = document.getElementById('checkListTable' + id);\n" +
                "  var rows = table.rows;\n" +
                "  for (var i = 1; i < rows.length; i++)\n" +
                "  {\n" +
                "    var td = rows[i].cells[0];\n" +
                "    var checkbox = td.firstChild;\n" +
                "    checkbox.checked = checked;\n" +
                "    checkbox.onclick();\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "function showHideOneCheck(checkbox, id, type)\n" +
                "{\n" +
                "  var checked = checkbox.checked;\n" +
                "  var table = document.getElementById(type + id);\n" +
                "  table.style.display = (checked ? '' : 'none');\n" +
                "}\n" +
                "\n" +
                "function changeCSSBorder(selectorText, on, border, color)\n" +
                "{\n" +
                "        var theRules = new Array();\n" +
                "        if (document.styleSheets[0].cssRules) {\n" +
                "                theRules = document.styleSheets[0].cssRules;\n" +
                "        }\n" +
                "        else if (document.styleSheets[0].rules) {\n" +
                "                theRules = document.styleSheets[0].rules;\n" +
                "        }\n" +
                "        for (n in theRules)\n" +
                "        {\n" +
                "                if (theRules[n].selectorText == selectorText)\n" +
                "                {\n" +
                "                        theRules[n].style.border = (on ? border : '');\n" +
                "                        theRules[n].style.color = (on ? color : 'black');\n" +
                "                }\n" +
                "        }\n" +
                "}\n" +
                "\n" +
                "function showHideTermCheckbox(checkbox)\n" +
                "{\n" +
                "  var clazz = checkbox.className;\n" +
                "  var checked = checkbox.checked;\n" +
                "  var elems = document.getElementsByClassName(clazz);\n" +
                "  for (var i = 0; i < elems.length; i++)\n" +
                "  {\n" +
                "        var elem = elems[i];\n" +
                "        elem.checked = checked;\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "function showHideExactTerms(checkbox)\n" +
                "{\n" +
                "  showHideTermCheckbox(checkbox);\n" +
                "\n" +
                "  var checked = checkbox.checked;\n" +
                "  changeCSSBorder('.hilite-exact', checked, '1px solid rgb(0,128,0)', 'rgb(0,128,0)');\n" +
                "}\n" +
                "\n" +
                "function showHideFuzzyTerms(checkbox)\n" +
                "{\n" +
                "  showHideTermCheckbox(checkbox);\n" +
                "\n" +
                "  var checked = checkbox.checked;\n" +
                "  changeCSSBorder('.hilite-fuzzy', checked, '1px solid rgb(254,154,5)', 'rgb(254,154,5)');\n" +
                "}\n" +
                "\n" +
                "function showHideNoMatchTerms(checkbox)\n" +
                "{\n" +
                "  showHideTermCheckbox(checkbox);\n" +
                "\n" +
                "  var checked = checkbox.checked;\n" +
                "  changeCSSBorder('.hilite-nomatch', checked, '1px solid rgb(202,0,0)', 'rgb(202,0,0)');\n" +
                "}\n" +
                "\n" +
                "function showHideExactNoMatchTerms(checkbox)\n" +
                "{\n" +
                "  showHideTermCheckbox(checkbox);\n" +
                "\n" +
                "  var checked = checkbox.checked;\n" +
                "  changeCSSBorder('.hilite-exact-nomatch', checked, '1px solid rgb(255,0,0)', 'rgb(255,0,0)');\n" +
                "}\n" +
                "\n" +
                "function showHideFuzzyNoMatchTerms(checkbox)\n" +
                "{\n" +
                "  showHideTermCheckbox(checkbox);\n" +
                "\n" +
                "  var checked = checkbox.checked;\n" +
                "  changeCSSBorder('.hilite-fuzzy-nomatch', checked, '1px solid rgb(128,0,128)', 'rgb(128,0,128)');\n" +
                "}\n" +
                "//]]></script>\n");
        // write tooltip javascript
        _writer.write("<script>//<![CDATA[\n");
        // Tooltip object: show creates its elements on first use, fills the content as HTML, caps
        // the width at 300px and fades in; hide fades out and then hides it; pos places it above
        // the pointer. Fading moves opacity 10 points every 20 ms up to 95, with a shortened last
        // step: 0, 10, ..., 90, 95.
        _writer.write("var tooltip=function(){\n" +
                "        var id = 'tt';\n" +
                "        var top = 3;\n" +
                "        var left = 3;\n" +
                "        var maxw = 300;\n" +
                "        var speed = 10;\n" +
                "        var timer = 20;\n" +
                "        var endalpha = 95;\n" +
                "        var alpha = 0;\n" +
                "        var tt,t,c,b,h;\n" +
                "        var ie = document.all ? true : false;\n" +
                "        return{\n" +
                "                show:function(v,w){\n" +
                "                        if(tt == null){\n" +
                "                                tt = document.createElement('div');\n" +
                "                                tt.setAttribute('id',id);\n" +
                "                                t = document.createElement('div');\n" +
                "                                t.setAttribute('id',id + 'top');\n" +
                "                                c = document.createElement('div');\n" +
                "                                c.setAttribute('id',id + 'cont');\n" +
                "                                b = document.createElement('div');\n" +
                "                                b.setAttribute('id',id + 'bot');\n" +
                "                                tt.appendChild(t);\n" +
                "                                tt.appendChild(c);\n" +
                "                                tt.appendChild(b);\n" +
                "                                document.body.appendChild(tt);\n" +
                "                                tt.style.opacity = 0;\n" +
                "                                tt.style.filter = 'alpha(opacity=0)';\n" +
                "                                document.onmousemove = this.pos;\n" +
                "                        }\n" +
                "                        tt.style.display = 'block';\n" +
                "                        c.innerHTML = v;\n" +
                "                        tt.style.width = w ? w + 'px' : 'auto';\n" +
                "                        if(!w && ie){\n" +
                "                                t.style.display = 'none';\n" +
                "                                b.style.display = 'none';\n" +
                "                                tt.style.width = tt.offsetWidth;\n" +
                "                                t.style.display = 'block';\n" +
                "                                b.style.display = 'block';\n" +
                "                        }\n" +
                "                        if(tt.offsetWidth > maxw){tt.style.width = maxw + 'px'}\n" +
                "                        h = parseInt(tt.offsetHeight) + top;\n" +
                "                        clearInterval(tt.timer);\n" +
                "                        tt.timer = setInterval(function(){tooltip.fade(1)},timer);\n" +
                "                },\n" +
                "                pos:function(e){\n" +
                "                        var u = ie ? event.clientY + document.documentElement.scrollTop : e.pageY;\n" +
                "                        var l = ie ? event.clientX + document.documentElement.scrollLeft : e.pageX;\n" +
                "                        tt.style.top = (u - h) + 'px';\n" +
                "                        tt.style.left = (l + left) + 'px';\n" +
                "                },\n" +
                "                fade:function(d){\n" +
                "                        var a = alpha;\n" +
                "                        if((a != endalpha && d == 1) || (a != 0 && d == -1)){\n" +
                "                                var i = speed;\n" +
                "                                if(endalpha - a < speed && d == 1){\n" +
                "                                        i = endalpha - a;\n" +
                "                                }else if(alpha < speed && d == -1){\n" +
                "                                        i = a;\n" +
                "                                }\n" +
                "                                alpha = a + (i * d);\n" +
                "                                tt.style.opacity = alpha * .01;\n" +
                "                                tt.style.filter = 'alpha(opacity=' + alpha + ')';\n" +
                "                        }else{\n" +
                "                                clearInterval(tt.timer);\n" +
                "                                if(d == -1){tt.style.display = 'none'}\n" +
                "                        }\n" +
                "                },\n" +
                "                hide:function(){\n" +
                "                        clearInterval(tt.timer);\n" +
                "                        tt.timer = setInterval(function(){tooltip.fade(-1)},timer);\n" +
                "                }\n" +
                "        };\n" +
                "}();\n");
        _writer.write("//]]></script>\n");
        _writer.write("</head>\n");
        _writer.write("<body>\n");
        // The project name and locale names are encoded before they are formatted into the
        // heading.
        if (StringUtils.isBlank(_projectName)) {
            _writer.write(" <h2>Project TransCheck Report</h2>\n");
        } else {
            String header = String.format("Project TransCheck Report - %s - %s - %s",
                    XmlUtils.encodeXmlEntities(_projectName),
                    XmlUtils.encodeXmlEntities(_sourceLocale.getDisplayName()),
                    XmlUtils.encodeXmlEntities(_targetLocale.getDisplayName()));
            _writer.write(" <h2>" + header + "</h2>\n");
        }
    }

    /**
     * Opens a check section: a fieldset with id check name plus file number, the target of
     * showHideOneCheck; a legend anchor 'file' plus file number plus check name, the target of the
     * summary link; and the check table header. Rows and then endReportSection must follow.
     */
    private void startReportSection(ValidationCheckType type, String sectionTitle)
            throws IOException {
        // Report section
        _writer.write("<fieldset id='" + type.name() + _fileCount + "'>\n");
        _writer.write("<legend>");
        _writer.write("<a name='file" + _fileCount + type.name() + "' id='file" + _fileCount +
                type.name() + "'>");
        _writer.write(XmlUtils.encodeXmlEntities(sectionTitle));
        _writer.write("</a></legend>\n");
        // Terminology sections get checkboxes that toggle the four term highlight styles; the
        // script keeps checkboxes of the same class in step across all files.
        if (ValidationCheckType.CHECKTERMINOLOGY.equals(type)) {
            _writer.write("\n<div>\nHighlight:\n<label><input type='checkbox' class='chkExactTerms'" +
                    " onclick='showHideExactTerms(this)' checked='checked'/>\n<span class=\"hilite-exact\">Exact</span></label>\n" +
                    "<label><input type='checkbox' class='chkFuzzyTerms'" +
                    " onclick='showHideFuzzyTerms(this)' checked='checked'/>\n<span class=\"hilite-fuzzy\">Fuzzy</span></label>\n" +
                    "<label><input type='checkbox' class='chkExactNoMatchTerms'" +
                    " onclick='showHideExactNoMatchTerms(this)' checked='checked'/>\n<span class=\"hilite-exact-nomatch\">Exact (NoMatch)</span></label>\n" +
                    "<label><input type='checkbox' class='chkFuzzyNoMatchTerms'" +
                    " onclick='showHideFuzzyNoMatchTerms(this)' checked='checked'/>\n<span class=\"hilite-fuzzy-nomatch\">Fuzzy (NoMatch)</span></label>\n" +
                    "</div>\n\n");
        }
        _writer.write("<table class='checkTable' cellspacing='0'>\n");
        _writer.write("<thead>\n");
        _writer.write("<tr>\n");
        _writer.write("  <th style='width:5%'>Seg</th>\n");
        _writer.write("  <th style='width:8%'>Block</th>\n");
        _writer.write("  <th style='width:30%'>Source</th>\n");
        _writer.write("  <th style='width:30%'>Target</th>\n");
        _writer.write("  <th style='width:5%'>Score</th>\n");
        // The Notes column appears when notes are reported globally or the section is the notes
        // check; processError applies the same rule to each row.
        if (_doReportNotes ||
                ValidationCheckType.CHECKNOTES.equals(type)) {
            _writer.write("  <th style='width:16%'>Notes</th>\n");
        }
        _writer.write("  <th style='width:17%'>Comment</th>\n");
        _writer.write("</tr>\n");
        _writer.write("</thead>\n");
        _writer.write("<tbody>\n");
    }

    /**
     * Writes the notes as "text - from - timestamp", separated by " | ". A null or empty list
     * writes a no-break space so the cell is not empty.
     */
    private void writeNotes(Writer writer, List<XliffSegmentNote> notes)
            throws IOException {
        if (CollectionUtils.isEmpty(notes)) {
            writer.write("\u00a0");
            return;
        }
        for (int i = 0, max = notes.size(); i < max; i++) {
            XliffSegmentNote note = notes.get(i);
            writer.write("<B>");
            writer.write(XmlUtils.encodeXmlEntities(note.getNote()));
            writer.write("</B>");
            writer.write(" - ");
            writer.write(XmlUtils.encodeXmlEntities(note.getFrom()));
            writer.write(" - ");
            writer.write(String.valueOf(note.getTimestamp()));
            if (i < (max - 1)) {
                writer.write(" | ");
            }
        }
    }

    /**
     * Highlights inline tags whose id fully matches one of the highlight values, prints every tag
     * as {id}, and encodes the text between tags as it stands. With no highlights the segment is
     * just pretty-printed. Example: highlights ["3"] wrap the tag with id 3 but not the one with
     * id 13, since matches() needs the whole id.
     */
    String highlightTags(String segment, List<String> highlights) {
        if (CollectionUtils.isEmpty(highlights)) {
            return XmlUtils.encodeXmlEntities(prettyPrintTags(segment));
        }
        StringBuffer result = new StringBuffer();
        Pattern hilitePattern = this.createHighlightPattern(highlights);
        Matcher matcher = Constants.placeablePattern.matcher(segment);
        int pos = 0;
        while (matcher.find(pos)) {
            if (pos != matcher.start()) {
                result.append(XmlUtils.encodeXmlEntities(segment.substring(pos, matcher.start())));
            }
            String tag = matcher.group();
            String tagId = StringUtils.EMPTY;
            Matcher idMatcher = Constants.placeableIdRegex.matcher(tag);
            // Same id rule as prettyPrintTags: group 2, or group 4 when that is blank; a tag
            // without an id match gets an empty id.
            if (idMatcher.find()) {
                tagId = StringUtils.defaultIfBlank(idMatcher.group(2), idMatcher.group(4));
            }
            if (hilitePattern.matcher(tagId).matches()) {
                result.append("<span class='hilite'>{").append(XmlUtils.encodeXmlEntities(tagId)).append("}</span>");
            } else {
                result.append("{").append(XmlUtils.encodeXmlEntities(tagId)).append("}");
            }
            pos = matcher.end();
        }
        if (pos < segment.length()) {
            result.append(XmlUtils.encodeXmlEntities(segment.substring(pos)));
        }
        return result.toString();
    }

    /**
     * Orders by source length, shortest first, and by natural string order when lengths are equal;
     * the subtraction cannot overflow because both lengths are non-negative ints. Example: "ab"
     * before "ac" before "abc".
     */
    private static final Comparator<SegmentBean> s_sourceSegmentByLengthComparator = new Comparator<SegmentBean>() {
        @Override
        public int compare(SegmentBean o1, SegmentBean o2) {
            String o1Src = o1.getSrcSegment();
            String o2Src = o2.getSrcSegment();

            // sort by length first
            if (o1Src.length() != o2Src.length()) {
                return o1Src.length() - o2Src.length();
            }

            // length is equal, sort by text
            return o1Src.compareTo(o2Src);
        }
    };

    /**
     * Same ordering, applied to the target text.
     */
    private static final Comparator<SegmentBean> s_targetSegmentByLengthComparator = new Comparator<SegmentBean>() {
        @Override
        public int compare(SegmentBean o1, SegmentBean o2) {
            String o1Tgt = o1.getTgtSegment();
            String o2Tgt = o2.getTgtSegment();

            // sort by length first
            if (o1Tgt.length() != o2Tgt.length()) {
                return o1Tgt.length() - o2Tgt.length();
            }

            // length is equal, sort by text
            return o1Tgt.compareTo(o2Tgt);
        }
    };
}
