/*
 * Formats leverage word-count statistics either as comma-separated values or as an aligned
 * plain-text report, chosen by the format passed to writeReport. The CSV path writes a two-line
 * header, whose optional fuzzy-range column groups come from the first document's target-side
 * fuzzy names, then one row per document from its LeverageWordCountInfo. The text path writes a
 * start date, one table per document through toWFPDocument, a total table from the batch
 * statistics and the end date. In both layouts each group shows source segment count, source word
 * count and target word count. Both paths can add one group per named fuzzy range and can cut
 * folders from document names.
 */
package org.brarimex.tm3.statistics.util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ReportFormatEnum;
import org.brarimex.tm3.computation.model.LeverageWordCountInfo;
import org.brarimex.tm3.statistics.DocumentStatistics;
import org.brarimex.tm3.statistics.StatisticsImpl;

/**
 * Writes a StatisticsImpl object using either WordFast Pro format, or CSV format, depending on the
 * value set in the file format.
 */
public class LeverageWordCountWriter {
  /**
   * Cells are joined with this character; names go through quoteCsv, while counts are written bare
   * because digits need no quoting.
   */
  private static final char CSV_SEPARATOR = ',';

  private static final String EOL = System.getProperty("line.separator");

  /**
   * Only WFP_CSV selects CSV; every other format value falls through to the plain-text layout.
   */
  public void writeReport(StatisticsImpl stats, Writer writer, ReportFormatEnum format,
          boolean writeFuzzy, boolean stripFolder) throws IOException {
    switch (format) {
      case WFP_CSV:
        toCSV(stats, writer, writeFuzzy, stripFolder);
        break;
      default:
        toWFP(stats, writer, writeFuzzy, stripFolder);
        break;
    }
  }

  // Writes fuzzy ranges and strips folders from document names.
  public void writeReport(StatisticsImpl stats, Writer writer, ReportFormatEnum format)
          throws IOException {
    switch (format) {
      case WFP_CSV:
        toCSV(stats, writer, true, true);
        break;
      default:
        toWFP(stats, writer, true, true);
        break;
    }
  }

  /**
   * Line one puts each group title in the first of three cells and leaves two empty, so the title
   * sits over its triple on line two; the leading separator leaves the cell above "File" empty.
   */
  private void createCSVHeader(Writer writer, final List<String> fuzzyRangeNames)
          throws IOException {
    writer.write(CSV_SEPARATOR);
    writer.write("Context");
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);

    writer.write("Repetitions");
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);

    writer.write("Internal Fuzzies");
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);

    // Fuzzy names are written twice, once after Internal Fuzzies and once after Fuzzies, to match
    // the two per-name loops in toCSV.
    if (CollectionUtils.isNotEmpty(fuzzyRangeNames)) {
      for (final String name : fuzzyRangeNames) {
        writer.write(quoteCsv(name));
        writer.write(CSV_SEPARATOR);
        writer.write(CSV_SEPARATOR);
        writer.write(CSV_SEPARATOR);
      }
    }

    writer.write("100% Matches");
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);

    writer.write("Fuzzies");
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);

    if (CollectionUtils.isNotEmpty(fuzzyRangeNames)) {
      for (final String name : fuzzyRangeNames) {
        writer.write(quoteCsv(name));
        writer.write(CSV_SEPARATOR);
        writer.write(CSV_SEPARATOR);
        writer.write(CSV_SEPARATOR);
      }
    }

    writer.write("No Match");
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);

    writer.write("Total");
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);
    writer.write(CSV_SEPARATOR);

    writer.write(EOL);

    // Line two needs one triple per group: seven fixed groups plus two per fuzzy name, so three
    // names give 6 + 7 = 13 triples after "File,".
    String secondLine = "Segments,Source Words,Target Words,";
    writer.write("File");
    writer.write(CSV_SEPARATOR);
    if (CollectionUtils.isNotEmpty(fuzzyRangeNames)) {
      for (int i = 0; i < fuzzyRangeNames.size() * 2; ++i)
        writer.write(secondLine);
    }
    writer.write(secondLine);
    writer.write(secondLine);
    writer.write(secondLine);
    writer.write(secondLine);
    writer.write(secondLine);
    writer.write(secondLine);
    writer.write(secondLine);

    writer.write(EOL);
  }

  /**
   * With stripFolder set only the last path element is kept, so "docs/en/a.xlf" becomes "a.xlf".
   */
  private String createDocumentName(final String documentName, final boolean stripFolder) {
    if (!stripFolder) {
      return documentName;
    }

    return FilenameUtils.getName(documentName);
  }

  /**
   * Header names come only from the first document's target-side fuzzy count info, so the columns
   * line up only when every document reports the same names in the same order. An empty list is
   * returned when fuzzy output is off, when there are no documents, or when the first document has
   * no word-count info.
   */
  private List<String> getFuzzyRangeNames(StatisticsImpl stat, boolean writeFuzzy) {
    if (!writeFuzzy) {
      return List.of();
    }

    if (CollectionUtils.isNotEmpty(stat.getDocumentsStatistics()) && (stat.getDocumentsStatistics()
            .get(0)).getLeverageWordCountInfo() != null) {
      return stat.getDocumentsStatistics().get(0).getLeverageWordCountInfo().getTargetInfo()
              .getLeverageFuzzyCountInfo().getNames();
    }

    return List.of();
  }

  /**
   * Always leaves at least one leading space so adjacent numbers never run together: 42 at width 9
   * gives seven spaces then "42", while 1234567890 at width 9 grows to 11 characters and pushes
   * later columns right.
   */
  private String getPaddedNumber(int num, int width) {
    String number = String.valueOf(num);
    return StringUtils.leftPad(number, Math.max(1 + number.length(), width));
  }

  /**
   * so far, this only transforms quotes
   */
  private String quoteCsv(String string) {
    // Wraps the value in double quotes and doubles each quote inside it, so a"b becomes "a""b";
    // commas and line breaks inside the quotes then need no further handling.
    StringBuffer sb = new StringBuffer(string.length() + 2);
    sb.append('"');

    char ch;
    int max = string.length();
    for (int i = 0; i < max; i++) {
      ch = string.charAt(i);
      if (ch == '"') {
        sb.append('"');
      }
      sb.append(ch);
    }

    sb.append('"');
    return sb.toString();
  }

  private void toCSV(StatisticsImpl stat, Writer writer, boolean writeFuzzy, boolean stripFolder)
          throws IOException {
    // The same writeFuzzy flag decides both the header's fuzzy groups and the per-row fuzzy cells,
    // which keeps their counts in step.
    createCSVHeader(writer, getFuzzyRangeNames(stat, writeFuzzy));

    // A null or empty document list leaves the output as just the two header lines.
    if (CollectionUtils.isNotEmpty(stat.getDocumentsStatistics())) {
      for (DocumentStatistics documentStatistics : stat.getDocumentsStatistics()) {
        writer.write(quoteCsv(
                createDocumentName(documentStatistics.getDocumentName(), stripFolder)));
        writer.write(CSV_SEPARATOR);

        LeverageWordCountInfo info = documentStatistics.getLeverageWordCountInfo();
        // A document without word-count info gets a row holding only its name and one separator,
        // shorter than the header.
        if (info == null) {
          writer.write(EOL);
          continue;
        }

        // Each group writes source segment count, source word count and target word count, in the
        // order of the header's triple.
        writer.write(String.valueOf(info.getSourceInfo().getContextSegmentCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getSourceInfo().getContextWordCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getTargetInfo().getContextWordCount()));
        writer.write(CSV_SEPARATOR);

        writer.write(String.valueOf(info.getSourceInfo().getRepetitionSegmentCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getSourceInfo().getRepetitionWordCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getTargetInfo().getRepetitionWordCount()));
        writer.write(CSV_SEPARATOR);

        writer.write(String.valueOf(info.getSourceInfo().getTotalFuzzyRepetitionSegmentCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getSourceInfo().getTotalFuzzyRepetitionWordCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getTargetInfo().getTotalFuzzyRepetitionWordCount()));
        writer.write(CSV_SEPARATOR);
        // These cells follow this document's source-side repetition fuzzy names, and they fill the
        // header's first fuzzy block only when the names match the header's in number and order.
        if (writeFuzzy) {
          List<String> names = info.getSourceInfo().getLeverageFuzzyRepetitionInfo().getNames();

          for (final String name : names) {
            writer.write(String.valueOf(info.getSourceInfo().getLeverageFuzzyRepetitionInfo()
                    .getSegmentCountByName(name)));
            writer.write(CSV_SEPARATOR);
            writer.write(String.valueOf(info.getSourceInfo().getLeverageFuzzyRepetitionInfo()
                    .getWordCountByName(name)));
            writer.write(CSV_SEPARATOR);
            writer.write(String.valueOf(info.getTargetInfo().getLeverageFuzzyRepetitionInfo()
                    .getWordCountByName(name)));
            writer.write(CSV_SEPARATOR);
          }
        }

        writer.write(String.valueOf(info.getSourceInfo().getExactSegmentCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getSourceInfo().getExactWordCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getTargetInfo().getExactWordCount()));
        writer.write(CSV_SEPARATOR);

        writer.write(String.valueOf(info.getSourceInfo().getTotalFuzzySegmentCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getSourceInfo().getTotalFuzzyWordCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getTargetInfo().getTotalFuzzyWordCount()));
        writer.write(CSV_SEPARATOR);
        // Second per-name block, from the source fuzzy count info, which lines up with the fuzzy
        // groups that follow Fuzzies in the header.
        if (writeFuzzy) {
          List<String> names = info.getSourceInfo().getLeverageFuzzyCountInfo().getNames();

          for (final String name : names) {
            writer.write(String.valueOf(
                    info.getSourceInfo().getLeverageFuzzyCountInfo().getSegmentCountByName(name)));
            writer.write(CSV_SEPARATOR);
            writer.write(String.valueOf(
                    info.getSourceInfo().getLeverageFuzzyCountInfo().getWordCountByName(name)));
            writer.write(CSV_SEPARATOR);
            writer.write(String.valueOf(
                    info.getTargetInfo().getLeverageFuzzyCountInfo().getWordCountByName(name)));
            writer.write(CSV_SEPARATOR);
          }
        }

        writer.write(String.valueOf(info.getSourceInfo().getNoMatchSegmentCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getSourceInfo().getNoMatchWordCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getTargetInfo().getNoMatchWordCount()));
        writer.write(CSV_SEPARATOR);

        writer.write(String.valueOf(info.getSourceInfo().getTotalSegmentCount()));
        writer.write(CSV_SEPARATOR);
        writer.write(String.valueOf(info.getSourceInfo().getTotalWordCount()));
        writer.write(CSV_SEPARATOR);
        // The Total group ends without a trailing separator, unlike the header line, which ends
        // every group with one.
        writer.write(String.valueOf(info.getTargetInfo().getTotalWordCount()));

        writer.write(EOL);
      }
    }
  }

  /**
   * Writes the start date, one block per document, then a total table built from the batch
   * statistics rather than summed here, then the end date and a closing ruler.
   */
  private void toWFP(final StatisticsImpl stats, Writer writer, boolean writeFuzzy,
          boolean stripFolder) throws IOException {
    writer.write("Start Analysis: ");
    writer.write(stats.getStartDate().toString());
    writer.write(EOL);
    writer.write(EOL);

    DocumentStatistics stat;
    int max = stats.getDocumentsStatistics().size();

    for (int i = 0; i < max; i++) {
      stat = stats.getDocumentsStatistics().get(i);
      toWFPDocument(stat, writer, writeFuzzy, stripFolder);
      writer.write(EOL);
    }

    // A count of 1 writes "file"; 0 or more writes "files".
    writer.write("Analyze Total (");
    writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
    writer.write(" file");
    writer.write(stats.getDocumentsStatistics().size() == 1 ? StringUtils.EMPTY : "s");
    writer.write("):");
    writer.write(EOL);
    writer.write(EOL);
    // The heading sets the column ends: "Segments" ends at character 26, "Source Words" at 44 and
    // "Target Words" at 60.
    writer.write(" Match Types      Segments      Source Words    Target Words");
    writer.write(EOL);

    LeverageWordCountInfo info = stats.getBatchStatistics().getLeverageWordCountInfo();

    writer.write(" Repetitions");
    // Every label plus its first pad comes to 26: " Repetitions" is 12 plus 14, " Internal
    // Fuzzies" 17 plus 9, " No Match" 9 plus 17 and " Total" 6 plus 20; the pads of 18 and 16 then
    // end at 44 and 60.
    writer.write(getPaddedNumber(info.getSourceInfo().getRepetitionSegmentCount(), 14));
    writer.write(getPaddedNumber(info.getSourceInfo().getRepetitionWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getRepetitionWordCount(), 16));
    writer.write(EOL);

    writer.write(" Internal Fuzzies");
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalFuzzyRepetitionSegmentCount(), 9));
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalFuzzyRepetitionWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getTotalFuzzyRepetitionWordCount(), 16));
    writer.write(EOL);
    if (writeFuzzy) {
      List<String> names = info.getSourceInfo().getLeverageFuzzyRepetitionInfo().getNames();

      for (final String name : names) {
        // Names are right-aligned to 17, the length of " Internal Fuzzies", so with a pad of 9
        // they also end at 26; a longer name is not cut and shifts its row right.
        writer.write(StringUtils.leftPad(name, 17));

        writer.write(getPaddedNumber(info.getSourceInfo().getLeverageFuzzyRepetitionInfo()
                .getSegmentCountByName(name), 9));
        writer.write(getPaddedNumber(
                info.getSourceInfo().getLeverageFuzzyRepetitionInfo().getWordCountByName(name),
                18));
        writer.write(getPaddedNumber(
                info.getTargetInfo().getLeverageFuzzyRepetitionInfo().getWordCountByName(name),
                16));
        writer.write(EOL);
      }
    }

    // Here " TM Matches" is followed by a blank line, while the per-document table puts the
    // Context row straight under it.
    writer.write(" TM Matches");
    writer.write(EOL);
    writer.write(EOL);

    // " Context" is 8 characters, so leftPad adds nine spaces to reach 17, the same indent the
    // fuzzy names get.
    writer.write(StringUtils.leftPad(" Context", 17));
    writer.write(getPaddedNumber(info.getSourceInfo().getContextSegmentCount(), 9));
    writer.write(getPaddedNumber(info.getSourceInfo().getContextWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getContextWordCount(), 16));
    writer.write(EOL);

    writer.write(StringUtils.leftPad(" 100%", 17));
    writer.write(getPaddedNumber(info.getSourceInfo().getExactSegmentCount(), 9));
    writer.write(getPaddedNumber(info.getSourceInfo().getExactWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getExactWordCount(), 16));
    writer.write(EOL);

    writer.write(StringUtils.leftPad(" Fuzzies", 17));
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalFuzzySegmentCount(), 9));
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalFuzzyWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getTotalFuzzyWordCount(), 16));
    writer.write(EOL);
    if (writeFuzzy) {
      List<String> names = info.getSourceInfo().getLeverageFuzzyCountInfo().getNames();

      for (final String name : names) {
        writer.write(StringUtils.leftPad(name, 17));

        writer.write(getPaddedNumber(
                info.getSourceInfo().getLeverageFuzzyCountInfo().getSegmentCountByName(name), 9));
        writer.write(getPaddedNumber(
                info.getSourceInfo().getLeverageFuzzyCountInfo().getWordCountByName(name), 18));
        writer.write(getPaddedNumber(
                info.getTargetInfo().getLeverageFuzzyCountInfo().getWordCountByName(name), 16));
        writer.write(EOL);
      }
    }

    writer.write(" No Match");
    writer.write(getPaddedNumber(info.getSourceInfo().getNoMatchSegmentCount(), 17));
    writer.write(getPaddedNumber(info.getSourceInfo().getNoMatchWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getNoMatchWordCount(), 16));
    writer.write(EOL);

    writer.write(" Total");
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalSegmentCount(), 20));
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getTotalWordCount(), 16));
    writer.write(EOL);

    // Three line separators put blank lines between the total table and the end date.
    writer.write(EOL);
    writer.write(EOL);
    writer.write(EOL);
    writer.write(stats.getEndDate().toString());
    writer.write(EOL);
    writer.write("================================================================================");
    writer.write(EOL);
  }

  /**
   * Writes one document's block: its name and a blank line, then either an error line or a table
   * with the same widths as the total table, so per-document and total columns line up.
   */
  private void toWFPDocument(DocumentStatistics stat, Writer writer, boolean writeFuzzy,
          boolean stripFolder) throws IOException {
    String fname = stat.getDocumentName();

    writer.write(createDocumentName(fname, stripFolder));
    writer.write(EOL);
    writer.write(EOL);

    // A non-blank error message replaces the whole table and returns early, so word-count info is
    // not read for that document.
    if (StringUtils.isNotBlank(stat.getErrorMessage())) {
      writer.write(" Error: ");
      writer.write(stat.getErrorMessage());
      writer.write(EOL);
      return;
    }

    LeverageWordCountInfo info = stat.getLeverageWordCountInfo();

    writer.write(" Match Types      Segments      Source Words    Target Words");
    writer.write(EOL);

    writer.write(" Repetitions");
    writer.write(getPaddedNumber(info.getSourceInfo().getRepetitionSegmentCount(), 14));
    writer.write(getPaddedNumber(info.getSourceInfo().getRepetitionWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getRepetitionWordCount(), 16));
    writer.write(EOL);

    writer.write(" Internal Fuzzies");
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalFuzzyRepetitionSegmentCount(), 9));
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalFuzzyRepetitionWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getTotalFuzzyRepetitionWordCount(), 16));
    writer.write(EOL);
    if (writeFuzzy) {
      List<String> names = info.getSourceInfo().getLeverageFuzzyRepetitionInfo().getNames();

      for (final String name : names) {
        writer.write(StringUtils.leftPad(name, 17));

        writer.write(getPaddedNumber(info.getSourceInfo().getLeverageFuzzyRepetitionInfo()
                .getSegmentCountByName(name), 9));
        writer.write(getPaddedNumber(
                info.getSourceInfo().getLeverageFuzzyRepetitionInfo().getWordCountByName(name),
                18));
        writer.write(getPaddedNumber(
                info.getTargetInfo().getLeverageFuzzyRepetitionInfo().getWordCountByName(name),
                16));
        writer.write(EOL);
      }
    }

    writer.write(" TM Matches");
    writer.write(EOL);

    writer.write(StringUtils.leftPad(" Context", 17));
    writer.write(getPaddedNumber(info.getSourceInfo().getContextSegmentCount(), 9));
    writer.write(getPaddedNumber(info.getSourceInfo().getContextWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getContextWordCount(), 16));
    writer.write(EOL);

    writer.write(StringUtils.leftPad(" 100%", 17));
    writer.write(getPaddedNumber(info.getSourceInfo().getExactSegmentCount(), 9));
    writer.write(getPaddedNumber(info.getSourceInfo().getExactWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getExactWordCount(), 16));
    writer.write(EOL);

    writer.write(StringUtils.leftPad(" Fuzzies", 17));
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalFuzzySegmentCount(), 9));
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalFuzzyWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getTotalFuzzyWordCount(), 16));
    writer.write(EOL);
    if (writeFuzzy) {
      List<String> names = info.getSourceInfo().getLeverageFuzzyCountInfo().getNames();

      for (final String name : names) {
        writer.write(StringUtils.leftPad(name, 17));

        writer.write(getPaddedNumber(
                info.getSourceInfo().getLeverageFuzzyCountInfo().getSegmentCountByName(name), 9));
        writer.write(getPaddedNumber(
                info.getSourceInfo().getLeverageFuzzyCountInfo().getWordCountByName(name), 18));
        writer.write(getPaddedNumber(
                info.getTargetInfo().getLeverageFuzzyCountInfo().getWordCountByName(name), 16));
        writer.write(EOL);
      }
    }

    writer.write(" No Match");
    writer.write(getPaddedNumber(info.getSourceInfo().getNoMatchSegmentCount(), 17));
    writer.write(getPaddedNumber(info.getSourceInfo().getNoMatchWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getNoMatchWordCount(), 16));
    writer.write(EOL);

    writer.write(" Total");
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalSegmentCount(), 20));
    writer.write(getPaddedNumber(info.getSourceInfo().getTotalWordCount(), 18));
    writer.write(getPaddedNumber(info.getTargetInfo().getTotalWordCount(), 16));
    writer.write(EOL);
  }
}
