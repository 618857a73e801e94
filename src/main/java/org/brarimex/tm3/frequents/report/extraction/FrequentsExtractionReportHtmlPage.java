/*
 * Builds the HTML extraction report with j2html. setConfigFilename and then setConfig copy
 * settings into the report info's options object. createHTMLPage assembles the page from a
 * creation summary, a per-file segment table, a unique-files table and a configuration table. The
 * overridden hooks supply the per-file rows, the extra header cells and the totals row. They cast
 * entries to ExtractionFileInfo and the options to ExtractionConfigurationOptions, so the report
 * info must hold those types. Inline scripts toggle extracted and not-extracted rows and mark
 * nonzero not-extracted counts.
 */
package org.brarimex.tm3.frequents.report.extraction;

import static j2html.TagCreator.*;

import j2html.tags.UnescapedText;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.configuration.util.ConfigurationHelper;
import org.brarimex.tm3.analyzer.AnalyzerConfiguration;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.commonlayer.util.ConnectionString;
import org.brarimex.tm3.frequents.report.AbstractConfigurationOptions;
import org.brarimex.tm3.frequents.report.AbstractFileInfo;
import org.brarimex.tm3.frequents.report.AbstractReportHtmlPage;
import org.brarimex.tm3.frequents.report.ReportInfo;
import org.brarimex.tm3.frequents.report.UniqueFileInfo;
import org.brarimex.tm3.frequents.report.css.CssCreator;
import org.brarimex.tm3.gltm.GLTmConnectionInfo;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.wfa.WfaTmConnectionInfo;

public class FrequentsExtractionReportHtmlPage extends AbstractReportHtmlPage {

  private static final String DEFAULT_REPORT_NAME = "extractionReport.html";

  private static final String EXTRACTED_UNIQUE_FILES = "Extracted unique files:";

  /**
   * Defines handlers that show or hide every element with class notExtracted or extracted,
   * depending on whether the matching checkbox in the form named FORM1 is checked. Setting display
   * to the empty string restores the element's normal display.
   */
  private static final String HEAD_SCRIPT =
      "function cbNotExtracted_onclick()\n" +
          "{\n" +
          "  display_row(document.FORM1.cbNotExtracted, \'notExtracted\');\n" +
          "}\n" +
          "function cbExtracted_onclick()\n" +
          "{\n" +
          "  display_row(document.FORM1.cbExtracted, \'extracted\');\n" +
          "}\n" +
          "function display_row(cb_id, row_classname)\n" +
          "{\nx = document.getElementsByClassName(row_classname);\n" +
          "for (var i = 0, len = x.length; i < len; i++){\n" +
          "    if(cb_id.checked){\n        x[i].style.display=\'\';\n" +
          "    }\n" +
          "    else{\n        x[i].style.display=\'none\';\n " +
          "       }\n" +
          "    }\n" +
          "}\n";

  /**
   * Runs once where it is placed in the page. It selects the cells that eachFileDetails marks with
   * data-error='notExtracted' and parses each one as a base-10 integer. It adds class
   * cbNotExtracted only when the count is above zero, so a file with 0 not-extracted segments
   * keeps a plain cell.
   */
  private static final String NOT_EXTRACTED_SCRIPT =
      "var cells = document.querySelectorAll(\"td[data-error=\'notExtracted\']\")\n" +
          "for (var i = 0; i < cells.length; i++) {\n" +
          "    if (parseInt(cells[i].textContent, 10) > 0) {\n" +
          "    cells[i].classList.add(\"cbNotExtracted\")\n" +
          "    }\n" +
          "}\n";

  private static final String ORIGINAL_TXLF_FILES = "Original TXLF files:";

  private static final String TITLE = "Frequents Extraction Report";

  private static final String TXLF_TABLE_WIDTH = "80%";

  private static final String UNIQUE_FILES_TABLE_WIDTH = "90%";

  /**
   * Set by setConfigFilename and copied into the options by setConfig.
   */
  private String _configFileName;

  public String getConfigFileName() {
    return _configFileName;
  }

  /**
   * setConfigFilename has to be called before this method, because the config file name is copied
   * into the options only here; a later call does not reach the options. The casts need the report
   * info to hold ExtractionConfigurationOptions, otherwise they throw ClassCastException.
   */
  public FrequentsExtractionReportHtmlPage setConfig(AnalyzerConfiguration config) {
    getReportInfo().getConfigurationOptions().setSourceLanguage(config.getSourceLocale().toString());
    getReportInfo().getConfigurationOptions().setTargetLanguage(config.getTargetLocale().toString());
    getReportInfo().getConfigurationOptions().setConfigFile(getConfigFileName());
    // Each key below is read with the option's current value passed as the fallback, and the
    // result goes straight into the matching setter, so a key missing from the configuration keeps
    // the existing value. The login read from tm.loginurl passes through hidePassword before it is
    // stored. Text that matches none of its patterns becomes null, which
    // getTmUsedToIgnoreRepetitions then reports as empty and DEFAULT.
    getReportInfo().getConfigurationOptions().setIgnoreWhitespaces(
        ConfigurationHelper.getBooleanValue(
            config.getConfiguration(),
            "frequents.extractor.ignorewhitespace",
            getReportInfo().getConfigurationOptions().isIgnoreWhitespaces()));

    ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).setFrequentsThreshold(
        ConfigurationHelper.getIntValue(
            config.getConfiguration(),
            "frequents.extractor.threshold",
            ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).getFrequencyThreshold()));

    ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).setExcludeExactMatches(
        ConfigurationHelper.getBooleanValue(
            config.getConfiguration(),
            "frequents.extractor.ignoreexactmatch",
            ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).isExcludeExactMatches()));

    ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).setExcludeContextMatches(
        ConfigurationHelper.getBooleanValue(
            config.getConfiguration(),
            "frequents.extractor.ignorecontextmatch",
            ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).isExcludeContextMatches()));

    ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).setExcludeLockedSegments(
        ConfigurationHelper.getBooleanValue(
            config.getConfiguration(),
            "frequents.extractor.ignorelockedsegment",
            ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).isExcludeLockedSegments()));

    ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).setFuzzyScoreThreshold(
        ConfigurationHelper.getStringValue(
            config.getConfiguration(),
            "tm.fuzzythreshold",
            ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).getFuzzyScoreThreshold()));

    ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).setTmUsedToIgnoreRepetitions(
        hidePassword(ConfigurationHelper.getStringValue(
            config.getConfiguration(),
            "tm.loginurl",
            ((ExtractionConfigurationOptions) getReportInfo().getConfigurationOptions()).getTmUsedToIgnoreRepetitions())));

    // Returning this lets calls chain, as in setConfigFilename(name).setConfig(config).
    return this;
  }

  public FrequentsExtractionReportHtmlPage setConfigFilename(String configFilename) {
    _configFileName = configFilename;
    return this;
  }

  /**
   * Renders one row per option with a label naming its command-line flag, the value and the
   * DEFAULT/CUSTOM type, all read from the options object. Booleans and the integer threshold go
   * through String.valueOf so they print as true, false or a number. The cast needs the report
   * info to hold ExtractionConfigurationOptions.
   */
  private UnescapedText configurationOptions(AbstractConfigurationOptions configurationOptions) {
    ExtractionConfigurationOptions extractionConfigurationOptions = (ExtractionConfigurationOptions) configurationOptions;
    return join(
        h3("Configuration options used for extraction:"),
        table(thead(tr(
            th("Options").attr("width", "30%"), th("Values"),
            th("Custom/Default").attr("width", "30%"))),
            tbody(
                tr(td("Source language (-l)"),
                    td(extractionConfigurationOptions.getSourceLanguage()),
                    td(extractionConfigurationOptions.getSourceLanguageType().toString())),
                tr(td("Target language (-p)"),
                    td(extractionConfigurationOptions.getTargetLanguage()),
                    td(extractionConfigurationOptions.getTargetLanguageType().toString())),
                tr(td("Name of config file used (-c)"),
                    td(extractionConfigurationOptions.getConfigFile()),
                    td(extractionConfigurationOptions.getConfigFileType().toString())),
                tr(td("Basename of output file (-b)"),
                    td(extractionConfigurationOptions.getOutputFileBasename()),
                    td(extractionConfigurationOptions.getOutputFileBasenameType().toString())),
                tr(td("One output file per input file (-1)"),
                    td(String.valueOf(extractionConfigurationOptions.isOneOutputPerInput())),
                    td(extractionConfigurationOptions.getOneOutputPerInputType().toString())),
                tr(td("Max segments per output file (-n)"),
                    td(extractionConfigurationOptions.getMaxSegmentsPerOutput()),
                    td(extractionConfigurationOptions.getMaxSegmentsPerOutputType().toString())),
                tr(td("Max words per output file (-N)"),
                    td(extractionConfigurationOptions.getMaxWordsPerOutput()),
                    td(extractionConfigurationOptions.getMaxWordsPerOutputType().toString())),
                tr(td("Sort input files alphabetically (-a)"),
                    td(String.valueOf(extractionConfigurationOptions.isSortAlphabetically())),
                    td(extractionConfigurationOptions.getSortAlphabeticallyType().toString())),
                tr(td("Frequency threshold (-m)"),
                    td(String.valueOf(extractionConfigurationOptions.getFrequencyThreshold())),
                    td(extractionConfigurationOptions.getFrequencyThresholdType().toString())),
                tr(td("Exclude exact matches (-i)"),
                    td(String.valueOf(extractionConfigurationOptions.isExcludeExactMatches())),
                    td(extractionConfigurationOptions.getExcludeExactMatchesType().toString())),
                tr(td("Exclude context matches (-j)"),
                    td(String.valueOf(extractionConfigurationOptions.isExcludeContextMatches())),
                    td(extractionConfigurationOptions.getExcludeContextMatchesType().toString())),
                tr(td("Exclude locked segments (-k)"),
                    td(String.valueOf(extractionConfigurationOptions.isExcludeLockedSegments())),
                    td(extractionConfigurationOptions.getExcludeLockedSegmentsType().toString())),
                tr(td("Fuzzy score threshold (-f)"),
                    td(extractionConfigurationOptions.getFuzzyScoreThreshold()),
                    td(extractionConfigurationOptions.getFuzzyScoreThresholdType().toString())),
                tr(td("TM used to ignore repetitions (-t)"),
                    td(extractionConfigurationOptions.getTmUsedToIgnoreRepetitions()),
                    td(extractionConfigurationOptions.getTmUsedToIgnoreRepetitionsType().toString())),
                tr(td("Ignore whitespaces (in config file only)"),
                    td(String.valueOf(extractionConfigurationOptions.isIgnoreWhitespaces())),
                    td(extractionConfigurationOptions.getIgnoreWhitespacesType().toString())))).attr("width", "100%"),
        nonBreakingSpace());
  }

  /**
   * Only the heading and the 90% width are specific to this report; the base class builds the
   * table.
   */
  private UnescapedText extractedUniqueFiles(List<UniqueFileInfo> files) {
    return uniqueFilesTable(files, EXTRACTED_UNIQUE_FILES, UNIQUE_FILES_TABLE_WIDTH);
  }

  private String headScript() {
    return HEAD_SCRIPT;
  }

  /**
   * Turns a TM login string into display text. The TMS and local Solr forms are parsed and
   * rewritten with the password hidden, and the GL and WFA forms are replaced by the display name
   * their connection info builds. The first matching pattern wins, so the order of the tests
   * matters if a string fits more than one. A TmException from parsing is rethrown unchecked and
   * propagates out of setConfig. Empty, null or unmatched text returns null.
   */
  private String hidePassword(String connectionString) {
    if (StringUtils.isNotEmpty(connectionString)) {
      try {
        if (TmsHttpConnectionInfo.RE_TM_LOGIN.matcher(connectionString).matches()) {
          return ConnectionString.newTmsInstance().fromText(connectionString).toHiddenPasswordText();
        } else if (LocalSolrTmConnectionInfo.RE_TM_LOGIN.matcher(connectionString).matches()) {
          return ConnectionString.newLocalInstance().fromText(connectionString).toHiddenPasswordText();
        } else if (GLTmConnectionInfo.RE_TM_LOGIN.matcher(connectionString).matches()) {
          return new GLTmConnectionInfo(connectionString).createAndSetDisplayName();
        } else if (WfaTmConnectionInfo.WFA_TM_CONNECTION_PATTERN.matcher(connectionString).matches()) {
          return new WfaTmConnectionInfo(connectionString).createAndSetDisplayName();
        }
      } catch (TmException tmex) {
        throw new RuntimeException(tmex);
      }
    }

    return null;
  }

  private String notExtractedScript() {
    return NOT_EXTRACTED_SCRIPT;
  }

  /**
   * Builds the per-file table with the base class's filesTable, this report's heading and an 80%
   * width.
   */
  private UnescapedText originalTXLFFilesTable(List<AbstractFileInfo> files) {
    return filesTable(files, ORIGINAL_TXLF_FILES, TXLF_TABLE_WIDTH);
  }

  /**
   * The scripts come after the tables in the body so that the elements they search for already
   * exist when each one runs. The head script only defines functions, so it can sit in the head.
   * The div with id filetable wraps all four content sections.
   */
  @Override
  protected String createHTMLPage(ReportInfo reportInfo) {
    String html = document(html(
        head(
            meta().attr("http-equiv", "Content-Type").withContent("text/html;charset=UTF-8"),
            title(TITLE),
            CssCreator.generateCSSExtraction(),
            script(headScript())),
        body(topButton(),
            createHeader(TITLE),
            div(creationSummary(),
                originalTXLFFilesTable(reportInfo.getFilesInfo()),
                extractedUniqueFiles(reportInfo.getUniqueFilesInfo()),
                configurationOptions(reportInfo.getConfigurationOptions())).withId("filetable"),
            div().withId("filetablepos"),
            script(topButtonScript()),
            script(fileTablePosScript()),
            script(notExtractedScript()),
            createFooter())));
    return html;
  }

  /**
   * Emits one row per file with the name, total, extracted and not-extracted counts, in that
   * order. The last cell carries data-error="notExtracted", which NOT_EXTRACTED_SCRIPT looks up to
   * mark nonzero counts. Every entry must be an ExtractionFileInfo or the cast throws. Example: 3
   * extracted and 2 not extracted gives cells 5, 3 and 2.
   */
  @Override
  protected UnescapedText eachFileDetails(List<AbstractFileInfo> files) {
    return join(each(files, file -> tr(
        td(file.getFileName()),
        td(String.valueOf(((ExtractionFileInfo) file).getTotalSegments())),
        td(String.valueOf(((ExtractionFileInfo) file).getExtractedSegments())),
        td(String.valueOf(((ExtractionFileInfo) file).getNotExtractedSegments()))
            .attr("data-error", "notExtracted"))));
  }

  /**
   * These two headings must stay in the same order as the last two cells written by
   * eachFileDetails and totalFilesRow.
   */
  @Override
  protected UnescapedText filesTableHeader() {
    return join(th("Segments Extracted"), th("Segments Not Extracted"));
  }

  @Override
  protected String getDefaultReportName() {
    return DEFAULT_REPORT_NAME;
  }

  /**
   * Sums each column over all files with an int stream, in the same column order as
   * eachFileDetails; an empty list gives 0 in every sum cell. Example: files with totals 5 and 7
   * give 12 in the total column. The row gets the filename class.
   */
  @Override
  protected UnescapedText totalFilesRow(List<AbstractFileInfo> files) {
    return join(tr(
        td("Totals: " + getTotalFiles(files.size())),
        td(String.valueOf(files.stream().mapToInt(file -> ((ExtractionFileInfo) file).getTotalSegments()).sum())),
        td(String.valueOf(files.stream().mapToInt(file -> ((ExtractionFileInfo) file).getExtractedSegments()).sum())),
        td(String.valueOf(
            files.stream().mapToInt(file -> ((ExtractionFileInfo) file).getNotExtractedSegments()).sum())))
                .withClass("filename"));
  }
}
