/*
 * Renders a list of per-file results as one UTF-8 HTML page: a fixed head with styles and a toggle
 * script, then a collapsible section per file, then a signature footer. writeReport opens the
 * shared writer field, calls beginReport, then writeFileReport for each bean in order, then
 * endReport, and closes the writer at the end. Every other writing method therefore relies on
 * being called inside that sequence. sectionCnt numbers the sections, and the number links each
 * title glyph to its content block through matching element ids.
 */
package org.brarimex.tm3.transcheckext.segmentnotes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.transcheck.Version;
import org.brarimex.tm3.transcheck.generic.Constants;

//=================================
public class SegmentNotesReportWriter
{
   private String  appSignature;
   /**
    * Built once per instance, so the timestamp is the construction time. It is also written as a
    * hidden HTML comment even when a custom signature replaces the visible one.
    */
   private String  defaultSignature = "Created by GLTRCHK " + Version.getVersion() + " on " + new Date() + ".";
   /**
    * Incremented once per file section and never reset, so ids such as box3/table3 stay unique
    * within the page and keep counting if the instance writes another report.
    */
   private int     sectionCnt;
   /**
    * Set only while writeReport runs and null before and after it, so the writing methods,
    * reportException included, work only inside that call.
    */
   private Writer  writer;

   public SegmentNotesReportWriter() 
   {
      appSignature = defaultSignature;
   }
   
   /**
    * Entities are encoded before line breaks become <BR>, so the inserted tags are not escaped.
    * Each of \r\n, \n and \r counts as one break: "line1\r\nline2" is written as "line1<BR>line2".
    */
   public void reportException(String message) throws IOException
   {
      String htmlMessage = XmlUtils.encodeXmlEntities(message).replaceAll("\r?\n|\r","<BR>");

      // <p class='error'>the_error_message</p>
      writer.write("\n<p class='error'>");
      writer.write(htmlMessage);
      writer.write("</p>\n");
   }

   /**
    * A null argument keeps the current signature. An empty or blank one suppresses the visible
    * footer line, because endReport skips blank signatures.
    */
   public void setApplicationSignature(String signature)
   {
      if (signature != null)
      {
         appSignature = signature;
      }
   }

   /**
    * Parent directories are created from the absolute path, so a bare file name, whose File has no
    * parent, still works. The stream is UTF-8 to match the charset declared in the head. An
    * exception from any section stops the report, and the finally block closes the file quietly,
    * discarding close errors, and clears writer.
    */
   public void writeReport(String outputFile, List<FileBean> reportBeans) throws IOException
   {
      File out = new File(outputFile);
      out.getAbsoluteFile().getParentFile().mkdirs();
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF8"));
      
      try
      {
         beginReport();
         
         for (FileBean bean : reportBeans)
         {
            writeFileReport(bean);
         }
         
         endReport();
      }
      finally
      {
         IOUtils.closeQuietly(writer);
         writer = null;
      }
   }
   
   /**
    * Writes everything up to the page heading; the CSS classes that writeFileReport emits
    * (section, sectiontitle, clickable, error, checkTable and its id and segment cells) are
    * defined here.
    */
   private void beginReport() throws IOException
   {
      writer.write("<html>\n");
      writer.write("<head>\n");
      writer.write(" <title>Notes Report</title>\n");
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
      writer.write(" .checkTable {\n");
      writer.write("   table-layout: fixed;\n");
      writer.write("   width: 100%;\n");
      writer.write(" }\n");
      writer.write(" .checkTable TH {\n");
      writer.write("   border-bottom: 2px solid black;\n");
      writer.write("   font-weight: normal;\n");
      writer.write("   text-align: left;\n");
      writer.write("   padding: 3px;\n");
      writer.write("   word-wrap: normal;\n");
      writer.write("   word-break: normal;\n");
      writer.write("   overflow: hidden;\n");
      writer.write("   white-space: normal;\n");
      writer.write(" }\n");
      writer.write(" .checkTable TH.id {\n");
      writer.write("   text-align: right;\n");
      writer.write(" }\n");
      writer.write(" .checkTable TH.score {\n");
      writer.write("   text-align: right;\n");
      writer.write(" }\n");
      writer.write(" .checkTable TD {\n");
      writer.write("   padding: 3px;\n");
      writer.write("   vertical-align: top;\n");
      writer.write(" }\n");
      writer.write(" .checkTable TD.id   {\n");
      writer.write("    width: 10%;\n");
      writer.write("    white-space: nowrap;\n");
      writer.write("    text-align: right;\n");
      writer.write(" }\n");
      writer.write(" .checkTable TD.segment {\n");
      writer.write("   width: 35%;\n");
      writer.write("   word-wrap: break-word;\n");
      writer.write("   word-break: normal;\n");
      writer.write("   overflow: hidden;\n");
      writer.write("   white-space: normal;\n");
      writer.write(" }\n");
      writer.write(" .checkTable TD.score {\n");
      writer.write("     text-align: right;\n");
      writer.write(" }\n");
      writer.write("</STYLE>\n");
      writer.write(getJavascript());
      writer.write("</head>\n");
      writer.write("<body>\n");
      writer.write(" <h2>Notes Report</h2>\n");
   }
   
   /**
    * The visible footer comes from appSignature, while defaultSignature goes into an HTML comment.
    * There "--" is replaced by "__", because a double hyphen may not appear inside an HTML
    * comment.
    */
   private void endReport() throws IOException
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
         writer.write(XmlUtils.encodeXmlEntities(defaultSignature.replaceAll("--", "__")));
         writer.write(" -->\n");
      }

      writer.write("</body>\n");
      writer.write("</html>\n");
   }
   
   /**
    * Defines toggle(togglerId, tableId). An element whose inline display is empty counts as shown
    * and is hidden; anything else is shown again, and the toggler glyph is swapped to match.
    * Sections start shown with the glyph written as &#x229F;, the same one the script sets when
    * showing, so the first click hides.
    */
   private String getJavascript()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("<script>\n");
      
      sb.append("function toggle(togglerId, tableId)\n" +
                "{\n" +
                "  var toggler = document.getElementById(togglerId);\n" +
                "  var table = document.getElementById(tableId);\n" +
                "  if (table.style.display == '')\n" +
                "  {\n" +
                "        table.style.display = 'none';\n" +
                "        toggler.innerHTML = '\\u229E';\n" +
                "  }\n" +
                "  else\n" +
                "  {\n" +
                "        table.style.display = '';\n" +
                "        toggler.innerHTML = '\\u229F';\n" +
                "  }\n" +
                "}\n");
      
      sb.append("</script>\n");
      
      return sb.toString();
   }
   
   /**
    * Runs on raw segment content before entity encoding, so the regex sees the markup itself. For
    * each match the id comes from group 2, or from group 4 when group 2 is blank, and the whole
    * match becomes that id in braces: a match with id 1 becomes {1}. Text between matches is
    * copied unchanged.
    */
   private String prettyPrintTags(String text)
   {
      // replace every match of the placeable regex with its id
      // in braces, e.g. {1}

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
    * Writes one section: a title with the toggler and the file's base name, then exactly one of an
    * error block, a 'No notes found.' block or the notes table. Each of these carries id table<N>
    * for the toggle script. The exception is checked first, so a failed bean's null note list is
    * never reached.
    */
   private void writeFileReport(FileBean bean) throws IOException
   {
      String filename = bean.getFileName();
      String displayName = FilenameUtils.getName(filename);
      
      Throwable ex = bean.getException();
      List<SegmentNoteBean> segInfos = bean.getSegmentsWithNotes();

      sectionCnt++;
      
      writer.write("<div class='section'>\n");
      writer.write("<div class='sectiontitle'>");
      writer.write(String.format("<span style='font-size: 120%%' id='box%d' class='clickable' onclick='toggle(this.id, \"table%d\")'>&#x229F;</span> ", sectionCnt, sectionCnt));
      writer.write(XmlUtils.encodeXmlEntities(displayName));
      writer.write("</div>\n");
      
      if (ex != null)
      {
         writer.write(String.format("<div id='table%d' style='text-align: center'>\n", sectionCnt));
         
         // A null message falls back to the class name plus the full stack trace, whose line
         // breaks reportException turns into <BR>.
         String message = (ex.getMessage() != null
                           ? ex.getMessage()
                           : ex.getClass().getSimpleName() + "\n" + ExceptionUtils.getFullStackTrace(ex));
         
         reportException(message);
         
         // Two closes: the centred block, then the section div opened above. The empty-list branch
         // below ends the same way.
         writer.write("</div>\n");
         writer.write("</div>\n");
         
         return;
      }

      if (CollectionUtils.isEmpty(segInfos))
      {
         writer.write(String.format("<div id='table%d' style='text-align: center'>\n", sectionCnt));
         writer.write("No notes found.");
         writer.write("</div>\n");
         writer.write("</div>\n");
         
         return;
      }
      
      // Header widths add up to 100% (5+25+25+5+20+10+10).
      writer.write(String.format("<table class='checkTable' cellspacing='0' id='table%d'>\n", sectionCnt));
      
      writer.write("<thead>\n");
      writer.write("<th style='width:5%' class='id'>");
      writer.write("ID");
      writer.write("</th>\n");
      writer.write("<th style='width:25%'>");
      writer.write("Source");
      writer.write("</th>\n");
      writer.write("<th style='width:25%'>");
      writer.write("Target");
      writer.write("</th>\n");
      writer.write("<th style='width:5%; text-align: center;'>");
      writer.write("Type");
      writer.write("</th>\n");
      writer.write("<th style='width:20%'>");
      writer.write("Notes");
      writer.write("</th>\n");
      writer.write("<th style='width:10%'>");
      writer.write("Creator");
      writer.write("</th>\n");
      writer.write("<th style='width:10%'>");
      writer.write("Date");
      writer.write("</th>\n");
      writer.write("</thead>\n");
      writer.write("<tbody>\n");
      
      String icon;
      
      int max = segInfos.size();
      for (int i = 0; i < max; i++)
      {
         SegmentNoteBean segInfo = segInfos.get(i);
         
         // One row per note, not per segment: a segment with three notes gives three rows that
         // repeat its ID, source and target.
         for (XliffSegmentNote note : segInfo.getNotes())
         {
            // Each known note type gets its own styled glyph and any other type falls to the
            // default, so icon is always set before it is written.
            switch(note.getSegmentNoteType())
            {
               case IMPORTANT:
                  icon = "<span style='color:red; font-weight: bold;'>\u203c</span>";
                  break;

               case QUESTION:
                  icon = "<span style='color:blue; font-weight: bold;'>?</span>";
                  break;

               case TRANSLATION:
                  icon = "<span style='font-size: 150%;'>\u270d</span>";
                  break;

               default:
                  icon = "<span style='font-size: 140%;'>\u25c9</span>";
                  break;
            }

            writer.write("<tr>\n");
            
            writer.write("<td class='id'>");
            writer.write(segInfo.getWfpId());
            writer.write("</td>\n");
            
            writer.write("<td class='segment'>");
            writer.write(XmlUtils.encodeXmlEntities(prettyPrintTags(segInfo.getSrcSegment())));
            writer.write("</td>\n");
            
            writer.write("<td class='segment'>");
            writer.write(XmlUtils.encodeXmlEntities(prettyPrintTags(segInfo.getTgtSegment())));
            writer.write("</td>\n");
            
            writer.write("<td style='text-align: center;'>");
            writer.write(icon);
            writer.write("</td>\n");
            
            writer.write("<td>");
            writer.write(XmlUtils.encodeXmlEntities(note.getNote()));
            writer.write("</td>\n");
            
            writer.write("<td>");
            writer.write(XmlUtils.encodeXmlEntities(note.getFrom()));
            writer.write("</td>\n");
            
            writer.write("<td>");
            // The timestamp is printed with its own toString, not a fixed date format.
            writer.write(XmlUtils.encodeXmlEntities(note.getTimestamp().toString()));
            writer.write("</td>\n");
            
            writer.write("</tr>\n");
         }
      }
      
      writer.write("</tbody>");
      writer.write("</table>");
      writer.write("</div>\n");
   }
}
