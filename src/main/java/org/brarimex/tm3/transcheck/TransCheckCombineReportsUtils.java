/*
 * Merges two HTML reports into one by streaming the legacy report line by line and splicing
 * content in at marker comments. combineReports checks the paths and recreates the output file.
 * For each legacy line it then copies the line, substitutes a fixed snippet (body tag, wrapper
 * div, extra CSS, scroll buttons or a resized sidebar rule), or pulls a section out of the
 * next-gen report through writeNextGenReportLines. The next-gen reader is opened once and only
 * moves forward, so its CSS, body and JS sections must appear in the same order as the matching
 * markers in the legacy report. Every output line ends with a bare '\n'.
 */
package org.brarimex.tm3.transcheck;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TransCheckCombineReportsUtils {
  /**
   * Written in place of any legacy line containing COMMENT_BODY_TAG_REPLACE; the marker line
   * itself is dropped.
   */
  private static final String COMBINED_BODY_TAG_REPLACE = "<body onload=\"Templater.adaptive.init();\" class=\"v-box p-b-0\">";

  private static final String COMBINED_DIV_VBOX_END = "</div>";

  /**
   * Opens the wrapper that replaces the legacy ngtReport div line; it keeps the ngtReport id and
   * is closed by COMBINED_DIV_VBOX_END after the next-gen body section.
   */
  private static final String COMBINED_DIV_VBOX_START =
      "<div id=\"ngtReport\" class=\"v-box justify-content-center align-items-center p-0 new-report-container\">";

  /**
   * Written after the combined-CSS marker line; it already ends in a newline and writeLine adds
   * another, so a blank line follows it in the output.
   */
  private static final String COMBINED_REPORT_CSS_INJECT =
      "    <style>\n" + "      .highlight {\n" + "        font-weight: normal;\n" + "      }\n" + "      .YELLOW,\n"
          + "      .GREEN {\n" + "        font-weight: var(--font-weight-bold);\n" + "      }\n"
          + "      .new-report-container {\n" + "        background-color: var(--general-bg);\n"
          + "        font-size: var(--font-size) !important;\n" + "      }\n" + "      body {\n"
          + "        background-color: initial !important;\n" + "        font-size: inherit !important;\n"
          + "      }\n" + "      .transcheck-report-headings {\n" + "        color: var(--general-text);\n"
          + "      }\n" + "      .new-report-container {\n" + "        font-family: var(--font-family);\n"
          + "        background-color: var(--general-bg);\n" + "        font-size: var(--font-size);\n"
          + "        color: var(--general-text);\n" + "        order: 1;\n" + "        margin-top: 124px;\n"
          + "        margin-left: -50px;\n" + "        width: calc(100% + 100px);\n" + "      }\n"
          + "      .form-field-input {\n" + "        height: 40px !important;\n" + "      }\n"
          + "      .transcheck-report-headings.file {\n"
          + "        font-weight: var(--font-weight-bold);\n" + "      }\n" + "      #sidebar-btn {\n"
          + "        display: inline-block;\n" + "        vertical-align: middle;\n" + "        width: 30px;\n"
          + "        height: 15px;\n" + "        cursor: pointer;\n" + "        margin: 20px;\n"
          + "        position: absolute;\n" + "        top: -10px;\n" + "        left: -60px;\n"
          + "        padding: 6px !important;\n" + "      }\n" + "      .bordered-table th,\n"
          + "      .bordered-table td {\n" + "        border-width: 0 0 1px;\n"
          + "        font-family: var(--font-family);\n" + "        color: var(--general-text) !important;\n"
          + "      }\n" + "      .bordered-table {\n" + "        margin-top: 0;\n" + "      }\n"
          + "      .custom-option {\n" + "        color: var(--general-text);\n" + "      }\n"
          + "      #scrollToNewReport, #scrollToTopReport {\n" + "        padding: 10px;\n"
          + "        width: 100%;\n" + "        height: 40px;\n" + "        margin: 5px;\n"
          + "        margin-left: 1px;\n" + "        text-align: center;\n" + "        background: orange;\n"
          + "        color: white;\n" + "        font-size: 16px;\n" + "        line-height: initial !important;\n"
          + "      }\n" + "      #scrollToNewReport:hover, #scrollToTopReport:hover {\n"
          + "        background: darkorange;\n" + "        color: white;\n" + "        cursor: pointer;\n"
          + "      }\n" + "      #sidebar-btn span {\n" + "        margin-bottom: 4px;\n" + "      }\n"
          + "      #sidebar-btn {\n" + "        height: 32px;\n" + "        width: 32px;\n" + "      }\n"
          + "      th::after {\n" + "        display: none;\n" + "      }\n" + "    </style>\n";

  private static final String COMBINED_SCROLL_TO_NEW_REPORT_BUTTON =
      "\t\t\t<button id=\"scrollToNewReport\" onclick=\"scrollToNewReport();\">Scroll to new Report</button>";

  private static final String COMBINED_SCROLL_TO_TOP_REPORT_BUTTON =
      "\t\t\t<button id=\"scrollToTopReport\" onclick=\"scrollToTopReport();\">Scroll to the Top</button>";

  private static final String COMMENT_BODY_TAG_REPLACE = "<!-- BODY TAG REPLACE -->";

  protected static final String ERROR_ARGUMENTS_CANT_BE_BLANK = "Arguments can't be blank.";

  protected static final String ERROR_LEGACY_TRANS_CHECK_REPORT_FILE_DOESNT_EXIST =
      "Legacy TransCheck Report file doesn't exist.";

  protected static final String ERROR_NEXT_GEN_TRANS_CHECK_REPORT_FILE_DOESNT_EXIST =
      "NextGen TransCheck Report file doesn't exist.";

  /**
   * Legacy markers are matched with contains, so a marker may share its line with other text; the
   * whole line is then kept or replaced as combineReports decides.
   */
  private static final String LEGACY_COMMENT_COMBINED_REPORT_CSS_INJECT = "<!-- COMBINED REPORT CSS INJECT -->";

  private static final String LEGACY_COMMENT_NEW_REPORT_CSS_INJECT = "<!-- NEW REPORT CSS INJECT -->";

  private static final String LEGACY_COMMENT_NEW_REPORT_JS_INJECT = "<!-- NEW REPORT JS INJECT -->";

  private static final String LEGACY_COMMENT_SCROLL_NGT_BUTTON_INJECT =
      "<!-- SCROLL TO NEW REPORT BUTTON INJECT -->";

  private static final String LEGACY_COMMENT_SCROLL_TOP_REPORT_BUTTON_INJECT =
      "<!-- SCROLL TO THE TOP OF REPORT BUTTON INJECT -->";

  private static final String LEGACY_DIV_NGT_REPORT = "<div id=\"ngtReport\">";

  /**
   * Each STARTS/ENDS pair bounds a next-gen block that is copied with both marker lines included.
   */
  private static final String NGT_COMMENT_NEW_REPORT_BODY_ENDS = "<!-- NEW REPORT BODY ENDS -->";

  private static final String NGT_COMMENT_NEW_REPORT_BODY_STARTS = "<!-- NEW REPORT BODY STARTS -->";

  private static final String NGT_COMMENT_NEW_REPORT_CSS_ENDS = "<!-- NEW REPORT CSS ENDS -->";

  private static final String NGT_COMMENT_NEW_REPORT_CSS_STARTS = "<!-- NEW REPORT CSS STARTS -->";

  private static final String NGT_COMMENT_NEW_REPORT_JS_ENDS = "<!-- NEW REPORT JS ENDS -->";

  private static final String NGT_COMMENT_NEW_REPORT_JS_STARTS = "<!-- NEW REPORT JS STARTS -->";

  /**
   * Matches a sidebar button rule immediately followed by its span rule, with no whitespace
   * between selectors and braces; without DOTALL both rules must sit on one line, e.g.
   * '#sidebar-btn{width:30px}#sidebar-btn span{height:3px}' matches as a whole.
   */
  private static final String SIDEBAR_REGEX = "#sidebar-btn\\{.*?\\}" + "#sidebar-btn span\\{.*?\\}";

  /**
   * Has spaces before its braces, so the substituted text can't match SIDEBAR_REGEX again.
   */
  private static final String SIDEBAR_REPLACEMENT =
      "#sidebar-btn {display:inline-block;vertical-align:middle;width:40px;height:40px;cursor:pointer;position:fixed;"
          + "top: 10px;right:10px;background:#ff9900;padding:8px;border-radius:4px;box-shadow:0 0 3px rgba(0,0,0,0.5);}"
          + "#sidebar-btn span {height:4px;background:#fff;margin-bottom:5px;display:block;}";

  public static void combineReports(String legacyTransCheckReportPath, String nextGenTransCheckReportPath,
      String combinedTransCheckReportPath) throws IllegalArgumentException, IOException {
    // Throws IllegalArgumentException before any file is deleted or created.
    checkArguments(legacyTransCheckReportPath, nextGenTransCheckReportPath, combinedTransCheckReportPath);
    var combinedTransCheckReportFile = new File(combinedTransCheckReportPath);
    // Deleting first is needed because createNewFile returns false for an existing file, which
    // would raise the IllegalStateException below.
    if (combinedTransCheckReportFile.exists()) {
      Files.delete(combinedTransCheckReportFile.toPath());
    }
    // getParentFile is null for a bare file name, which means the current directory; the mkdirs
    // result is ignored, and a missing directory then surfaces as an IOException from
    // createNewFile.
    var parentDirectory = combinedTransCheckReportFile.getParentFile();
    if (parentDirectory != null) {
      parentDirectory.mkdirs();
    }
    var created = combinedTransCheckReportFile.createNewFile();
    if (!created) {
      throw new IllegalStateException("'combinedTransCheckReport' file can't be created.");
    }
    var sidebarReplaced = false;
    // FileReader and FileWriter use the platform default charset; try-with-resources closes all
    // three and flushes the writer, even when an exception leaves the output only partly written.
    try (var legacyTransCheckReportReader = new BufferedReader(new FileReader(legacyTransCheckReportPath));
        var nextGenTransCheckReportReader = new BufferedReader(new FileReader(nextGenTransCheckReportPath));
        var bufferedWriter = new BufferedWriter(new FileWriter(combinedTransCheckReportFile));) {
      var legacyTransCheckReportLine = legacyTransCheckReportReader.readLine();
      while (legacyTransCheckReportLine != null) {
        // Only the first matching line is rewritten; once sidebarReplaced is set, later lines skip
        // the regex.
        if (!sidebarReplaced) {
          var sidebarPattern = Pattern.compile(SIDEBAR_REGEX);
          var sidebarMatcher = sidebarPattern.matcher(legacyTransCheckReportLine);
          if (sidebarMatcher.find()) {
            var sidebarMatch = sidebarMatcher.group(0);
            // String.replace swaps every occurrence of the matched text in this line, not just the
            // first.
            writeLine(bufferedWriter, legacyTransCheckReportLine.replace(sidebarMatch, SIDEBAR_REPLACEMENT));
            sidebarReplaced = true;
            legacyTransCheckReportLine = legacyTransCheckReportReader.readLine();
            // continue skips the marker checks, so a marker on the same line as the sidebar CSS is
            // copied as plain text and not acted on.
            continue;
          }
        }
        // Branches are tested in this order and only the first hit is handled, so a line holding
        // two markers triggers just one.
        if (legacyTransCheckReportLine.contains(LEGACY_COMMENT_NEW_REPORT_CSS_INJECT)) {
          writeLine(bufferedWriter, legacyTransCheckReportLine);
          writeNextGenReportLines(nextGenTransCheckReportReader, NGT_COMMENT_NEW_REPORT_CSS_STARTS,
              NGT_COMMENT_NEW_REPORT_CSS_ENDS, bufferedWriter);
        } else if (legacyTransCheckReportLine.contains(LEGACY_DIV_NGT_REPORT)) {
          // The legacy ngtReport div line itself is not written; this wrapper takes its place
          // around the next-gen body.
          writeLine(bufferedWriter, COMBINED_DIV_VBOX_START);
          writeNextGenReportLines(nextGenTransCheckReportReader, NGT_COMMENT_NEW_REPORT_BODY_STARTS,
              NGT_COMMENT_NEW_REPORT_BODY_ENDS, bufferedWriter);
          writeLine(bufferedWriter, COMBINED_DIV_VBOX_END);
        } else if (legacyTransCheckReportLine.contains(LEGACY_COMMENT_NEW_REPORT_JS_INJECT)) {
          writeLine(bufferedWriter, legacyTransCheckReportLine);
          writeNextGenReportLines(nextGenTransCheckReportReader, NGT_COMMENT_NEW_REPORT_JS_STARTS,
              NGT_COMMENT_NEW_REPORT_JS_ENDS, bufferedWriter);
        } else if (legacyTransCheckReportLine.contains(LEGACY_COMMENT_COMBINED_REPORT_CSS_INJECT)) {
          writeLine(bufferedWriter, legacyTransCheckReportLine);
          writeLine(bufferedWriter, COMBINED_REPORT_CSS_INJECT);
        } else if (legacyTransCheckReportLine.contains(LEGACY_COMMENT_SCROLL_NGT_BUTTON_INJECT)) {
          writeLine(bufferedWriter, legacyTransCheckReportLine);
          writeLine(bufferedWriter, COMBINED_SCROLL_TO_NEW_REPORT_BUTTON);
        } else if (legacyTransCheckReportLine.contains(LEGACY_COMMENT_SCROLL_TOP_REPORT_BUTTON_INJECT)) {
          writeLine(bufferedWriter, legacyTransCheckReportLine);
          writeLine(bufferedWriter, COMBINED_SCROLL_TO_TOP_REPORT_BUTTON);
        } else if (legacyTransCheckReportLine.contains(COMMENT_BODY_TAG_REPLACE)) {
          // Unlike most markers, this line is replaced rather than kept.
          writeLine(bufferedWriter, COMBINED_BODY_TAG_REPLACE);
        } else {
          writeLine(bufferedWriter, legacyTransCheckReportLine);
        }
        legacyTransCheckReportLine = legacyTransCheckReportReader.readLine();
      }
    }
  }

  /**
   * Private so the class only serves its static methods.
   */
  private TransCheckCombineReportsUtils() {
  }

  private static void checkArguments(String legacyTransCheckReportPath, String nextGenTransCheckReportPath,
      String combinedTransCheckReportPath) {
    // StringUtils.isBlank treats null, empty and whitespace-only paths alike.
    if (StringUtils.isBlank(legacyTransCheckReportPath) || StringUtils.isBlank(nextGenTransCheckReportPath)
        || StringUtils.isBlank(combinedTransCheckReportPath)) {
      throw new IllegalArgumentException(ERROR_ARGUMENTS_CANT_BE_BLANK);
    }
    // Only existence is checked, and only for the two inputs; a path that exists but can't be read
    // fails later, when the readers are opened.
    if (!new File(legacyTransCheckReportPath).exists()) {
      throw new IllegalArgumentException(ERROR_LEGACY_TRANS_CHECK_REPORT_FILE_DOESNT_EXIST);
    }
    if (!new File(nextGenTransCheckReportPath).exists()) {
      throw new IllegalArgumentException(ERROR_NEXT_GEN_TRANS_CHECK_REPORT_FILE_DOESNT_EXIST);
    }
  }

  /**
   * Ends with '\n' whatever the platform line separator is.
   */
  private static void writeLine(BufferedWriter bufferedWriter, String line) throws IOException {
    bufferedWriter.write(line);
    writeNewLine(bufferedWriter);
  }

  private static void writeNewLine(BufferedWriter bufferedWriter) throws IOException {
    bufferedWriter.write("\n");
  }

  // Copies the lines from the beginning marker through the ending marker (both inclusive),
  // leaving the reader positioned just after the ending marker.
  private static void writeNextGenReportLines(BufferedReader nextGenTransCheckReportReader, String beginningLine,
      String endingLine, BufferedWriter bufferedWriter) throws IOException {
    // Reading resumes where the previous call stopped, so lines before the beginning marker are
    // consumed and dropped.
    var nextGenTransCheckReportLine = nextGenTransCheckReportReader.readLine();
    var startToWrite = false;
    var endWrite = false;
    while (nextGenTransCheckReportLine != null) {
      // The ending check sits in an else branch, so a line holding both markers starts the copy
      // without ending it; the copy then runs to the next line holding the ending marker.
      if (nextGenTransCheckReportLine.contains(beginningLine)) {
        startToWrite = true;
      } else if (nextGenTransCheckReportLine.contains(endingLine)) {
        // If the ending marker comes before any beginning marker, the loop stops there having
        // written nothing, and the lines after it are left for the next call.
        endWrite = true;
      }
      if (startToWrite) {
        writeLine(bufferedWriter, nextGenTransCheckReportLine);
      }
      // With no matching ending marker the copy runs to end of file, leaving nothing for later
      // sections.
      if (endWrite) {
        break;
      }
      nextGenTransCheckReportLine = nextGenTransCheckReportReader.readLine();
    }
  }
}
