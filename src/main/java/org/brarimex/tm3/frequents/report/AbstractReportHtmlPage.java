/*
 * Builds a report page as one HTML string and saves it to disk. Callers set the report info and
 * the target path, then call build. build asks the subclass for the whole page through
 * createHTMLPage. Subclasses compose that page from the helpers here. filesTable fixes the first
 * two columns and leaves the extra headers, the per-file rows and the totals row to the subclass.
 */
package org.brarimex.tm3.frequents.report;

import static j2html.TagCreator.*;
import static org.brarimex.tm3.frequents.report.html.HtmlReportConstants.*;

import j2html.tags.DomContent;
import j2html.tags.UnescapedText;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.brarimex.tm3.frequents.Version;
import org.brarimex.tm3.frequents.report.population.PopulationConfigurationOptions;

/**
 * Common frame of the frequents HTML reports: header, creation line, file tables, "go to top"
 * button and footer; subclasses give the page and the report-specific columns.
 */
public abstract class AbstractReportHtmlPage {

  /**
   * Must be set before build. uniqueFilesTable also reads its configuration options while it
   * renders.
   */
  private ReportInfo _reportInfo;

  /**
   * Must be set before build; a null path makes new File throw.
   */
  private String _pathToReportFile;

  public ReportInfo getReportInfo() {
    return _reportInfo;
  }

  public void setReportInfo(ReportInfo reportInfo) {
    _reportInfo = reportInfo;
  }

  public void setPathToReportFile(String pathToReportFile) {
    _pathToReportFile = pathToReportFile;
  }

  /**
   * Writes the page to the report path, or under the default name when the path is a folder, and
   * returns the file written.
   */
  public File build() throws IOException {
    File file = new File(_pathToReportFile);
    // Only an existing folder gets the default name, so "out" becomes out/<default name>; any
    // other path is taken as the file itself.
    if (file.isDirectory()) {
      file = new File(file, getDefaultReportName());
    }
    // Creates missing parent folders and replaces an existing file.
    FileUtils.writeStringToFile(file, createHTMLPage(getReportInfo()), UTF_8);
    return file;
  }

  protected abstract String createHTMLPage(ReportInfo reportInfo);

  protected abstract UnescapedText eachFileDetails(List<AbstractFileInfo> files);

  protected abstract UnescapedText filesTableHeader();

  protected abstract String getDefaultReportName();

  protected abstract UnescapedText totalFilesRow(List<AbstractFileInfo> files);

  protected DomContent createHeader(String title) {
    return table(tr(td(h2(title)).withClass(TITLE_CLASS))).attr("width", "100%");
  }

  protected DomContent creationSummary() {
    // The date is taken each time this is called and printed in Date's default text form.
    return p("Report created on " + new Date() + ".");
  }

  protected DomContent createFooter() {
    return p("Created by TM3 frequents " + Version.getVersion() + ".");
  }

  protected DomContent topButton() {
    // The onclick calls topFunction, so the page must define that script function.
    return button(GO_TO_TOP).withId("myBtn").attr("onclick", "topFunction()");
  }

  protected String topButtonScript() {
    return TOP_BUTTON_SCRIPT;
  }

  protected String fileTablePosScript() {
    return FILE_TABLE_POS_SCRIPT;
  }

  protected UnescapedText nonBreakingSpace() {
    return rawHtml("&nbsp;");
  }

  /**
   * "1 file" or "n files".
   */
  protected String getTotalFiles(int count) {
    // 0 gives "0 files", 1 gives "1 file", 2 gives "2 files".
    return count + (count == 1 ? " file" : " files");
  }

  /**
   * The name as given, or without its folders when the population report strips them.
   */
  protected String displayFileName(String fileName, AbstractConfigurationOptions options) {
    // Null options fail instanceof and keep the full name. With stripping on, "a/b/c.xlf" becomes
    // "c.xlf".
    boolean strip = options instanceof PopulationConfigurationOptions
        && ((PopulationConfigurationOptions) options).isStripDirectories();
    return strip ? FilenameUtils.getName(fileName) : fileName;
  }

  protected UnescapedText filesTable(List<AbstractFileInfo> files, String title, String width) {
    // Each row from eachFileDetails and totalFilesRow must start with the name and segment cells,
    // then match filesTableHeader's columns.
    return join(h3(title),
        table(thead(tr(th(ORIGINAL_FILE_NAME), th(TOTAL_SEGMENTS), filesTableHeader())),
            tbody(eachFileDetails(files), totalFilesRow(files))).attr("width", width),
        nonBreakingSpace());
  }

  protected UnescapedText uniqueFilesTable(List<UniqueFileInfo> files, String title, String width) {
    // For files with 3 and 5 segments the totals row shows TOTALS followed by "2 files", and 8. An
    // empty list gives "0 files" and 0.
    return join(h3(title),
        table(thead(tr(th(FREQUENTS_FILE_NAME), th(SEGMENTS))),
            tbody(each(files, file -> tr(td(displayFileName(file.getFileName(), getReportInfo().getConfigurationOptions())),
                td(String.valueOf(file.getSegmentsNumber())))),
                tr(td(TOTALS + getTotalFiles(files.size())),
                    td(String.valueOf(files.stream().mapToInt(UniqueFileInfo::getSegmentsNumber).sum())))
                        .withClass(FILENAME_CLASS))).attr("width", width),
        nonBreakingSpace());
  }
}
