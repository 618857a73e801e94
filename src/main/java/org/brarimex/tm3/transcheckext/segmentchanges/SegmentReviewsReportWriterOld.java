/*
 * Writes one HTML page that lists, per file, the target revisions and reviews of each segment,
 * with word diffs between successive revisions and a slide-out menu for hiding rows by user or
 * phase. writeReport drives everything: it opens a UTF-8 writer into the writer field and calls
 * sortAndFilterBeans to order revisions newest first, drop files and segments without revisions,
 * and collect users and phases. It then writes the head and menu, the summary, one section per
 * remaining file and the footer. The collected users and phases feed the menu checkboxes, and the
 * same values are written as tdc_user and tdc_phase attributes on each revision row, which the
 * embedded script compares against when it hides rows. Two layout flags choose one of four column
 * width tables, and both the outer and the embedded tables are sized from that choice.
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
import org.brarimex.foundation3.codec.JavascriptCodec;
import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.xliff.model.XliffAltTransTypeEnum;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffReviewGrade;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.transcheck.Version;
import org.brarimex.tm3.transcheck.generic.Constants;

/**
 * Stateful builder for one report at a time. The setters and the signature should be set before
 * writeReport, because writeReport reads them while streaming the page. The public helpers other
 * than writeReport write through the writer field, which is non-null only while writeReport is
 * running, so they can only be used from inside that call.
 */
@Deprecated
public class SegmentReviewsReportWriterOld {

    /**
     * Orders revisions newest first. sortAndFilterBeans sorts with it so that index 0 is the
     * latest revision and index j+1 is always older than index j when rows are diffed. Both
     * timestamps must be non-null, because date2 is the receiver of compareTo and date1 is
     * dereferenced by it.
     */
    private static Comparator<XliffAltTranslation> s_revisionComparator = 
            new Comparator<XliffAltTranslation>() 
            {
                @Override
                public int compare(
                        XliffAltTranslation o1,
                        XliffAltTranslation o2) 
                {
                    // Most recent should be first.
                    Date date1 = o1.getTimestamp();
                    Date date2 = o2.getTimestamp();
                    // The operands are reversed to get descending order: if o1 is older than o2,
                    // date2.compareTo(date1) is positive, so o1 sorts after o2 and the newer o2
                    // comes first.
                    return date2.compareTo(date1);                    
                }
            };
            
    // Width of report columns (table cells) in percent.
    private static final int[] s_colsNormal = {
        5, 25, 10, 30, 5, 25 };
       
    /**
     * Seven columns summing to 100: as s_colsNormal, but the source and review columns shrink from
     * 25 to 20 so a 10% notes column fits as the last entry.
     */
    private static final int[] s_colsNormalNotes = {
        5, 20, 10, 30, 5, 20, 10 };
    
    /**
     * Eight columns summing to 100: the review column drops to 20 to make room for grades at 8 and
     * severity at 7.
     */
    private static final int[] s_colsGrades = {
        5, 20, 10, 25, 5, 20, 8, 7 };

    /**
     * Nine columns summing to 100. Notes must stay the last entry, because getInnerColSpec and the
     * colspan arithmetic drop exactly one trailing entry when notes are shown.
     */
    private static final int[] s_colsGradesNotes = {
        5, 20, 10, 25, 5, 15, 5, 5, 10 };


    /**
     * Output for the page being written. writeReport assigns it and its finally block closes it
     * and sets it back to null, so every write helper needs writeReport to be on the call stack.
     */
    private Writer writer;    
    /**
     * Count of revision sections written so far. It is incremented before each table, so ids come
     * in pairs (box1/table1, box2/table2, and so on) that tie a toggle glyph to its table. It is
     * never reset, so the ids stay unique even when one instance writes several reports.
     */
    private int sectionCnt;
    /**
     * When true, grades and severity get their own columns and the writeReview methods leave the
     * grade list out of the comment cell. When false, no such columns exist and writeReview
     * appends "grade: score" lines to the comment instead.
     */
    private boolean showGradesColumn = true;
    /**
     * Adds the translator notes column at the far right of the outer table, outside the embedded
     * revision table. It also changes the column array, the inner widths and the colspan.
     */
    private boolean showNotesColumn;
    /**
     * Built once when the instance is created, so the version and the time in it reflect
     * construction, not the moment writeReport runs. endReport writes it into an HTML comment.
     */
    private String defaultSignature = 
            "Created by GLTRCHK " + Version.getVersion() + " on " + new Date() + ".";
    /**
     * Visible footer text. It starts out equal to the default. setApplicationSignature can replace
     * it, and a blank value makes endReport leave the visible footer out.
     */
    private String appSignature = defaultSignature;
    /**
     * Distinct user names in first-seen order, filled by addFilterValues. The position of each
     * name becomes the number in its cbuser checkbox id in beginReport. sortAndFilterBeans clears
     * this list at the start of each run.
     */
    private ArrayList<String> revUsers = new ArrayList<String>();
    /**
     * Phase counterpart of revUsers. Blank phases are stored as "unknown" so they equal the
     * tdc_phase value written on the rows.
     */
    private ArrayList<String> revPhases = new ArrayList<String>();


    /**
     * Writes a message as a red error paragraph. Entities are encoded before newlines are
     * replaced, so the inserted <BR> tags stay markup while any markup inside the message is shown
     * as text.
     */
    public void reportException(String message) throws IOException
    {
        String htmlMessage = XmlUtils.encodeXmlEntities(message);
        // The pattern handles CRLF, LF and a lone CR. Trying \r?\n first turns a CRLF pair into
        // one break instead of two: "a\r\nb" becomes "a<BR>b".
        htmlMessage = htmlMessage.replaceAll("\r?\n|\r", "<BR>");
        writer.write("\n<p class='error'>");
        writer.write(htmlMessage);
        writer.write("</p>\n");
    }
    
    /**
     * A null argument is ignored and keeps the current signature. An empty or blank string is
     * accepted and makes endReport skip the visible footer, because of its isNotBlank check.
     */
    public void setApplicationSignature(String signature)
    {    
        if (signature != null)
            appSignature = signature;
    }
    
    
    public void setShowGradesColumn(boolean showGradesColumn) {
        this.showGradesColumn = showGradesColumn;
    }

    public void setShowNotesColumn(boolean showNotesColumn) {
        this.showNotesColumn = showNotesColumn;
    }
    
    
    /**
     * Writes the heading of one file section. The anchor 'file'+index is the target of the summary
     * link built from the same list position in writeSummary, so both must use indexes into the
     * same filtered list.
     */
    public void startFileReport(
            String filename, 
            int index) 
        throws IOException 
    {
        // getName drops the directories, so "a/b/c.xlf" becomes "c.xlf" for the link text, while
        // the href below keeps the full path.
        String displayName = FilenameUtils.getName(filename);
        writer.write(" <h3>");
                
        writer.write("<a name='file" + index + "' id='file" + index + "'></a>\n");
        writer.write("<a href='");
        
        // Full encoding is used because the path sits inside a single-quoted href attribute.
        writer.write(XmlUtils.encodeXmlEntitiesFull(filename));
        writer.write("'>");
        writer.write(XmlUtils.encodeXmlEntities(displayName));
        writer.write("</a>");
        
        writer.write("</h3>\n");
    }

    
    /**
     * Entry point that writes the complete report to outputFile, replacing any existing file. The
     * caller's list is changed in place: sortAndFilterBeans removes files and segments without
     * revisions from it and re-sorts each segment's revisions.
     */
    public void writeReport(
            String outputFile,
            List<FileBean> reportBeans)
        throws IOException
    {
        File out = new File(outputFile);
        // Creates any missing parent folders. Going through getAbsoluteFile first makes this work
        // for a bare relative name such as "report.html", whose own parent would be null.
        out.getAbsoluteFile().getParentFile().mkdirs();
        // The UTF-8 encoding used here must agree with the charset declared in the meta tag that
        // beginReport writes.
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF8"));

        try
        {
            // This has to run before beginReport. It fills revUsers and revPhases for the filter
            // menu, and it removes beans so that the summary rows and the file sections below are
            // built from the same list.
            sortAndFilterBeans(reportBeans);
            
            beginReport();
            writeSummary(reportBeans);

            int max = reportBeans.size();
            // The loop position i becomes the anchor index for each file. writeSummary links to
            // '#file'+i over the same list, so every summary link lands on its section.
            for (int i=0; i < max; i++)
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
            // Runs whether or not writing threw. closeQuietly suppresses errors raised while
            // closing, and an exception from the try block still propagates to the caller.
            IOUtils.closeQuietly(writer);
            // Cleared so that the write helpers fail on a null writer outside writeReport instead
            // of writing to a closed stream.
            writer = null;        
        }
    }


    /**
     * Writes the summary table, with one linked row per file. When the list is empty, which also
     * happens after sortAndFilterBeans has removed every bean, it writes a green "No revisions
     * found." heading instead.
     */
    public void writeSummary(List<FileBean> reportBeans) throws IOException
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
            writer.write("<th style='width:80%'>File Name</th>\n");
            writer.write("<th style='width:10%'>Total Segments</th>\n");
            writer.write("<th style='width:10%'>Segments Reviewed</th>\n");
            writer.write("</tr>\n");

            writer.write("</thead>\n");
            writer.write("<tbody>\n");

            int max = reportBeans.size();
            for (int i = 0; i < max; i++)
            {
                FileBean bean = reportBeans.get(i);
                String filename = bean.getFileName();
                String displayName = FilenameUtils.getName(filename);

                // The total comes straight from the bean. The reviewed count was overwritten by
                // sortAndFilterBeans with the number of segments that still have revisions. For
                // example, a file with 40 segments of which 2 kept revisions shows 40 and 2.
                int totalSegments = bean.getSegmentCount();
                int changedSegments = bean.getSegmentWithChangesCount();

                writer.write("<tr>\n");
                // '#file'+i points at the anchor that startFileReport writes for the same
                // position.
                writer.write("<td><a href='#file" + i + "'>");
                writer.write(XmlUtils.encodeXmlEntities(displayName));
                writer.write("</a></td>\n");
                writer.write("<td style='text-align:center;'>" + totalSegments + "</td>\n");
                writer.write("<td style='text-align:center;'>" + changedSegments + "</td>\n");
                writer.write("</tr>\n");
            }

            writer.write("</tbody>\n");
            writer.write("</table>\n");
        }

        writer.write("\n");
    }

    
    /**
     * Writes everything up to the report heading: the head with its styles and scripts, the body
     * start whose onload calls init(), the slide-out nav holding the filter checkboxes, and the
     * opening of the main panel, which endReport closes.
     */
    private void beginReport() throws IOException 
    {
        writer.write("<!doctype html>\n");
        writer.write("<html>\n");
        writer.write("<head>\n");
        writer.write(" <title>Segment Reviews Report</title>\n");
        writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n");
        writer.write("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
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
        writer.write(" .link { color:blue; }\n");
        writer.write(" .error { font-weight: bold; color: red; }\n");
        writer.write(" .hilite { background-color: #F78B16; }\n");
        // The segstate classes are chosen by getSegmentStateCSS and put on the score cells.
        writer.write(" .segstateContext  { background-color: #82F9D2; }\n");   // Context match or golden match.
        writer.write(" .segstateExact    { background-color: #D1FFD1; }\n");   // Exact match.
        writer.write(" .segstateFuzzy    { background-color: #FFFFB4; }\n");   // Fuzzy match.
        writer.write(" .segstateNoMatch  { background-color: #EBEBEB; }\n");   // No match.
        writer.write(" .segstateMT       { background-color: #FFE8D1; }\n");   // Alt trans - mt.
        writer.write(" .segstateModified { background-color: #FFD1E9; }\n");   // Seg is modified.

        // checkTable is the outer table of each file section. Its fixed layout lets the COL
        // percentages from getColSpec decide the column widths instead of the cell content.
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
        writer.write("    padding: 3px;\n");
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
        // embeddedTable marks the nested revision tables. The filter script finds them by this
        // class name, so renaming it would stop the filtering.
        writer.write(" .embeddedTable {\n");
        writer.write("    border-collapse: collapse;\n");
        writer.write("    table-layout: fixed;\n");
        writer.write("    width: 100%;\n");
        writer.write(" }\n");
        writer.write("\n");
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
        // INS and DEL style the markup that diffsToHTML produces for inserted and deleted runs.
        writer.write(" INS { background-color: #B9F08C; text-decoration: none; }\n");
        writer.write(" DEL { background-color: red; text-decoration: line-through; }\n");
        writer.write("\n");
        // invisible is the class that the filter script adds to and removes from rows.
        writer.write(".invisible { display: none; }\n");
        writer.write("\n");
        writer.write("#panel { width:98%; }\n");
        writer.write("</STYLE>\n");

        // These styles belong to the Slideout script. The 256px menu width matches the 'padding':
        // 256 passed to Slideout in init().
        writer.write("<!-- slideout.js.org CSS -->\n");
        writer.write("<style>\n");
        writer.write("body {\n");
        writer.write("  width: 100%;\n");
        writer.write("  height: 100%;\n");
        writer.write("}\n");
        writer.write("\n");
        writer.write(".slideout-menu {\n");
        writer.write("  position: fixed;\n");
        writer.write("  top: 0;\n");
        writer.write("  bottom: 0;\n");
        writer.write("  width: 256px;\n");
        writer.write("  min-height: 100vh;\n");
        writer.write("  overflow-y: scroll;\n");
        writer.write("  -webkit-overflow-scrolling: touch;\n");
        writer.write("  z-index: 0;\n");
        writer.write("  display: none;\n");
        writer.write("}\n");
        writer.write("\n");
        writer.write(".slideout-menu-left {\n");
        writer.write("  left: 0;\n");
        writer.write("}\n");
        writer.write("\n");
        writer.write(".slideout-menu-right {\n");
        writer.write("  right: 0;\n");
        writer.write("}\n");
        writer.write("\n");
        writer.write(".slideout-panel {\n");
        writer.write("  position: relative;\n");
        writer.write("  z-index: 1;\n");
        writer.write("  will-change: transform;\n");
        writer.write("  background-color: #FFF; /* A background-color is required */\n");
        writer.write("  min-height: 100vh;\n");
        writer.write("}\n");
        writer.write("\n");
        writer.write(".slideout-open,\n");
        writer.write(".slideout-open body,\n");
        writer.write(".slideout-open .slideout-panel {\n");
        writer.write("  overflow: hidden;\n");
        writer.write("}\n");
        writer.write("\n");
        writer.write(".slideout-open .slideout-menu {\n");
        writer.write("  display: block;\n");
        writer.write("}\n");
        writer.write("\n");
        writer.write("#menudiv { padding-left: 10px; padding-top: 10px; }\n");
        writer.write("\n");
        writer.write("/**\n");
        writer.write(" * Hamburger (IOS menu). TODO: keep it at absolute view position.\n");
        writer.write(" */\n");
        writer.write(".btn-hamburger {\n");
        writer.write("  border: none;\n");
        writer.write("  position: absolute;\n");
        writer.write("  top: 12px;\n");
        writer.write("  left: 12px;\n");
        writer.write("  outline:none;\n");
        writer.write("}\n");
        writer.write("</style>\n");
        
        // The scripts go inside the head so that toggle, the filter functions and Slideout already
        // exist when onclick handlers and onload call them.
        writer.write(getJavascript());
        
        writer.write("</head>\n");


        // init() has to wait for the load event, because it looks up #panel and #menu, which
        // appear further down the page.
        writer.write("<body onload='init()'>\n");


        // The id "menu" is the element init() hands to Slideout as the menu.
        writer.write("<nav id=\"menu\" class=\"menu\">\n");
        writer.write("<div id=\"menudiv\">\n");

        
        writer.write("\t\t<b>Phases:</b>\n");
        writer.write("\t\tselect\n");
        writer.write("\t\t<span class=\"clickable link\" onclick=\"checkAllPhaseBoxes(true)\">all</span> /\n");
        writer.write("\t\t<span class=\"clickable link\" onclick=\"checkAllPhaseBoxes(false)\">none</span><br/>\n");
        // Checkbox ids run cbphase0, cbphase1, and so on without gaps. checkAllPhaseBoxes relies
        // on this: it walks the ids until one is missing.
        int max = revPhases.size();
        for (int i=0; i < max; i++)
        {
            // The phases are defaulted again so that the value matches the "unknown" that rows
            // carry in tdc_phase.
            String phase = StringUtils.defaultIfBlank(revPhases.get(i), "unknown");
            // Two layers of encoding are applied. JavascriptCodec makes the value fit inside the
            // single-quoted JS string argument, and full XML encoding makes it fit inside the
            // double-quoted onclick attribute. The browser removes the entity layer and the JS
            // parser the string escapes, so showHidePhase receives the plain phase that is
            // compared with tdc_phase. The label reuses the same text.
            phase = XmlUtils.encodeXmlEntitiesFull(JavascriptCodec.encodeString(phase));
            writer.write("        <input type='checkbox' checked='checked' autocomplete='off' id='cbphase");
            writer.write(String.valueOf(i));
            writer.write("' onclick=\"showHidePhase(this, '");
            writer.write(phase);
            writer.write("')\"/><label for='cbphase");
            writer.write(String.valueOf(i));
            writer.write("'>");
            writer.write(phase);
            writer.write("</label><br/>\n");
        }    
        writer.write("        <br/>\n");


        writer.write("\t\t<b>Users:</b>\n");
        writer.write("\t\tselect\n");
        writer.write("\t\t<span class=\"clickable link\" onclick=\"checkAllUserBoxes(true)\">all</span> /\n");
        writer.write("\t\t<span class=\"clickable link\" onclick=\"checkAllUserBoxes(false)\">none</span><br/>\n");
        // Same scheme for users, with ids cbuser0, cbuser1, and so on. The values in revUsers were
        // already defaulted to "unknown" in addFilterValues.
        int max2 = revUsers.size();
        for (int i=0; i < max2; i++)
        {
            writer.write("        <input type='checkbox' checked='checked' autocomplete='off' id='cbuser");
            writer.write(String.valueOf(i));
            writer.write("' onclick=\"showHideUser(this, '");
            writer.write(XmlUtils.encodeXmlEntitiesFull(JavascriptCodec.encodeString(revUsers.get(i))));
            writer.write("')\"/><label for='cbuser");
            writer.write(String.valueOf(i));
            writer.write("'>");
            writer.write(XmlUtils.encodeXmlEntitiesFull(JavascriptCodec.encodeString(revUsers.get(i))));
            writer.write("</label><br/>\n");
        }
        writer.write("</div>\n");
        writer.write("</nav>\n");
        writer.write("\n");
                
        
        // main#panel is closed in endReport. The hamburger button's js-slideout-toggle class is
        // the selector init() uses to bind slideout.toggle().
        writer.write("<main id=\"panel\">\n");
        writer.write("<button type=\"button\" class=\"btn-hamburger js-slideout-toggle\">&#9776;</button>\n");
        
        writer.write(" <h2><a name='summary' id='summary'>Segment Reviews Report</a></h2>\n");
    }


    /**
     * Turns a diff into HTML: deleted runs go in <del>, inserted runs in <ins>, and equal runs
     * stay plain text. Every run is entity-encoded, so these tags are the only markup. For
     * example, DELETE "old ", INSERT "new ", EQUAL "text" becomes
     * "<del>old·</del><ins>new·</ins>text".
     */
    private String diffsToHTML(List<DiffMatchPatch2.Diff> diffs)
    {
        StringBuffer sb = new StringBuffer();
        
        for (DiffMatchPatch2.Diff diff : diffs)
        {
            switch (diff.getOperation())
            {
                // Whitespace is made visible only in changed runs, so an added or removed space is
                // not an empty-looking highlight. showWhitespace runs before encoding, and the
                // middle dot it adds passes through encoding unchanged.
                case DELETE:    // Text that is in A but not in B.
                    sb.append("<del>");
                    sb.append(XmlUtils.encodeXmlEntities(
                            showWhitespace(diff.getText())));
                    sb.append("</del>");
                    break;
                    
                case INSERT:    // Text that is in B but not in A.
                    sb.append("<ins>");
                    sb.append(XmlUtils.encodeXmlEntities(
                            showWhitespace(diff.getText())));
                    sb.append("</ins>");
                    break;
                    
                // Equal text keeps its normal whitespace.
                case EQUAL:     // Text that is in both A and B.
                    sb.append(XmlUtils.encodeXmlEntities(diff.getText()));
                    break;
            }
        }

        return sb.toString();
    }

    
    /**
     * Ends one file section with a link back to the 'summary' anchor written in beginReport,
     * followed by a spacer paragraph.
     */
    private void endFileReport() throws IOException
    {
        writer.write("<div><a href='#summary'>^^Go to Report Summary</a></div>\n");
        writer.write("<p>&nbsp;</p>\n\n");
    }

    
    /**
     * Writes the footer and closes the main, body and html elements opened by beginReport.
     */
    private void endReport() throws IOException
    {
        if (StringUtils.isNotBlank(appSignature))
        {
            writer.write("<p style='text-align:center;font-size:80%;color:gray;'>");
            writer.write(XmlUtils.encodeXmlEntities(appSignature));
            writer.write("</p>\n");
        }
        
        // defaultSignature is never reassigned, so this always writes the creation marker. It is
        // written even after the visible signature was replaced.
        if (StringUtils.isNotBlank(defaultSignature))
        {
            writer.write("<!-- ");
            // "--" is not allowed inside an HTML comment, so each "--" becomes "__" before the
            // text is placed between "<!--" and "-->".
            writer.write(XmlUtils.encodeXmlEntities(defaultSignature.replaceAll("--", "__")));
            writer.write(" -->\n");
        }
        
        writer.write("</main>\n");

        writer.write("</body>\n");
        writer.write("</html>\n");
    }

    
    /**
     * Picks one of the four fixed layouts from the two flags. For example, notes on and grades off
     * returns s_colsNormalNotes with seven columns.
     */
    private int[] getColSpec()
    {
        if (showNotesColumn)
        {
            if (showGradesColumn)
                return s_colsGradesNotes;
            return s_colsNormalNotes;
        }
        else
        {
            if (showGradesColumn)
                return s_colsGrades;
            return s_colsNormal;
        }
    }

    
    /**
     * Rescales the columns that sit inside the embedded table, which are all columns after ID and
     * source minus a trailing notes column, to percentages of their own total, because the
     * embedded table fills 100% of its colspan cell. The int cast truncates, so the results can
     * add up to slightly less than 100. For s_colsGrades, the middle values 10,25,5,20,8,7 (total
     * 75) become 13,33,6,26,10,9, which sum to 97.
     */
    private int[] getInnerColSpec(int[] cols)
    {
        int start = 2;
        // With notes shown, the last entry is the notes column, which lies outside the embedded
        // table, so it is excluded.
        int end = (showNotesColumn ? (cols.length - 1) : cols.length);

        // Get total width of the cols after ID and source, excluding notes.
        int total = 0;
        for (int i=start; i < end; i++)
        {
            total += cols[i];
        }
        
        int[] result = new int[end - start];
        for (int i=start; i < end; i++)
        {
            // With s_colsNormal the middle values 10,30,5,25 (total 70) give 14,42,7,35. The
            // result has 4 entries without grades and 6 with them, which matches the innerCols
            // indexes used in writeTargetChangeReport.
            result[i - start] = (int) (100.0 * cols[i] / total);
        }

        return result;
    }

    
    /**
     * Returns the script blocks for the head: the Slideout library with init(), the row filter
     * functions driven by the menu checkboxes, the section toggle, and a tooltip helper.
     */
    private String getJavascript()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<!-- slideout.js.org SCRIPT -->\n");
        sb.append("<script>\n");
        sb.append("!function(t){if(\"object\"==typeof exports&&\"undefined\"!=typeof module)module.exports=t();");
        sb.append("else if(\"function\"==typeof define&&define.amd)define([],t);else{var e;\"undefined\"!=typeof window?");
        sb.append("e=window:\"undefined\"!=typeof global?e=global:\"undefined\"!=typeof self&&(e=self),e.Slideout=t()");
        sb.append("}}(function(){var t,e,n;return function i(t,e,n){function o(r,a){if(!e[r]){if(!t[r]){var u=typeof require==");
        sb.append("\"function\"&&require;if(!a&&u)return u(r,!0);if(s)return s(r,!0);var l=new Error(\"Cannot find");
        sb.append(" module '\"+r+\"'\");throw l.code=\"MODULE_NOT_FOUND\",l}var f=e[r]={exports:{}};t[r][0].call(f.exports");
        sb.append(",function(e){var n=t[r][1][e];return o(n?n:e)},f,f.exports,i,t,e,n)}return e[r].exports}var s=typeof re");
        sb.append("quire==\"function\"&&require;for(var r=0;r<n.length;r++)o(n[r]);return o}({1:[function(t,e,n){\"use stri");
        sb.append("ct\";var i=t(\"decouple\");var o=t(\"emitter\");var s;var r=false;var a=window.document;var u=a.documentEl");
        sb.append("ement;var l=window.navigator.msPointerEnabled;var f={start:l?\"MSPointerDown\":\"touchstart\",move:l?\"MSPo");
        sb.append("interMove\":\"touchmove\",end:l?\"MSPointerUp\":\"touchend\"};var h=function v(){var t=/^(Webkit|Khtml|Moz|ms|");
        sb.append("O)(?=[A-Z])/;var e=a.getElementsByTagName(\"script\")[0].style;for(var n in e){if(t.test(n)){return\"-\"+n.matc");
        sb.append("h(t)[0].toLowerCase()+\"-\"}}if(\"WebkitOpacity\"in e){return\"-webkit-\"}if(\"KhtmlOpacity\"in e){return\"-khtm");
        sb.append("l-\"}return\"\"}();function c(t,e){for(var n in e){if(e[n]){t[n]=e[n]}}return t}function p(t,e){t.prototype=c");
        sb.append("(t.prototype||{},e.prototype)}function d(t){while(t.parentNode){if(t.getAttribute(\"data-slideout-ignore\")!");
        sb.append("==null){return t}t=t.parentNode}return null}function _(t){t=t||{};this._startOffsetX=0;this._currentOffsetX=");
        sb.append("0;this._opening=false;this._moved=false;this._opened=false;this._preventOpen=false;this._touch=t.touch===und");
        sb.append("efined?true:t.touch&&true;this._side=t.side||\"left\";this.panel=t.panel;this.menu=t.menu;if(!this.panel.cla");
        sb.append("ssList.contains(\"slideout-panel\")){this.panel.classList.add(\"slideout-panel\")}if(!this.panel.classList.con");
        sb.append("tains(\"slideout-panel-\"+this._side)){this.panel.classList.add(\"slideout-panel-\"+this._side)}if(!this.menu.");
        sb.append("classList.contains(\"slideout-menu\")){this.menu.classList.add(\"slideout-menu\")}if(!this.menu.classList.conta");
        sb.append("ins(\"slideout-menu-\"+this._side)){this.menu.classList.add(\"slideout-menu-\"+this._side)}this._fx=t.fx||\"ease");
        sb.append("\";this._duration=parseInt(t.duration,10)||300;this._tolerance=parseInt(t.tolerance,10)||70;this._padding=thi");
        sb.append("s._translateTo=parseInt(t.padding,10)||256;this._orientation=this._side===\"right\"?-1:1;this._translateTo*=th");
        sb.append("is._orientation;if(this._touch){this._initTouchEvents()}}p(_,o);_.prototype.open=function(){var t=this;this.");
        sb.append("emit(\"beforeopen\");if(!u.classList.contains(\"slideout-open\")){u.classList.add(\"slideout-open\")}this._setT");
        sb.append("ransition();this._translateXTo(this._translateTo);this._opened=true;setTimeout(function(){t.panel.style.trans");
        sb.append("ition=t.panel.style[\"-webkit-transition\"]=\"\";t.emit(\"open\")},this._duration+50);return this};_.prototype");
        sb.append(".close=function(){var t=this;if(!this.isOpen()&&!this._opening){return this}this.emit(\"beforeclose\");this._s");
        sb.append("etTransition();this._translateXTo(0);this._opened=false;setTimeout(function(){u.classList.remove(\"slideout-o");
        sb.append("pen\");t.panel.style.transition=t.panel.style[\"-webkit-transition\"]=t.panel.style[h+\"transform\"]=t.panel.s");
        sb.append("tyle.transform=\"\";t.emit(\"close\")},this._duration+50);return this};_.prototype.toggle=function(){return th");
        sb.append("is.isOpen()?this.close():this.open()};_.prototype.isOpen=function(){return this._opened};_.prototype._translat");
        sb.append("eXTo=function(t){this._currentOffsetX=t;this.panel.style[h+\"transform\"]=this.panel.style.transform=\"translat");
        sb.append("eX(\"+t+\"px)\";return this};_.prototype._setTransition=function(){this.panel.style[h+\"transition\"]=this.pa");
        sb.append("nel.style.transition=h+\"transform \"+this._duration+\"ms \"+this._fx;return this};_.prototype._initTouchEvents");
        sb.append("=function(){var t=this;this._onScrollFn=i(a,\"scroll\",function(){if(!t._moved){clearTimeout(s);r=true;s=setT");
        sb.append("imeout(function(){r=false},250)}});this._preventMove=function(e){if(t._moved){e.preventDefault()}};a.addEventL");
        sb.append("istener(f.move,this._preventMove);this._resetTouchFn=function(e){if(typeof e.touches===\"undefined\"){return}");
        sb.append("t._moved=false;t._opening=false;t._startOffsetX=e.touches[0].pageX;t._preventOpen=!t._touch||!t.isOpen()&&t.m");
        sb.append("enu.clientWidth!==0};this.panel.addEventListener(f.start,this._resetTouchFn);this._onTouchCancelFn=function(){");
        sb.append("t._moved=false;t._opening=false};this.panel.addEventListener(\"touchcancel\",this._onTouchCancelFn);this._onTo");
        sb.append("uchEndFn=function(){if(t._moved){t.emit(\"translateend\");t._opening&&Math.abs(t._currentOffsetX)>t._tolerance");
        sb.append("?t.open():t.close()}t._moved=false};this.panel.addEventListener(f.end,this._onTouchEndFn);this._onTouchMoveFn");
        sb.append("=function(e){if(r||t._preventOpen||typeof e.touches===\"undefined\"||d(e.target)){return}var n=e.touches[0].cl");
        sb.append("ientX-t._startOffsetX;var i=t._currentOffsetX=n;if(Math.abs(i)>t._padding){return}if(Math.abs(n)>20){t._openi");
        sb.append("ng=true;var o=n*t._orientation;if(t._opened&&o>0||!t._opened&&o<0){return}if(!t._moved){t.emit(\"translatestar");
        sb.append("t\")}if(o<=0){i=n+t._padding*t._orientation;t._opening=false}if(!(t._moved&&u.classList.contains(\"slideout-ope");
        sb.append("n\"))){u.classList.add(\"slideout-open\")}t.panel.style[h+\"transform\"]=t.panel.style.transform=\"translateX(\"");
        sb.append("+i+\"px)\";t.emit(\"translate\",i);t._moved=true}};this.panel.addEventListener(f.move,this._onTouchMoveFn);ret");
        sb.append("urn this};_.prototype.enableTouch=function(){this._touch=true;return this};_.prototype.disableTouch=function(");
        sb.append("){this._touch=false;return this};_.prototype.destroy=function(){this.close();a.removeEventListener(f.move,this");
        sb.append("._preventMove);this.panel.removeEventListener(f.start,this._resetTouchFn);this.panel.removeEventListener(\"to");
        sb.append("uchcancel\",this._onTouchCancelFn);this.panel.removeEventListener(f.end,this._onTouchEndFn);this.panel.removeE");
        sb.append("ventListener(f.move,this._onTouchMoveFn);a.removeEventListener(\"scroll\",this._onScrollFn);this.open=this.clo");
        sb.append("se=function(){};return this};e.exports=_},{decouple:2,emitter:3}],2:[function(t,e,n){\"use strict\";var i=funct");
        sb.append("ion(){return window.requestAnimationFrame||window.webkitRequestAnimationFrame||function(t){window.setTimeout(");
        sb.append("t,1e3/60)}}();function o(t,e,n){var o,s=false;function r(t){o=t;a()}function a(){if(!s){i(u);s=true}}function u(){");
        sb.append("n.call(t,o);s=false}t.addEventListener(e,r,false);return r}e.exports=o},{}],3:[function(t,e,n){\"use strict\";v");
        sb.append("ar i=function(t,e){if(!(t instanceof e)){throw new TypeError(\"Cannot call a class as a function\")}};n.__esModul");
        sb.append("e=true;var o=function(){function t(){i(this,t)}t.prototype.on=function e(t,n){this._eventCollection=this._even");
        sb.append("tCollection||{};this._eventCollection[t]=this._eventCollection[t]||[];this._eventCollection[t].push(n);return");
        sb.append(" this};t.prototype.once=function n(t,e){var n=this;function i(){n.off(t,i);e.apply(this,arguments)}i.listener=e;");
        sb.append("this.on(t,i);return this};t.prototype.off=function o(t,e){var n=undefined;if(!this._eventCollection||!(n=this");
        sb.append("._eventCollection[t])){return this}n.forEach(function(t,i){if(t===e||t.listener===e){n.splice(i,1)}});if(n.le");
        sb.append("ngth===0){delete this._eventCollection[t]}return this};t.prototype.emit=function s(t){var e=this;for(var n=arg");
        sb.append("uments.length,i=Array(n>1?n-1:0),o=1;o<n;o++){i[o-1]=arguments[o]}var s=undefined;if(!this._eventCollection||!");
        sb.append("(s=this._eventCollection[t])){return this}s=s.slice(0);s.forEach(function(t){return t.apply(e,i)});return this}");
        sb.append(";return t}();n[\"default\"]=o;e.exports=n[\"default\"]},{}]},{},[1])(1)});\n");

        // ---------------------        
        // This toggles user and phase revision rows.
        sb.append("\n");
        // Page state holding the values the user has unchecked. A revision row is hidden when its
        // tdc_user is in hiddenUsers or its tdc_phase is in hiddenPhases.
        sb.append("var hiddenUsers = [];\n");
        sb.append("var hiddenPhases = [];\n");
        sb.append("\n");
        // The index parameter is only used as a local variable. The loop removes every occurrence
        // of item, not just the first.
        sb.append("function removeFromArray(array, item, index)\n");
        sb.append("{\n");
        sb.append("  while ((index = array.indexOf(item)) > -1)\n");
        sb.append("  {\n");
        sb.append("        array.splice(index, 1);\n");
        sb.append("  }\n");
        sb.append("}\n");
        sb.append("\n");
        sb.append("function showHideUser(cb, user)\n");
        sb.append("{\n");
        sb.append("  var show = cb.checked;\n");
        sb.append("\n");
        sb.append("  if (show)\n");
        sb.append("  {\n");
        sb.append("        removeFromArray(hiddenUsers, user);\n");
        sb.append("  }\n");
        sb.append("  else\n");
        sb.append("  {\n");
        sb.append("        hiddenUsers.push(user);\n");
        sb.append("  }\n");
        sb.append("\n");
        sb.append("  showHideRevs();\n");
        sb.append("}\n");
        sb.append("\n");
        sb.append("function showHidePhase(cb, phase)\n");
        sb.append("{\n");
        sb.append("  var show = cb.checked;\n");
        sb.append("\n");
        sb.append("  if (show)\n");
        sb.append("  {\n");
        sb.append("        removeFromArray(hiddenPhases, phase);\n");
        sb.append("  }\n");
        sb.append("  else\n");
        sb.append("  {\n");
        sb.append("        hiddenPhases.push(phase);\n");
        sb.append("  }\n");
        sb.append("\n");
        sb.append("  showHideRevs();\n");
        sb.append("}\n");
                        
        sb.append("\n");
        // Recomputes visibility of every revision row from the two arrays each time a box changes,
        // so the order of clicks does not affect the result.
        sb.append("function showHideRevs()\n");
        sb.append("{\n");
        sb.append("  var revTables = document.getElementsByTagName(\"TABLE\");\n");
        sb.append("\n");
        sb.append("  // Hide revision row.\n");
        sb.append("  for (var i = 0, max = revTables.length; i < max; i++)\n");
        sb.append("  {\n");
        sb.append("        var revTable = revTables[i];\n");
        sb.append("        if (!hasClass(revTable, \"embeddedTable\"))\n");
        sb.append("        {\n");
        sb.append("          continue;\n");
        sb.append("        }\n");
        sb.append("\n");
        sb.append("        var rows = revTable.rows;\n");
        sb.append("        for (var j = 0, maxj = rows.length; j < maxj; j++)\n");
        sb.append("        {\n");
        sb.append("          var row = rows[j];\n");
        sb.append("\n");
        sb.append("          if (hiddenUsers.indexOf(row.getAttribute(\"tdc_user\")) > -1 ||\n");
        sb.append("                  hiddenPhases.indexOf(row.getAttribute(\"tdc_phase\")) > -1)\n");
        sb.append("          {\n");
        sb.append("                addClass(row, \"invisible\");\n");
        sb.append("          }\n");
        sb.append("          else\n");
        sb.append("          {\n");
        sb.append("                removeClass(row, \"invisible\");\n");
        sb.append("          }\n");
        sb.append("        }\n");
        sb.append("  }\n");
        sb.append("\n");
        sb.append("  showHideParentRow(revTables);\n");
        sb.append("}\n");
        sb.append("\n");
        // Climbs from each embedded table to its enclosing TR, which is the segment row, and hides
        // that row when every revision row inside is hidden. This keeps an empty segment row from
        // staying on screen.
        sb.append("function showHideParentRow(revTables)\n");
        sb.append("{\n");
        sb.append("  // If all revisions are hidden, hide parent row.\n");
        sb.append("  for (var i = 0, max = revTables.length; i < max; i++)\n");
        sb.append("  {\n");
        sb.append("        var visible = false;\n");
        sb.append("        var revTable = revTables[i];\n");
        sb.append("        if (!hasClass(revTable, \"embeddedTable\"))\n");
        sb.append("        {\n");
        sb.append("          continue;\n");
        sb.append("        }\n");
        sb.append("\n");
        sb.append("        var rows = revTable.rows;\n");
        sb.append("        for (var j = 0, maxj = rows.length; j < maxj; j++)\n");
        sb.append("        {\n");
        sb.append("          var row = rows[j];\n");
        sb.append("          if (! hasClass(row, \"invisible\"))\n");
        sb.append("          {\n");
        sb.append("                visible = true;\n");
        sb.append("                break;\n");
        sb.append("          }\n");
        sb.append("        }\n");
        sb.append("\n");
        sb.append("        var revTableRow = revTable.parentElement;\n");
        sb.append("        while (revTableRow.tagName != 'TR') revTableRow = revTableRow.parentElement;\n");
        sb.append("\n");
        sb.append("        if (visible)\n");
        sb.append("        {\n");
        sb.append("          removeClass(revTableRow, \"invisible\");\n");
        sb.append("        }\n");
        sb.append("        else\n");
        sb.append("        {\n");
        sb.append("          addClass(revTableRow, \"invisible\");\n");
        sb.append("        }\n");
        sb.append("  }\n");
        sb.append("\n");
        sb.append("  // If all rows in a checkTable are hidden, could hide the checkTable\n");
        sb.append("  // but it's empty anyway.\n");
        sb.append("}\n");
        sb.append("\n");
        // Clicks each box whose state differs instead of setting checked directly, so that box's
        // onclick handler also updates hiddenUsers. The loop stops at the first missing id, with
        // 1000 as an upper bound.
        sb.append("function checkAllUserBoxes(checked)\n");
        sb.append("{\n");
        sb.append("  for (var i = 0, max = 1000; i < max; i++)\n");
        sb.append("  {\n");
        sb.append("        var cb = document.getElementById('cbuser' + i);\n");
        sb.append("        if (!cb) break;\n");
        sb.append("        if (checked && !cb.checked ||\n");
        sb.append("                !checked && cb.checked)\n");
        sb.append("        {\n");
        sb.append("          cb.click();\n");
        sb.append("        }\n");
        sb.append("  }\n");
        sb.append("}\n");
        sb.append("\n");
        // Phase counterpart of checkAllUserBoxes, working on the cbphase ids.
        sb.append("function checkAllPhaseBoxes(checked)\n");
        sb.append("{\n");
        sb.append("  for (var i = 0, max = 1000; i < max; i++)\n");
        sb.append("  {\n");
        sb.append("        var cb = document.getElementById('cbphase' + i);\n");
        sb.append("        if (!cb) break;\n");
        sb.append("        if (checked && !cb.checked ||\n");
        sb.append("                !checked && cb.checked)\n");
        sb.append("        {\n");
        sb.append("          cb.click();\n");
        sb.append("        }\n");
        sb.append("  }\n");
        sb.append("}\n");
        sb.append("\n");
        // Removes an existing occurrence of the class first, so calling it repeatedly does not
        // stack the class name.
        sb.append("function addClass(elem, _class)\n");
        sb.append("{\n");
        sb.append("  var temp = elem.className.replace(new RegExp(\"\\\\b\" + _class + \"\\\\b\"), \"\").trim();\n");
        sb.append("  elem.className = temp + \" \" + _class;\n");
        sb.append("}\n");
        sb.append("\n");
        sb.append("function removeClass(elem, _class)\n");
        sb.append("{\n");
        sb.append("  elem.className = elem.className.replace(new RegExp(\"\\\\b\" + _class + \"\\\\b\"), \"\").trim();\n");
        sb.append("}\n");
        sb.append("\n");
        // Tests by substring search in className.
        sb.append("function hasClass(elem, _class)\n");
        sb.append("{\n");
        sb.append("  return elem.className.indexOf(_class) >= 0;\n");
        sb.append("}\n");
        sb.append("\n");
              

        // ---------------------        
        // This initializes the slide-out menu.

        sb.append("function init()\n");
        sb.append("{\n");
        sb.append("  var slideout = new Slideout({\n");
        sb.append("        'panel': document.getElementById('panel'),\n");
        sb.append("        'menu': document.getElementById('menu'),\n");
        sb.append("        'padding': 256,\n");
        sb.append("        'tolerance': 70\n");
        sb.append("  });\n");
        sb.append("\n");
        sb.append("  document.querySelector('.js-slideout-toggle').addEventListener('click', function() {\n");
        sb.append("                slideout.toggle();\n");
        sb.append("          });\n");
        sb.append("\n");
        sb.append("  // This closes the menu after each selection. May not want that.\n");
        sb.append("  //document.querySelector('.menu').addEventListener('click', function(eve) {\n");
        sb.append("  //              if (eve.target.nodeName === 'INPUT') { slideout.close(); }\n");
        sb.append("  //        });\n");
        sb.append("}\n");
        sb.append("</script>\n");


        // ---------------------        
        // Toggle handler.
        sb.append("<script>\n");
        // An empty display value means the table is shown. Hiding sets 'none' and switches the
        // glyph to U+229E. Showing restores the display and sets U+229F, which is the glyph
        // writeTargetChangeReport writes at the start.
        sb.append("function toggle(togglerId, tableId)\n");
        sb.append("{\n");
        sb.append("  var toggler = document.getElementById(togglerId);\n");
        sb.append("  var table = document.getElementById(tableId);\n");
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


        // ---------------------        
        // Tooltips for diff source text.
        
        sb.append("<script>\n");
        // Closure that builds, on its first show, a div 'tt' with top, content and bottom children
        // and then follows the mouse through document.onmousemove. It fades the opacity in steps
        // of 10 every 20 ms, up to 95 on show and down to 0 on hide, and then sets display to
        // none.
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
        sb.append("                document.onmousemove = this.pos;\n");
        sb.append("            }\n");
        sb.append("            tt.style.display = 'block';\n");
        sb.append("            c.innerHTML = v;\n");
        sb.append("            tt.style.width = w ? w + 'px' : 'auto';\n");
        sb.append("            if(!w && ie){\n");
        sb.append("                t.style.display = 'none';\n");
        sb.append("                b.style.display = 'none';\n");
        sb.append("                tt.style.width = tt.offsetWidth;\n");
        sb.append("                t.style.display = 'block';\n");
        sb.append("                b.style.display = 'block';\n");
        sb.append("            }\n");
        sb.append("            if(tt.offsetWidth > maxw){tt.style.width = maxw + 'px'}\n");
        // h is the tooltip height plus top (3). pos subtracts it so the tooltip sits just above
        // the pointer.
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
        // The last step is clamped so the fade ends exactly on the limit. For example, rising from
        // 90 uses a step of 5 to reach 95 instead of overshooting to 100.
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
     * Picks the colour class for a segment's score cell. An edit status of MODIFIED wins over any
     * match qualifier; otherwise the qualifier decides. If nothing matches, "" is returned and the
     * cell's class is just 'score'. For example, a modified exact match gets segstateModified, not
     * segstateExact. Calling equals on the constant also handles a null qualifier.
     */
    private String getSegmentStateCSS(SegmentTargetChangeBean error)
    {
        boolean modified = XliffSegmentEditStatus.MODIFIED.equals(error.getEditStatus());
        if (modified)
            return "segstateModified";

        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(error.getStateQualifier()) ||
            XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(error.getStateQualifier()))
            return "segstateContext";

        if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(error.getStateQualifier()))
            return "segstateExact";

        if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(error.getStateQualifier()))
            return "segstateFuzzy";

        if (XliffTargetStateQualifierEnum.NO_MATCH.equals(error.getStateQualifier()))
            return "segstateNoMatch";

        if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(error.getStateQualifier()))
            return "segstateMT";

        return "";
    }

    
    /**
     * Same rules applied to one revision, so current and historical rows are coloured alike.
     */
    private String getSegmentStateCSS(XliffAltTranslation rev)
    {
        boolean modified = XliffSegmentEditStatus.MODIFIED.equals(rev.getEditStatus());
        if (modified)
            return "segstateModified";

        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(rev.getStateQualifier()) ||
            XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(rev.getStateQualifier()))
            return "segstateContext";

        if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(rev.getStateQualifier()))
            return "segstateExact";

        if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(rev.getStateQualifier()))
            return "segstateFuzzy";

        if (XliffTargetStateQualifierEnum.NO_MATCH.equals(rev.getStateQualifier()))
            return "segstateNoMatch";

        if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(rev.getStateQualifier()))
            return "segstateMT";

        return "";
    }

    
    /**
     * Score label for a segment. Unlike the CSS choice, the edit status is ignored here, so a
     * modified fuzzy match still shows its percentage. In-context and golden matches both show
     * "100+%", a no-match shows an empty cell, and any other or null qualifier shows "N/A". For
     * example, a fuzzy match with score 85 gives "85%".
     */
    private String getSegmentStateText(SegmentTargetChangeBean error)
    {
        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(error.getStateQualifier()) ||
            XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(error.getStateQualifier()))
            return "100+%";

        if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(error.getStateQualifier()))
            return "100%";

        if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(error.getStateQualifier()))
            return String.valueOf(error.getScore()+"%");

        if (XliffTargetStateQualifierEnum.NO_MATCH.equals(error.getStateQualifier()))
            return "";

        if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(error.getStateQualifier()))
            return "MT";

        return "N/A";
    }
    
    
    /**
     * Revision version of the score label. It differs only for a fuzzy match without a score
     * object, which shows "??%" instead of a number.
     */
    private String getSegmentStateText(XliffAltTranslation rev)
    {
        if (XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH.equals(rev.getStateQualifier()) ||
            XliffTargetStateQualifierEnum.GOLDEN_MATCH.equals(rev.getStateQualifier()))
            return "100+%";

        if (XliffTargetStateQualifierEnum.EXACT_MATCH.equals(rev.getStateQualifier()))
            return "100%";

        if (XliffTargetStateQualifierEnum.FUZZY_MATCH.equals(rev.getStateQualifier()))
        {
            if (rev.getScore() != null)
                return String.valueOf(rev.getScore().getValue()+"%");
            else
                return "??%";
        }

        if (XliffTargetStateQualifierEnum.NO_MATCH.equals(rev.getStateQualifier()))
            return "";

        if (XliffTargetStateQualifierEnum.MT_SUGGESTION.equals(rev.getStateQualifier()))
            return "MT";

        return "N/A";
    }
    
    
    /**
     * Word-level diff from reference to other that ignores tags. Text only in reference becomes a
     * deletion and text only in other an insertion. Both inputs have already had their placeables
     * turned into {id} by prettyPrintTags.
     */
    private String highlightDiffs(String reference, String other)
    {
        // A new diff engine is created on each call, so no diff state carries over between cells.
        DiffMatchPatch2 dmp = new DiffMatchPatch2();
        List<DiffMatchPatch2.Diff> diffs = dmp.diffMainAtWordLevelIgnoreTags(reference, other);
        return diffsToHTML(diffs);
    }

    
    /**
     * Replaces each match of Constants.placeableIdRegex with "{id}". The id is taken from group 2,
     * or from group 4 when group 2 is blank. For example, a match whose group 2 is "3" becomes
     * "{3}".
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

        // appendTail copies the text after the last match; without it the end of the segment would
        // be lost.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Replaces each single whitespace character, including tabs and newlines, with one middle dot,
     * so two spaces become "··".
     */
    private String showWhitespace(String text)
    {
        return text.replaceAll("\\s", "\u00B7");
    }
    
    
    // Collects the user and phase values of a segment's rows for the filter menu, with the same
    // "unknown" default the rows use.
    private void addFilterValues(SegmentTargetChangeBean segInfo, List<XliffAltTranslation> revs)
    {
        // The segment's own creator and phase are added before those of its revisions, so they
        // come first in the menu when they are new.
        String user = StringUtils.defaultIfBlank(segInfo.getCreator(), "unknown");
        String phase = StringUtils.defaultIfBlank(segInfo.getPhaseName(), "unknown");
        if (!revUsers.contains(user))
            revUsers.add(user);
        if (!revPhases.contains(phase))
            revPhases.add(phase);
        // Every revision's values are added, including alt-translation types that
        // writeTargetChangeReport later skips, so the menu can hold a value that no row carries.
        for (XliffAltTranslation rev : revs)
        {
            user = StringUtils.defaultIfBlank(rev.getUserName(), "unknown");
            phase = StringUtils.defaultIfBlank(rev.getPhaseName(), "unknown");
            if (!revUsers.contains(user))
                revUsers.add(user);
            if (!revPhases.contains(phase))
                revPhases.add(phase);
        }
    }

    // Sorts each segment's revisions newest first and drops segments and files without revisions.
    private void sortAndFilterBeans(List<FileBean> reportBeans)
    {
        // Cleared so a second writeReport on the same instance starts with a fresh menu.
        revUsers.clear();
        revPhases.clear();
        Iterator<FileBean> it = reportBeans.iterator();
        while (it.hasNext())
        {
            FileBean bean = it.next();
            
            // Beans carrying an exception are left untouched and kept in the list so
            // writeFileReport can show the error. They add nothing to the filter lists.
            if (bean.getException() != null)
                continue;
            
            List<SegmentTargetChangeBean> trgSegInfos = bean.getTargetSegmentsWithChanges();
            
            Iterator<SegmentTargetChangeBean> it2 = trgSegInfos.iterator();
            while (it2.hasNext())
            {
                SegmentTargetChangeBean segInfo = it2.next();
                List<XliffAltTranslation> revs = segInfo.getTgtRevisions();
                // Sorts the bean's own list in place; setTgtRevisions then stores the same
                // reference back.
                Collections.sort(revs, s_revisionComparator);

                segInfo.setTgtRevisions(revs);

                // Segments with no revisions are removed through the iterator, which avoids a
                // ConcurrentModificationException. This requires the list to support removal.
                if (revs.size() == 0)
                    it2.remove();
                else
                    addFilterValues(segInfo, revs);
            }
            
            // A file left without segments is removed from the caller's list, so it gets neither a
            // summary row nor a section. For example, with three files of which one has no
            // revisions, the summary lists two files, anchored file0 and file1.
            if (trgSegInfos.size() == 0)
            {
                it.remove();
            }
            else
            {
                bean.setTargetSegmentsWithChanges(trgSegInfos);
                // Overwrites the count that writeSummary shows as "Segments Reviewed" with the
                // filtered number of segments.
                bean.setSegmentWithChangesCount(trgSegInfos.size());
            }
        }
    }

    
    /**
     * Writes the body of one file section, checking three cases in order: an exception message, a
     * "No revisions found." note for a null or empty segment list, or the full revision table.
     */
    private void writeFileReport(FileBean bean) throws IOException
    {
        Throwable ex = bean.getException();
        List<SegmentTargetChangeBean> trgSegInfos = bean.getTargetSegmentsWithChanges();

        if (ex != null)
        {
            writer.write(String.format("<div style='text-align: center'>\n", sectionCnt));
            // If the exception has no message, its simple class name and full stack trace are
            // shown instead, one line per <BR> once reportException converts the newlines.
            String message = 
                    (ex.getMessage() != null ? ex.getMessage() :
                      ex.getClass().getSimpleName() + "\n" + ExceptionUtils.getFullStackTrace(ex));
            reportException(message);
            writer.write("</div>\n");
        }
        else if (CollectionUtils.isEmpty(trgSegInfos))
        {
            writer.write("<div style='text-align: center'>");
            writer.write("No revisions found.");
            writer.write("</div>\n");
        }
        else
        {
            writeTargetChangeReport(bean);
        }
    }

    
    /**
     * Comment cell for a review-only revision. The user and phase come from the alt translation
     * rather than the review, blanks show as "unknown", and they are not bold. A null review gives
     * a non-breaking space so the cell still has content. Grades are added inline only when the
     * grades columns are hidden; for example, grade "Accuracy" with score "minor" becomes
     * "Accuracy: minor<BR/>".
     */
    private String writeReview(
            XliffAltTranslation rev, 
            XliffReview review)
    {
        if (review == null)
        {
            return "\u00A0";
        }

        StringBuffer result = new StringBuffer();      
        String from = StringUtils.defaultIfBlank(rev.getUserName(), "unknown");
        Date timestamp = rev.getTimestamp();
        String phase = StringUtils.defaultIfBlank(rev.getPhaseName(), "unknown");
        String note = (review.getNote() != null ? review.getNote().getNote() : "");
        
        result.append(XmlUtils.encodeXmlEntities(from));
        result.append("<BR/>\n");
        result.append("(" + XmlUtils.encodeXmlEntities(phase) + ")");
        result.append("<BR/>\n");
        result.append(timestamp != null ? XmlUtils.encodeXmlEntities(timestamp.toString()) : "(unknown)");
        result.append("<BR/>\n");
        result.append(XmlUtils.encodeXmlEntities(note));
        result.append("\n");

        // With the grades columns shown, writeReviewGrades and writeReviewScores fill those cells,
        // so the grades are not repeated here.
        if (showGradesColumn)
            return result.toString();
        
        // Grade stuff.
        result.append("<BR/><BR/>\n");
        
        List<XliffReviewGrade> grades = review.getGrades();
        for (XliffReviewGrade grade : grades)
        {
            result.append(XmlUtils.encodeXmlEntities(grade.getGrade()));
            result.append(": ");
            result.append(XmlUtils.encodeXmlEntities(grade.getScore()));
            result.append("<BR/>\n");
        }

        return result.toString();
    }   

    
    /**
     * Comment cell for the current segment and for previous-version rows. The author is taken from
     * the review itself and written in bold, with "(unknown)" for a blank author and "unknown" for
     * a blank phase. Grades follow the same inline rule as the other writeReview.
     */
    private String writeReview(XliffReview review)
    {
        if (review == null)
        {
            return "\u00A0";
        }
        
        StringBuffer result = new StringBuffer();      
        String from = review.getFrom();
        Date timestamp = review.getTimestamp();
        String phase = StringUtils.defaultIfBlank(review.getPhaseName(), "unknown");
        String note = (review.getNote() != null ? review.getNote().getNote() : "");
        
        result.append("<B>");
        result.append(StringUtils.isNotBlank(from) ? XmlUtils.encodeXmlEntities(from) : "(unknown)");
        result.append("</B><BR/>\n");
        result.append("<B>");
        result.append("(" + XmlUtils.encodeXmlEntities(phase) + ")");
        result.append("</B><BR/>\n");
        result.append("<B>");
        result.append(timestamp != null ? XmlUtils.encodeXmlEntities(timestamp.toString()) : "(unknown)");
        result.append("</B><BR/>\n");
        result.append(XmlUtils.encodeXmlEntities(note));
        result.append("\n");

        if (showGradesColumn)
            return result.toString();
        
        // Grade stuff.
        result.append("<BR/><BR/>\n");
        
        List<XliffReviewGrade> grades = review.getGrades();
        for (XliffReviewGrade grade : grades)
        {
            result.append(XmlUtils.encodeXmlEntities(grade.getGrade()));
            result.append(": ");
            result.append(XmlUtils.encodeXmlEntities(grade.getScore()));
            result.append("<BR/>\n");
        }

        return result.toString();
    }   

    
    /**
     * Lists one grade name per line. writeReviewScores writes the scores in the same list order,
     * also one per line, so each name lines up with its severity across the two cells.
     */
    private String writeReviewGrades(XliffReview review)
    {
        if (review == null)
        {
            return "\u00A0";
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
     * Counterpart of writeReviewGrades that writes only the scores, in the same order and with the
     * same line breaks.
     */
    private String writeReviewScores(XliffReview review)
    {
        if (review == null)
        {
            return "\u00A0";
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
     * For each note, writes the author and timestamp in bold, a type line for the four listed
     * types (other types print none), and then the text. A blank-line separator goes between notes
     * but not after the last one, so three notes get two separators. A null or empty list gives a
     * non-breaking space.
     */
    private String writeSegmentNotes(List<XliffSegmentNote> notes)
    {
        if (CollectionUtils.isEmpty(notes))
        {
            return "\u00A0";
        }
        
        StringBuffer result = new StringBuffer();

        int max = notes.size();
        for (int i=0; i < max; i++)
        {
            XliffSegmentNote note = notes.get(i);
            Date timestamp = note.getTimestamp();
            String from = note.getFrom();
            String noteText = note.getNote();

            result.append("<B>");
            result.append(StringUtils.isNotBlank(from) ? XmlUtils.encodeXmlEntities(from) : "(unknown)");
            result.append("</B><BR/>\n");
            result.append("<B>");
            result.append(timestamp != null ? XmlUtils.encodeXmlEntities(timestamp.toString()) : "(unknown)");
            result.append("</B><BR/>\n");

            switch (note.getSegmentNoteType())
            {
                case IMPORTANT:
                    result.append("Type: important<BR/>\n");
                    break;
                    
                case QUESTION:
                    result.append("Type: question<BR/>\n");
                    break;
                    
                case TRANSLATION:
                    result.append("Type: translation<BR/>\n");
                    break;
                    
                case REVIEW:
                    result.append("Type: review<BR/>\n");
                    break;
                    
                default:
                    break;
            }

            result.append(XmlUtils.encodeXmlEntities(noteText));
            
            if (i < (max - 1))
                result.append("<BR/><BR/>\n");
        }
        
        return result.toString();
    }


    /**
     * Writes one collapsible section per file. The outer checkTable has one row per segment: ID,
     * source, an embedded table spanning the middle columns, and optionally the notes. The
     * embedded table's first row is the current target diffed against the newest revision,
     * followed by one row per revision, newest first. Every embedded row carries tdc_user and
     * tdc_phase for the filter script.
     */
    private void writeTargetChangeReport(FileBean bean) throws IOException
    {
        List<SegmentTargetChangeBean> trgSegInfos = bean.getTargetSegmentsWithChanges();
        
        // Incremented before use, so the first section gets box1 and table1, which are the ids the
        // toggle span and the table below must share.
        sectionCnt++;

        writer.write("<div class='section'>\n");
        writer.write("<div class='sectiontitle'>");
        // %% gives a literal percent in String.format. The initial glyph &#x229F; matches what
        // toggle() shows while the table is visible.
        writer.write(String.format("<span style='font-size: 120%%' id='box%d' class='clickable' onclick='toggle(this.id, \"table%d\")'>&#x229F;</span> ",
                sectionCnt, sectionCnt));
        // Fixed section title, encoded like every other text.
        writer.write(XmlUtils.encodeXmlEntities("Target Revisions"));
        writer.write("</div>\n");

        // colspan covers every column except ID, source and notes. With grades and notes, 9 - 2 -
        // 1 = 6, which matches the header cells Revisions (2) + Score + Review + Grades +
        // Severity. Without grades it is 4.
        int[] cols = getColSpec();
        int[] innerCols = getInnerColSpec(cols);
        int colspan = (cols.length - 2) - (showNotesColumn ? 1 : 0);

        writer.write(String.format("<table class='checkTable' cellspacing='0' id='table%d'>\n",
                sectionCnt));

        // One COL per entry, in percent; checkTable's fixed layout enforces these widths.
        int max = cols.length;
        for (int i=0; i < max; i++)
        {
            writer.write("<COL width='" + cols[i] + "%'/>");
        }

        writer.write("\n");
        writer.write("<thead>\n");
        writer.write("<tr>\n");
        writer.write("<th class='id'>Seg ID</th>\n");
        writer.write("<th class='segment'>Source</th>\n");
        // colspan 2 spans the user/date and revision text columns of the body rows.
        writer.write("<th class='userdate' colspan='2'>Revisions</th>\n");
        writer.write("<th class='score'>Score</th>\n");
        writer.write("<th class='review'>Reviewer Comments</th>\n");
        if (showGradesColumn)
        {
            writer.write("<th class='grades'>Grades</th>\n");
            writer.write("<th class='scores'>Severity</th>\n");
        }
        if (showNotesColumn)
            writer.write("<th class='notes'>Translator Notes</th>\n");
        writer.write("</tr>\n");
        writer.write("</thead>\n");

        writer.write("<tbody>\n");
        int max1 = trgSegInfos.size();
        for (int i = 0; i < max1; i++)
        {
            SegmentTargetChangeBean segInfo = trgSegInfos.get(i);
            String currentSource = segInfo.getSrcSegment();
            String currentTarget = segInfo.getTgtSegment();
            String source = prettyPrintTags(currentSource);
            String target = prettyPrintTags(currentTarget);
            String segmentPhase = StringUtils.defaultIfBlank(segInfo.getPhaseName(), "unknown");
            String segmentCreator = StringUtils.defaultIfBlank(segInfo.getCreator(), "unknown");
            Date segmentCreationDate = segInfo.getCreationDate();
            List<XliffAltTranslation> revs = segInfo.getTgtRevisions();
            List<XliffSegmentNote> notes = segInfo.getSegmentNotes();
            XliffReview segmentReview = segInfo.getSegmentReview();
                
            // Guards the revs.get(0) below. sortAndFilterBeans has already removed segments
            // without revisions, so this skip only matters if that step did not run.
            int rows = revs.size();
            if (rows == 0)
                continue;
            
            // Revisions are sorted newest first, so this is the latest revision whatever its type.
            XliffAltTranslation firstRev = revs.get(0);
            String firstRevTarget = prettyPrintTags(firstRev.getTarget().getXliffContent());

            writer.write("<tr>\n");
            writer.write("<td class='id'>");        /* ID */
            writer.write(XmlUtils.encodeXmlEntities(segInfo.getWfpId()));
            writer.write("</td>\n");
            writer.write("<td class='segment'>");   /* Source */
            // The source already shows placeables as {id}. Encoding makes it display as plain
            // text.
            writer.write(XmlUtils.encodeXmlEntities(source));
            writer.write("</td>\n");
            writer.write("<td colspan='" + colspan + "' style='padding:0' valign='top'>\n");    /* embedded table */
            writer.write("<table class='embeddedTable' cellspacing='0'>\n");
            
            // First embedded row, showing the segment's current state. Full encoding keeps the
            // attribute values intact, so after the browser decodes them they equal the strings
            // the checkboxes put into the filter arrays.
            writer.write("<tr tdc_user='" + XmlUtils.encodeXmlEntitiesFull(segmentCreator) + 
                    "' tdc_phase='" + XmlUtils.encodeXmlEntitiesFull(segmentPhase) + "'>\n");
            writer.write("<td class='userdate' width='" + innerCols[0] + "%'>");      // User, date.
            writer.write(XmlUtils.encodeXmlEntities(segmentCreator));
            writer.write(" ");
            writer.write("(<i>" + XmlUtils.encodeXmlEntities(segmentPhase) + "</i>)");
            writer.write("<BR/>\n");
            writer.write(segmentCreationDate != null ? XmlUtils.encodeXmlEntities(segmentCreationDate.toString()) : "(unknown)");
            writer.write("</td>\n");
            writer.write("<td class='segment' width='" + innerCols[1] + "%'>");      // Rev.
            // Diff from the newest revision to the current target: words removed since that
            // revision appear deleted and new words appear inserted.
            writer.write(highlightDiffs(firstRevTarget, target));
            writer.write("</td>\n");
            writer.write("<td class='score ");                           // Score.
            writer.write(getSegmentStateCSS(segInfo));
            writer.write("' width='" + innerCols[2] + "%'>");
            writer.write(getSegmentStateText(segInfo));
            writer.write("</td>\n");
            writer.write("<td class='review' width='" + innerCols[3] + "%'>");       // Reviewer and comments.
            writer.write(writeReview(segmentReview));
            writer.write("</td>\n");
            if (showGradesColumn)
            {
                writer.write("<td class='grades' width='" + innerCols[4] + "%'>");       // Grades. 
                writer.write(writeReviewGrades(segmentReview));
                writer.write("</td>\n");
                writer.write("<td class='scores' width='" + innerCols[5] + "%'>");       // Severity scores.
                writer.write(writeReviewScores(segmentReview));
                writer.write("</td>\n");
            }
            writer.write("</tr>\n");
           
            int maxj = revs.size();
            for (int j=0; j < maxj; j++)
            {
                XliffAltTranslation rev = revs.get(j);
                // Only PREVIOUS_VERSION and PREVIOUS_REVIEW_VERSION alternatives produce rows.
                // Other types are skipped here, though they still count in revs.size() and can be
                // firstRev.
                if (XliffAltTransTypeEnum.PREVIOUS_VERSION.getType().equals(rev.getAltTransType()))
                {
                    String revTarget = prettyPrintTags(rev.getTarget().getXliffContent());
                    String revPhase = StringUtils.defaultIfBlank(rev.getPhaseName(), "unknown");
                    String revCreator = StringUtils.defaultIfBlank(rev.getUserName(), "unknown");
                    Date revCreationDate = rev.getTimestamp();
                    XliffReview revReview = rev.getReview();
                    
                    writer.write("<tr tdc_user='" + XmlUtils.encodeXmlEntitiesFull(revCreator) + 
                            "' tdc_phase='" + XmlUtils.encodeXmlEntitiesFull(revPhase) + "'>\n");
                    writer.write("<td class='userdate' width='" + innerCols[0] + "%'>");      // User, date.
                    writer.write(XmlUtils.encodeXmlEntities(revCreator));
                    writer.write(" ");
                    writer.write("(<i>" + XmlUtils.encodeXmlEntities(revPhase) + "</i>)");
                    writer.write("<BR/>\n");
                    writer.write(revCreationDate != null ? XmlUtils.encodeXmlEntities(revCreationDate.toString()) : "(unknown)");
                    writer.write("</td>\n");
                    writer.write("<td class='segment' width='" + innerCols[1] + "%'>");      // Rev text.
                    // Each revision is diffed against the next older one at j+1. The oldest has
                    // nothing to compare against and is shown as plain encoded text. With
                    // revisions R0, R1, R2 newest first, R0 is diffed with R1, R1 with R2, and R2
                    // is shown as is.
                    if (j < (maxj - 1))
                    {
                        // firstRev is reused as a scratch variable here; the first row has already
                        // used its original value.
                        firstRev = revs.get(j+1);
                        firstRevTarget = prettyPrintTags(firstRev.getTarget().getXliffContent());
                        writer.write(highlightDiffs(firstRevTarget, revTarget));
                    }
                    else
                    {
                        writer.write(XmlUtils.encodeXmlEntities(revTarget));
                    }
                    
                    writer.write("</td>\n");
                    writer.write("<td class='score ");                           // Score.
                    writer.write(getSegmentStateCSS(rev));
                    writer.write("' width='" + innerCols[2] + "%'>");
                    writer.write(getSegmentStateText(rev));
                    writer.write("</td>\n");
                    writer.write("<td class='review' width='" + innerCols[3] + "%'>");       // Reviewer and comments.
                    writer.write(writeReview(revReview));
                    writer.write("</td>\n");
                    if (showGradesColumn)
                    {
                        writer.write("<td class='grades' width='" + innerCols[4] + "%'>");       // Grades. 
                        writer.write(writeReviewGrades(revReview));
                        writer.write("</td>\n");
                        writer.write("<td class='scores' width='" + innerCols[5] + "%'>");       // Severity scores.
                        writer.write(writeReviewScores(revReview));
                        writer.write("</td>\n");
                    }
                    writer.write("</tr>\n");
                }
                else if (XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType().equals(rev.getAltTransType()))
                {
                    String revTarget = "";
                    String reviewPhase = StringUtils.defaultIfBlank(rev.getPhaseName(), "unknown");
                    String reviewCreator = StringUtils.defaultIfBlank(rev.getUserName(), "unknown");
                    Date revCreationDate = rev.getTimestamp();
                    XliffReview revReview = rev.getReview();

                    // Review-only rows leave the user/date, text and score cells empty. The
                    // reviewer, phase and date appear in the comment cell through writeReview(rev,
                    // review), while the tdc attributes still let the filter hide the row.
                    writer.write("<tr tdc_user='" + XmlUtils.encodeXmlEntitiesFull(reviewCreator) + 
                            "' tdc_phase='" + XmlUtils.encodeXmlEntitiesFull(reviewPhase) + "'>\n");
                    writer.write("<td class='userdate' width='" + innerCols[0] + "%'>");      // User, date.
                    writer.write("<BR/>\n");
                    writer.write("<BR/>\n");
                    writer.write("</td>\n");
                    writer.write("<td class='segment' width='" + innerCols[1] + "%'>");      // Rev text.
                    writer.write("</td>\n");
                    // No state class is added, so the class attribute is just 'score ' and the
                    // cell is not coloured.
                    writer.write("<td class='score ");                           // Score.
                    writer.write("' width='" + innerCols[2] + "%'>");
                    writer.write("</td>\n");
                    writer.write("<td class='review' width='" + innerCols[3] + "%'>");       // Reviewer and comments.
                    writer.write(writeReview(rev, revReview));
                    writer.write("</td>\n");
                    if (showGradesColumn)
                    {
                        writer.write("<td class='grades' width='" + innerCols[4] + "%'>");       // Grades. 
                        writer.write(writeReviewGrades(revReview));
                        writer.write("</td>\n");
                        writer.write("<td class='scores' width='" + innerCols[5] + "%'>");       // Severity scores.
                        writer.write(writeReviewScores(revReview));
                        writer.write("</td>\n");
                    }
                    writer.write("</tr>\n");
                }
            }

            writer.write("</table>\n");
            writer.write("</td>\n");
            
            // The notes cell sits outside the embedded table as the last outer column, which is
            // why getInnerColSpec and the colspan leave it out.
            if (showNotesColumn)
            {
                writer.write("<td class='notes'>");    /* notes */
                writer.write(writeSegmentNotes(notes));
                writer.write("</td>\n");
            }
            
            writer.write("</tr>\n");
        }

        writer.write("</tbody>\n");
        writer.write("</table>\n");
        // Closes the section div opened at the start of this method, after the tbody and the outer
        // table.
        writer.write("</div>\n\n");
    }
}
