/*
 * Writes a plain-text repetition report to a Writer: a header with the current time and date,
 * optionally one block per document, then a batch total from the batch statistics. Both public
 * methods lead into the private toReport overloads, and the batch overload calls the per-document
 * overload once per document, with a ruler line before each block. Each table row shows segment
 * count, repetition count and their rounded percentage, right-aligned with getPaddedNumber.
 */
package org.brarimex.tm3.statistics.util;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ReportFormatEnum;
import org.brarimex.tm3.api.ReportTypeEnum;
import org.brarimex.tm3.frequents.extractor.FrequentsInfoBean;
import org.brarimex.tm3.statistics.DocumentStatistics;
import org.brarimex.tm3.statistics.StatisticsImpl;

public class ExtractFrequentsStatisticsWriter {
  private static transient String EOL = System.getProperty("line.separator");

  private static final char[] blanks = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
          ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};

  public void writeReport(StatisticsImpl stats, Writer writer, ReportFormatEnum format,
          ReportTypeEnum summary, String filePrefix) throws IOException {
    // Only SUMMARY hides the per-document blocks; any other value, null included, makes equals
    // return false and keeps them.
    toReport(stats, writer, ReportTypeEnum.SUMMARY.equals(summary), filePrefix);
  }

  public void writeReport(DocumentStatistics stat, Writer writer, ReportFormatEnum format,
          String filePrefix) throws IOException {
    toReport(stat, writer, filePrefix);
  }

  private void toReport(StatisticsImpl stats, Writer writer, boolean summaryOnly, String filePrefix)
          throws IOException {
    Date now = new Date();

    writer.write("REPETITION REPORT                  ");
    writer.write(new SimpleDateFormat("HH:mm:ss").format(now));
    writer.write("    ");
    writer.write(new SimpleDateFormat("MM-dd-yyyy").format(now));
    writer.write(EOL);
    writer.write(EOL);

    if (!summaryOnly) {
      DocumentStatistics stat;

      int max = stats.getDocumentsStatistics().size();
      for (int i = 0; i < max; i++) {
        stat = stats.getDocumentsStatistics().get(i);
        writer.write("=========================================================");
        writer.write(EOL);
        toReport(stat, writer, filePrefix);
        writer.write(EOL);
      }
    }

    writer.write("=========================================================");
    writer.write(EOL);
    writer.write("Result of repetition analysis in ");
    // The count covers the whole document list even when the blocks are hidden; 1 writes "file",
    // any other count, 0 included, writes "files".
    writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
    writer.write(" file");
    writer.write(stats.getDocumentsStatistics().size() == 1 ? StringUtils.EMPTY : "s");
    writer.write(EOL);
    writer.write("Segments   Extracted    %");
    writer.write(EOL);
    writer.write("-------------------------------------");
    writer.write(EOL);

    FrequentsInfoBean info = stats.getBatchStatistics().getFrequentsInfo();

    // Widths 8, 12 and 5 match the heading: "Segments" is 8 characters, "   Extracted" 12 and "
    // %" 5, so each number ends under its heading.
    writer.write(getPaddedNumber(info.getSegmentCount(), 8));
    writer.write(getPaddedNumber(info.getRepetitionCount(), 12));
    writer.write(getPaddedNumber(getPercentage(info, info.getRepetitionCount()), 5));
    writer.write(EOL);
  }

  private void toReport(DocumentStatistics stat, Writer writer, String filePrefix)
          throws IOException {
    String fname = stat.getDocumentName();
    // The prefix is cut only at the start of the name; with prefix "/in/", "/in/a.txt" becomes
    // "a.txt" while "/x/in/a.txt" stays whole.
    if (!StringUtils.isEmpty(filePrefix) && fname.indexOf(filePrefix) == 0) {
      fname = fname.substring(filePrefix.length());
    }
    writer.write(fname);
    writer.write(EOL);

    writer.write("Segments   Repetitions    %");
    writer.write(EOL);
    writer.write("-------------------------------------");
    writer.write(EOL);

    FrequentsInfoBean info = stat.getFrequentsInfo();

    writer.write(getPaddedNumber(info.getSegmentCount(), 8));
    // Width 14 matches "   Repetitions", where the batch row uses 12 for "   Extracted".
    writer.write(getPaddedNumber(info.getRepetitionCount(), 14));
    writer.write(getPaddedNumber(getPercentage(info, info.getRepetitionCount()), 5));
    writer.write(EOL);
  }

  /**
   * The pad is taken from the start of blanks, so width minus digit count must lie from 0 to 28;
   * 42 at width 8 gives six blanks, then "42".
   */
  private String getPaddedNumber(int num, int width) {
    String number = String.valueOf(num);
    return new String(blanks, 0, width - number.length()) + number;
  }

  /**
   * Rounds to the nearest whole percent: 2 repetitions in 7 segments gives 28.57, written as 29;
   * with no segments the result stays 0.
   */
  private int getPercentage(FrequentsInfoBean stat, int num) {
    int percentage = 0;
    if (stat.getSegmentCount() > 0) {
      percentage = Math.round(100.0F * num / stat.getSegmentCount());
    }
    return percentage;
  }
}
