/*
 * Writes an HTML report of how translation segments were filled in, one table row per segment,
 * into a UTF-8 file opened by the constructor. The calls must come in document order:
 * logStartHtml, then for each file logStartFile, its rows and logEndFile with the same index, then
 * logFileIndexTable and logEndHtml. logEndFile and logFileIndexTable also emit small scripts.
 * These scripts move the per-file statistics block and the file index table in the browser to
 * placeholder elements. That lets figures known only after the rows are written appear above them.
 * Every write goes through log, and each method does nothing when the writer is null.
 */
package org.brarimex.tm3.frequents.populator.report;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.frequents.Version;
import org.brarimex.tm3.frequents.populator.report.model.PopulatorHtmlConstants;

public class PopulatorReportBuilder {
    /**
     * Matches inline XLIFF tags, either a paired element with its content or a standalone tag,
     * capturing the id attribute so prettyPrintTags can collapse the tag.
     */
    public static final Pattern PLACEABLE_PATTERN;
    /**
     * Built once during class initialisation, so every report made in the same JVM carries the
     * same version and timestamp.
     */
    private static final String DEFAULT_SIGNATURE;
    /**
     * When true, logPopulatedTarget and logUnpopulatedTarget return without writing, so only
     * missing-target rows, exceptions and the surrounding structure reach the report.
     */
    private boolean             _logOnlyEmptyTargets;
    private Writer              _reportWriter;
    /**
     * When true, paths are cut to their last name part before output, e.g. "/work/in/a.txml"
     * becomes "a.txml"; this applies in logEndFile, logFileIndexTable and logPopulatedTarget.
     */
    private boolean             _stripDirectories;

    public PopulatorReportBuilder(final String logfile, final boolean logOnlyEmptyTargets, final boolean stripDirectories) throws IOException {
        // The file writer is wrapped in a BufferedWriter, so written text may sit in the buffer
        // until that writer is flushed or closed.
        this._reportWriter = new BufferedWriter(new FileWriterWithEncoding(logfile, Charset.forName("UTF8")));
        this._logOnlyEmptyTargets = logOnlyEmptyTargets;
        this._stripDirectories = stripDirectories;
    }

    public Writer getReportWriter() {
        return this._reportWriter;
    }

    public void log(final String s) {
        if (this.getReportWriter() == null) {
            return;
        }
        try {
            this.getReportWriter().write(s);
        }
        catch (IOException ex) {
            // IOException is rethrown unchecked, so the many log* callers need no throws clause,
            // but a failed write aborts the caller.
            throw new RuntimeException(ex);
        }
    }

    public void logEndFile(String txmlFile, final int index, final int segmentCount, final int populatedCount, final int prepopulatedCount, final int emptyCount) {
        if (this.getReportWriter() == null) {
            return;
        }
        // The stripped name is only shown as text; the anchor name below uses index, so stripping
        // does not affect the index table links.
        if (this.isStripDirectories()) {
            txmlFile = FilenameUtils.getName(txmlFile);
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("</table>\n");
        sb.append("<p>&nbsp;</p>\n");
        // The id stats{index} pairs this block with the statspos{index} placeholder written by
        // logStartFile, and the anchor file{index} is the target of the matching link in
        // logFileIndexTable. The index must therefore be the file's position in the list passed
        // there.
        sb.append("<div id='stats").append(index).append("' style='width=100%; border: 3px solid silver; '><b>");
        sb.append("<a name=\"file").append(index).append("\">");
        sb.append("File Name: ").append(XmlUtils.encodeXmlEntities(txmlFile));
        sb.append("</a>");
        sb.append("<br/>\n");
        sb.append("Total Number Of Segments .. : ").append(segmentCount);
        sb.append("<br/>\n");
        sb.append("Populated Segments ............. : ").append(populatedCount);
        sb.append("<br/>\n");
        sb.append("Unpopulated Segments (have existing target) ....... : ").append(prepopulatedCount);
        sb.append("<br/>\n");
        sb.append("Unpopulated Segments (have no target) .................... : ").append(emptyCount);
        sb.append("<br/>\n");
        sb.append("<a href='#top'>Jump Up</a>\n");
        sb.append("</b>");
        sb.append("</div>\n");
        // Removes the statistics block from its place after the table and reinserts it before the
        // placeholder, so the counts show above the segment rows they summarise.
        sb.append("<script>\n");
        sb.append("var statspos = document.getElementById('statspos").append(index).append("');\n");
        sb.append("var stats = document.getElementById('stats").append(index).append("');\n");
        sb.append("stats.parentNode.removeChild(stats);\n");
        sb.append("document.body.insertBefore(stats, statspos);\n");
        sb.append("</script>\n");
        this.log(sb.toString());
    }

    public void logEndHtml(String appSignature) {
        if (this.getReportWriter() == null) {
            return;
        }
        // A blank or null signature falls back to the default, so the visible signature paragraph
        // below is always written.
        if (StringUtils.isBlank(appSignature)) {
            appSignature = PopulatorReportBuilder.DEFAULT_SIGNATURE;
        }
        final StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(appSignature)) {
            sb.append("<p style='text-align:center;font-size:80%;color:gray;'>");
            sb.append(XmlUtils.encodeXmlEntities(appSignature));
            sb.append("</p>\n");
        }
        // The default signature also goes into an HTML comment. Each "--" becomes "__" because a
        // double hyphen is not allowed inside a comment and could end it early.
        if (StringUtils.isNotBlank(PopulatorReportBuilder.DEFAULT_SIGNATURE)) {
            sb.append("<!-- ");
            sb.append(XmlUtils.encodeXmlEntities(PopulatorReportBuilder.DEFAULT_SIGNATURE.replaceAll("--", "__")));
            sb.append(" -->\n");
        }
        sb.append("</body>\n");
        sb.append("</html>\n");
        this.log(sb.toString());
    }

    public void logException(final Throwable ex) {
        if (this.getReportWriter() == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("<tr><td>\n");
        sb.append("<span class='error'>");
        final String message = ex.getMessage();
        // A throwable without a message shows its full stack trace. Encoding runs before the
        // newline replacement so the inserted <br/> tags stay markup instead of being escaped.
        if (message == null) {
            sb.append(XmlUtils.encodeXmlEntities(ExceptionUtils.getStackTrace(ex)).replaceAll("\r\n?|\n", "<br/>"));
        }
        else {
            sb.append(XmlUtils.encodeXmlEntities(message));
        }
        sb.append("</span>\n");
        sb.append("</td></tr>\n");
        this.log(sb.toString());
    }

    public void logFileIndexTable(final List<String> txlfFiles, final LinkedHashMap<Integer, Integer> perFilePopulatedCount, final LinkedHashMap<Integer, Integer> perFileSegmentCount, final LinkedHashMap<Integer, Integer> perFilePrepopulatedCount, final int totalPopulatedCount, final int totalSegmentCount) {
        if (this.getReportWriter() == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("<div id='filetable'>\n");
        sb.append("<table width='100%'>\n");
        sb.append("<thead><th width='20%'>File Name</th><th>Segments Populated</th></thead>\n");
        // The three maps are keyed by the file's position in txlfFiles. A missing key makes get
        // return null, and unboxing it into an int throws NullPointerException.
        for (int max = txlfFiles.size(), i = 0; i < max; ++i) {
            String txlfFile = txlfFiles.get(i);
            if (this.isStripDirectories()) {
                txlfFile = FilenameUtils.getName(txlfFile);
            }
            final int populatedCount = perFilePopulatedCount.get(i);
            final int segmentCount = perFileSegmentCount.get(i);
            final int prepopulatedCount = perFilePrepopulatedCount.get(i);
            String clazz = "";
            // Colour rule by example: 10 segments with 7 populated and 3 prefilled, so all are
            // covered, gives cbUnpopulatedWithTarget. With 7 populated and 2 prefilled it gives
            // cbUnpopulatedWithNoTarget. With 10 populated and 0 prefilled no class is added.
            if (prepopulatedCount > 0 && segmentCount == populatedCount + prepopulatedCount) {
                clazz = " class='cbUnpopulatedWithTarget'";
            }
            else if (segmentCount != populatedCount) {
                clazz = " class='cbUnpopulatedWithNoTarget'";
            }
            sb.append("<tr").append(clazz).append(">\n");
            // The link target #file{i} matches the anchor that logEndFile writes for index i.
            sb.append("<td><a href=\"#file").append(i).append("\">");
            sb.append(XmlUtils.encodeXmlEntities(txlfFile));
            sb.append("</a></td>\n");
            final String temp = String.format("%d of %d", populatedCount, segmentCount);
            sb.append("<td>").append(temp).append("</td>\n");
            sb.append("</tr>\n");
        }
        sb.append("<tr class='filename'>\n");
        sb.append("<td>Totals:</td>\n");
        final String temp = String.format("%d of %d", totalPopulatedCount, totalSegmentCount);
        sb.append("<td>").append(temp).append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("<p>&nbsp;</p>\n");
        sb.append("</div>");
        // Relocates the whole index block in front of the element with id filetablepos, so it can
        // be written once the totals are known yet display at that spot.
        sb.append("<script>\n");
        sb.append("var filetablepos = document.getElementById('filetablepos');\n");
        sb.append("var filetable = document.getElementById('filetable');\n");
        sb.append("filetable.parentNode.removeChild(filetable);\n");
        sb.append("document.body.insertBefore(filetable, filetablepos);");
        sb.append("</script>\n");
        this.log(sb.toString());
    }

    /**
     * Not suppressed by _logOnlyEmptyTargets, so segments left without a target are listed
     * whenever the writer exists.
     */
    public void logMissingTarget(final String wfpId, final String txmlId, final XliffSource source, final Throwable exception) {
        if (this.getReportWriter() == null) {
            return;
        }
        // Tags are collapsed before entity encoding, so the {id} placeholders survive while any
        // remaining markup is shown as escaped text.
        final String sourceSeg = this.prettyPrintTags(source.getXliffContent());
        final StringBuilder sb = new StringBuilder();
        sb.append("<tr class='cbUnpopulatedWithNoTarget'>\n");
        sb.append("\t<td><b title='").append(XmlUtils.encodeXmlEntities(txmlId)).append("'>");
        sb.append("SegmentId: ").append(XmlUtils.encodeXmlEntities(wfpId));
        sb.append("</b></td>\n");
        sb.append("\t<td>");
        sb.append("<div style='border: 1px solid #CCC; background: #EFEFEF; margin:6px 6px; padding: 2px 7px;'>\n");
        sb.append("<span class='externaltag'>&lt;source></span>");
        sb.append(XmlUtils.encodeXmlEntities(sourceSeg));
        sb.append("<span class='externaltag'>&lt;/source></span>");
        if (exception != null) {
            sb.append("<br>\n");
            // With no message the stack trace is printed inline. Otherwise the message is printed
            // and the full stack trace goes into the title attribute as a hover tooltip.
            if (exception.getMessage() == null) {
                sb.append("<span class='externaltag'>Error</span>: ");
                sb.append(XmlUtils.encodeXmlEntities(ExceptionUtils.getStackTrace(exception)).replaceAll("\r\n?|\n", "<br/>"));
            }
            else {
                sb.append("<span class='externaltag' title='");
                sb.append(XmlUtils.encodeXmlEntitiesFull(ExceptionUtils.getStackTrace(exception)));
                sb.append("'>Error</span>: ");
                sb.append(XmlUtils.encodeXmlEntities(exception.getMessage()));
            }
        }
        sb.append("</div>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        this.log(sb.toString());
    }

    public void logPopulatedTarget(final String wfpId, final String txmlId, String unkFile, final String unkWfpId, final XliffSegment segment) {
        if (this.getReportWriter() == null) {
            return;
        }
        if (this.isLogOnlyEmptyTargets()) {
            return;
        }
        if (this.isStripDirectories()) {
            unkFile = FilenameUtils.getName(unkFile);
        }
        // The target text falls back to empty for a null target, while score and state qualifier
        // are read from the target directly.
        final String sourceSeg = this.prettyPrintTags(segment.getSource().getXliffContent());
        final String targetSeg = (segment.getTarget() != null) ? this.prettyPrintTags(segment.getTarget().getXliffContent()) : "";
        final int scoreInt = segment.getTarget().getScore().getValue();
        final boolean modified = XliffSegmentEditStatus.MODIFIED.equals(segment.getEditStatus());
        final boolean context = XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(segment.getTarget().getStateQualifier()) || XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(segment.getTarget().getStateQualifier());
        final boolean isExact = XliffTargetStateQualifierEnum.EXACT_MATCH.equals(segment.getTarget().getStateQualifier());
        final StringBuilder sb = new StringBuilder();
        // The row class takes the first matching case in order: modified, then in-context or
        // golden match (both shown as context), then exact, otherwise fuzzy.
        sb.append("<tr class='populated");
        if (modified) {
            sb.append(" modified");
        }
        else if (context) {
            sb.append(" context");
        }
        else if (isExact) {
            sb.append(" exact");
        }
        else {
            sb.append(" fuzzy");
        }
        sb.append("'>\n");
        sb.append("\t<td>");
        sb.append("<b title='").append(XmlUtils.encodeXmlEntities(txmlId)).append("'>");
        sb.append("SegmentId: ").append(XmlUtils.encodeXmlEntities(wfpId)).append("</b>");
        sb.append("<br/>\n");
        // unkFile and unkWfpId identify the frequents entry the target came from, and are appended
        // as given.
        sb.append("<b>FrequentName:</b> ").append(unkFile);
        sb.append("<br/>\n");
        sb.append("<b>Freq SegmentId:</b> ").append(unkWfpId);
        sb.append("</td>\n");
        sb.append("\t<td>");
        sb.append("<div style='border: 1px solid #CCC; background: #EFEFEF; margin:6px 6px; padding: 2px 7px;'>\n");
        sb.append("<span class='externaltag'>&lt;source></span>");
        sb.append(XmlUtils.encodeXmlEntities(sourceSeg));
        sb.append("<span class='externaltag'>&lt;/source></span>");
        sb.append("<br/>\n");
        sb.append("<span class='externaltag'>&lt;target></span>");
        sb.append(XmlUtils.encodeXmlEntities(targetSeg));
        sb.append("<span class='externaltag'>&lt;/target></span>");
        sb.append(" <hr />");
        sb.append(" <span class='externaltag'>Modified</span>=" + modified + "<br/>");
        sb.append(" <span class='externaltag'>State-qualifier</span>=" + segment.getTarget().getStateQualifier() + "<br/>");
        sb.append(" <span class='externaltag'>Score</span>=" + scoreInt + "<br/>");
        sb.append(" <span class='externaltag'>Locked</span>=" + segment.isLocked());
        sb.append("<br>\n");
        sb.append("</div>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        this.log(sb.toString());
    }

    public void logStartFile(final String txmlFile, final int index) {
        if (this.getReportWriter() == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        // Empty placeholder that logEndFile's script uses as the insertion point for this file's
        // statistics block; the table opened here is closed by logEndFile.
        sb.append("<div id='statspos").append(index).append("'></div>\n");
        sb.append("<table width='100%' id='segments'>\n");
        sb.append("<thead><th width='20%'>Segment</th><th>Segment Information</th></thead>\n");
        this.log(sb.toString());
    }

    public void logStartHtml() {
        if (this.getReportWriter() == null) {
            return;
        }
        // Writes the fixed page header held in PopulatorHtmlConstants.HTML; the later relocation
        // scripts look up ids in the page, including filetablepos for the index table.
        this.log(PopulatorHtmlConstants.HTML);
    }

    public void logUnpopulatedTarget(final XliffSegment segment, final String wfpId, final String txmlId, final String txlFile) {
        if (this.getReportWriter() == null) {
            return;
        }
        if (this.isLogOnlyEmptyTargets()) {
            return;
        }
        final String sourceSeg = this.prettyPrintTags(segment.getSource().getXliffContent());
        final String targetSeg = (segment.getTarget() != null) ? this.prettyPrintTags(segment.getTarget().getXliffContent()) : "";
        // With no target the row still renders: the target text is empty, the state shown is
        // NO_MATCH and the score is 0.
        final XliffTargetStateQualifierEnum stateQualifier = (segment.getTarget() != null) ? segment.getTarget().getStateQualifier() : XliffTargetStateQualifierEnum.NO_MATCH;
        final int scoreInt = (segment.getTarget() != null) ? segment.getTarget().getScore().getValue() : 0;
        final boolean modified = segment.getEditStatus() != null && XliffSegmentEditStatus.MODIFIED.equals(segment.getEditStatus());
        final StringBuilder sb = new StringBuilder();
        // Every row written here gets the same class, whatever the target state, marking a segment
        // that kept its existing target.
        sb.append("<tr class='cbUnpopulatedWithTarget");
        sb.append("'>\n");
        sb.append("\t<td>");
        sb.append("<b title='").append(XmlUtils.encodeXmlEntities(txmlId)).append("'>");
        sb.append("SegmentId: ").append(XmlUtils.encodeXmlEntities(wfpId)).append("</b>");
        sb.append("<br/>\n");
        sb.append("<b>Filename:</b> ").append(txlFile);
        sb.append("</td>\n");
        sb.append("\t<td>");
        sb.append("<div style='border: 1px solid #CCC; background: #EFEFEF; margin:6px 6px; padding: 2px 7px;'>\n");
        sb.append("<span class='externaltag'>&lt;source></span>");
        sb.append(XmlUtils.encodeXmlEntities(sourceSeg));
        sb.append("<span class='externaltag'>&lt;/source></span>");
        sb.append("<br/>\n");
        sb.append("<span class='externaltag'>&lt;target></span>");
        sb.append(XmlUtils.encodeXmlEntities(targetSeg));
        sb.append("<span class='externaltag'>&lt;/target></span>");
        sb.append(" <hr />");
        sb.append(" <span class='externaltag'>Modified</span>=" + modified + "<br/>");
        sb.append(" <span class='externaltag'>State-qualifier</span>=" + stateQualifier + "<br/>");
        sb.append(" <span class='externaltag'>Score</span>=" + scoreInt + "<br/>");
        sb.append(" <span class='externaltag'>Locked</span>=" + segment.isLocked() + " ");
        sb.append("<br>\n");
        sb.append("</div>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        this.log(sb.toString());
    }

    private boolean isLogOnlyEmptyTargets() {
        return this._logOnlyEmptyTargets;
    }

    private boolean isStripDirectories() {
        return this._stripDirectories;
    }

    // Replaces inline XLIFF tags with their id in braces, wrapped in left-to-right override marks.
    private String prettyPrintTags(final String text) {
        final StringBuffer sb = new StringBuffer();
        // Matcher.appendReplacement requires a StringBuffer on older Java versions, hence
        // StringBuffer rather than StringBuilder.
        final Matcher matcher = PopulatorReportBuilder.PLACEABLE_PATTERN.matcher(text);
        while (matcher.find()) {
            // Group 2 holds the id when the paired-element alternative matched and group 4 when
            // the standalone alternative matched; only one is set, so the other is blank. Example:
            // "Click <ph id='2'>&lt;b&gt;</ph> now" becomes "Click {2} now" between the two
            // override marks.
            final String id = StringUtils.defaultIfBlank(matcher.group(2), matcher.group(4));
            matcher.appendReplacement(sb, "\u202d{" + id + "}\u202c");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    static {
        // Flag 32 is Pattern.DOTALL, so .*? can span line breaks inside a paired element. The
        // (?<!r) lookbehind stops an attribute such as rid= from being taken as the id, and \1
        // makes the closing tag match the opening tag's name.
        PLACEABLE_PATTERN = Pattern.compile("<(bpt|ept|it|ph|g|ut)[^>]*?(?<!r)id=['\"]([^'\"]*?)['\"][^>]*?>.*?</\\1>|<(bx|ex|it|x|ut)[^>]*?(?<!r)id=['\"]([^'\"]*?)['\"][^>]*?>", 32);
        // Includes the application version and the time the class was loaded.
        DEFAULT_SIGNATURE = "Created by GLFRQ " + Version.getVersion() + " on " + new Date() + ".";
    }
}
