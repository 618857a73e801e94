/*
 * Writes an HTML report of segment revision history for a list of files: a summary table, then for
 * each file a collapsible "Source Revisions" table and a "Target Revisions" table in which each
 * revision is diffed against the next older one. writeReport drives the whole sequence. It opens a
 * UTF-8 writer held in the writer field, prunes and sorts the beans, and emits the head with its
 * CSS and scripts, the summary, one section per file and the signature footer, then closes the
 * writer. Private helpers turn revisions, reviews, grades and notes into HTML fragments, and the
 * two table writers assemble these row by row. The public writeSummary, startFileReport and
 * reportException need writer to be open, so they work only while writeReport runs; sectionCnt
 * gives each table the id that the toggle script looks up.
 */
package org.brarimex.tm3.transcheckext.segmentchanges;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.xliff.model.XliffAltTransTypeEnum;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffReviewGrade;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.transcheck.Version;
import org.brarimex.tm3.transcheck.generic.Constants;

@Deprecated
public class SegmentChangesReportWriterOld
{
    /**
     * Column width percentages written as COL elements by writeTargetChangeReport and chosen by
     * getColSpec. Each array's length must equal the number of columns the header creates for that
     * mode. ID, Source, a two-column Target (user/date cell plus text cell) and Score give the
     * five entries here.
     */
    private static final int[] s_colsNormal          =
    { 5, 35, 15, 40, 5 };

    /**
     * Six entries: the base five plus a translator notes column, used when notes are shown and
     * review columns are not.
     */
    private static final int[] s_colsNormalNotes     =
    { 5, 30, 10, 35, 5, 15 };

    /**
     * Six entries like the notes layout, but the sixth column holds reviewer comments instead of
     * notes.
     */
    private static final int[] s_colsReview          =
    { 5, 30, 10, 35, 5, 15 };

    /**
     * Seven entries: reviewer comments followed by translator notes, used when grades are folded
     * into the comment cell.
     */
    private static final int[] s_colsReviewNotes     =
    { 5, 25, 7, 28, 5, 10, 15 };

    /**
     * Eight entries: reviewer comments, then the Grades and Severity columns filled by
     * writeReviewGrades and writeReviewScores.
     */
    private static final int[] s_colsReviewGrade     =
    { 5, 20, 10, 27, 5, 10, 10, 10 };

    /**
     * Nine entries, with reviewer comments, grades, severity and translator notes all shown.
     */
    private static final int[] s_colsReviewGradeNotes =
    { 5, 20, 10, 20, 5, 10, 10, 10, 10 };

    // this comparator sorts objects from newest to oldest. assumes no nulls
    private static Comparator<XliffAltTranslation> s_revisionComparator =
            new Comparator<XliffAltTranslation>()
            {
                @Override
                public int compare(XliffAltTranslation o1, XliffAltTranslation o2)
                {
                    Date date1 = o1.getTimestamp();
                    Date date2 = o2.getTimestamp();
                    // The arguments are swapped relative to natural order so that the later
                    // timestamp sorts first: for o1 at 10:00 and o2 at 09:00,
                    // date2.compareTo(date1) is negative, so the 10:00 revision comes ahead.
                    return date2.compareTo(date1);
                }
            };

    /**
     * Destination of every write call in this class. It is non-null only while writeReport runs
     * and is reset to null in its finally block.
     */
    private Writer  writer;

    /**
     * Counts sections across all files, so each table and its toggle span get a distinct id pair
     * such as table3 and box3. Nothing resets it, so a second writeReport on the same instance
     * continues the numbering.
     */
    private int     sectionCnt;

    /**
     * When true, grades and scores get their own Grades and Severity columns. When false,
     * writeReview appends them as "grade: score" lines inside the reviewer comment cell instead.
     */
    private boolean showGradesColumn         = true;

    /**
     * Adds a Translator Notes column to both the source and the target tables, filled by
     * writeSegmentNotes.
     */
    private boolean showNotesColumn          = false;

    /**
     * Built once, when the instance is created, from the version and the construction time.
     * endReport always writes it as an HTML comment, whatever appSignature holds.
     */
    private String  defaultSignature         = "Created by GLTRCHK "
            + Version.getVersion()
            + " on "
            + new Date() + ".";

    /**
     * Text of the visible footer. It starts as the default signature and can be replaced through
     * setApplicationSignature, but never set to null.
     */
    private String  appSignature             = defaultSignature;

    /**
     * Writes a standalone error paragraph styled by the .error class from beginReport;
     * writeFileReport uses it for beans that carry an exception.
     */
    public void reportException(String message)
            throws IOException
    {
        // The text is escaped before the <BR> tags are inserted, so the tags stay markup while the
        // message text cannot inject HTML. The pattern takes CRLF as a single break, so "a\r\nb"
        // becomes "a<BR>b" rather than two breaks.
        String htmlMessage = XmlUtils.encodeXmlEntities(message).replaceAll("\r?\n|\r", "<BR>");
        writer.write("\n<p class='error'>");
        writer.write(htmlMessage);
        writer.write("</p>\n");
    }

    /**
     * A null argument is ignored and the current footer text stays. A blank string is accepted and
     * then suppresses the visible footer, because endReport checks isNotBlank.
     */
    public void setApplicationSignature(String signature)
    {
        if (signature != null)
        {
            appSignature = signature;
        }
    }

    /**
     * Read by getColSpec, by the target table header and rows, and by both writeReview overloads,
     * so it must be set before writeReport to give a consistent table.
     */
    public void setShowGradesColumn(boolean showGradesColumn)
    {
        this.showGradesColumn = showGradesColumn;
    }

    public void setShowNotesColumn(boolean showNotesColumn)
    {
        this.showNotesColumn = showNotesColumn;
    }

    /**
     * Writes a file heading holding the anchor file<index>, which the summary rows link to, and a
     * link to the file path that shows only the base name. writeReport passes its loop counter as
     * index, so the anchors match the summary's href values.
     */
    public void startFileReport(String filename, int index)
            throws IOException
    {
        // getName strips any directory part, so "/tmp/a/doc.xlf" is shown as "doc.xlf" while the
        // href keeps the full path.
        String displayName = FilenameUtils.getName(filename);
        writer.write(" <h3>");
        writer.write("<a name='file" + index + "' id='file" + index + "'></a>\n");
        writer.write("<a href='");
        writer.write(XmlUtils.encodeXmlEntitiesFull(filename));
        writer.write("'>");
        writer.write(XmlUtils.encodeXmlEntities(displayName));
        writer.write("</a>");
        writer.write("</h3>\n");
    }

    /**
     * Output order: head, summary, then for each bean its heading, sections and back-link, then
     * the footer. The bean list is pruned in place first, so the caller's list is changed by this
     * call.
     */
    public void writeReport(String outputFile, List<FileBean> reportBeans)
            throws IOException
    {
        File out = new File(outputFile);

        // Missing parent directories are created first. getAbsoluteFile makes sure a bare name
        // such as "report.html" still has a parent (the working directory) instead of null.
        out.getAbsoluteFile().getParentFile().mkdirs();
        // The UTF8 encoding matches the charset declared in the meta tag written by beginReport.
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF8"));
        try
        {
            // This must run before writeSummary so that the summary links, the anchors and the
            // sections all use the same pruned list and the same indices.
            sortAndFilterBeans(reportBeans);
            beginReport();
            writeSummary(reportBeans);
            int max = reportBeans.size();
            // Index i is both the summary link target (#file<i>) and the anchor written by
            // startFileReport.
            for (int i = 0; i < max; i++)
            {
                FileBean bean = reportBeans.get(i);
                startFileReport(bean.getFileName(), i);
                writeFileReport(bean);
                endFileReport();
            }
            endReport();
        }
        finally
        {
            // closeQuietly ignores IOExceptions from the final flush and close, so only errors
            // raised during writing reach the caller. Setting writer to null afterwards makes
            // later calls to the write methods fail with a NullPointerException instead of writing
            // to a closed stream.
            IOUtils.closeQuietly(writer);
            writer = null;
        }
    }

    /**
     * An empty list, for example when sortAndFilterBeans removed every file, produces a single
     * green "No revisions found." heading instead of a table. Otherwise each bean gets one row
     * that links to its section and shows three counts.
     */
    public void writeSummary(List<FileBean> reportBeans)
            throws IOException
    {
        if (reportBeans.size() == 0)
        {
            writer.write("<h3 style='color:green'>");
            writer.write("No revisions found.");
            writer.write("</h3>\n");
        }
        else
        {
            writer.write("<table class='summary'>\n");
            writer.write("<thead>\n");
            writer.write("<tr>\n");
            writer.write("<th style='width:70%'>File Name</th>\n");
            writer.write("<th style='width:10%'>Total Segments</th>\n");
            writer.write("<th style='width:10%'>Source Segments Changed</th>\n");
            writer.write("<th style='width:10%'>Target Segments Changed</th>\n");
            writer.write("</tr>\n");
            writer.write("</thead>\n");
            writer.write("<tbody>\n");
            int max = reportBeans.size();
            for (int i = 0; i < max; i++)
            {
                FileBean bean = reportBeans.get(i);
                String filename = bean.getFileName();
                String displayName = FilenameUtils.getName(filename);
                Throwable ex = bean.getException();
                int totalSegments = bean.getSegmentCount();
                int changedSourceSegments = bean.getSegmentWithSourceChangesCount();
                int changedTargetSegments = bean.getSegmentWithTargetChangesCount();

                writer.write("<tr>\n");
                writer.write("<td><a href='#file" + i + "'>");
                writer.write(XmlUtils.encodeXmlEntities(displayName));
                writer.write("</a></td>\n");
                // A bean that carries an exception gets one ERROR cell spanning all three count
                // columns, so the row still has four columns.
                if (ex != null)
                {
                    writer.write("<td colspan='3' class='error' style='text-align:center;'>ERROR</td>\n");
                }
                else
                {
                    writer.write("<td style='text-align:center;'>" + totalSegments + "</td>\n");
                    writer.write("<td style='text-align:center;'>" + changedSourceSegments + "</td>\n");
                    writer.write("<td style='text-align:center;'>" + changedTargetSegments + "</td>\n");
                }
                writer.write("</tr>\n");
            }
            writer.write("</tbody>\n");
            writer.write("</table>\n");
        }
        writer.write("\n");
    }

    /**
     * The CSS class names defined here are the ones used elsewhere: segstate* by
     * getSegmentStateCSS, checkTable and its cell classes by the section tables, summary by
     * writeSummary, and INS/DEL by diffsToHTML.
     */
    private void beginReport()
            throws IOException
    {
        writer.write("<html>\n");
        writer.write("<head>\n");
        writer.write(" <title>Segment Changes Report</title>\n");
        writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
        writer.write("<STYLE type=\"text/css\">\n");
        writer.write(" BODY, P, H1, H2, H3, H4, H5, H6, LI, TD, TH, DD, DT {\n");
        writer.write("   font-family: Verdana, Helvetica, Arial, sans-serif;\n");
        writer.write("   color: black;\n");
        writer.write(" }\n");
        writer.write(" H2 { font-weight: bold; color: #ff9900; }\n");
        writer.write(" H3 { font-weight: bold; color: #ff9900; }\n");
        writer.write(" div.section { /*margin-left: 20px;*/ margin-bottom: 6px; }\n");
        writer.write(" div.sectiontitle { color: SteelBlue; font-weight: bold; border-bottom: solid 3px SteelBlue; }\n");
        writer.write(" .clickable { cursor: pointer; }\n");
        writer.write(" .error { font-weight: bold; color: red; }\n");
        writer.write(" .hilite { background-color: #F78B16; }\n");
        // One background colour for each class that getSegmentStateCSS can return; its
        // empty-string result leaves the Score cell without a background.
        writer.write(" .segstateContext  { background-color: #82F9D2; }\n");
        writer.write(" .segstateExact    { background-color: #D1FFD1; }\n");
        writer.write(" .segstateFuzzy    { background-color: #FFFFB4; }\n");
        writer.write(" .segstateNoMatch  { background-color: #EBEBEB; }\n");
        writer.write(" .segstateMT       { background-color: #FFE8D1; }\n");
        writer.write(" .segstateModified { background-color: #FFD1E9; }\n");
        writer.write(" .checkTable {\n");
        writer.write("    border: 1px solid black;\n");
        writer.write("    border-collapse: collapse;\n");
        writer.write("    table-layout: fixed;\n");
        writer.write("    width: 100%;\n");
        writer.write(" }\n");
        writer.write(" .checkTable TH {\n");
        writer.write("    border: 1px solid silver;\n");
        writer.write("    color: white;\n");
        writer.write("    background-color: #336699;\n");
        writer.write("    text-align: center;\n");
        writer.write("    word-wrap: normal;\n");
        writer.write("    word-break: normal;\n");
        writer.write("    overflow: hidden;\n");
        writer.write("    white-space: normal;\n");
        writer.write("   padding: 3px;\n");
        writer.write(" }\n");
        writer.write("\n");
        writer.write(" .checkTable TD {\n");
        writer.write("     border: 1px solid black;\n");
        writer.write("     padding: 2px;\n");
        writer.write(" }\n");
        writer.write(" .checkTable TD.id   {\n");
        writer.write("     white-space: nowrap;\n");
        writer.write("     text-align: center;\n");
        writer.write("     vertical-align: top;\n");
        writer.write(" }\n");
        writer.write(" .checkTable TD.segment {\n");
        writer.write("    text-align: left;\n");
        writer.write("    vertical-align: top;\n");
        writer.write("    word-wrap: break-word;\n");
        writer.write("    word-break: normal;\n");
        writer.write("    overflow: hidden;\n");
        writer.write("    white-space: normal;\n");
        writer.write(" }\n");
        writer.write(" .checkTable TD.score {\n");
        writer.write("    text-align: center;\n");
        writer.write("    vertical-align: top;\n");
        writer.write(" }\n");
        writer.write(" .checkTable TD.userdate {\n");
        writer.write("    text-align: left;\n");
        writer.write("    vertical-align: top;\n");
        writer.write("    word-wrap: break-word;\n");
        writer.write("    word-break: normal;\n");
        writer.write("    overflow: hidden;\n");
        writer.write("    white-space: normal;\n");
        writer.write(" }\n");
        writer.write(" .checkTable TD.review {\n");
        writer.write("    text-align: left;\n");
        writer.write("    vertical-align: top;\n");
        writer.write("    word-wrap: break-word;\n");
        writer.write("    word-break: normal;\n");
        writer.write("    overflow: hidden;\n");
        writer.write("    white-space: normal;\n");
        writer.write(" }\n");
        writer.write(" .checkTable TD.grades {\n");
        writer.write("    text-align: left;\n");
        writer.write("    vertical-align: top;\n");
        writer.write("    word-wrap: break-word;\n");
        writer.write("    word-break: normal;\n");
        writer.write("    overflow: hidden;\n");
        writer.write("    white-space: normal;\n");
        writer.write(" }\n");
        writer.write(" .checkTable TD.scores {\n");
        writer.write("    text-align: left;\n");
        writer.write("    vertical-align: top;\n");
        writer.write("    word-wrap: break-word;\n");
        writer.write("    word-break: normal;\n");
        writer.write("    overflow: hidden;\n");
        writer.write("    white-space: normal;\n");
        writer.write(" }\n");
        writer.write(" .checkTable TD.notes {\n");
        writer.write("    text-align: left;\n");
        writer.write("    vertical-align: top;\n");
        writer.write("    word-wrap: break-word;\n");
        writer.write("    word-break: normal;\n");
        writer.write("    overflow: hidden;\n");
        writer.write("    white-space: normal;\n");
        writer.write(" }\n");
        writer.write("\n");
        writer.write(" .summary {\n");
        writer.write("   border: 1px solid silver;\n");
        writer.write("   border-collapse: collapse;\n");
        writer.write("   table-layout: fixed;\n");
        writer.write("   width: 100%;\n");
        writer.write(" }\n");
        writer.write(" .summary {\n");
        writer.write("   border: 1px solid silver;\n");
        writer.write("   border-collapse: collapse;\n");
        writer.write("   table-layout: fixed;\n");
        writer.write("   width: 100%;\n");
        writer.write(" }\n");
        writer.write(" .summary TH {\n");
        writer.write("   border: 1px solid silver;\n");
        writer.write("   color: white;\n");
        writer.write("   background-color: #336699;\n");
        writer.write(" }\n");
        writer.write(" .summary TD {\n");
        writer.write("   border: 1px solid silver;\n");
        writer.write(" }\n");
        writer.write("\n");
        // INS and DEL are the elements emitted by diffsToHTML, so insertions show green and
        // deletions red with strike-through.
        writer.write(" INS { background-color: #B9F08C; text-decoration: none; }\n");
        writer.write(" DEL { background-color: red; text-decoration: line-through; }\n");
        writer.write("</STYLE>\n");
        // Scripts go into the head, so toggle exists before any section-title onclick can call it.
        writer.write(getJavascript());
        writer.write("</head>\n");
        writer.write("<body>\n");
        // The summary anchor is the target of the "Go to Report Summary" link written after every
        // file section.
        writer.write(" <h2><a name='summary' id='summary'>Segment Changes Report</a></h2>\n");
    }

    /**
     * DELETE and INSERT runs are wrapped in del/ins and have their whitespace made visible first;
     * EQUAL runs are only escaped. For example, [EQUAL "a ", DELETE "b c", INSERT "d"] gives "a
     * <del>b·c</del><ins>d</ins>". Escaping runs after showWhitespace, and the middle dot needs no
     * escaping.
     */
    private String diffsToHTML(List<DiffMatchPatch2.Diff> diffs)
    {
        StringBuffer sb = new StringBuffer();
        for (DiffMatchPatch2.Diff diff : diffs)
        {
            switch (diff.getOperation())
            {
                case DELETE:
                    sb.append("<del>");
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

    /**
     * Closes a file section with a link back to the summary anchor and a spacer paragraph before
     * the next heading.
     */
    private void endFileReport()
            throws IOException
    {
        writer.write("<div><a href='#summary'>^^Go to Report Summary</a></div>\n");
        writer.write("<p>&nbsp;</p>\n\n");
    }

    /**
     * The visible footer is written only when appSignature is not blank. The default signature is
     * always written as an HTML comment, since it always contains text.
     */
    private void endReport()
            throws IOException
    {
        if (StringUtils.isNotBlank(appSignature))
        {
            writer.write("<p style='text-align:center;font-size:80%;color:gray;'>");
            writer.write(XmlUtils.encodeXmlEntities(appSignature));
            writer.write("</p>\n");
        }
        if (StringUtils.isNotBlank(defaultSignature))
        {
            writer.write("<!-- ");
            // A comment must not contain "--", so each pair is turned into "__" to keep the
            // comment well formed.
            writer.write(XmlUtils.encodeXmlEntities(defaultSignature.replaceAll("--", "__")));
            writer.write(" -->\n");
        }
        writer.write("</body>\n");
        writer.write("</html>\n");
    }

    /**
     * Expects revs sorted newest first, because the phase check compares each entry with the one
     * before it. The first pass drops revisions by the users "*leverager*" or "*copier*" whose
     * target is null or empty; those users' revisions with content and all other revisions are
     * kept. It returns a new list and leaves the input list unchanged.
     */
    private List<XliffAltTranslation> filterLeveragerRevisions(List<XliffAltTranslation> revs, XliffReview segmentReview)
    {
        ArrayList<XliffAltTranslation> result = new ArrayList<XliffAltTranslation>();
        for (int i = 0; i < revs.size(); i++)
        {
            XliffAltTranslation rev = revs.get(i);
            XliffTarget target = rev.getTarget();
            String username = rev.getUserName();
            // Only these two user names are filtered; a revision by any other user is kept even if
            // its target is empty.
            if ("*leverager*".equals(username) || "*copier*".equals(username))
            {
                if (target == null || target.isEmpty())
                {
                    continue;
                }
            }
            result.add(rev);
        }
        // Drop previous-review revisions whose phase equals the phase of the
        // preceding entry, starting with the segment's current review.
        if (revs.size() > 0 && segmentReview != null)
        {
            // The walk starts from the current review's phase. For example, with phase "Review 1"
            // and the list [review "Review 1", version "Translation", review "Review 1"], the
            // first entry is removed, "Translation" sets lastPhase, and the last entry is kept
            // because "Translation" differs.
            String lastPhase = segmentReview.getPhaseName();
            Iterator<XliffAltTranslation> it = result.iterator();
            while (it.hasNext())
            {
                XliffAltTranslation rev = it.next();
                if (XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType().equals(rev.getAltTransType()))
                {
                    // A blank lastPhase never matches, so a review version that follows an entry
                    // without a phase is always kept.
                    if (StringUtils.isNotBlank(lastPhase) && lastPhase.equals(rev.getPhaseName()))
                    {
                        it.remove();
                        continue;
                    }
                }
                // Every kept entry of any type updates lastPhase, while removed entries do not, so
                // a run of same-phase review versions collapses to nothing behind a matching
                // current review.
                lastPhase = rev.getPhaseName();
            }
        }
        return result;
    }

    /**
     * Walks revs in list order and keeps revisions whose phase starts with "Review" or
     * "Translation", skipping all others, and stops at the first revision with a null phase. When
     * includeAll is false, it returns right after the first Translation revision. For a
     * newest-first list with phases [Review 2, Review 1, Translation 1, Review 0], that gives the
     * first three.
     */
    private List<XliffAltTranslation> filterTranslationAndReview(List<XliffAltTranslation> revs, boolean includeAll)
    {
        ArrayList<XliffAltTranslation> result = new ArrayList<XliffAltTranslation>();
        for (int i = 0; i < revs.size(); i++)
        {
            XliffAltTranslation rev = revs.get(i);
            String phase = rev.getPhaseName();
            if (phase == null)
            {
                break;
            }

            if (phase.startsWith("Review"))
            {
                result.add(rev);
            }
            else if (phase.startsWith("Translation"))
            {
                result.add(rev);
                if (!includeAll)
                {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Covers six cases: notes on or off, times no review columns, review without grades, or review
     * with grades. showGradesColumn only matters when review columns are shown, which matches how
     * the header adds Grades and Severity only inside the hasReview branch.
     */
    private int[] getColSpec(boolean showReview)
    {
        if (showNotesColumn)
        {
            if (showReview)
            {
                if (showGradesColumn)
                {
                    return s_colsReviewGradeNotes;
                }
                else
                {
                    return s_colsReviewNotes;
                }
            }
            else
            {
                return s_colsNormalNotes;
            }
        }
        else
        {
            if (showReview)
            {
                if (showGradesColumn)
                {
                    return s_colsReviewGrade;
                }
                else
                {
                    return s_colsReview;
                }
            }
            else
            {
                return s_colsNormal;
            }
        }
    }

    /**
     * Returns two script blocks: toggle, called from the clickable glyph in each section title,
     * and a tooltip object built by an immediately invoked function.
     */
    private String getJavascript()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<script>\n");
        sb.append("function toggle(togglerId, tableId)\n");
        sb.append("{\n");
        sb.append("  var toggler = document.getElementById(togglerId);\n");
        sb.append("  var table = document.getElementById(tableId);\n");
        // Collapses or expands a section table and swaps the glyph on its toggler. The initial
        // '&#x229F;' in the section titles matches the expanded state.
        sb.append("  if (table.style.display == '')\n");
        sb.append("  {\n");
        sb.append("        table.style.display = 'none';\n");
        sb.append("        toggler.innerHTML = '\\u229E';\n");
        sb.append("  }\n");
        sb.append("  else\n");
        sb.append("  {\n");
        sb.append("        table.style.display = '';\n");
        sb.append("        toggler.innerHTML = '\\u229F';\n");
        sb.append("  }\n");
        sb.append("}\n");
        sb.append("</script>\n");

        sb.append("<script>\n");
        // The closure keeps the tooltip elements and the fade state. show(v, w) builds the tt div
        // with its top, cont and bot children on the first call, puts v in the content div, sets
        // the width to w pixels or auto (capped at maxw), and starts fading in. hide fades back
        // out and then hides the div.
        sb.append("var tooltip=function(){\n");
        sb.append("    var id = 'tt';\n");
        sb.append("    var top = 3;\n");
        sb.append("    var left = 3;\n");
        sb.append("    var maxw = 600;\n");
        sb.append("    var speed = 10;\n");
        sb.append("    var timer = 20;\n");
        sb.append("    var endalpha = 95;\n");
        sb.append("    var alpha = 0;\n");
        sb.append("    var tt,t,c,b,h;\n");
        // document.all decides the ie flag, which chooses between event.clientX/Y plus the
        // document scroll offset and e.pageX/Y in pos.
        sb.append("    var ie = document.all ? true : false;\n");
        sb.append("    return{\n");
        sb.append("        show:function(v,w){\n");
        sb.append("            if(tt == null){\n");
        sb.append("                tt = document.createElement('div');\n");
        sb.append("                tt.setAttribute('id',id);\n");
        sb.append("                t = document.createElement('div');\n");
        sb.append("                t.setAttribute('id',id + 'top');\n");
        sb.append("                c = document.createElement('div');\n");
        sb.append("                c.setAttribute('id',id + 'cont');\n");
        sb.append("                b = document.createElement('div');\n");
        sb.append("                b.setAttribute('id',id + 'bot');\n");
        sb.append("                tt.appendChild(t);\n");
        sb.append("                tt.appendChild(c);\n");
        sb.append("                tt.appendChild(b);\n");
        sb.append("                document.body.appendChild(tt);\n");
        sb.append("                tt.style.opacity = 0;\n");
        sb.append("                tt.style.filter = 'alpha(opacity=0)';\n");
        // After the first show, every mouse move repositions the tooltip.
        sb.append("                document.onmousemove = this.pos;\n");
        sb.append("            }\n");
        sb.append("            tt.style.display = 'block';\n");
        sb.append("            c.innerHTML = v;\n");
        sb.append("            tt.style.width = w ? w + 'px' : 'auto';\n");
        sb.append("            if(!w && ie){\n");
        sb.append("                t.style.display = 'none';\n");
        sb.append("                b.style.display = 'none';\n");
        // Without a given width, the IE branch hides the top and bottom parts while it measures
        // the natural width and then fixes that width.
        sb.append("                tt.style.width = tt.offsetWidth;\n");
        sb.append("                t.style.display = 'block';\n");
        sb.append("                b.style.display = 'block';\n");
        sb.append("            }\n");
        sb.append("            if(tt.offsetWidth > maxw){tt.style.width = maxw + 'px'}\n");
        // h is the tooltip height plus the top offset, so pos places the tooltip above the
        // pointer: at pageY 500 with a 60px-high tooltip, the top edge is at 437.
        sb.append("            h = parseInt(tt.offsetHeight) + top;\n");
        sb.append("            clearInterval(tt.timer);\n");
        sb.append("            tt.timer = setInterval(function(){tooltip.fade(1)},timer);\n");
        sb.append("        },\n");
        sb.append("        pos:function(e){\n");
        sb.append("            var u = ie ? event.clientY + document.documentElement.scrollTop : e.pageY;\n");
        sb.append("            var l = ie ? event.clientX + document.documentElement.scrollLeft : e.pageX;\n");
        sb.append("            tt.style.top = (u - h) + 'px';\n");
        sb.append("            tt.style.left = (l + left) + 'px';\n");
        sb.append("        },\n");
        sb.append("        fade:function(d){\n");
        sb.append("            var a = alpha;\n");
        // Each tick moves alpha by speed toward endalpha (d = 1) or 0 (d = -1), clamping the last
        // step. From alpha 90 fading in, the step is 5, reaching 95; the next tick stops the
        // interval. When fully faded out, the div is also hidden.
        sb.append("            if((a != endalpha && d == 1) || (a != 0 && d == -1)){\n");
        sb.append("                var i = speed;\n");
        sb.append("                if(endalpha - a < speed && d == 1){\n");
        sb.append("                    i = endalpha - a;\n");
        sb.append("                }else if(alpha < speed && d == -1){\n");
        sb.append("                    i = a;\n");
        sb.append("                }\n");
        sb.append("                alpha = a + (i * d);\n");
        sb.append("                tt.style.opacity = alpha * .01;\n");
        sb.append("                tt.style.filter = 'alpha(opacity=' + alpha + ')';\n");
        sb.append("            }else{\n");
        sb.append("                clearInterval(tt.timer);\n");
        sb.append("                if(d == -1){tt.style.display = 'none'}\n");
        sb.append("            }\n");
        sb.append("        },\n");
        sb.append("        hide:function(){\n");
        sb.append("            clearInterval(tt.timer);\n");
        sb.append("            tt.timer = setInterval(function(){tooltip.fade(-1)},timer);\n");
        sb.append("        }\n");
        sb.append("    };\n");
        sb.append("}();\n");
        sb.append("</script>\n");
        return sb.toString();
    }

    /**
     * Maps a source-change row to a segstate* CSS class for its Score cell. A MODIFIED edit status
     * takes priority over any match qualifier. In-context and golden matches share one class. An
     * unknown or null qualifier yields an empty class, so the cell keeps the default background.
     */
    private String getSegmentStateCSS(SegmentSourceChangeBean error)
    {
        // Calling equals on the enum constant keeps a null edit status from throwing and treats it
        // as not modified.
        boolean modified = XliffSegmentEditStatus.MODIFIED.equals(error.getEditStatus());
        if (modified)
        {
            return "segstateModified";
        }

        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(error.getStateQualifier()) ||
                XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(error.getStateQualifier()))
        {
            return "segstateContext";
        }
        else if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(error.getStateQualifier()))
        {
            return "segstateExact";
        }
        else if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(error.getStateQualifier()))
        {
            return "segstateFuzzy";
        }
        else if (XliffTargetStateQualifierEnum.NO_MATCH.equals(error.getStateQualifier()))
        {
            return "segstateNoMatch";
        }
        else if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(error.getStateQualifier()))
        {
            return "segstateMT";
        }

        return "";
    }

    /**
     * Same mapping as the source-change overload, applied to the current state of a target-change
     * row.
     */
    private String getSegmentStateCSS(SegmentTargetChangeBean error)
    {
        boolean modified = XliffSegmentEditStatus.MODIFIED.equals(error.getEditStatus());
        if (modified)
        {
            return "segstateModified";
        }

        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(error.getStateQualifier()) ||
                XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(error.getStateQualifier()))
        {
            return "segstateContext";
        }
        else if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(error.getStateQualifier()))
        {
            return "segstateExact";
        }
        else if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(error.getStateQualifier()))
        {
            return "segstateFuzzy";
        }
        else if (XliffTargetStateQualifierEnum.NO_MATCH.equals(error.getStateQualifier()))
        {
            return "segstateNoMatch";
        }
        else if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(error.getStateQualifier()))
        {
            return "segstateMT";
        }
        return "";
    }

    /**
     * Same mapping for a single target revision, so each previous-version row gets its own colour
     * from its own edit status and qualifier.
     */
    private String getSegmentStateCSS(XliffAltTranslation rev)
    {
        boolean modified = XliffSegmentEditStatus.MODIFIED.equals(rev.getEditStatus());
        if (modified)
        {
            return "segstateModified";
        }

        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(rev.getStateQualifier()) ||
                XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(rev.getStateQualifier()))
        {
            return "segstateContext";
        }
        else if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(rev.getStateQualifier()))
        {
            return "segstateExact";
        }
        else if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(rev.getStateQualifier()))
        {
            return "segstateFuzzy";
        }
        else if (XliffTargetStateQualifierEnum.NO_MATCH.equals(rev.getStateQualifier()))
        {
            return "segstateNoMatch";
        }
        else if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(rev.getStateQualifier()))
        {
            return "segstateMT";
        }

        return "";
    }

    /**
     * Text for the Score cell. Unlike the CSS mapping, it does not look at the MODIFIED status, so
     * a modified exact match is coloured as modified but still reads "100%". A fuzzy match shows
     * its score, for example 85 as "85%"; no match shows nothing; any other or null qualifier
     * shows "N/A".
     */
    private String getSegmentStateText(SegmentSourceChangeBean error)
    {
        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(error.getStateQualifier()) ||
                XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(error.getStateQualifier()))
        {
            return "100+%";
        }
        else if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(error.getStateQualifier()))
        {
            return "100%";
        }
        else if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(error.getStateQualifier()))
        {
            return String.valueOf(error.getScore()) + "%";
        }
        else if (XliffTargetStateQualifierEnum.NO_MATCH.equals(error.getStateQualifier()))
        {
            return "";
        }
        else if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(error.getStateQualifier()))
        {
            return "MT";
        }
        return "N/A";
    }

    /**
     * Same text mapping as the source-change overload, for target-change rows.
     */
    private String getSegmentStateText(SegmentTargetChangeBean error)
    {
        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(error.getStateQualifier()) ||
                XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(error.getStateQualifier()))

        {
            return "100+%";
        }
        else if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(error.getStateQualifier()))
        {
            return "100%";
        }
        else if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(error.getStateQualifier()))
        {
            return String.valueOf(error.getScore()) + "%";
        }
        else if (XliffTargetStateQualifierEnum.NO_MATCH.equals(error.getStateQualifier()))
        {
            return "";
        }
        else if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(error.getStateQualifier()))
        {
            return "MT";
        }
        return "N/A";
    }

    /**
     * Revision variant: the score comes from an object that may be absent, in which case a fuzzy
     * match shows "??%" instead of a number.
     */
    private String getSegmentStateText(XliffAltTranslation rev)
    {
        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(rev.getStateQualifier()) ||
                XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(rev.getStateQualifier()))
        {
            return "100+%";
        }
        else if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(rev.getStateQualifier()))
        {
            return "100%";
        }
        else if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(rev.getStateQualifier()))
        {
            if (rev.getScore() != null)
            {
                return String.valueOf(rev.getScore().getValue()) + "%";
            }
            return "??%";
        }
        else if (XliffTargetStateQualifierEnum.NO_MATCH.equals(rev.getStateQualifier()))
        {
            return "";
        }
        else if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(rev.getStateQualifier()))
        {
            return "MT";
        }
        return "N/A";
    }

    private boolean hasReviews(FileBean bean)
    {
        // True if any target segment has a current review or a previous review version. This
        // turns the review columns on for the whole file's table, which the review version rows
        // always fill.
        List<SegmentTargetChangeBean> trgSegInfos = bean.getTargetSegmentsWithChanges();
        // A null list means the file has no target changes, so there are no review columns to
        // show.
        if (trgSegInfos == null)
        {
            return false;
        }
        for (SegmentTargetChangeBean info : trgSegInfos)
        {
            if (info.getSegmentReview() != null)
            {
                return true;
            }
            // Expects every target-change entry to have a non-null revision list, since it is
            // iterated without a check.
            for (XliffAltTranslation rev : info.getTgtRevisions())
            {
                if (XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType().equals(rev.getAltTransType()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs DiffMatchPatch2's word-level diff from reference (older text) to other (newer text), so
     * words only in the older text come out as deletions and words only in the newer one as
     * insertions. For example, "red car" to "blue car" gives "<del>red</del><ins>blue</ins> car".
     */
    private String highlightDiffs(String reference, String other)
    {
        DiffMatchPatch2 dmp = new DiffMatchPatch2();
        List<DiffMatchPatch2.Diff> diffs = dmp.diffMainAtWordLevelIgnoreTags(reference, other);
        return diffsToHTML(diffs);
    }

    /**
     * Replaces each match of Constants.placeableIdRegex with "{id}", taking the id from group 2
     * or, when that is blank, from group 4, so a placeable whose id group captures 3 shows as
     * "{3}". The result is plain text that callers escape or pass to highlightDiffs.
     */
    private String prettyPrintTags(String text)
    {
        StringBuffer sb = new StringBuffer();
        Matcher matcher = Constants.placeableIdRegex.matcher(text);
        while (matcher.find())
        {
            String id = StringUtils.defaultIfBlank(matcher.group(2), matcher.group(4));
            matcher.appendReplacement(sb, "{" + id + "}");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Each whitespace character matched by \s, including tabs and line breaks, becomes a middle
     * dot, so "a b\tc" becomes "a·b·c". This makes changed spacing visible inside ins/del runs.
     */
    private String showWhitespace(String text)
    {
        return text.replaceAll("\\s", "\u00B7");
    }

    /**
     * Prunes the caller's list in place before anything is written. Beans with an exception are
     * kept untouched so the summary and section can show the error. For the other beans, each
     * target entry's revisions are sorted newest first, filtered and stored back, and entries left
     * without revisions are removed. Source revisions are not touched here;
     * writeSourceChangeReport sorts them itself.
     */
    private void sortAndFilterBeans(List<FileBean> reportBeans)
    {
        Iterator<FileBean> it = reportBeans.iterator();
        while (it.hasNext())
        {
            FileBean bean = it.next();
            if (bean.getException() != null)
            {
                continue;
            }

            List<SegmentSourceChangeBean> srcSegInfos = bean.getSourceSegmentsWithChanges();
            List<SegmentTargetChangeBean> trgSegInfos = bean.getTargetSegmentsWithChanges();
            if (trgSegInfos != null)
            {
                Iterator<SegmentTargetChangeBean> it2 = trgSegInfos.iterator();
                while (it2.hasNext())
                {
                    SegmentTargetChangeBean segInfo = it2.next();
                    List<XliffAltTranslation> revs = segInfo.getTgtRevisions();
                    // Sorting changes the bean's own list, which filterLeveragerRevisions needs so
                    // it can compare each review version with the entry before it.
                    Collections.sort(revs, s_revisionComparator);
                    revs = filterLeveragerRevisions(revs, segInfo.getSegmentReview());
                    segInfo.setTgtRevisions(revs);
                    // An entry whose only revisions were empty leverager or copier revisions
                    // disappears from the target table and from the changed-target view of this
                    // bean.
                    if (revs.size() == 0)
                    {
                        it2.remove();
                    }
                }
            }
            // A file left with no source and no target changes is dropped entirely. If every file
            // is dropped, writeSummary prints "No revisions found." instead of a table.
            if ((srcSegInfos == null || srcSegInfos.size() == 0) && (trgSegInfos == null || trgSegInfos.size() == 0))
            {
                it.remove();
            }
            else
            {
                bean.setTargetSegmentsWithChanges(trgSegInfos);
            }
        }
    }

    /**
     * Writes one file's body: an error block for a bean with an exception, a message when both
     * change lists are empty, and otherwise the source section followed by the target section,
     * each only when its list is non-empty.
     */
    private void writeFileReport(FileBean bean)
            throws IOException
    {
        Throwable ex = bean.getException();
        List<SegmentSourceChangeBean> srcSegInfos = bean.getSourceSegmentsWithChanges();
        List<SegmentTargetChangeBean> trgSegInfos = bean.getTargetSegmentsWithChanges();
        if (ex != null)
        {
            writer.write(String.format("<div style='text-align: center'>\n", sectionCnt));
            // For an exception without a message, its class name and the full stack trace are
            // shown. reportException turns its line breaks into <BR>.
            String message = (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName() + "\n"
                    + ExceptionUtils.getFullStackTrace(ex));
            reportException(message);
            writer.write("</div>\n");
            return;
        }
        if (CollectionUtils.isEmpty(srcSegInfos) && CollectionUtils.isEmpty(trgSegInfos))
        {
            writer.write(String.format("<div style='text-align: center'>\n", sectionCnt));
            writer.write("No revisions found.");
            writer.write("</div>\n");
            return;
        }

        if (CollectionUtils.isNotEmpty(srcSegInfos))
        {
            writeSourceChangeReport(bean);
        }

        if (CollectionUtils.isNotEmpty(trgSegInfos))
        {
            writeTargetChangeReport(bean);
        }
    }

    /**
     * Formats a previous review version for the review cell. User, phase and time come from the
     * revision entry, while the note and grades come from its review; a blank user or phase shows
     * as "unknown". A null review yields a non-breaking space so the cell still has content.
     */
    private String writeReview(XliffAltTranslation rev, XliffReview review)
    {
        if (review == null)
        {
            return "\u00a0";
        }
        StringBuffer result = new StringBuffer();
        String from = StringUtils.defaultIfBlank(rev.getUserName(), "unknown");
        Date timestamp = rev.getTimestamp();
        String phase = StringUtils.defaultIfBlank(rev.getPhaseName(), "unknown");
        String note = (review.getNote() != null ? review.getNote().getNote() : "");
        result.append("<B>");
        result.append(XmlUtils.encodeXmlEntities(from));
        result.append("</B><BR/>\n");
        result.append("<B>");
        result.append("(" + XmlUtils.encodeXmlEntities(phase) + ")");
        result.append("</B><BR/>\n");
        result.append("<B>");
        result.append(timestamp != null ? XmlUtils.encodeXmlEntities(timestamp.toString()) : "(unknown)");
        result.append("</B><BR/>\n");
        result.append(XmlUtils.encodeXmlEntities(note));
        result.append("\n");
        // With no separate grade columns, the grades are appended here as "grade: score" lines
        // after a blank line, one per grade.
        if (!showGradesColumn)
        {
            result.append("<BR/><BR/>\n");
            List<XliffReviewGrade> grades = review.getGrades();
            // Expects getGrades to return a list; a review without grades must supply an empty
            // one.
            for (XliffReviewGrade grade : grades)
            {
                result.append(XmlUtils.encodeXmlEntities(grade.getGrade()));
                result.append(": ");
                result.append(XmlUtils.encodeXmlEntities(grade.getScore()));
                result.append("<BR/>\n");
            }
        }
        return result.toString();
    }

    /**
     * Same layout for a segment's current review, or for a previous version's attached review, but
     * the author, phase and time are read from the review itself. A blank author shows as
     * "(unknown)", in parentheses, unlike the revision overload's "unknown".
     */
    private String writeReview(XliffReview review)
    {
        if (review == null)
        {
            return "\u00a0";
        }
        StringBuffer result = new StringBuffer();
        String from = StringUtils.defaultIfBlank(review.getFrom(), "(unknown)");
        Date timestamp = review.getTimestamp();
        String phase = StringUtils.defaultIfBlank(review.getPhaseName(), "unknown");
        String note = (review.getNote() != null ? review.getNote().getNote() : "");
        result.append("<B>");
        result.append(XmlUtils.encodeXmlEntities(from));
        result.append("</B><BR/>\n");
        result.append("<B>");
        result.append("(" + XmlUtils.encodeXmlEntities(phase) + ")");
        result.append("</B><BR/>\n");
        result.append("<B>");
        result.append(timestamp != null ? XmlUtils.encodeXmlEntities(timestamp.toString()) : "(unknown)");
        result.append("</B><BR/>\n");
        result.append(XmlUtils.encodeXmlEntities(note));
        result.append("\n");
        if (!showGradesColumn)
        {
            result.append("<BR/><BR/>\n");
            List<XliffReviewGrade> grades = review.getGrades();
            for (XliffReviewGrade grade : grades)
            {
                result.append(XmlUtils.encodeXmlEntities(grade.getGrade()));
                result.append(": ");
                result.append(XmlUtils.encodeXmlEntities(grade.getScore()));
                result.append("<BR/>\n");
            }
        }
        return result.toString();
    }

    /**
     * Lists grade names one per line in getGrades order. writeReviewScores lists the scores in the
     * same order, so the Grades and Severity cells line up line by line.
     */
    private String writeReviewGrades(XliffReview review)
    {
        if (review == null)
        {
            return "\u00a0";
        }
        StringBuffer result = new StringBuffer();
        List<XliffReviewGrade> grades = review.getGrades();
        for (XliffReviewGrade grade : grades)
        {
            result.append(XmlUtils.encodeXmlEntities(grade.getGrade()));
            result.append("<br/>\n");
        }
        return result.toString();
    }

    /**
     * Fills the Severity column with each grade's score, one per line, matching the order of
     * writeReviewGrades.
     */
    private String writeReviewScores(XliffReview review)
    {
        if (review == null)
        {
            return "\u00a0";
        }
        StringBuffer result = new StringBuffer();
        List<XliffReviewGrade> grades = review.getGrades();
        for (XliffReviewGrade grade : grades)
        {
            result.append(XmlUtils.encodeXmlEntities(grade.getScore()));
            result.append("<br/>\n");
        }
        return result.toString();
    }

    /**
     * Formats each note as an icon chosen by note type, then the text, the author and the
     * timestamp, separated by " - ". A <br/> goes between notes but not after the last one. A null
     * or empty list gives an empty string, so the notes cell is left blank.
     */
    private String writeSegmentNotes(List<XliffSegmentNote> notes)
    {
        if (CollectionUtils.isEmpty(notes))
        {
            return "";
        }

        StringBuffer result = new StringBuffer();
        int max = notes.size();
        for (int i = 0; i < max; i++)
        {
            XliffSegmentNote note = notes.get(i);
            Date timestamp = note.getTimestamp();
            switch (note.getSegmentNoteType())
            {
                case IMPORTANT:
                    result.append("<span style='color:red; font-weight: bold;'>\u203C</span> ");
                    break;
                case QUESTION:
                    result.append("<span style='color:blue; font-weight: bold;'>?</span> ");
                    break;
                case TRANSLATION:
                    result.append("<span style='font-size: 150%;'>\u270D</span> ");
                    break;
                // Any note type other than the three named ones gets the same generic bullet icon.
                default:
                    result.append("<span style='font-size: 140%;'>\u25C9</span> ");
            }
            result.append(XmlUtils.encodeXmlEntities(note.getNote()));
            result.append(" - ");
            result.append(XmlUtils.encodeXmlEntities(note.getFrom()));
            result.append(" - ");
            result.append(timestamp != null ? XmlUtils.encodeXmlEntities(timestamp.toString()) : "(unknown)");
            // Only notes before the last one get a break, so two notes produce exactly one <br/>.
            if (i < max - 1)
            {
                result.append("<br/>\n");
            }
        }
        return result.toString();
    }

    /**
     * For each segment, writes one row showing the current source diffed against its newest
     * revision, then one row per revision diffed against the next older one. The ID, Target, Score
     * and notes cells span all of those rows. A null list writes nothing and does not consume a
     * section number.
     */
    private void writeSourceChangeReport(FileBean bean)
            throws IOException
    {
        List<SegmentSourceChangeBean> srcSegInfos = bean.getSourceSegmentsWithChanges();
        if (srcSegInfos == null)
        {
            return;
        }

        // Incremented before use, so the first section in the report gets box1 and table1.
        sectionCnt++;

        writer.write("<div class='section'>\n");
        writer.write("<div class='sectiontitle'>");
        // In String.format, "%%" produces a literal percent sign, and both %d placeholders take
        // sectionCnt, tying the glyph to its table.
        writer.write(String.format("<span style='font-size: 120%%' id='box%d' class='clickable' onclick='toggle(this.id, \"table%d\")'>&#x229F;</span> ",sectionCnt,sectionCnt));
        writer.write(XmlUtils.encodeXmlEntities("Source Revisions"));
        writer.write("</div>\n");

        writer.write(String.format("<table class='checkTable' cellspacing='0' id='table%d'>\n", sectionCnt));

        writer.write("<thead>\n");
        writer.write("<th style='width:5%' class='id'>");
        writer.write("ID");
        writer.write("</th>\n");
        // The Source heading spans two columns: the user/date cell and the source text cell of
        // every row.
        writer.write("<th style='width:25%' colspan='2'>");
        writer.write("Source");
        writer.write("</th>\n");
        writer.write("<th style='width:25%'>");
        writer.write("Target");
        writer.write("</th>\n");
        writer.write("<th style='width:5%' class='score'>");
        writer.write("Score");
        writer.write("</th>\n");
        if (showNotesColumn)
        {
            writer.write("<th style='width:20%' class='notes'>");
            writer.write("Translator Notes");
            writer.write("</th>\n");
        }
        writer.write("</thead>\n");

        writer.write("<tbody>\n");

        int max = srcSegInfos.size();
        for (int i = 0; i < max; i++)
        {

            SegmentSourceChangeBean segInfo = srcSegInfos.get(i);
            String currentSource = segInfo.getSrcSegment();
            String currentTarget = segInfo.getTgtSegment();
            String source = prettyPrintTags(currentSource);
            String target = prettyPrintTags(currentTarget);
            List<XliffAltTranslation> revs = segInfo.getSrcRevisions();
            List<XliffSegmentNote> notes = segInfo.getSegmentNotes();
            String segmentPhase = segInfo.getPhaseName();
            String segmentCreator = segInfo.getCreator();
            Date segmentCreationDate = segInfo.getCreationDate();
            // Sorts the segment's revision list in place, newest first. The diff pairing below
            // depends on this order, since each row is compared with the one after it.
            Collections.sort(revs, s_revisionComparator);

            int rows = revs.size();
            // A segment without source revisions gets no rows at all, not even its current state.
            if (rows == 0)
            {
                continue;
            }
            XliffAltTranslation firstRev = revs.get(0);
            // The newest revision is the baseline for the current row, so that row shows what
            // changed since the last recorded source.
            String firstRevSource = prettyPrintTags(firstRev.getSource().getXliffContent());

            writer.write("<tr>\n");
            // The spanning cells cover the current row plus one row per revision: for 2 revisions
            // the rowspan is 3.
            writer.write("<td class='id' rowspan='" + (rows + 1) + "'>");
            writer.write(segInfo.getWfpId());
            writer.write("</td>\n");
            writer.write("<td class='userdate' style='border: 1px solid #000000;'>");
            writer.write(StringUtils.isNotBlank(segmentCreator) ? XmlUtils.encodeXmlEntities(segmentCreator) : "(unknown)");
            writer.write(" ");
            writer.write(StringUtils.isNotBlank(segmentPhase) ? "(<i>" + XmlUtils.encodeXmlEntities(segmentPhase) + "</i>)"
                    : "(<i>unknown</i>)");
            writer.write("<BR/>\n");
            writer.write(segmentCreationDate != null ? XmlUtils.encodeXmlEntities(segmentCreationDate.toString())
                    : "(unknown)");
            writer.write("</td>\n");
            writer.write("<td class='segment'>");
            writer.write(highlightDiffs(firstRevSource, source));
            writer.write("</td>\n");
            // The target is shown once, as current text, for the whole group of source rows.
            writer.write("<td class='segment' rowspan='" + (rows + 1) + "' valign='middle'>");
            writer.write(XmlUtils.encodeXmlEntities(target));
            writer.write("</td>\n");
            writer.write("<td class='score ");
            writer.write(getSegmentStateCSS(segInfo));
            writer.write("' rowspan='" + (rows + 1) + "'>");
            writer.write(getSegmentStateText(segInfo));
            writer.write("</td>\n");
            if (showNotesColumn)
            {
                writer.write("<td rowspan='" + (rows + 1) + "' class='notes'>");
                writer.write(writeSegmentNotes(notes));
                writer.write("</td>\n");
            }
            writer.write("</tr>\n");

            int maxj = revs.size();
            for (int j = 0; j < maxj; j++)
            {
                XliffAltTranslation rev = revs.get(j);
                String revSource = rev.getSource().getXliffContent();
                revSource = prettyPrintTags(revSource);
                String revPhase = rev.getPhaseName();
                String revCreator = rev.getUserName();
                Date revCreationDate = rev.getTimestamp();

                writer.write("<tr>\n");
                writer.write("<td class='userdate' style='border: 1px solid #000000;'>");
                writer.write(StringUtils.isNotBlank(revCreator) ? XmlUtils.encodeXmlEntities(revCreator) : "(unknown)");
                writer.write(" ");
                writer.write(StringUtils.isNotBlank(revPhase) ? "(<i>" + XmlUtils.encodeXmlEntities(revPhase)
                        + "</i>)" : "(<i>unknown</i>)");
                writer.write("<BR/>\n");
                writer.write(revCreationDate != null ? XmlUtils.encodeXmlEntities(revCreationDate.toString())
                        : "(unknown)");
                writer.write("</td>\n");
                writer.write("<td class='segment'>");
                // Each revision is diffed against the next older one, and the oldest has nothing
                // older, so it is shown plain. For revisions R0 (newest), R1 and R2, the rows show
                // R0 against R1, R1 against R2, and R2 as it is.
                if (j < maxj - 1)
                {
                    // firstRev and firstRevSource are reused here to hold the next older revision
                    // rather than the newest.
                    firstRev = revs.get(j + 1);
                    firstRevSource = prettyPrintTags(firstRev.getSource().getXliffContent());
                    writer.write(highlightDiffs(firstRevSource, revSource));
                }
                else
                {
                    writer.write(XmlUtils.encodeXmlEntities(revSource));
                }
                writer.write("</td>\n");
                writer.write("</tr>\n");
            }
        }

        writer.write("</tbody>");
        writer.write("</table>");
        writer.write("</div>\n");
    }

    /**
     * Writes the target table. The ID and Source cells span each segment's rows, while the target
     * user/date, diffed target text, score and review cells repeat on every row. Only
     * PREVIOUS_VERSION and PREVIOUS_REVIEW_VERSION revisions produce rows; review versions fill
     * only the review cells. A null list writes nothing and does not consume a section number.
     */
    private void writeTargetChangeReport(FileBean bean)
            throws IOException
    {
        List<SegmentTargetChangeBean> trgSegInfos = bean.getTargetSegmentsWithChanges();
        if (trgSegInfos == null)
        {
            return;
        }
        // Decided once per file, from current reviews and review versions, so the header and every row
        // agree on whether the review cells are present.
        boolean hasReview = hasReviews(bean);

        sectionCnt++;

        writer.write("<div class='section'>\n");
        writer.write("<div class='sectiontitle'>");
        writer.write(String.format("<span style='font-size: 120%%' id='box%d' class='clickable' onclick='toggle(this.id, \"table%d\")'>&#x229F;</span> ",sectionCnt,sectionCnt));
        writer.write(XmlUtils.encodeXmlEntities("Target Revisions"));
        writer.write("</div>\n");

        writer.write(String.format("<table class='checkTable' cellspacing='0' id='table%d'>\n", sectionCnt));

        // The COL widths come from the same flags that decide which header cells follow, so the
        // number of widths matches the number of columns.
        int[] cols = getColSpec(hasReview);
        int max = cols.length;
        for (int i = 0; i < max; i++)
        {
            writer.write("<COL width='" + cols[i] + "%'/>\n");
        }
        writer.write("\n");
        writer.write("<thead>\n");
        writer.write("<th class='id'>ID</th>\n");
        writer.write("<th>Source</th>\n");
        // Target spans two columns: the user/date cell and the target text cell.
        writer.write("<th colspan='2'>Target</th>\n");
        writer.write("<th>Score</th>\n");
        if (hasReview)
        {
            writer.write("<th>Reviewer Comments</th>\n");
            if (showGradesColumn)
            {
                writer.write("<th>Grades</th>\n");
                writer.write("<th>Severity</th>\n");
            }
        }
        if (showNotesColumn)
        {
            writer.write("<th>");
            writer.write("Translator Notes");
            writer.write("</th>\n");
        }
        writer.write("</thead>\n");

        writer.write("<tbody>\n");

        max = trgSegInfos.size();
        for (int i = 0; i < max; i++)
        {

            SegmentTargetChangeBean segInfo = trgSegInfos.get(i);
            String currentSource = segInfo.getSrcSegment();
            String currentTarget = segInfo.getTgtSegment();
            String source = prettyPrintTags(currentSource);
            String target = prettyPrintTags(currentTarget);
            String segmentPhase = segInfo.getPhaseName();
            String segmentCreator = segInfo.getCreator();
            Date segmentCreationDate = segInfo.getCreationDate();
            List<XliffAltTranslation> revs = segInfo.getTgtRevisions();
            List<XliffSegmentNote> notes = segInfo.getSegmentNotes();
            XliffReview segmentReview = segInfo.getSegmentReview();
            // Repeats the sort and filter from sortAndFilterBeans; on an already sorted and
            // filtered list this leaves the order and content unchanged.
            Collections.sort(revs, s_revisionComparator);
            revs = filterLeveragerRevisions(revs, segmentReview);

            int rows = revs.size();
            if (rows == 0)
            {
                continue;
            }
            XliffAltTranslation firstRev = revs.get(0);
            // The newest entry is the baseline for the current row, so that row shows what changed
            // since the latest recorded revision.
            String firstRevTarget = prettyPrintTags(firstRev.getTarget().getXliffContent());

            writer.write("<tr>\n");
            // The rowspan counts the current row plus one per revision, as in the source table.
            writer.write("<td class='id' rowspan='" + (rows + 1) + "'>");
            writer.write(segInfo.getWfpId());
            writer.write("</td>\n");
            writer.write("<td class='segment' rowspan='" + (rows + 1) + "' valign='middle'>");
            writer.write(XmlUtils.encodeXmlEntities(source));
            writer.write("</td>\n");
            writer.write("<td class='userdate' style='border: 1px solid #000000;'>");
            writer.write(StringUtils.isNotBlank(segmentCreator) ? XmlUtils.encodeXmlEntities(segmentCreator) : "(unknown)");
            writer.write(" ");
            writer.write(StringUtils.isNotBlank(segmentPhase) ? "(<i>" + XmlUtils.encodeXmlEntities(segmentPhase) + "</i>)"
                    : "(<i>unknown</i>)");
            writer.write("<BR/>\n");
            writer.write(segmentCreationDate != null ? XmlUtils.encodeXmlEntities(segmentCreationDate.toString())
                    : "(unknown)");
            writer.write("</td>\n");
            writer.write("<td width='100' class='segment'>");
            // The current target is diffed against the newest revision's target.
            writer.write(highlightDiffs(firstRevTarget, target));
            writer.write("</td>\n");
            writer.write("<td class='score ");
            writer.write(getSegmentStateCSS(segInfo));
            writer.write("'>");
            writer.write(getSegmentStateText(segInfo));
            writer.write("</td>\n");
            // The current row's review cells show the segment's current review, or a non-breaking
            // space when there is none.
            if (hasReview)
            {
                writer.write("<td class='review' style='border: 1px solid #000000;'>");
                writer.write(writeReview(segmentReview));
                writer.write("</td>\n");
                if (showGradesColumn)
                {
                    writer.write("<td class='grades' style='border: 1px solid #000000;'>");
                    writer.write(writeReviewGrades(segmentReview));
                    writer.write("</td>\n");
                    writer.write("<td class='scores' style='border: 1px solid #000000;'>");
                    writer.write(writeReviewScores(segmentReview));
                    writer.write("</td>\n");
                }
            }
            if (showNotesColumn)
            {
                // The notes cell spans the whole group of rows, so it is written only once, on the
                // current row.
                writer.write("<td rowspan='" + (rows + 1) + "' class='notes'>");
                writer.write(writeSegmentNotes(notes));
                writer.write("</td>\n");
            }
            writer.write("</tr>\n");

            int maxj = revs.size();
            for (int j = 0; j < maxj; j++)
            {
                XliffAltTranslation rev = revs.get(j);
                // A previous-version row repeats the layout of the current row, using the
                // revision's own creator, phase, time, state and attached review.
                if (XliffAltTransTypeEnum.PREVIOUS_VERSION.getType().equals(rev.getAltTransType()))
                {
                    String revTarget = rev.getTarget().getXliffContent();
                    revTarget = prettyPrintTags(revTarget);
                    String revPhase = rev.getPhaseName();
                    String revCreator = rev.getUserName();
                    Date revCreationDate = rev.getTimestamp();
                    XliffReview revReview = rev.getReview();

                    writer.write("<tr>\n");
                    writer.write("<td class='userdate' style='border: 1px solid #000000; '>");
                    writer.write(StringUtils.isNotBlank(revCreator) ? XmlUtils.encodeXmlEntities(revCreator) : "(unknown)");
                    writer.write(" ");
                    writer.write(StringUtils.isNotBlank(revPhase) ? "(<i>" + XmlUtils.encodeXmlEntities(revPhase)
                            + "</i>)" : "(<i>unknown</i>)");
                    writer.write("<BR/>\n");
                    writer.write(revCreationDate != null ? XmlUtils.encodeXmlEntities(revCreationDate.toString())
                            : "(unknown)");
                    writer.write("</td>\n");
                    writer.write("<td width='100' class='segment'>");
                    // As in the source table, each entry is diffed against the next one in the
                    // list (the next older), and the last entry is shown plain.
                    if (j < maxj - 1)
                    {
                        firstRev = revs.get(j + 1);
                        firstRevTarget = prettyPrintTags(firstRev.getTarget().getXliffContent());
                        writer.write(highlightDiffs(firstRevTarget, revTarget));
                    }
                    else
                    {
                        writer.write(XmlUtils.encodeXmlEntities(revTarget));
                    }
                    writer.write("</td>\n");
                    writer.write("<td class='score ");
                    writer.write(getSegmentStateCSS(rev));
                    writer.write("'>");
                    writer.write(getSegmentStateText(rev));
                    writer.write("</td>\n");
                    if (hasReview)
                    {
                        writer.write("<td class='review' style='border: 1px solid #000000;'>");
                        writer.write(writeReview(revReview));
                        writer.write("</td>\n");
                        if (showGradesColumn)
                        {
                            writer.write("<td class='grades' style='border: 1px solid #000000;'>");
                            writer.write(writeReviewGrades(revReview));
                            writer.write("</td>\n");
                            writer.write("<td class='scores' style='border: 1px solid #000000;'>");
                            writer.write(writeReviewScores(revReview));
                            writer.write("</td>\n");
                        }
                    }
                    writer.write("</tr>\n");
                    firstRevTarget = revTarget;
                }
                else if (XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType().equals(rev.getAltTransType()))
                {
                    String revTarget = "";
                    // Blank phase or user values become "unknown" here, before they are used in
                    // both the row attributes and the review text.
                    String reviewPhase = StringUtils.defaultIfBlank(rev.getPhaseName(), "unknown");
                    String reviewCreator = StringUtils.defaultIfBlank(rev.getUserName(), "unknown");
                    Date reviewCreationDate = rev.getTimestamp();
                    XliffReview revReview = rev.getReview();

                    // A review-version row stores its reviewer and phase as the custom attributes
                    // tdc_user and tdc_phase. It leaves the user/date, text and score cells empty
                    // and fills only the review columns.
                    writer.write("<tr tdc_user='" + XmlUtils.encodeXmlEntitiesFull(reviewCreator) + "' tdc_phase='"
                            + XmlUtils.encodeXmlEntitiesFull(reviewPhase) + "'>\n");
                    writer.write("<td class='userdate'>");
                    writer.write("<BR/>");
                    writer.write("<BR/>\n");
                    writer.write("</td>\n");
                    writer.write("<td class='segment'>");
                    writer.write("</td>\n");
                    writer.write("<td class='score ");
                    writer.write("'>");
                    writer.write("</td>\n");
                    writer.write("<td class='review'>");
                    // This uses the two-argument writeReview, so the reviewer, phase and time
                    // shown come from the revision entry instead of from the review.
                    writer.write(writeReview(rev, revReview));
                    writer.write("</td>\n");
                    if (showGradesColumn)
                    {
                        writer.write("<td class='grades'>");
                        writer.write(writeReviewGrades(revReview));
                        writer.write("</td>\n");
                        writer.write("<td class='scores'>");
                        writer.write(writeReviewScores(revReview));
                        writer.write("</td>\n");
                    }
                    writer.write("</tr>\n");
                }
            }
        }

        // Closes the tbody, table and section div opened at the top of the method, once for the
        // whole file.
        writer.write("</tbody>");
        writer.write("</table>");
        writer.write("</div>\n");
    }

}
