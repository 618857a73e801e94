/*
 * Writes cleanup statistics either as a fixed-width text report or as comma-separated rows, for a
 * whole batch held in StatisticsImpl or for a single DocumentStatistics. The public writeReport
 * overloads pick the layout from the report format. The batch layouts call per-document helpers
 * for each listed document and then add a totals row taken from the batch cleanup bean. Every path
 * trims document names with the same leading-separator rule. The text layout lines up its columns
 * with getPaddedNumber. Output goes straight to the caller's Writer, and this code neither flushes
 * nor closes it.
 */
package org.brarimex.tm3.statistics.util;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ReportFormatEnum;
import org.brarimex.tm3.api.ReportTypeEnum;
import org.brarimex.tm3.cleaner.CleanupInfoBean;
import org.brarimex.tm3.statistics.DocumentStatistics;
import org.brarimex.tm3.statistics.StatisticsImpl;

public class CleanupStatisticsWriter {
    /**
     * Read from the JVM when the class loads, so reports use the host's line ending, for example
     * "\r\n" on Windows.
     */
    private static transient String EOL = System.getProperty("line.separator");
    /**
     * Holds 28 spaces, the widest padding getPaddedNumber can produce.
     */
    private static final char[] blanks =
        {
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ',
            ' ' };

    public CleanupStatisticsWriter() {
    }

    public void writeReport(
        StatisticsImpl stats,
        Writer writer,
        ReportFormatEnum reportFormat,
        ReportTypeEnum reportType,
        String separator)
        throws IOException {
        // Only TRADOS_CSV gives CSV. Every other format falls back to the text report. SUMMARY
        // drops the per-document sections.
        switch (reportFormat) {
        case TRADOS_CSV:
            toCsv(
                stats,
                writer,
                ReportTypeEnum.SUMMARY.equals(reportType),
                separator);
            break;
        default:
            toReport(
                stats,
                writer,
                ReportTypeEnum.SUMMARY.equals(reportType),
                separator);
            break;
        }
    }

    /**
     * Single-document output ignores reportType. The text form has no title, time stamp or
     * Translation Memory line. The CSV form is the header plus one row and leaves out that
     * document's messages.
     */
    public void writeReport(
        DocumentStatistics stat,
        Writer writer,
        ReportFormatEnum reportFormat,
        ReportTypeEnum reportType,
        String separator)
        throws IOException {
        switch (reportFormat) {
        case TRADOS_CSV:
            toCsv(stat, writer, separator);
            break;
        default:
            toReport(stat, writer, separator);
            break;
        }
    }

    private void toReport(
        StatisticsImpl stats,
        Writer writer,
        boolean summaryOnly,
        String separator)
        throws IOException {

        Date finished = stats.getEndDate();
        // The end date is null until endSession runs, so an open session is stamped with the
        // current time.
        if (finished == null) {
            finished = new Date();
        }
        String date = null;
        // The padded title puts the time at a fixed column. Both stamps use the JVM's default time
        // zone: a 24-hour clock, and the month before the day.
        writer.write("CLEANUP REPORT                    ");
        date = new SimpleDateFormat("HH:mm:ss").format(finished);
        writer.write(date);
        writer.write("    ");
        date = new SimpleDateFormat("MM-dd-yyyy").format(finished);
        writer.write(date);
        writer.write(EOL);
        writer.write(EOL);

        // The TM list comes from the batch cleanup totals, not from any single document.
        String[] tmurls = stats.getBatchStatistics().getCleanupInfo().getTmUrl();
        writer.write("Translation Memory: ");
        writer.write(TmUrlDisplayHelper.tmArrayToDisplayString(tmurls));
        writer.write(EOL);
        writer.write(EOL);

        // Per-document sections come before the totals. Each section opens with a 64-character
        // rule and ends with a blank line.
        if (!summaryOnly) {
            final int max = stats.getDocumentsStatistics().size();
            for (int i = 0; i < max; i++) {
                final DocumentStatistics stat =
                    stats.getDocumentsStatistics().get(i);
                writer.write("================================================================");
                writer.write(EOL);
                toReport(stat, writer, separator);
                writer.write(EOL);
            }
        }

        writer.write("================================================================");
        writer.write(EOL);
        writer.write("Result of cleanup of ");
        // Counts every list entry, including documents recorded after a failure.
        writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
        writer.write(" file");
        // Plural unless the count is exactly one, so an empty batch prints "0 files".
        writer.write((stats.getDocumentsStatistics().size() == 1 ? "" : "s"));
        writer.write(EOL);
        writer.write("Total Segments   Total Cleaned   Updated   Errors    %  Too Long");
        writer.write(EOL);
        writer.write("----------------------------------------------------------------");
        writer.write(EOL);
        CleanupInfoBean info = stats.getBatchStatistics().getCleanupInfo();
        // Each width matches its header column, right-aligned: "Total Segments" is 14 characters,
        // "   Total Cleaned" is 16, and so on. Together they make 64, the length of the rule
        // lines.
        writer.write(getPaddedNumber(info.getSegmentCount(), 14));
        writer.write(getPaddedNumber(info.getCleanedCount(), 16));
        writer.write(getPaddedNumber(info.getUpdatedCount(), 10));
        writer.write(getPaddedNumber(info.getErrorCount(), 9));
        // The % column is errors as a whole percentage of segments, truncated. For example, 3
        // errors in 7 segments gives 300 / 7 = 42, padded to "   42".
        writer.write(
            getPaddedNumber(getPercentage(info, info.getErrorCount()), 5));
        writer.write(getPaddedNumber(info.getTargetTooLongCount(), 10));
        writer.write(EOL);
        writer.write(EOL);
    }

    private void toReport(
        DocumentStatistics stat,
        Writer writer,
        String separator)
        throws IOException {

        String fname = stat.getDocumentName();
        // A leading separator is removed once. For example, separator "/" turns "/a/b.xml" into
        // "a/b.xml". A null or empty separator leaves the name as is. The document name must be
        // set.
        if (!StringUtils.isEmpty(separator)
            && fname.indexOf(separator) == 0) {
            fname = fname.substring(separator.length());
        }
        writer.write(fname);
        writer.write(EOL);
        writer.write("Total Segments   Total Cleaned   Updated   Errors    %  Too Long");
        writer.write(EOL);
        writer.write("----------------------------------------------------------------");
        writer.write(EOL);
        CleanupInfoBean info = stat.getCleanupInfo();
        // Each document's own cleanup bean feeds its table, in the same column widths as the batch
        // totals. That bean must not be null.
        writer.write(getPaddedNumber(info.getSegmentCount(), 14));
        writer.write(getPaddedNumber(info.getCleanedCount(), 16));
        writer.write(getPaddedNumber(info.getUpdatedCount(), 10));
        writer.write(getPaddedNumber(info.getErrorCount(), 9));
        int percentage = getPercentage(info, info.getErrorCount());
        writer.write(getPaddedNumber(percentage, 5));
        writer.write(getPaddedNumber(info.getTargetTooLongCount(), 10));
        // The messages block appears only when there is at least one message, and each message
        // must be a String.
        if (info.getMessages().size() > 0) {
            writer.write(EOL);
            writer.write(EOL);
            writer.write("Warnings and Messages:");
            writer.write(EOL);
            writer.write("----------------------");
            writer.write(EOL);
            int max = info.getMessages().size();
            for (int i = 0; i < max; i++) {
                writer.write(info.getMessages().get(i));
                writer.write(EOL);
            }
        }
    }

    private void toCsv(
        StatisticsImpl stats,
        Writer writer,
        boolean summaryOnly,
        String separator)
        throws IOException {

        // The summary row puts "N file(s)" in the Filename column. Per-document message blocks
        // follow after a blank line.
        writer.write("Filename,#segments,#cleaned,#updated,#errors,#toolong");
        writer.write(EOL);

        if (!summaryOnly) {
            final int max = stats.getDocumentsStatistics().size();
            for (int i = 0; i < max; i++) {
                final DocumentStatistics stat =
                    stats.getDocumentsStatistics().get(i);
                // One data row per document, in list order, all placed directly under the header.
                toCsvRow(stat, writer, separator);
            }
        }

        CleanupInfoBean info = stats.getBatchStatistics().getCleanupInfo();
        // The count and the comma that ends the Filename cell are written together. For example, 1
        // document gives "1 file," and 3 give "3 files,".
        writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
        writer.write(
            " file" + (stats.getDocumentsStatistics().size() == 1 ? "," : "s,"));
        writer.write(String.valueOf(info.getSegmentCount()));
        writer.write(",");
        writer.write(String.valueOf(info.getCleanedCount()));
        writer.write(",");
        writer.write(String.valueOf(info.getUpdatedCount()));
        writer.write(",");
        writer.write(String.valueOf(info.getErrorCount()));
        writer.write(",");
        writer.write(String.valueOf(info.getTargetTooLongCount()));
        writer.write(EOL);
        writer.write(EOL);
        // A second pass over the documents prints the message blocks. This keeps every data row
        // together above the blank line.
        if (!summaryOnly) {
            final int max = stats.getDocumentsStatistics().size();
            for (int i = 0; i < max; i++) {
                final DocumentStatistics stat =
                    stats.getDocumentsStatistics().get(i);
                toCsvErrorMessage(stat, writer, separator);
            }
        }
    }

    private void toCsv(
        DocumentStatistics stat,
        Writer writer,
        String separator)
        throws IOException {

        writer.write("Filename,#segments,#cleaned,#updated,#errors,#toolong");
        writer.write(EOL);
        toCsvRow(stat, writer, separator);
    }

    private void toCsvRow(
        DocumentStatistics stat,
        Writer writer,
        String separator)
        throws IOException {

        String fname = stat.getDocumentName();
        if (!StringUtils.isEmpty(separator)
            && fname.indexOf(separator) == 0) {
            fname = fname.substring(separator.length());
        }
        // A name containing a comma, double quote, CR or LF is wrapped in quotes, with inner
        // quotes doubled. For example, a"b,c.xml becomes "a""b,c.xml". The separator trim runs
        // first, so quoting applies to the trimmed name. Other names are written bare.
        if (StringUtils.indexOfAny(fname, ",\"\r\n") >= 0) {
            fname = "\"" + StringUtils.replace(fname, "\"", "\"\"") + "\"";
        }
        writer.write(fname);
        writer.write(",");
        CleanupInfoBean info = stat.getCleanupInfo();
        writer.write(String.valueOf(info.getSegmentCount()));
        writer.write(",");
        writer.write(String.valueOf(info.getCleanedCount()));
        writer.write(",");
        writer.write(String.valueOf(info.getUpdatedCount()));
        writer.write(",");
        writer.write(String.valueOf(info.getErrorCount()));
        writer.write(",");
        writer.write(String.valueOf(info.getTargetTooLongCount()));
        writer.write(EOL);
    }

    private void toCsvErrorMessage(
        DocumentStatistics stat,
        Writer writer,
        String separator)
        throws IOException {

        CleanupInfoBean info = stat.getCleanupInfo();
        // A document with no messages writes nothing here, not even a blank line.
        if (info.getMessages().size() > 0) {
            String fname = stat.getDocumentName();
            if (!StringUtils.isEmpty(separator)
                && fname.indexOf(separator) == 0) {
                fname = fname.substring(separator.length());
            }
            // Here the name is trimmed but not CSV-quoted, because this block is free text and not
            // a data row.
            writer.write(fname);
            writer.write(" warnings and messages:");
            writer.write(EOL);
            // The underline spans the name plus the 23 characters of " warnings and messages:".
            // For example, "a.xml" gets 28 dashes.
            writer.write(StringUtils.repeat("-", fname.length()));
            writer.write("-----------------------");
            writer.write(EOL);

            int max = info.getMessages().size();
            for (int i = 0; i < max; i++) {
                writer.write(info.getMessages().get(i));
                writer.write(EOL);
            }

            // Two line ends close each block, which leaves a blank line before the next document's
            // heading.
            writer.write(EOL);
            writer.write(EOL);
        }
    }

    private String getPaddedNumber(int num, int width) {
        String number = String.valueOf(num);
        // Width minus digit count must be between 0 and 28, or the String constructor throws. For
        // example, 1234 at width 9 becomes five spaces plus "1234".
        return new String(blanks, 0, (width - number.length())) + number;
    }

    /**
     * Zero segments yields 0 instead of dividing by zero. Integer division truncates, so 1 error
     * in 3 segments gives 100 / 3 = 33.
     */
    private int getPercentage(CleanupInfoBean info, int num) {
        int percentage = 0;
        if (info.getSegmentCount() > 0)
            percentage = (100 * num) / info.getSegmentCount();
        return percentage;
    }
}
