/*
 * Renders translation-memory analysis statistics as report text in several layouts: Trados-style
 * text and CSV, WFP text, CSV and HTML, Wordfast text, and SDLX and WorldServer CSV. Two public
 * writeReport methods accept either one DocumentStatistics or a StatisticsImpl batch. Each turns
 * the TM type into index 0 or 1 and dispatches on the format to a private writer that streams
 * straight into the caller's Writer, which is never flushed or closed here. Batch writers combine
 * a header with sections or rows built from each document's own LeverageInfoBean, and in several
 * layouts with totals from the batch LeverageInfoBean. Shared helpers compute rounded percentages,
 * pad numbers into text columns and quote CSV cells. The option setters change instance fields
 * that the writers read while writing, and the WFP CSV path carries a header flag in the instance
 * from the header to its rows.
 */
package org.brarimex.tm3.statistics.util;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.ReportFormatEnum;
import org.brarimex.tm3.api.ReportLocaleEnum;
import org.brarimex.tm3.api.ReportTmTypeEnum;
import org.brarimex.tm3.api.ReportTypeEnum;
import org.brarimex.tm3.api.analyzer.TmServerInfo;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandDescriptor;
import org.brarimex.tm3.leverager.LeverageInfoBean;
import org.brarimex.tm3.statistics.DocumentStatistics;
import org.brarimex.tm3.statistics.StatisticsImpl;

/**
 * Holds only output options (the CSV separator and three flags) plus the fuzzy header flag.
 * Statistics are never stored; they are read from the objects passed to each writeReport call.
 * Text and CSV layouts end lines with EOL, while the HTML layout writes a literal \n.
 */
public class AnalysisStatisticsWriter
{

    /**
     * Header cells of the TM server block that the batch WFP CSV writer puts above its statistics
     * when writeServerInfosToCsvReport is on. They are written with the TM url first, then the
     * source and target locales, then their two acceptance levels, each followed by the separator.
     * Each listed server then fills one line in that same order.
     */
    private static final String SERVER_SOURCE_LOCALE_HEADER = "Server source locale";

    private static final String SERVER_TARGET_LOCALE_HEADER = "Server target locale";

    private static final String SOURCE_LOCALE_ACCEPTANCE_LEVEL_HEADER = "Source locale acceptance level";

    private static final String TARGET_LOCALE_ACCEPTANCE_LEVEL_HEADER = "Target locale acceptance level";

    private static final String TM_URL_HEADER = "TM url";

    /**
     * Line separator of the running JVM, so the text and CSV layouts end lines with CRLF on
     * Windows and LF elsewhere; only the HTML layout writes \n itself.
     */
    private static transient String EOL = System.getProperty("line.separator");

    /**
     * Separator for the Trados CSV and WFP CSV layouts only; the SDLX and WorldServer writers
     * always use a comma, and the text layouts have no cells. It stays a comma unless the char
     * constructor or setCsvSeparator replaces it.
     */
    private char csvSeparator = ',';

    /**
     * When true, each percentage helper divides word counts instead of segment counts, so every
     * Percent column switches basis while the counts printed beside it stay the same.
     */
    private boolean wordPercentages = false;

    /**
     * When true, the WFP text, CSV and HTML layouts add each band's fuzzy repetition counts to the
     * matching TM fuzzy band row for statistics that have fuzzy repetitions, and leave out the
     * separate Internal Fuzzies band rows and CSV columns. The Trados, Wordfast, SDLX and
     * WorldServer layouts ignore it.
     */
    private boolean writeFuzzyRepsAsFuzzyMatches = false;

    /**
     * Read only by the batch WFP CSV writer, which then writes the TM server block when the batch
     * leveraging info lists at least one server.
     */
    private boolean writeServerInfosToCsvReport = false;

    /**
     * Set by the WFP CSV writers to the fuzzy-repetition flag their header was built from, so each
     * row writes the same fuzzy-repetition cells as the header.
     */
    private boolean csvHeaderHasFuzzyReps = false;

    /**
     * Leaves the comma separator in place and every flag at its default of off.
     */
    public AnalysisStatisticsWriter()
    {
    }

    /**
     * Same as the default constructor but with the CSV separator given; only the Trados CSV and
     * WFP CSV layouts use it.
     */
    public AnalysisStatisticsWriter(char csvSeparator)
    {
        this.csvSeparator = csvSeparator;
    }

    public char getCsvSeparator()
    {
        return this.csvSeparator;
    }

    public void setCsvSeparator(char csvSeparator)
    {
        this.csvSeparator = csvSeparator;
    }

    /**
     * Takes effect on the next writeReport call; the WFP CSV header and its rows both read it
     * during that call, so they agree on which fuzzy columns exist.
     */
    public void setWriteFuzzyRepsAsFuzzyMatches(boolean flag)
    {
        this.writeFuzzyRepsAsFuzzyMatches = flag;
    }

    /**
     * Only the batch WFP CSV output looks at this; single-document output never writes the server
     * block.
     */
    public void setWriteServerInfosToCsvReport(boolean writeServerInfosToCsvReport)
    {
        this.writeServerInfosToCsvReport = writeServerInfosToCsvReport;
    }

    /**
     * Switches every Percent column between a share of words and a share of segments for the
     * following writeReport calls.
     */
    public void setWriteWordPercentages(boolean flag)
    {
        this.wordPercentages = flag;
    }

    /**
     * Writes the report for a single document. PRIMARY becomes TM index 0 and any other tmType,
     * null included, becomes index 1; every count getter receives that index. The format picks the
     * writer, and a null format throws NullPointerException from the enum switch. WFP_HTML is the
     * only case wrapped here in a page header and footer, because the per-document HTML writer
     * emits just one heading and table; it gets file index 1 for its element ids. Formats without
     * a case, plain WFP among them, fall to the WFP text layout.
     */
    public void writeReport(DocumentStatistics stat, Writer writer, ReportFormatEnum format, ReportTmTypeEnum tmType,
            String filePrefix) throws IOException
    {
        // 0 = primary TM, 1 = secondary TM
        int type = ReportTmTypeEnum.PRIMARY.equals(tmType) ? 0 : 1;

        switch (format)
        {
        case TRADOS_CSV:
            toTradosCsv(stat, writer, type, filePrefix);
            break;
        case WORDFAST:
            toWordfast(stat, writer, type, filePrefix);
            break;
        case WORLDSERVER:
            toWorldServer(stat, writer, type, filePrefix);
            break;
        case SDLX:
            toSDLx(stat, writer, type, filePrefix);
            break;
        case TRADOS:
            toTrados(stat, writer, type, filePrefix);
            break;
        case WFP_CSV:
            toWFPCsv(stat, writer, type, filePrefix);
            break;
        case WFP_HTML:
            // Order matters: the header leaves body open, the per-document table goes inside it,
            // and the footer closes body and html.
            writeWFPHtmlHeader(writer);
            toWFPHtml(stat, writer, type, filePrefix, 1);
            writeWFPHtmlFooter(writer);
            break;
        default:
            toWFP(stat, writer, type, filePrefix);
        }
    }

    /**
     * Batch counterpart. A summary value equal to SUMMARY gives the summary-only variant of the
     * chosen layout; any other value, null included, gives per-document detail. The same 0/1 TM
     * index rule applies. Unlike the single-document method, no HTML header or footer is written
     * here, because the batch HTML writer adds both itself; writing them here as well would nest
     * two pages.
     */
    public void writeReport(StatisticsImpl stats, Writer writer, ReportFormatEnum format, ReportTypeEnum summary,
            ReportTmTypeEnum tmType, String filePrefix) throws IOException
    {
        // 0 = primary TM, 1 = secondary TM
        int type = ReportTmTypeEnum.PRIMARY.equals(tmType) ? 0 : 1;

        switch (format)
        {
        case TRADOS_CSV:
            toTradosCsv(stats, writer, type, ReportTypeEnum.SUMMARY.equals(summary), filePrefix);
            break;
        case WORDFAST:
            toWordfast(stats, writer, type, ReportTypeEnum.SUMMARY.equals(summary), filePrefix);
            break;
        case WORLDSERVER:
            toWorldServer(stats, writer, type, ReportTypeEnum.SUMMARY.equals(summary), filePrefix);
            break;
        case SDLX:
            toSDLx(stats, writer, type, ReportTypeEnum.SUMMARY.equals(summary), filePrefix);
            break;
        case TRADOS:
            toTrados(stats, writer, type, ReportTypeEnum.SUMMARY.equals(summary), filePrefix);
            break;
        case WFP_CSV:
            toWFPCsv(stats, writer, type, ReportTypeEnum.SUMMARY.equals(summary), filePrefix);
            break;
        case WFP_HTML:
            toWFPHtml(stats, writer, type, ReportTypeEnum.SUMMARY.equals(summary), filePrefix);
            break;
        default:
            toWFP(stats, writer, type, ReportTypeEnum.SUMMARY.equals(summary), filePrefix);
        }
    }

    /**
     * Tag total printed on the Total rows of the Trados text layout. It sums bucket 4 (whose share
     * the Repetitions row prints), bucket 2 (whose share the 100% row prints) and bucket 7 + i for
     * each fuzzy band; with two bands that is buckets 4, 2, 7 and 8. The Context, Leveraged, Fuzzy
     * Reps and Ignored tag getters are not called; the other layouts print getTagCount(tmType)
     * instead.
     */
    private int getAllTagCountsForTrados(LeverageInfoBean stat, int tmType)
    {
        int result = 0;

        result += stat.getTagCount(tmType, 4);
        result += stat.getTagCount(tmType, 2);

        // The band list fixes how many fuzzy buckets are read; three bands mean buckets 7, 8 and 9
        // and nothing beyond.
        List<FuzzyBandDescriptor> bands = stat.getFuzzyBandsDescriptor().getFuzzyBands();
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            int bucket = 7 + i;
            result += stat.getTagCount(tmType, bucket);
        }

        return result;
    }

    /**
     * Counts documents whose error message is not blank; null, empty and whitespace-only messages
     * all count as success. The Analyze Total heading and the closing status of the text layouts
     * read it, as does the Wordfast result line.
     */
    private int getErrorFileCount(StatisticsImpl stats)
    {
        int result = 0;
        for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
        {
            DocumentStatistics stat = stats.getDocumentsStatistics().get(i);

            if (StringUtils.isNotBlank(stat.getErrorMessage()))
            {
                result++;
            }
        }
        return result;
    }

    /**
     * Cuts, rather than rounds, the decimal form of num to at most two fraction digits. For 5.678f
     * the text 5.678 has its dot at index 1 and the tail .678 is longer than two characters, so it
     * becomes 5.67; 4.999f gives 4.99, not 5.00. A one-digit tail as in 5.0 is left alone, so
     * whole values keep one zero.
     */
    private String getFloatToTwoDigits(float num)
    {
        String result = String.valueOf(num);

        int dot = result.indexOf('.');
        if ((dot >= 0) && (result.substring(dot).length() > 2))
        {
            result = result.substring(0, dot + 3); // account for the dot itself
        }

        return result;
    }

    /**
     * Share used by merged fuzzy band rows. It takes the TM match count in bucket plus the fuzzy
     * repetition count at band position fuzzyRepBucket, and divides by the document total from the
     * no-argument getWordCount or getSegmentCount, not by bucket 0 as getPercentage does. Callers
     * pass 7 + i and i for the same band. With 5 matched and 3 repeated segments out of 40 the
     * result is round(800 / 40) = 20; a zero total returns 0 instead of dividing by zero.
     */
    private int getFuzzyMatchPlusFuzzyRepPercentage(LeverageInfoBean stat, int tmType, int bucket, int fuzzyRepBucket)
    {
        int count;
        int total;
        if (wordPercentages)
        {
            count = stat.getWordCount(tmType, bucket) + stat.getFuzzyRepetitionWordCount(tmType, fuzzyRepBucket);
            total = stat.getWordCount();
        }
        else
        {
            count = stat.getSegmentCount(tmType, bucket) + stat.getFuzzyRepetitionSegmentCount(tmType, fuzzyRepBucket);
            total = stat.getSegmentCount();
        }

        if (total != 0)
        {
            return Math.round((100.0F * count) / total);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Share of the fuzzy repetitions in one band, addressed by band position i rather than by the
     * 7 + i buckets of TM matches, over the same whole-document total as the merged percentage.
     * With wordPercentages on, 7 of 30 words gives 23.33, returned as 23; a zero total gives 0.
     */
    private int getFuzzyRepPercentage(LeverageInfoBean stat, int tmType, int bucket)
    {
        int count;
        int total;
        if (wordPercentages)
        {
            count = stat.getFuzzyRepetitionWordCount(tmType, bucket);
            total = stat.getWordCount();
        }
        else
        {
            count = stat.getFuzzyRepetitionSegmentCount(tmType, bucket);
            total = stat.getSegmentCount();
        }

        if (total != 0)
        {
            return Math.round((100.0F * count) / total);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Same calculation over the fuzzy repetitions of all bands together. The Fuzzy Reps rows of
     * the Trados layouts print it, and the WFP No Match rows subtract it from the bucket 5 share,
     * so both operands are already rounded whole numbers.
     */
    private int getFuzzyRepTotalPercentage(LeverageInfoBean stat, int tmType)
    {
        int count;
        int total;
        if (wordPercentages)
        {
            count = stat.getFuzzyRepetitionWordCountTotal(tmType);
            total = stat.getWordCount();
        }
        else
        {
            count = stat.getFuzzyRepetitionSegmentCountTotal(tmType);
            total = stat.getSegmentCount();
        }

        if (total != 0)
        {
            return Math.round((100.0F * count) / total);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Right-aligns num in a field of width characters but always keeps at least one leading space,
     * so neighbouring columns never run together. 42 at width 8 gives six spaces and 42. 123456789
     * at width 8 gives one space and the nine digits, ten characters in all, which pushes the rest
     * of that line to the right.
     */
    private String getPaddedNumber(int num, int width)
    {
        String number = String.valueOf(num);
        return StringUtils.leftPad(number, Math.max(1 + number.length(), width), ' ');
    }

    /**
     * Float version of the same padding, applied after cutting to two fraction digits: 4.567f at
     * width 11 becomes seven spaces followed by 4.56.
     */
    private String getPaddedNumber(float num, int width)
    {
        String number = getFloatToTwoDigits(num);
        return StringUtils.leftPad(number, Math.max(1 + number.length(), width), ' ');
    }

    /**
     * Share of bucket within bucket 0 of the same TM index, in words when wordPercentages is set
     * and in segments otherwise, rounded half up by Math.round. The Total rows pass bucket 0
     * itself and so print 100 whenever the total is not zero. 1 of 3 gives 33.33 and prints 33,
     * while 2 of 3 prints 67. A zero total returns 0, so an empty document prints 0 in every
     * Percent column.
     */
    private int getPercentage(LeverageInfoBean stat, int tmType, int bucket)
    {
        int count;
        int total;
        if (wordPercentages)
        {
            count = stat.getWordCount(tmType, bucket);
            total = stat.getWordCount(tmType, 0);
        }
        else
        {
            count = stat.getSegmentCount(tmType, bucket);
            total = stat.getSegmentCount(tmType, 0);
        }

        if (total != 0)
        {
            // The 100.0F factor makes the division floating point; with integer arithmetic every
            // share below one percent would be cut to 0 before rounding.
            return Math.round((100.0F * count) / total);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Builds the WorldServer Target Locale cell: the display language the locale gives for
     * Locale.US, then in parentheses the lower-case language code and upper-case country code
     * joined by an underscore, so language fr with country ca ends in _(fr_CA). Case changes use
     * the US JDK locale, so the result does not depend on the JVM's default locale. A document
     * without a target locale gets (unknown).
     */
    private String getWorldServerLocale(LeverageInfoBean info)
    {
        Locale locale = info.getTargetLocale();

        if (locale != null)
        {
            String language = locale.getDisplayLanguage(Locale.US);
            String languageCode = locale.getLanguage().toLowerCase(Locale.US.getJdkLocale());
            String countryCode = (locale.getCountry() != null) ? locale.getCountry().toUpperCase(Locale.US
                    .getJdkLocale()) : "";

            return language + "_(" + languageCode + (countryCode != null ? "_" + countryCode : "") + ")";
        }
        else
        {
            return "(unknown)";
        }
    }

    /**
     * Wraps a cell in double quotes and doubles each quote inside, so a"b becomes "a""b".
     * Separators and line breaks in the text then stay inside the cell, which is why the quotes
     * are added even when nothing needs escaping. The buffer starts at the length plus 2, the
     * final size when no quote has to be doubled. File names, band labels and a few fixed texts go
     * through here; counts are written unquoted.
     */
    private String quoteCsv(String string)
    {
        StringBuffer sb = new StringBuffer(string.length() + 2);
        sb.append('"');

        for (int i = 0, max = string.length(); i < max; i++)
        {
            char ch = string.charAt(i);
            if (ch == '"')
            {
                sb.append('"');
                sb.append('"');
            }
            else
            {
                sb.append(ch);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * SDLX CSV for a batch: one header built from the batch's fuzzy bands, then one row per
     * document in list order, and no total row. The separator is a fixed comma whatever
     * csvSeparator holds.
     */
    private void toSDLx(StatisticsImpl stats, Writer writer, int tmType, boolean summaryOnly, String filePrefix)
            throws IOException
    {
        final char separator = ',';

        List<FuzzyBandDescriptor> bands = stats.getBatchStatistics().getLeveragingInfo().getFuzzyBandsDescriptor()
                .getFuzzyBands();

        toSDLxHeaderRow(writer, separator, bands);

        for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
        {
            DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
            toSDLxRow(stat, writer, tmType, filePrefix, separator);
        }
    }

    /**
     * Single-document SDLX: the header from this document's own bands, then its one row.
     */
    private void toSDLx(DocumentStatistics stat, Writer writer, int tmType, String filePrefix) throws IOException
    {
        final char separator = ',';

        List<FuzzyBandDescriptor> bands = stat.getLeveragingInfo().getFuzzyBandsDescriptor().getFuzzyBands();

        toSDLxHeaderRow(writer, separator, bands);
        toSDLxRow(stat, writer, tmType, filePrefix, separator);
    }

    /**
     * Header columns are Filename, 100% (TM), one quoted label per fuzzy band and Total Words, so
     * three bands give six columns. Rows take their band count from each document's own
     * descriptor, so every document must have as many bands as the list given here, or cells shift
     * under the wrong heading.
     */
    private void toSDLxHeaderRow(Writer writer, char separator, List<FuzzyBandDescriptor> bands) throws IOException
    {
        final char s = separator;

        writer.write("Filename" + s);
        writer.write("100% (TM)" + s);
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            writer.write(quoteCsv(band.getLabel()) + s);
        }
        writer.write("Total Words");
        writer.write(EOL);
    }

    /**
     * One SDLX row in which every figure is a word count: bucket 2 under 100% (TM), bucket 7 + i
     * under band i, then the total for the TM index. The file name is quoted because it may
     * contain the separator.
     */
    private void toSDLxRow(DocumentStatistics stat, Writer writer, int tmType, String filePrefix, char separator)
            throws IOException
    {
        LeverageInfoBean info = stat.getLeveragingInfo();
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();

        String fname = stat.getDocumentName();
        // Strips filePrefix only when the name starts with it. Prefix /in/ turns /in/a.doc into
        // a.doc, while /x/in/a.doc stays whole because indexOf returns 2, not 0. A null or empty
        // prefix leaves the name as it is. The other writers repeat this same test.
        if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
        {
            fname = fname.substring(filePrefix.length());
        }
        writer.write(quoteCsv(fname));
        writer.write(separator);

        writer.write(String.valueOf(info.getWordCount(tmType, 2)));
        writer.write(separator);

        for (int i = 0, max = bands.size(); i < max; i++)
        {
            int bucket = 7 + i;

            writer.write(String.valueOf(info.getWordCount(tmType, bucket)));
            writer.write(separator);
        }

        // The closing Total Words cell uses the overload that takes only the TM index, with no
        // bucket.
        writer.write(String.valueOf(info.getWordCount(tmType)));
        writer.write(EOL);
    }

    /**
     * Trados-style text report for a batch: start date and TM list, then either a block per
     * document or, in summary mode, only the failed documents, then the batch totals table, the
     * character lines, and a closing status with the end date. The per-document blocks read each
     * document's own leveraging info; everything after the Analyze Total heading reads the batch
     * info.
     */
    private void toTrados(StatisticsImpl stats, Writer writer, int tmType, boolean summaryOnly, String filePrefix)
            throws IOException
    {
        // Counted once up front, because both the Analyze Total heading and the closing status
        // print it.
        int errorCount = getErrorFileCount(stats);

        writer.write("Start Analysis: ");
        // String.valueOf prints a null start date as the text null instead of failing.
        writer.write(String.valueOf(stats.getStartDate()));
        writer.write(EOL);
        writer.write(EOL);

        // The primary TM URLs are joined into one display line by TmUrlDisplayHelper.
        String[] tmurl = stats.getBatchStatistics().getLeveragingInfo().getTmUrl();
        writer.write("Translation Memory: ");
        writer.write(TmUrlDisplayHelper.tmArrayToDisplayString(tmurl));
        writer.write(EOL);

        String[] secondaryTms = stats.getBatchStatistics().getLeveragingInfo().getSecondaryTmUrls();
        // Secondary TMs are listed only for a non-null, non-empty array. A single URL stays on the
        // heading line; two or more go under a plural heading, one indented line each.
        if ((secondaryTms != null) && (secondaryTms.length > 0))
        {
            if (secondaryTms.length == 1)
            {
                writer.write("Secondary Translation Memory: ");
                writer.write(TmUrlDisplayHelper.tmToDisplayString(secondaryTms[0]));
                writer.write(EOL);
            }
            else
            {
                writer.write("Secondary Translation Memories: ");
                writer.write(EOL);
                for (int i = 0, max = secondaryTms.length; i < max; i++)
                {
                    writer.write("  ");
                    writer.write(TmUrlDisplayHelper.tmToDisplayString(secondaryTms[i]));
                    writer.write(EOL);
                }
            }
        }

        writer.write(EOL);

        // Detailed mode writes every document's block followed by three blank lines. Summary mode
        // calls toTradosErrorLine, which writes name and message for failed documents and nothing
        // for the rest.
        if (!summaryOnly)
        {
            for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
            {
                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
                toTrados(stat, writer, tmType, filePrefix);

                writer.write(EOL);
                writer.write(EOL);
                writer.write(EOL);
            }
        }
        else
        {
            for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
            {
                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
                toTradosErrorLine(stat, writer, filePrefix);
            }
        }

        // With 3 documents of which 1 failed, the heading reads Analyze Total (3 files, 1 file
        // with errors):. One clean document gives Analyze Total (1 file):, and an empty batch
        // prints 0 files.
        writer.write("Analyze Total (");
        writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
        writer.write(" file");
        writer.write((stats.getDocumentsStatistics().size() == 1) ? "" : "s");
        if (errorCount > 0)
        {
            writer.write(", ");
            writer.write(String.valueOf(errorCount));
            writer.write(" file");
            writer.write((errorCount == 1) ? "" : "s");
            writer.write(" with errors");
        }
        writer.write("):");
        writer.write(EOL);
        writer.write(EOL);

        LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();
        // A FAREAST_ONLY batch titles the second column Chars and ends with Chars Total alone. Any
        // other locale type, null included, gets the Words heading and the Chars/Word line.
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

        if (fe)
        {
            writer.write(" Match Types  Segments        Chars Percent Tags");
            writer.write(EOL);
        }
        else
        {
            writer.write(" Match Types  Segments        Words Percent Tags");
            writer.write(EOL);
        }

        // Each row is a label followed by right-aligned numbers at widths 13, 8 and 11 for words,
        // percent and tags. The first width depends on the label length; Leveraged, for example,
        // is 10 characters plus a width of 12, ending at column 22 under Segments. Percent cells
        // come from getPercentage with the bucket belonging to the row: 1 for Context, 3
        // Leveraged, 4 Repetitions, 2 for 100%, 7 + i for bands, 6 Ignored and 0 Total.
        writer.write(" Context");
        writer.write(getPaddedNumber(info.getGoldenSegmentCount(tmType), 15));
        writer.write(getPaddedNumber(info.getGoldenWordCount(tmType), 13));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 1), 8));
        writer.write(getPaddedNumber(info.getGoldenTagCount(tmType), 11));
        writer.write(EOL);

        writer.write(" Leveraged");
        writer.write(getPaddedNumber(info.getLeveragableSegmentCount(tmType), 12));
        writer.write(getPaddedNumber(info.getLeveragableWordCount(tmType), 13));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 3), 8));
        writer.write(getPaddedNumber(info.getLeveragableTagCount(tmType), 11));
        writer.write(EOL);

        writer.write(" Repetitions");
        writer.write(getPaddedNumber(info.getRepetitionSegmentCount(tmType), 10));
        writer.write(getPaddedNumber(info.getRepetitionWordCount(tmType), 13));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 4), 8));
        writer.write(getPaddedNumber(info.getRepetitionTagCount(tmType), 11));
        writer.write(EOL);

        // Fuzzy repetitions of all bands appear as one summed row, with the share taken from
        // getFuzzyRepTotalPercentage and its whole-document total.
        writer.write(" Fuzzy Reps");
        writer.write(getPaddedNumber(info.getFuzzyRepetitionSegmentCountTotal(tmType), 11));
        writer.write(getPaddedNumber(info.getFuzzyRepetitionWordCountTotal(tmType), 13));
        writer.write(getPaddedNumber(getFuzzyRepTotalPercentage(info, tmType), 8));
        writer.write(getPaddedNumber(info.getFuzzyRepetitionTagCountTotal(tmType), 11));
        writer.write(EOL);

        writer.write(" 100%");
        writer.write(getPaddedNumber(info.getExactSegmentCount(tmType), 17));
        writer.write(getPaddedNumber(info.getExactWordCount(tmType), 13));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 2), 8));
        writer.write(getPaddedNumber(info.getExactTagCount(tmType), 11));
        writer.write(EOL);

        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        // One row per fuzzy band, with counts from bucket 7 + i. After the leading space and the
        // label, the width 22 - (label length + 1) ends the segment number at column 22 again, so
        // a 9-character label gets width 12. Long labels leave too little width, fall back to the
        // one-space minimum and push that row to the right.
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            String label = band.getLabel();
            int labelLen = label.length() + 1;
            int bucket = 7 + i;

            writer.write(" ");
            writer.write(label);
            writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket), 22 - labelLen));
            writer.write(getPaddedNumber(info.getWordCount(tmType, bucket), 13));
            writer.write(getPaddedNumber(getPercentage(info, tmType, bucket), 8));
            writer.write(getPaddedNumber(info.getTagCount(tmType, bucket), 11));
            writer.write(EOL);
        }

        writer.write(" Ignored");
        writer.write(getPaddedNumber(info.getIgnoredSegmentCount(tmType), 14));
        writer.write(getPaddedNumber(info.getIgnoredWordCount(tmType), 13));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 6), 8));
        writer.write(getPaddedNumber(info.getIgnoredTagCount(tmType), 11));
        writer.write(EOL);

        // The Tags cell of this Total row is getAllTagCountsForTrados, not getTagCount as in the
        // WFP layouts.
        writer.write(" Total");
        writer.write(getPaddedNumber(info.getSegmentCount(tmType), 16));
        writer.write(getPaddedNumber(info.getWordCount(tmType), 13));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 0), 8));
        writer.write(getPaddedNumber(getAllTagCountsForTrados(info, tmType), 11));
        writer.write(EOL);
        writer.write(EOL);

        // Chars/Word divides in float and cuts to two decimals, so 5230 characters over 1000 words
        // prints 5.23; zero words prints 0 instead of dividing.
        if (fe)
        {
            writer.write(" Chars Total");
            writer.write(getPaddedNumber(info.getCharCount(0), 10));
            writer.write(EOL);
        }
        else
        {
            writer.write(" Chars/Word");
            if (info.getWordCount(0) == 0)
            {
                writer.write(getPaddedNumber(0, 11));
            }
            else
            {
                writer.write(getPaddedNumber(((float) info.getCharCount(0)) /
                    info.getWordCount(0), 11));
            }
            writer.write(EOL);

            writer.write(" Chars Total");
            writer.write(getPaddedNumber(info.getCharCount(0), 10));
            writer.write(EOL);
        }

        writer.write(EOL);
        writer.write(EOL);
        writer.write(EOL);

        // The closing status names the failure count, as in Analysis finished with 2 errors!, and
        // is followed by the end date and a rule of '=' characters that ends the report.
        if (errorCount > 0)
        {
            writer.write("Analysis finished with " + errorCount + " error" + ((errorCount == 1) ? "" : "s") + "!");
        }
        else
        {
            writer.write("Analysis finished successfully without errors!");
        }

        writer.write(EOL);
        writer.write(EOL);
        writer.write(String.valueOf(stats.getEndDate()));
        writer.write(EOL);
        writer.write("================================================================================");
        writer.write(EOL);
    }

    /**
     * One document's Trados block: the name with filePrefix removed, a blank line, then either the
     * error or a table from this document's own leveraging info, using the same widths as the
     * batch table. Here the heading reads Words in both variants, the Far East variant ends with
     * Words Total, and the Western character lines read bucket 0 of the TM index.
     */
    private void toTrados(DocumentStatistics stat, Writer writer, int tmType, String filePrefix) throws IOException
    {
        String fname = stat.getDocumentName();
        if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
        {
            fname = fname.substring(filePrefix.length());
        }
        writer.write(fname);
        writer.write(EOL);
        writer.write(EOL);

        // A non-blank error message replaces the whole table, so the leveraging info of a failed
        // document is never read.
        if (StringUtils.isNotBlank(stat.getErrorMessage()))
        {
            writer.write(" Error: ");
            writer.write(stat.getErrorMessage());
            writer.write(EOL);
        }
        else
        {
            LeverageInfoBean info = stat.getLeveragingInfo();
            boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

            if (fe)
            {
                writer.write(" Match Types  Segments        Words Percent Tags");
                writer.write(EOL);
            }
            else
            {
                writer.write(" Match Types  Segments        Words Percent Tags");
                writer.write(EOL);
            }

            writer.write(" Context");
            writer.write(getPaddedNumber(info.getGoldenSegmentCount(tmType), 15));
            writer.write(getPaddedNumber(info.getGoldenWordCount(tmType), 13));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 1), 8));
            writer.write(getPaddedNumber(info.getGoldenTagCount(tmType), 11));
            writer.write(EOL);

            writer.write(" Leveraged");
            writer.write(getPaddedNumber(info.getLeveragableSegmentCount(tmType), 12));
            writer.write(getPaddedNumber(info.getLeveragableWordCount(tmType), 13));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 3), 8));
            writer.write(getPaddedNumber(info.getLeveragableTagCount(tmType), 11));
            writer.write(EOL);

            writer.write(" Repetitions");
            writer.write(getPaddedNumber(info.getRepetitionSegmentCount(tmType), 10));
            writer.write(getPaddedNumber(info.getRepetitionWordCount(tmType), 13));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 4), 8));
            writer.write(getPaddedNumber(info.getRepetitionTagCount(tmType), 11));
            writer.write(EOL);

            writer.write(" Fuzzy Reps");
            writer.write(getPaddedNumber(info.getFuzzyRepetitionSegmentCountTotal(tmType), 11));
            writer.write(getPaddedNumber(info.getFuzzyRepetitionWordCountTotal(tmType), 13));
            writer.write(getPaddedNumber(getFuzzyRepTotalPercentage(info, tmType), 8));
            writer.write(getPaddedNumber(info.getFuzzyRepetitionTagCountTotal(tmType), 11));
            writer.write(EOL);

            writer.write(" 100%");
            writer.write(getPaddedNumber(info.getExactSegmentCount(tmType), 17));
            writer.write(getPaddedNumber(info.getExactWordCount(tmType), 13));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 2), 8));
            writer.write(getPaddedNumber(info.getExactTagCount(tmType), 11));
            writer.write(EOL);

            List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
            for (int i = 0, max = bands.size(); i < max; i++)
            {
                FuzzyBandDescriptor band = bands.get(i);
                String label = band.getLabel();
                int labelLen = label.length() + 1;
                int bucket = 7 + i;

                writer.write(" ");
                writer.write(label);
                writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket), 22 - labelLen));
                writer.write(getPaddedNumber(info.getWordCount(tmType, bucket), 13));
                writer.write(getPaddedNumber(getPercentage(info, tmType, bucket), 8));
                writer.write(getPaddedNumber(info.getTagCount(tmType, bucket), 11));
                writer.write(EOL);
            }

            writer.write(" Ignored");
            writer.write(getPaddedNumber(info.getIgnoredSegmentCount(tmType), 14));
            writer.write(getPaddedNumber(info.getIgnoredWordCount(tmType), 13));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 6), 8));
            writer.write(getPaddedNumber(info.getIgnoredTagCount(tmType), 11));
            writer.write(EOL);

            writer.write(" Total");
            writer.write(getPaddedNumber(info.getSegmentCount(tmType), 16));
            writer.write(getPaddedNumber(info.getWordCount(tmType), 13));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 0), 8));
            writer.write(getPaddedNumber(getAllTagCountsForTrados(info, tmType), 11));
            writer.write(EOL);
            writer.write(EOL);

            // Far East documents end with Words Total from bucket 0; Western documents end with
            // the Chars/Word ratio and Chars Total, both from bucket 0 of the TM index.
            if (fe)
            {
                writer.write(" Words Total");
                writer.write(getPaddedNumber(info.getWordCount(tmType, 0), 10));
                writer.write(EOL);
            }
            else
            {
                writer.write(" Chars/Word");
                if (info.getWordCount(tmType, 0) == 0)
                {
                    writer.write(getPaddedNumber(0, 11));
                }
                else
                {
                    writer.write(getPaddedNumber(((float) info.getCharCount(tmType, 0)) /
                        info.getWordCount(tmType, 0), 11));
                }
                writer.write(EOL);

                writer.write(" Chars Total");
                writer.write(getPaddedNumber(info.getCharCount(tmType, 0), 10));
                writer.write(EOL);
            }
        }
    }

    /**
     * Trados CSV for a batch: a two-line header chosen by the batch locale type, then one row per
     * document; summary mode writes the header alone, and there is no total row. The batch locale
     * type is also passed to every row, so rows reserve the same Western-only columns as the
     * header.
     */
    private void toTradosCsv(StatisticsImpl stats, Writer writer, int tmType, boolean summaryOnly, String filePrefix)
            throws IOException
    {
        LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        char separator = this.csvSeparator;
        ReportLocaleEnum reportLocaleType = info.getReportLocaleType();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(reportLocaleType);

        // The Far East header leaves out the Chars/Word and Characters columns.
        if (fe)
        {
            toTradosCsvHeaderRowAsian(writer, separator, bands);
        }
        else
        {
            toTradosCsvHeaderRowWestern(writer, separator, bands);
        }

        if (!summaryOnly)
        {
            for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
            {
                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
                toTradosCsvRow(stat, writer, tmType, filePrefix, separator, reportLocaleType);
            }
        }
    }

    /**
     * Single-document Trados CSV: header and row both follow this document's own locale type.
     */
    private void toTradosCsv(DocumentStatistics stat, Writer writer, int tmType, String filePrefix) throws IOException
    {
        LeverageInfoBean info = stat.getLeveragingInfo();
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        char separator = this.csvSeparator;
        ReportLocaleEnum reportLocaleType = info.getReportLocaleType();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(reportLocaleType);

        if (fe)
        {
            toTradosCsvHeaderRowAsian(writer, separator, bands);
        }
        else
        {
            toTradosCsvHeaderRowWestern(writer, separator, bands);
        }

        toTradosCsvRow(stat, writer, tmType, filePrefix, separator, reportLocaleType);
    }

    /**
     * Far East header. The first line starts with two empty cells above File and Tagging Errors.
     * Context through the band labels are each followed by four separators, so each name heads its
     * four columns. The second line names the columns: File, Tagging Errors, then Segments, Words,
     * Tags and Percent for each of the six fixed groups and each band, and finally Segments,
     * Words, Tags for Total. With 3 bands that line has 2 + 9 × 4 + 3 = 41 columns; its Words
     * cells carry a leading space.
     */
    private void toTradosCsvHeaderRowAsian(Writer writer, char separator, List<FuzzyBandDescriptor> bands)
            throws IOException
    {
        final char s = separator;

        writer.write(s + String.valueOf(s));

        writer.write("Context" + s + s + s + s);
        writer.write("Leveraged" + s + s + s + s);
        writer.write("Repetitions" + s + s + s + s);
        writer.write("Fuzzy Repetitions" + s + s + s + s);
        writer.write("100% Matches" + s + s + s + s);

        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            writer.write(quoteCsv(band.getLabel()) + s + s + s + s);
        }
        writer.write("Ignored" + s + s + s);
        writer.write("Total" + s + s + s);
        writer.write(EOL);

        // The group header text is built once and repeated, so every four-column group gets the
        // same column names.
        String secondline = "Segments" + s + " Words" + s + "Tags" + s + "Percent" + s;

        writer.write("File" + s + "Tagging Errors" + s);

        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            writer.write(secondline);
        }

        // TOTAL
        writer.write("Segments" + s + " Words" + s + "Tags");
        writer.write(EOL);
    }

    /**
     * Western header with one more column at each end: Chars/Word after Tagging Errors and
     * Characters after the Total tags. The first line therefore begins with three separators, and
     * 3 bands give 3 + 9 × 4 + 4 = 43 columns.
     */
    private void toTradosCsvHeaderRowWestern(Writer writer, char separator, List<FuzzyBandDescriptor> bands)
            throws IOException
    {
        final char s = separator;

        writer.write(s + String.valueOf(s) + String.valueOf(s));

        writer.write("Context" + s + s + s + s);
        writer.write("Leveraged" + s + s + s + s);
        writer.write("Repetitions" + s + s + s + s);
        writer.write("Fuzzy Repetitions" + s + s + s + s);
        writer.write("100% Matches" + s + s + s + s);

        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            writer.write(quoteCsv(band.getLabel()) + s + s + s + s);
        }
        writer.write("Ignored" + s + s + s);
        writer.write("Total" + s + s + s);
        writer.write(EOL);

        String secondline = "Segments" + s + " Words" + s + "Tags" + s + "Percent" + s;

        writer.write("File" + s + "Tagging Errors" + s + "Chars/Word" + s);

        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            writer.write(secondline);
        }

        // TOTAL
        writer.write("Segments" + s + " Words" + s + "Tags" + s + "Characters");
        writer.write(EOL);
    }

    /**
     * One row per document, with cells in header order. The Chars/Word and Characters columns
     * exist whenever the report-wide type passed in is WESTERN_ONLY or MIXED. When this document
     * alone is FAREAST_ONLY, their values are left empty but the separators are still written, so
     * later cells stay under their headings. Every group writes Segments, Words, Tags, Percent,
     * not the Segments, Words, Percent, Tags order of the text layout.
     */
    private void toTradosCsvRow(DocumentStatistics stat, Writer writer, int tmType, String filePrefix, char separator,
            ReportLocaleEnum reportLocaleType) throws IOException
    {
        LeverageInfoBean info = stat.getLeveragingInfo();
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

        String fname = stat.getDocumentName();
        if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
        {
            fname = fname.substring(filePrefix.length());
        }
        writer.write(quoteCsv(fname));
        writer.write(separator);

        // A failed document puts Error: and its message in the Tagging Errors column and ends its
        // line there, so that line is shorter than the header.
        if (StringUtils.isNotBlank(stat.getErrorMessage()))
        {
            writer.write("Error: ");
            writer.write(stat.getErrorMessage());
            writer.write(EOL);
        }
        else
        {
            // Tagging Errors is a fixed 0 for every successful document.
            writer.write("0");
            writer.write(separator);

            if (ReportLocaleEnum.WESTERN_ONLY.equals(reportLocaleType) ||
                    ReportLocaleEnum.MIXED.equals(reportLocaleType))
            {
                if (!fe)
                {
                    // Chars/Word is getCharCount(0) over getWordCount(0), cut to two decimals.
                    // 4200 over 1000 gives 4.2, and no words leaves the initial 0, printed as 0.0.
                    float value = 0;
                    if (info.getWordCount(0) != 0)
                    {
                        value = ((float) info.getCharCount(0)) /
                                info.getWordCount(0);
                    }
                    writer.write(getFloatToTwoDigits(value));
                }
                writer.write(separator);
            }

            // Groups follow the header order: Context, Leveraged, Repetitions, Fuzzy Repetitions,
            // 100% Matches, the bands, Ignored, then Total.
            writer.write(String.valueOf(info.getGoldenSegmentCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getGoldenWordCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getGoldenTagCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getPercentage(info, tmType, 1)));
            writer.write(separator);

            writer.write(String.valueOf(info.getLeveragableSegmentCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getLeveragableWordCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getLeveragableTagCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getPercentage(info, tmType, 3)));
            writer.write(separator);

            writer.write(String.valueOf(info.getRepetitionSegmentCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getRepetitionWordCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getRepetitionTagCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getPercentage(info, tmType, 4)));
            writer.write(separator);

            writer.write(String.valueOf(info.getFuzzyRepetitionSegmentCountTotal(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getFuzzyRepetitionWordCountTotal(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getFuzzyRepetitionTagCountTotal(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getFuzzyRepTotalPercentage(info, tmType)));
            writer.write(separator);

            writer.write(String.valueOf(info.getExactSegmentCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getExactWordCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getExactTagCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getPercentage(info, tmType, 2)));
            writer.write(separator);

            // Band i reads bucket 7 + i from this document's band list, while the header took its
            // labels from the batch list, so both lists must have the same length.
            for (int i = 0, max = bands.size(); i < max; i++)
            {
                int bucket = 7 + i;

                writer.write(String.valueOf(info.getSegmentCount(tmType, bucket)));
                writer.write(separator);
                writer.write(String.valueOf(info.getWordCount(tmType, bucket)));
                writer.write(separator);
                writer.write(String.valueOf(info.getTagCount(tmType, bucket)));
                writer.write(separator);
                writer.write(String.valueOf(getPercentage(info, tmType, bucket)));
                writer.write(separator);
            }

            writer.write(String.valueOf(info.getIgnoredSegmentCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getIgnoredWordCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getIgnoredTagCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getPercentage(info, tmType, 6)));
            writer.write(separator);

            // Total has no percentage cell, matching its three Far East or four Western header
            // columns.
            writer.write(String.valueOf(info.getSegmentCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getWordCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getTagCount(tmType)));
            writer.write(separator);

            // Characters for the TM index, reserved under the same condition as Chars/Word at the
            // start of the row.
            if (ReportLocaleEnum.WESTERN_ONLY.equals(reportLocaleType) ||
                    ReportLocaleEnum.MIXED.equals(reportLocaleType))
            {
                if (!fe)
                {
                    writer.write(String.valueOf(info.getCharCount(tmType, 0)));
                }
                writer.write(separator);
            }

            writer.write(EOL);
        }
    }

    /**
     * Used in summary mode: writes name and message for a failed document, in the same form as a
     * detailed block, and nothing for a successful one.
     */
    private void toTradosErrorLine(DocumentStatistics stat, Writer writer, String filePrefix) throws IOException
    {
        if (StringUtils.isNotBlank(stat.getErrorMessage()))
        {
            String fname = stat.getDocumentName();
            if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
            {
                fname = fname.substring(filePrefix.length());
            }
            writer.write(fname);
            writer.write(EOL);
            writer.write(EOL);
            writer.write(" Error: ");
            writer.write(stat.getErrorMessage());
            writer.write(EOL);
        }
    }

    /**
     * WFP text report for a batch. It shares the frame of the Trados report: start date, TM list,
     * details or failures, the Analyze Total heading and the end date. Its rows are the WFP ones:
     * Leveraged and Repetitions, an optional Internal Fuzzies block, TM Matches with Context, 100%
     * and the bands, then Deleted, No Match, Ignored, Total, token counts and character lines. The
     * closing status says only whether errors occurred.
     */
    private void toWFP(StatisticsImpl stats, Writer writer, int tmType, boolean summaryOnly, String filePrefix)
            throws IOException
    {
        int errorCount = getErrorFileCount(stats);

        writer.write("Start Analysis: ");
        // The start and end dates must be non-null, because toString is called on them directly.
        writer.write(stats.getStartDate().toString());
        writer.write(EOL);
        writer.write(EOL);

        String[] tmurl = stats.getBatchStatistics().getLeveragingInfo().getTmUrl();
        writer.write("Translation Memory: ");
        writer.write(TmUrlDisplayHelper.tmArrayToDisplayString(tmurl));
        writer.write(EOL);

        String[] secondaryTms = stats.getBatchStatistics().getLeveragingInfo().getSecondaryTmUrls();
        if ((secondaryTms != null) && (secondaryTms.length > 0))
        {
            if (secondaryTms.length == 1)
            {
                writer.write("Secondary Translation Memory: ");
                writer.write(TmUrlDisplayHelper.tmToDisplayString(secondaryTms[0]));
                writer.write(EOL);
            }
            else
            {
                writer.write("Secondary Translation Memories: ");
                writer.write(EOL);
                for (int i = 0, max = secondaryTms.length; i < max; i++)
                {
                    writer.write("  ");
                    writer.write(TmUrlDisplayHelper.tmToDisplayString(secondaryTms[i]));
                    writer.write(EOL);
                }
            }
        }

        writer.write(EOL);

        // Detailed mode works as in the Trados report; summary mode lists failures through
        // toWFPErrorLine.
        if (!summaryOnly)
        {
            for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
            {
                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
                toWFP(stat, writer, tmType, filePrefix);

                writer.write(EOL);
                writer.write(EOL);
                writer.write(EOL);
            }
        }
        else
        {
            for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
            {
                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
                toWFPErrorLine(stat, writer, filePrefix);
            }
        }

        writer.write("Analyze Total (");
        writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
        writer.write(" file");
        writer.write((stats.getDocumentsStatistics().size() == 1) ? "" : "s");
        // With 4 documents of which 2 failed, the heading reads Analyze Total (4 files, 2 files
        // with errors):.
        if (errorCount > 0)
        {
            writer.write(", ");
            writer.write(String.valueOf(errorCount));
            if (errorCount == 1)
            {
                writer.write(" file with errors");
            }
            else
            {
                writer.write(" files with errors");
            }
        }
        writer.write("):");
        writer.write(EOL);
        writer.write(EOL);

        LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

        // Widths put the right edge of segments at column 26, words at 37, percent at 45 and tags
        // at 53, under this heading. Top-level rows take 26 minus their label length as the first
        // width, such as Leveraged with 10 + 16 and Total with 6 + 20. Indented rows use a label
        // right-aligned to 17 characters followed by width 9.
        writer.write(" Match Types      Segments      Words Percent    Tags");
        writer.write(EOL);

        writer.write(" Leveraged");
        writer.write(getPaddedNumber(info.getLeveragableSegmentCount(tmType), 16));
        writer.write(getPaddedNumber(info.getLeveragableWordCount(tmType), 11));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 3), 8));
        writer.write(getPaddedNumber(info.getLeveragableTagCount(tmType), 8));
        writer.write(EOL);

        writer.write(" Repetitions");
        writer.write(getPaddedNumber(info.getRepetitionSegmentCount(tmType), 14));
        writer.write(getPaddedNumber(info.getRepetitionWordCount(tmType), 11));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 4), 8));
        writer.write(getPaddedNumber(info.getRepetitionTagCount(tmType), 8));
        writer.write(EOL);
        writer.write(EOL);

        // fuzzy
        if (info.hasFuzzyRepetitions())
        {
            // Internal Fuzzies rows appear only when the statistics have fuzzy repetitions and
            // those are not merged into the bands. Fuzzy repetition getters take the band position
            // i directly, while the TM match getters below use bucket 7 + i for the same band.
            if (!writeFuzzyRepsAsFuzzyMatches)
            {
                writer.write(" Internal Fuzzies");
                writer.write(EOL);
                List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
                for (int i = 0, max = bands.size(); i < max; i++)
                {
                    FuzzyBandDescriptor band = bands.get(i);
                    String label = band.getLabel();

                    writer.write(StringUtils.leftPad(label, 17));
                    writer.write(getPaddedNumber(info.getFuzzyRepetitionSegmentCount(tmType, i), 9));
                    writer.write(getPaddedNumber(info.getFuzzyRepetitionWordCount(tmType, i), 11));
                    writer.write(getPaddedNumber(getFuzzyRepPercentage(info, tmType, i), 8));
                    writer.write(getPaddedNumber(info.getFuzzyRepetitionTagCount(tmType, i), 8));
                    writer.write(EOL);
                }
            }
        }

        // Rows under TM Matches are indented by right-aligning their labels in 17 characters.
        writer.write(" TM Matches");
        writer.write(EOL);

        writer.write(StringUtils.leftPad(" Context", 17));
        writer.write(getPaddedNumber(info.getGoldenSegmentCount(tmType), 9));
        writer.write(getPaddedNumber(info.getGoldenWordCount(tmType), 11));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 1), 8));
        writer.write(getPaddedNumber(info.getGoldenTagCount(tmType), 8));
        writer.write(EOL);

        writer.write(StringUtils.leftPad(" 100%", 17));
        writer.write(getPaddedNumber(info.getExactSegmentCount(tmType), 9));
        writer.write(getPaddedNumber(info.getExactWordCount(tmType), 11));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 2), 8));
        writer.write(getPaddedNumber(info.getExactTagCount(tmType), 8));
        writer.write(EOL);

        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            String label = band.getLabel();
            int bucket = 7 + i;

            writer.write(StringUtils.leftPad(label, 17));
            // Merged mode adds the band's fuzzy repetitions to its TM matches in every column, so
            // 5 matched and 3 repeated segments print 8, and the share comes from
            // getFuzzyMatchPlusFuzzyRepPercentage. Statistics without fuzzy repetitions print the
            // plain bucket counts even in merged mode.
            if (info.hasFuzzyRepetitions() && writeFuzzyRepsAsFuzzyMatches)
            {
                writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket) +
                    info.getFuzzyRepetitionSegmentCount(tmType, i), 9));
                writer.write(getPaddedNumber(info.getWordCount(tmType, bucket) +
                    info.getFuzzyRepetitionWordCount(tmType, i), 11));
                writer.write(getPaddedNumber(getFuzzyMatchPlusFuzzyRepPercentage(info, tmType, bucket, i), 8));
                writer.write(getPaddedNumber(info.getTagCount(tmType, bucket) +
                    info.getFuzzyRepetitionTagCount(tmType, i), 8));
            }
            else
            {
                writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket), 9));
                writer.write(getPaddedNumber(info.getWordCount(tmType, bucket), 11));
                writer.write(getPaddedNumber(getPercentage(info, tmType, bucket), 8));
                writer.write(getPaddedNumber(info.getTagCount(tmType, bucket), 8));
            }

            writer.write(EOL);
        }

        // Deleted prints getFullyDeleted, which takes no TM index, in the segment column and fixed
        // zeros in the other three.
        writer.write(" Deleted");
        writer.write(getPaddedNumber(info.getFullyDeleted(), 18));
        writer.write(getPaddedNumber(0, 11));
        writer.write(getPaddedNumber(0, 8));
        writer.write(getPaddedNumber(0, 8));
        writer.write(EOL);

        writer.write(" No Match");
        // With fuzzy repetitions, their totals are taken out of each No Match value and getCount
        // stops the result at zero: 10 no-match segments and 4 fuzzy repetitions print 6, and
        // shares of 30 and 12 print 18.
        if (info.hasFuzzyRepetitions())
        {
            writer.write(getPaddedNumber(getCount(info.getNoMatchSegmentCount(tmType)
                - info.getFuzzyRepetitionSegmentCountTotal(tmType)), 17));
            writer.write(getPaddedNumber(getCount(info.getNoMatchWordCount(tmType)
                - info.getFuzzyRepetitionWordCountTotal(tmType)), 11));
            writer.write(getPaddedNumber(getCount(getPercentage(info, tmType, 5) -
                getFuzzyRepTotalPercentage(info, tmType)), 8));
            writer.write(getPaddedNumber(getCount(info.getNoMatchTagCount(tmType)
                - info.getFuzzyRepetitionTagCountTotal(tmType)), 8));
        }
        else
        {
            writer.write(getPaddedNumber(info.getNoMatchSegmentCount(tmType), 17));
            writer.write(getPaddedNumber(info.getNoMatchWordCount(tmType), 11));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 5), 8));
            writer.write(getPaddedNumber(info.getNoMatchTagCount(tmType), 8));
        }
        writer.write(EOL);

        writer.write(" Ignored");
        writer.write(getPaddedNumber(info.getIgnoredSegmentCount(tmType), 18));
        writer.write(getPaddedNumber(info.getIgnoredWordCount(tmType), 11));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 6), 8));
        writer.write(getPaddedNumber(info.getIgnoredTagCount(tmType), 8));
        writer.write(EOL);

        writer.write(" Total");
        writer.write(getPaddedNumber(info.getSegmentCount(tmType), 20));
        writer.write(getPaddedNumber(info.getWordCount(tmType), 11));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 0), 8));
        writer.write(getPaddedNumber(info.getTagCount(tmType), 8));
        writer.write(EOL);
        writer.write(EOL);

        // Token counts are appended after fixed spacing, without padding.
        writer.write(" Token");
        writer.write(EOL);
        writer.write("           Countable      " + info.getCountableTokens());
        writer.write(EOL);
        writer.write("           Uncountable    " + info.getUncountableTokens());
        writer.write(EOL);
        writer.write(EOL);

        // Far East reports end with the word total; the others end with Chars/Word and Chars Total
        // for the TM index, where zero words gives 0.
        if (fe)
        {
            writer.write(" Words Total");
            writer.write(getPaddedNumber(info.getWordCount(0), 14));
            writer.write(EOL);
        }
        else
        {
            writer.write(" Chars/Word");
            if (info.getWordCount(tmType) == 0)
            {
                writer.write(getPaddedNumber(0, 15));
            }
            else
            {
                writer.write(getPaddedNumber(((float) info.getCharCount(tmType)) /
                    info.getWordCount(tmType), 15));
            }
            writer.write(EOL);

            writer.write(" Chars Total");
            writer.write(getPaddedNumber(info.getCharCount(tmType), 14));
            writer.write(EOL);
        }

        writer.write(EOL);
        writer.write(EOL);
        writer.write(EOL);

        // Unlike the Trados report, the failure count is not repeated here.
        if (errorCount > 0)
        {
            writer.write("Analysis finished with errors!");
        }
        else
        {
            writer.write("Analysis finished successfully without errors!");
        }

        writer.write(EOL);
        writer.write(EOL);
        writer.write(stats.getEndDate().toString());
        writer.write(EOL);
        writer.write("================================================================================");
        writer.write(EOL);
    }

    /**
     * One document's WFP block: name, blank line, then the error or the same rows as the batch
     * table, taken from this document's own info. The two tables match column for column, so a
     * width change must be made in both methods.
     */
    private void toWFP(DocumentStatistics stat, Writer writer, int tmType, String filePrefix) throws IOException
    {
        String fname = stat.getDocumentName();
        if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
        {
            fname = fname.substring(filePrefix.length());
        }
        writer.write(fname);
        writer.write(EOL);
        writer.write(EOL);

        if (StringUtils.isNotBlank(stat.getErrorMessage()))
        {
            writer.write(" Error: ");
            writer.write(stat.getErrorMessage());
            writer.write(EOL);
        }
        else
        {
            LeverageInfoBean info = stat.getLeveragingInfo();
            boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

            if (fe)
            {
                writer.write(" Match Types      Segments      Words Percent    Tags");
                writer.write(EOL);
            }
            else
            {
                writer.write(" Match Types      Segments      Words Percent    Tags");
                writer.write(EOL);
            }

            writer.write(" Leveraged");
            writer.write(getPaddedNumber(info.getLeveragableSegmentCount(tmType), 16));
            writer.write(getPaddedNumber(info.getLeveragableWordCount(tmType), 11));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 3), 8));
            writer.write(getPaddedNumber(info.getLeveragableTagCount(tmType), 8));
            writer.write(EOL);

            writer.write(" Repetitions");
            writer.write(getPaddedNumber(info.getRepetitionSegmentCount(tmType), 14));
            writer.write(getPaddedNumber(info.getRepetitionWordCount(tmType), 11));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 4), 8));
            writer.write(getPaddedNumber(info.getRepetitionTagCount(tmType), 8));
            writer.write(EOL);
            writer.write(EOL);

            // fuzzy
            if (info.hasFuzzyRepetitions())
            {
                if (!writeFuzzyRepsAsFuzzyMatches)
                {
                    writer.write(" Internal Fuzzies");
                    writer.write(EOL);
                    List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
                    for (int i = 0, max = bands.size(); i < max; i++)
                    {
                        FuzzyBandDescriptor band = bands.get(i);
                        String label = band.getLabel();

                        writer.write(StringUtils.leftPad(label, 17));
                        writer.write(getPaddedNumber(info.getFuzzyRepetitionSegmentCount(tmType, i), 9));
                        writer.write(getPaddedNumber(info.getFuzzyRepetitionWordCount(tmType, i), 11));
                        writer.write(getPaddedNumber(getFuzzyRepPercentage(info, tmType, i), 8));
                        writer.write(getPaddedNumber(info.getFuzzyRepetitionTagCount(tmType, i), 8));
                        writer.write(EOL);
                    }
                }
            }

            writer.write(" TM Matches");
            writer.write(EOL);

            writer.write(StringUtils.leftPad(" Context", 17));
            writer.write(getPaddedNumber(info.getGoldenSegmentCount(tmType), 9));
            writer.write(getPaddedNumber(info.getGoldenWordCount(tmType), 11));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 1), 8));
            writer.write(getPaddedNumber(info.getGoldenTagCount(tmType), 8));
            writer.write(EOL);

            writer.write(StringUtils.leftPad(" 100%", 17));
            writer.write(getPaddedNumber(info.getExactSegmentCount(tmType), 9));
            writer.write(getPaddedNumber(info.getExactWordCount(tmType), 11));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 2), 8));
            writer.write(getPaddedNumber(info.getExactTagCount(tmType), 8));
            writer.write(EOL);

            List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
            for (int i = 0, max = bands.size(); i < max; i++)
            {
                FuzzyBandDescriptor band = bands.get(i);
                String label = band.getLabel();
                int bucket = 7 + i;

                writer.write(StringUtils.leftPad(label, 17));
                if (info.hasFuzzyRepetitions() && writeFuzzyRepsAsFuzzyMatches)
                {
                    writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket) +
                        info.getFuzzyRepetitionSegmentCount(tmType, i), 9));
                    writer.write(getPaddedNumber(info.getWordCount(tmType, bucket) +
                        info.getFuzzyRepetitionWordCount(tmType, i), 11));
                    writer.write(getPaddedNumber(getFuzzyMatchPlusFuzzyRepPercentage(info, tmType, bucket, i), 8));
                    writer.write(getPaddedNumber(info.getTagCount(tmType, bucket) +
                        info.getFuzzyRepetitionTagCount(tmType, i), 8));
                }
                else
                {
                    writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket), 9));
                    writer.write(getPaddedNumber(info.getWordCount(tmType, bucket), 11));
                    writer.write(getPaddedNumber(getPercentage(info, tmType, bucket), 8));
                    writer.write(getPaddedNumber(info.getTagCount(tmType, bucket), 8));
                }

                writer.write(EOL);
            }

            writer.write(" Deleted");
            writer.write(getPaddedNumber(info.getFullyDeleted(), 18));
            writer.write(getPaddedNumber(0, 11));
            writer.write(getPaddedNumber(0, 8));
            writer.write(getPaddedNumber(0, 8));
            writer.write(EOL);

            writer.write(" No Match");
            if (info.hasFuzzyRepetitions())
            {
                writer.write(getPaddedNumber(getCount(info.getNoMatchSegmentCount(tmType)
                    - info.getFuzzyRepetitionSegmentCountTotal(tmType)), 17));
                writer.write(getPaddedNumber(getCount(info.getNoMatchWordCount(tmType)
                    - info.getFuzzyRepetitionWordCountTotal(tmType)), 11));
                writer.write(getPaddedNumber(getCount(getPercentage(info, tmType, 5) -
                    getFuzzyRepTotalPercentage(info, tmType)), 8));
                writer.write(getPaddedNumber(getCount(info.getNoMatchTagCount(tmType)
                    - info.getFuzzyRepetitionTagCountTotal(tmType)), 8));
            }
            else
            {
                writer.write(getPaddedNumber(info.getNoMatchSegmentCount(tmType), 17));
                writer.write(getPaddedNumber(info.getNoMatchWordCount(tmType), 11));
                writer.write(getPaddedNumber(getPercentage(info, tmType, 5), 8));
                writer.write(getPaddedNumber(info.getNoMatchTagCount(tmType), 8));
            }
            writer.write(EOL);

            writer.write(" Ignored");
            writer.write(getPaddedNumber(info.getIgnoredSegmentCount(tmType), 18));
            writer.write(getPaddedNumber(info.getIgnoredWordCount(tmType), 11));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 6), 8));
            writer.write(getPaddedNumber(info.getIgnoredTagCount(tmType), 8));
            writer.write(EOL);

            writer.write(" Total");
            writer.write(getPaddedNumber(info.getSegmentCount(tmType), 20));
            writer.write(getPaddedNumber(info.getWordCount(tmType), 11));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 0), 8));
            writer.write(getPaddedNumber(info.getTagCount(tmType), 8));
            writer.write(EOL);
            writer.write(EOL);

            writer.write(" Token");
            writer.write(EOL);
            writer.write("           Countable      " + info.getCountableTokens());
            writer.write(EOL);
            writer.write("           Uncountable    " + info.getUncountableTokens());
            writer.write(EOL);
            writer.write(EOL);

            if (fe)
            {
                writer.write(" Words Total");
                writer.write(getPaddedNumber(info.getWordCount(tmType), 14));
                writer.write(EOL);
            }
            else
            {
                writer.write(" Chars/Word");
                if (info.getWordCount(tmType) == 0)
                {
                    writer.write(getPaddedNumber(0, 15));
                }
                else
                {
                    writer.write(getPaddedNumber(((float) info.getCharCount(tmType)) /
                        info.getWordCount(tmType), 15));
                }
                writer.write(EOL);

                writer.write(" Chars Total");
                writer.write(getPaddedNumber(info.getCharCount(tmType), 14));
                writer.write(EOL);
            }
        }
    }

    /**
     * Clamps a difference at zero. Only the No Match values use it, after the fuzzy repetition
     * totals are subtracted: 3 - 5 prints 0 rather than -2.
     */
    private int getCount(int count)
    {
        return Math.max(0, count);
    }

    /**
     * WFP CSV for a batch: the optional TM server block, then a header chosen by the batch locale
     * type, then either one all files summary row or one row per document. There is no total row
     * in detailed mode.
     */
    private void toWFPCsv(StatisticsImpl stats, Writer writer, int tmType, boolean summaryOnly, String filePrefix)
            throws IOException
    {
        char separator = this.csvSeparator;
        LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();

        // The server block needs both the option and a non-empty server list; CollectionUtils
        // treats a null list as empty.
        if (writeServerInfosToCsvReport && CollectionUtils.isNotEmpty(info.getTmServerInfos()))
        {
            writer.write(TM_URL_HEADER);
            writer.write(separator);
            writer.write(SERVER_SOURCE_LOCALE_HEADER);
            writer.write(separator);
            writer.write(SERVER_TARGET_LOCALE_HEADER);
            writer.write(separator);
            writer.write(SOURCE_LOCALE_ACCEPTANCE_LEVEL_HEADER);
            writer.write(separator);
            writer.write(TARGET_LOCALE_ACCEPTANCE_LEVEL_HEADER);
            writer.write(separator);
            writer.write(EOL);

            for (TmServerInfo serverInfo : info.getTmServerInfos())
            {
                // Only servers whose TM type is exactly Primary get a line, whatever TM index the
                // report was asked for; null, empty and other types are skipped. The URL is
                // quoted, the locales use toString and the acceptance levels their enum names.
                // Each line ends with a trailing separator, like the header.
                if (StringUtils.isNotEmpty(serverInfo.getTmType()) && serverInfo.getTmType().equals("Primary"))
                {
                    writer.write(quoteCsv(serverInfo.getUrl()));
                    writer.write(separator);
                    writer.write(serverInfo.getSourceLocale().toString());
                    writer.write(separator);
                    writer.write(serverInfo.getTargetLocale().toString());
                    writer.write(separator);
                    writer.write(serverInfo.getSrcLal().name());
                    writer.write(separator);
                    writer.write(serverInfo.getTgtLal().name());
                    writer.write(separator);
                    writer.write(EOL);
                }
            }
            // A blank line divides the server block from the statistics header.
            writer.write(EOL);
        }

        // hasFuzzyRepetitions is read once, so the header and the stored flag share the same
        // value.
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        boolean hasFuzzyReps = info.hasFuzzyRepetitions();
        // Stored before any row is written, because toWFPCsvRow reads it to keep its fuzzy columns
        // in step with this header. The field belongs to the instance, so one report's header and
        // rows must not be interleaved with another WFP CSV call on the same instance.
        csvHeaderHasFuzzyReps = hasFuzzyReps;
        ReportLocaleEnum reportLocaleType = info.getReportLocaleType();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(reportLocaleType);

        if (fe)
        {
            toWFPCsvHeaderRowAsian(writer, separator, bands, hasFuzzyReps);
        }
        else
        {
            toWFPCsvHeaderRowWestern(writer, separator, bands, hasFuzzyReps);
        }

        // Summary mode writes a single row from the batch info and skips the per-document rows.
        if (summaryOnly)
        {
            toWFPCsvSummaryRow(stats, writer, tmType, filePrefix, separator, reportLocaleType);
        }
        else
        {
            for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
            {
                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
                toWFPCsvRow(stat, writer, tmType, filePrefix, separator, reportLocaleType);
            }
        }
    }

    /**
     * Single-document WFP CSV: header flag, header and row all come from this document's info, so
     * they always agree.
     */
    private void toWFPCsv(DocumentStatistics stat, Writer writer, int tmType, String filePrefix) throws IOException
    {
        char separator = this.csvSeparator;
        LeverageInfoBean info = stat.getLeveragingInfo();
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        boolean hasFuzzyReps = info.hasFuzzyRepetitions();
        csvHeaderHasFuzzyReps = hasFuzzyReps;
        ReportLocaleEnum reportLocaleType = info.getReportLocaleType();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(reportLocaleType);

        if (fe)
        {
            toWFPCsvHeaderRowAsian(writer, separator, bands, hasFuzzyReps);
        }
        else
        {
            toWFPCsvHeaderRowWestern(writer, separator, bands, hasFuzzyReps);
        }

        toWFPCsvRow(stat, writer, tmType, filePrefix, separator, reportLocaleType);
    }

    /**
     * Far East WFP header. The first line has one empty cell over File, then each group name
     * followed by four separators, and Total followed by three. Internal Fuzzies and its band
     * groups are present only with fuzzy repetitions, and the band groups only when not merged.
     * With 3 bands, fuzzy repetitions and no merging, the second line holds File, 13 groups of
     * four and Segments, Words, Tags: 1 + 52 + 3 = 56 columns. Merging drops this to 44, and no
     * fuzzy repetitions to 40.
     */
    private void toWFPCsvHeaderRowAsian(Writer writer, char separator, List<FuzzyBandDescriptor> bands,
            boolean hasFuzzyReps) throws IOException
    {
        final char s = separator;

        writer.write(String.valueOf(s));

        writer.write("Context" + s + s + s + s);
        writer.write("Leveraged" + s + s + s + s);
        writer.write("Repetitions" + s + s + s + s);

        if (hasFuzzyReps)
        {
            writer.write("Internal Fuzzies" + s + s + s + s);

            if (!writeFuzzyRepsAsFuzzyMatches)
            {
                for (int i = 0, max = bands.size(); i < max; i++)
                {
                    FuzzyBandDescriptor band = bands.get(i);
                    writer.write(quoteCsv(band.getLabel()) + s + s + s + s);
                }
            }
        }

        writer.write("100% Matches" + s + s + s + s);

        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            writer.write(quoteCsv(band.getLabel()) + s + s + s + s);
        }
        writer.write("No Match" + s + s + s + s);
        writer.write("Ignored" + s + s + s + s);
        writer.write("Total" + s + s + s);
        writer.write(EOL);

        // Every group shares these four column names; here Words has no leading space, unlike the
        // Trados CSV header.
        String secondline = "Segments" + s + "Words" + s + "Tags" + s + "Percent" + s;

        writer.write("File" + s);

        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        if (hasFuzzyReps)
        {
            writer.write(secondline);

            if (!writeFuzzyRepsAsFuzzyMatches)
            {
                for (int i = 0, max = bands.size(); i < max; i++)
                {
                    writer.write(secondline);
                }
            }
        }
        writer.write(secondline);
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            writer.write(secondline);
        }
        writer.write(secondline);
        writer.write(secondline);

        // TOTAL
        writer.write("Segments" + s + "Words" + s + "Tags");
        writer.write(EOL);
    }

    /**
     * Western WFP header with Chars/Word after File and Characters after the Total tags; the same
     * 3-band fuzzy case gives 2 + 52 + 4 = 58 columns.
     */
    private void toWFPCsvHeaderRowWestern(Writer writer, char separator, List<FuzzyBandDescriptor> bands,
            boolean hasFuzzyReps) throws IOException
    {
        final char s = separator;

        writer.write(String.valueOf(s) + String.valueOf(s));

        writer.write("Context" + s + s + s + s);
        writer.write("Leveraged" + s + s + s + s);
        writer.write("Repetitions" + s + s + s + s);

        if (hasFuzzyReps)
        {
            writer.write("Internal Fuzzies" + s + s + s + s);

            if (!writeFuzzyRepsAsFuzzyMatches)
            {
                for (int i = 0, max = bands.size(); i < max; i++)
                {
                    FuzzyBandDescriptor band = bands.get(i);
                    writer.write(quoteCsv(band.getLabel()) + s + s + s + s);
                }
            }
        }

        writer.write("100% Matches" + s + s + s + s);
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            writer.write(quoteCsv(band.getLabel()) + s + s + s + s);
        }
        writer.write("No Match" + s + s + s + s);
        writer.write("Ignored" + s + s + s + s);
        writer.write("Total" + s + s + s);
        writer.write(EOL);

        String secondline = "Segments" + s + "Words" + s + "Tags" + s + "Percent" + s;

        writer.write("File" + s + "Chars/Word" + s);

        writer.write(secondline);
        writer.write(secondline);
        writer.write(secondline);
        if (hasFuzzyReps)
        {
            writer.write(secondline);

            if (!writeFuzzyRepsAsFuzzyMatches)
            {
                for (int i = 0, max = bands.size(); i < max; i++)
                {
                    writer.write(secondline);
                }
            }
        }

        writer.write(secondline);
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            writer.write(secondline);
        }
        writer.write(secondline);
        writer.write(secondline);

        // TOTAL
        writer.write("Segments" + s + "Words" + s + "Tags" + s + "Characters");
        writer.write(EOL);
    }

    /**
     * One document row in header order, with four cells per group in the order Segments, Words,
     * Tags, Percent. Chars/Word and Characters are reserved when the report-wide type is
     * WESTERN_ONLY or MIXED and left empty for a FAREAST_ONLY document, as in the Trados CSV rows,
     * but here their values use the TM index instead of 0.
     */
    private void toWFPCsvRow(DocumentStatistics stat, Writer writer, int tmType, String filePrefix, char separator,
            ReportLocaleEnum reportLocaleType) throws IOException
    {
        LeverageInfoBean info = stat.getLeveragingInfo();
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

        String fname = stat.getDocumentName();
        if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
        {
            fname = fname.substring(filePrefix.length());
        }
        writer.write(quoteCsv(fname));
        writer.write(separator);

        if (ReportLocaleEnum.WESTERN_ONLY.equals(reportLocaleType) ||
                ReportLocaleEnum.MIXED.equals(reportLocaleType))
        {
            if (!fe)
            {
                float value = 0;
                if (info.getWordCount(tmType) != 0)
                {
                    value = ((float) info.getCharCount(tmType)) /
                        info.getWordCount(tmType);
                }
                writer.write(getFloatToTwoDigits(value));
            }
            writer.write(separator);
        }

        // Groups follow the header: Context, Leveraged, Repetitions, the optional fuzzy groups,
        // 100% Matches, the bands, No Match, Ignored, then Total.
        writer.write(String.valueOf(info.getGoldenSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getGoldenWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getGoldenTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 1)));
        writer.write(separator);

        writer.write(String.valueOf(info.getLeveragableSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getLeveragableWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getLeveragableTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 3)));
        writer.write(separator);

        writer.write(String.valueOf(info.getRepetitionSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getRepetitionWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getRepetitionTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 4)));
        writer.write(separator);

        // The fuzzy total group is written whenever this document or the header has fuzzy
        // repetitions; its per-band groups appear only when they are not merged. This mirrors the
        // conditions the header uses.
        if (info.hasFuzzyRepetitions() || csvHeaderHasFuzzyReps)
        {
            writer.write(String.valueOf(info.getFuzzyRepetitionSegmentCountTotal(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getFuzzyRepetitionWordCountTotal(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getFuzzyRepetitionTagCountTotal(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getFuzzyRepTotalPercentage(info, tmType)));
            writer.write(separator);
            if (!writeFuzzyRepsAsFuzzyMatches)
            {
                for (int i = 0, max = bands.size(); i < max; i++)
                {
                    writer.write(String.valueOf(info.getFuzzyRepetitionSegmentCount(tmType, i)));
                    writer.write(separator);
                    writer.write(String.valueOf(info.getFuzzyRepetitionWordCount(tmType, i)));
                    writer.write(separator);
                    writer.write(String.valueOf(info.getFuzzyRepetitionTagCount(tmType, i)));
                    writer.write(separator);
                    writer.write(String.valueOf(getFuzzyRepPercentage(info, tmType, i)));
                    writer.write(separator);
                }
            }
        }

        writer.write(String.valueOf(info.getExactSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getExactWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getExactTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 2)));
        writer.write(separator);

        for (int i = 0, max = bands.size(); i < max; i++)
        {
            int bucket = 7 + i;
            // Merging follows this document's own flag, unlike the fuzzy group above; each band
            // writes four cells either way, so the column count does not depend on it.
            if (info.hasFuzzyRepetitions() && writeFuzzyRepsAsFuzzyMatches)
            {
                writer.write(String.valueOf(info.getSegmentCount(tmType, bucket)
                    + info.getFuzzyRepetitionSegmentCount(tmType, i)));
                writer.write(separator);
                writer.write(String.valueOf(info.getWordCount(tmType, bucket)
                    + info.getFuzzyRepetitionWordCount(tmType, i)));
                writer.write(separator);
                writer.write(String.valueOf(info.getTagCount(tmType, bucket)
                    + info.getFuzzyRepetitionTagCount(tmType, i)));
                writer.write(separator);
                writer.write(String.valueOf(getFuzzyMatchPlusFuzzyRepPercentage(info, tmType, bucket, i)));
                writer.write(separator);
            }
            else
            {
                writer.write(String.valueOf(info.getSegmentCount(tmType, bucket)));
                writer.write(separator);
                writer.write(String.valueOf(info.getWordCount(tmType, bucket)));
                writer.write(separator);
                writer.write(String.valueOf(info.getTagCount(tmType, bucket)));
                writer.write(separator);
                writer.write(String.valueOf(getPercentage(info, tmType, bucket)));
                writer.write(separator);
            }
        }

        // No Match cells in CSV order. When this document has fuzzy repetitions, their totals are
        // taken out and the results clamped at zero, as in the text layout.
        if (info.hasFuzzyRepetitions())
        {
            writer.write(String.valueOf(getCount(info.getNoMatchSegmentCount(tmType)
                - info.getFuzzyRepetitionSegmentCountTotal(tmType))));
            writer.write(separator);
            writer.write(String.valueOf(getCount(info.getNoMatchWordCount(tmType)
                - info.getFuzzyRepetitionWordCountTotal(tmType))));
            writer.write(separator);
            writer.write(String.valueOf(getCount(info.getNoMatchTagCount(tmType)
                - info.getFuzzyRepetitionTagCountTotal(tmType))));
            writer.write(separator);
            writer.write(String.valueOf(getCount(getPercentage(info, tmType, 5) -
                getFuzzyRepTotalPercentage(info, tmType))));
            writer.write(separator);
        }
        else
        {
            writer.write(String.valueOf(info.getNoMatchSegmentCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getNoMatchWordCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getNoMatchTagCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getPercentage(info, tmType, 5)));
            writer.write(separator);
        }

        writer.write(String.valueOf(info.getIgnoredSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getIgnoredWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getIgnoredTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 6)));
        writer.write(separator);

        // Total writes segments, words and tags without a percentage, as its header has three
        // columns, or four for Western reports.
        writer.write(String.valueOf(info.getSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getTagCount(tmType)));
        writer.write(separator);

        if (ReportLocaleEnum.WESTERN_ONLY.equals(reportLocaleType) ||
                ReportLocaleEnum.MIXED.equals(reportLocaleType))
        {
            if (!fe)
            {
                writer.write(String.valueOf(info.getCharCount(tmType)));
            }
            writer.write(separator);
        }

        writer.write(EOL);
    }

    /**
     * The summary row is labelled all files and filled from the batch info that also built the
     * header. Its hasFuzzyRepetitions result therefore equals csvHeaderHasFuzzyReps, and the fuzzy
     * group needs no second check.
     */
    private void toWFPCsvSummaryRow(StatisticsImpl stats, Writer writer, int tmType, String filePrefix, char separator,
            ReportLocaleEnum reportLocaleType) throws IOException
    {
        LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

        // The label is quoted like a file name so it sits in the File column.
        String fname = "all files";
        writer.write(quoteCsv(fname));
        writer.write(separator);

        if (ReportLocaleEnum.WESTERN_ONLY.equals(reportLocaleType) ||
                ReportLocaleEnum.MIXED.equals(reportLocaleType))
        {
            if (!fe)
            {
                float value = 0;
                if (info.getWordCount(tmType) != 0)
                {
                    value = ((float) info.getCharCount(tmType)) /
                        info.getWordCount(tmType);
                }
                writer.write(getFloatToTwoDigits(value));
            }
            writer.write(separator);
        }

        writer.write(String.valueOf(info.getGoldenSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getGoldenWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getGoldenTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 1)));
        writer.write(separator);

        writer.write(String.valueOf(info.getLeveragableSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getLeveragableWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getLeveragableTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 3)));
        writer.write(separator);

        writer.write(String.valueOf(info.getRepetitionSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getRepetitionWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getRepetitionTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 4)));
        writer.write(separator);

        if (info.hasFuzzyRepetitions())
        {
            writer.write(String.valueOf(info.getFuzzyRepetitionSegmentCountTotal(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getFuzzyRepetitionWordCountTotal(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getFuzzyRepetitionTagCountTotal(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getFuzzyRepTotalPercentage(info, tmType)));
            writer.write(separator);
            if (!writeFuzzyRepsAsFuzzyMatches)
            {
                for (int i = 0, max = bands.size(); i < max; i++)
                {
                    writer.write(String.valueOf(info.getFuzzyRepetitionSegmentCount(tmType, i)));
                    writer.write(separator);
                    writer.write(String.valueOf(info.getFuzzyRepetitionWordCount(tmType, i)));
                    writer.write(separator);
                    writer.write(String.valueOf(info.getFuzzyRepetitionTagCount(tmType, i)));
                    writer.write(separator);
                    writer.write(String.valueOf(getFuzzyRepPercentage(info, tmType, i)));
                    writer.write(separator);
                }
            }
        }

        writer.write(String.valueOf(info.getExactSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getExactWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getExactTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 2)));
        writer.write(separator);

        for (int i = 0, max = bands.size(); i < max; i++)
        {
            int bucket = 7 + i;
            if (info.hasFuzzyRepetitions() && writeFuzzyRepsAsFuzzyMatches)
            {
                writer.write(String.valueOf(info.getSegmentCount(tmType, bucket)
                    + info.getFuzzyRepetitionSegmentCount(tmType, i)));
                writer.write(separator);
                writer.write(String.valueOf(info.getWordCount(tmType, bucket)
                    + info.getFuzzyRepetitionWordCount(tmType, i)));
                writer.write(separator);
                writer.write(String.valueOf(info.getTagCount(tmType, bucket)
                    + info.getFuzzyRepetitionTagCount(tmType, i)));
                writer.write(separator);
                writer.write(String.valueOf(getFuzzyMatchPlusFuzzyRepPercentage(info, tmType, bucket, i)));
                writer.write(separator);
            }
            else
            {
                writer.write(String.valueOf(info.getSegmentCount(tmType, bucket)));
                writer.write(separator);
                writer.write(String.valueOf(info.getWordCount(tmType, bucket)));
                writer.write(separator);
                writer.write(String.valueOf(info.getTagCount(tmType, bucket)));
                writer.write(separator);
                writer.write(String.valueOf(getPercentage(info, tmType, bucket)));
                writer.write(separator);
            }
        }

        if (info.hasFuzzyRepetitions())
        {
            writer.write(String.valueOf(getCount(info.getNoMatchSegmentCount(tmType)
                - info.getFuzzyRepetitionSegmentCountTotal(tmType))));
            writer.write(separator);
            writer.write(String.valueOf(getCount(info.getNoMatchWordCount(tmType)
                - info.getFuzzyRepetitionWordCountTotal(tmType))));
            writer.write(separator);
            writer.write(String.valueOf(getCount(info.getNoMatchTagCount(tmType)
                - info.getFuzzyRepetitionTagCountTotal(tmType))));
            writer.write(separator);
            writer.write(String.valueOf(getCount(getPercentage(info, tmType, 5) -
                getFuzzyRepTotalPercentage(info, tmType))));
            writer.write(separator);
        }
        else
        {
            writer.write(String.valueOf(info.getNoMatchSegmentCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getNoMatchWordCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(info.getNoMatchTagCount(tmType)));
            writer.write(separator);
            writer.write(String.valueOf(getPercentage(info, tmType, 5)));
            writer.write(separator);
        }

        writer.write(String.valueOf(info.getIgnoredSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getIgnoredWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getIgnoredTagCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(getPercentage(info, tmType, 6)));
        writer.write(separator);

        writer.write(String.valueOf(info.getSegmentCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getTagCount(tmType)));
        writer.write(separator);

        if (ReportLocaleEnum.WESTERN_ONLY.equals(reportLocaleType) ||
                ReportLocaleEnum.MIXED.equals(reportLocaleType))
        {
            if (!fe)
            {
                writer.write(String.valueOf(info.getCharCount(tmType)));
            }
            writer.write(separator);
        }

        writer.write(EOL);
    }

    /**
     * Summary-mode helper of the WFP text report: name and message for a failed document, nothing
     * for a successful one.
     */
    private void toWFPErrorLine(DocumentStatistics stat, Writer writer, String filePrefix) throws IOException
    {
        if (StringUtils.isNotBlank(stat.getErrorMessage()))
        {
            String fname = stat.getDocumentName();
            if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
            {
                fname = fname.substring(filePrefix.length());
            }
            writer.write(fname);
            writer.write(EOL);
            writer.write(EOL);
            writer.write(" Error: ");
            writer.write(stat.getErrorMessage());
            writer.write(EOL);
        }
    }

    /**
     * WFP HTML page for a batch: page header, start date, TM list, a collapsible Summary table
     * from the batch info, then per-file tables or error blocks, and the page footer. Table rows
     * mirror the WFP text rows without Deleted and the token counts, with five cells each.
     */
    private void toWFPHtml(StatisticsImpl stats, Writer writer, int tmType, boolean summaryOnly, String filePrefix)
            throws IOException
    {
        writeWFPHtmlHeader(writer);

        // The start date goes into an HTML comment, so it is in the file but not displayed.
        writer.write("<!-- Start Analysis: ");
        writer.write(stats.getStartDate().toString());
        writer.write(" -->\n\n");

        String[] tmurl = stats.getBatchStatistics().getLeveragingInfo().getTmUrl();
        writer.write("<div id='primaryTm'>");
        // TM display strings are entity-encoded because they are placed inside markup; the same
        // applies to the labels, file names and messages below.
        writer.write("Primary TM: " + XmlUtils.encodeXmlEntities(TmUrlDisplayHelper.tmArrayToDisplayString(tmurl)));
        writer.write("</div>\n");

        String[] secondaryTms = stats.getBatchStatistics().getLeveragingInfo().getSecondaryTmUrls();
        if ((secondaryTms != null) && (secondaryTms.length > 0))
        {
            if (secondaryTms.length == 1)
            {
                writer.write("<div id='secondaryTm'>");
                writer.write("Secondary TM: ");
                writer.write(XmlUtils.encodeXmlEntities(TmUrlDisplayHelper.tmToDisplayString(secondaryTms[0])));
                writer.write("</div>\n");
            }
            else
            {
                writer.write("<div id='secondaryTm'>");
                writer.write("Secondary TM:\n");
                writer.write("<ul>\n");
                for (int i = 0, max = secondaryTms.length; i < max; i++)
                {
                    writer.write("<li>");
                    writer.write(XmlUtils.encodeXmlEntities(TmUrlDisplayHelper.tmToDisplayString(secondaryTms[i])));
                    writer.write("</li>\n");
                }
                writer.write("</ul>\n");
                writer.write("</div>\n");
            }
        }

        writer.write("<p></p>\n");
        writer.write("<div class='heading'>");
        // The Summary table starts visible, so its toggler shows 229F, the code point the script
        // sets after showing a table; cb-summary and summary are the id pair handed to toggle.
        writer.write("<span style='font-size: 120%' id='cb-summary' onclick='toggle(this.id, \"summary\")'>&#x229F;</span> ");
        writer.write("Summary</div>\n\n");

        LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

        // Every row below has five cells, matching the five header columns, or spans all five.
        writer.write("<table class='report' id='summary'>\n");

        writer.write("<tr class='reportHeader'>\n");

        if (fe)
        {
            writer.write("  <th width='30%' align='left'>Match Types</th>\n");
            writer.write("  <th width='25%' align='right'>Segments</th>\n");
            writer.write("  <th width='15%' align='right'>&nbsp;Words</th>\n");
            writer.write("  <th width='15%' align='right'>&nbsp;Percent</th>\n");
            writer.write("  <th width='15%' align='right'>Tags</th>\n");
        }
        else
        {
            writer.write("  <th width='30%' align='left'>Match Types</th>\n");
            writer.write("  <th width='25%' align='right'>Segments</th>\n");
            writer.write("  <th width='15%' align='right'>&nbsp;Words</th>\n");
            writer.write("  <th width='15%' align='right'>&nbsp;Percent</th>\n");
            writer.write("  <th width='15%' align='right'>Tags</th>\n");
        }

        writer.write("</tr>\n");

        writer.write("<tr>\n");
        writer.write("<td>Leveraged</td>\n");
        writer.write("<td align='right'>" + info.getLeveragableSegmentCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + info.getLeveragableWordCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + getPercentage(info, tmType, 3) + "</td>\n");
        writer.write("<td align='right'>" + info.getLeveragableTagCount(tmType) + "</td>\n");
        writer.write("</tr>\n");

        writer.write("<tr>\n");
        writer.write("<td>Repetitions</td>\n");
        writer.write("<td align='right'>" + info.getRepetitionSegmentCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + info.getRepetitionWordCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + getPercentage(info, tmType, 4) + "</td>\n");
        writer.write("<td align='right'>" + info.getRepetitionTagCount(tmType) + "</td>\n");
        writer.write("</tr>\n");

        if (info.hasFuzzyRepetitions())
        {
            if (!writeFuzzyRepsAsFuzzyMatches)
            {
                // The Internal Fuzzies heading row spans all five columns; its band rows follow
                // the same rule as the text layout and appear only when not merged.
                writer.write("<tr><td colspan='5'>Internal Fuzzies</td></tr>\n");

                List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
                for (int i = 0, max = bands.size(); i < max; i++)
                {
                    FuzzyBandDescriptor band = bands.get(i);
                    String label = band.getLabel();

                    writer.write("<tr>\n");
                    writer.write("<td align='right'>" + XmlUtils.encodeXmlEntities(label) + "</td>\n");
                    writer.write("<td align='right'>" + info.getFuzzyRepetitionSegmentCount(tmType, i) + "</td>\n");
                    writer.write("<td align='right'>" + info.getFuzzyRepetitionWordCount(tmType, i) + "</td>\n");
                    writer.write("<td align='right'>" + getFuzzyRepPercentage(info, tmType, i) + "</td>\n");
                    writer.write("<td align='right'>" + info.getFuzzyRepetitionTagCount(tmType, i) + "</td>\n");
                    writer.write("</tr>\n");
                }
            }
        }

        // TM Matches is a spanning heading row; the rows under it right-align their labels.
        writer.write("<tr><td colspan='5'>TM Matches</td></tr>\n");

        writer.write("<tr>\n");
        writer.write("<td align='right'>Context</td>\n");
        writer.write("<td align='right'>" + info.getGoldenSegmentCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + info.getGoldenWordCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + getPercentage(info, tmType, 1) + "</td>\n");
        writer.write("<td align='right'>" + info.getGoldenTagCount(tmType) + "</td>\n");
        writer.write("</tr>\n");

        writer.write("<tr>\n");
        writer.write("<td align='right'>100%</td>\n");
        writer.write("<td align='right'>" + info.getExactSegmentCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + info.getExactWordCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + getPercentage(info, tmType, 2) + "</td>\n");
        writer.write("<td align='right'>" + info.getExactTagCount(tmType) + "</td>\n");
        writer.write("</tr>\n");

        // Band rows again use bucket 7 + i for TM matches and position i for fuzzy repetitions.
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            String label = band.getLabel();
            int bucket = 7 + i;

            writer.write("<tr>\n");
            writer.write("<td align='right'>" + XmlUtils.encodeXmlEntities(label) + "</td>\n");
            if (info.hasFuzzyRepetitions() && writeFuzzyRepsAsFuzzyMatches)
            {
                writer.write("<td align='right'>" + (info.getSegmentCount(tmType, bucket)
                    + info.getFuzzyRepetitionSegmentCount(tmType, i)) + "</td>\n");
                writer.write("<td align='right'>" + (info.getWordCount(tmType, bucket)
                    + info.getFuzzyRepetitionWordCount(tmType, i)) + "</td>\n");
                writer.write("<td align='right'>" + getFuzzyMatchPlusFuzzyRepPercentage(info, tmType, bucket, i) + "</td>\n");
                writer.write("<td align='right'>" + (info.getTagCount(tmType, bucket)
                    + info.getFuzzyRepetitionTagCount(tmType, i)) + "</td>\n");
            }
            else
            {
                writer.write("<td align='right'>" + info.getSegmentCount(tmType, bucket) + "</td>\n");
                writer.write("<td align='right'>" + info.getWordCount(tmType, bucket) + "</td>\n");
                writer.write("<td align='right'>" + getPercentage(info, tmType, bucket) + "</td>\n");
                writer.write("<td align='right'>" + info.getTagCount(tmType, bucket) + "</td>\n");
            }
            writer.write("</tr>\n");
        }

        writer.write("<tr>\n");
        writer.write("<td>No Match</td>\n");

        // Same No Match subtraction and zero clamp as the text and CSV layouts.
        if (info.hasFuzzyRepetitions())
        {
            writer.write("<td align='right'>" + getCount(info.getNoMatchSegmentCount(tmType)
                - info.getFuzzyRepetitionSegmentCountTotal(tmType)) + "</td>\n");
            writer.write("<td align='right'>" + getCount(info.getNoMatchWordCount(tmType)
                - info.getFuzzyRepetitionWordCountTotal(tmType)) + "</td>\n");
            writer.write("<td align='right'>" + getCount(getPercentage(info, tmType, 5) -
                getFuzzyRepTotalPercentage(info, tmType)) + "</td>\n");
            writer.write("<td align='right'>" + getCount(info.getNoMatchTagCount(tmType)
                - info.getFuzzyRepetitionTagCountTotal(tmType)) + "</td>\n");
        }
        else
        {
            writer.write("<td align='right'>" + info.getNoMatchSegmentCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + info.getNoMatchWordCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + getPercentage(info, tmType, 5) + "</td>\n");
            writer.write("<td align='right'>" + info.getNoMatchTagCount(tmType) + "</td>\n");
        }
        writer.write("</tr>\n");

        writer.write("<tr>\n");
        writer.write("<td>Ignored</td>\n");
        writer.write("<td align='right'>" + info.getIgnoredSegmentCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + info.getIgnoredWordCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + getPercentage(info, tmType, 6) + "</td>\n");
        writer.write("<td align='right'>" + info.getIgnoredTagCount(tmType) + "</td>\n");
        writer.write("</tr>\n");

        writer.write("<tr>\n");
        writer.write("<td>Total</td>\n");
        writer.write("<td align='right'>" + info.getSegmentCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + info.getWordCount(tmType) + "</td>\n");
        writer.write("<td align='right'>" + getPercentage(info, tmType, 0) + "</td>\n");
        writer.write("<td align='right'>" + info.getTagCount(tmType) + "</td>\n");
        writer.write("</tr>\n\n");

        // Far East reports add a Words Total row; others add Chars/Word, where zero words gives a
        // literal 0, and Chars Total. Each of these rows fills the remaining three columns with
        // one spanning empty cell.
        if (fe)
        {
            writer.write("<tr>\n");
            writer.write("<td>Words Total</td>\n");
            writer.write("<td align='right'>" + info.getWordCount(0) + "</td>\n");
            writer.write("<td colspan='3'></td>\n");
            writer.write("</tr>\n");
        }
        else
        {
            writer.write("<tr>\n");
            writer.write("<td>Chars/Word</td>\n");

            if (info.getWordCount(tmType) == 0)
            {
                writer.write("<td align='right'>0</td>\n");
            }
            else
            {
                writer.write("<td align='right'>");
                writer.write(getFloatToTwoDigits(((float) info.getCharCount(tmType)) /
                    info.getWordCount(tmType)));
                writer.write("</td>\n");
            }

            writer.write("<td colspan='3'></td>\n");
            writer.write("</tr>\n");

            writer.write("<tr>\n");
            writer.write("<td>Chars Total</td>");
            writer.write("<td align='right'>" + info.getCharCount(tmType) + "</td>\n");
            writer.write("<td colspan='3'></td>\n");
            writer.write("</tr>\n");
        }

        writer.write("</table>\n");
        writer.write("<p></p>\n\n");

        // Per-file tables appear only in detailed mode with two or more documents. Otherwise, in
        // summary mode or for a single document, only failed documents get an error block after
        // the summary.
        if (!summaryOnly && (stats.getDocumentsStatistics().size() > 1))
        {
            for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
            {
                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
                // The loop index, starting at 0, becomes the file index, so element ids stay
                // distinct within the page.
                toWFPHtml(stat, writer, tmType, filePrefix, i);

                writer.write("<p></p>\n\n");
            }
        }
        else
        {
            for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
            {
                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
                toWFPHtmlErrorLine(stat, writer, filePrefix);
            }
        }

        writeWFPHtmlFooter(writer);
    }

    /**
     * One file's heading and collapsible table, without the page header and footer, which the
     * callers supply. fileIndex forms the ids cb-fileN and fileN that the heading's onclick passes
     * to toggle. The table starts with display:none and the toggler with 229E, the code point the
     * script sets when hiding. Indexes must be distinct within a page, since getElementById
     * returns the first element with an id.
     */
    private void toWFPHtml(DocumentStatistics stat, Writer writer, int tmType, String filePrefix, int fileIndex)
            throws IOException
    {
        String fname = stat.getDocumentName();
        if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
        {
            fname = fname.substring(filePrefix.length());
        }

        // A failed file gets a red error block and no table, so no id uses its fileIndex.
        if (StringUtils.isNotBlank(stat.getErrorMessage()))
        {
            writer.write("<div class='error filename'>");
            writer.write(XmlUtils.encodeXmlEntities(fname));
            writer.write("<br/>\n");
            writer.write("Error: ");
            // Entities are encoded before line breaks become <br/>, so the inserted tags survive
            // while any markup in the message is escaped; CRLF and LF both count as a break.
            writer.write(XmlUtils.encodeXmlEntities(stat.getErrorMessage()).replaceAll("\r?\n", "<br/>"));
            writer.write("\n</div>\n\n");
        }
        else
        {
            writer.write("<div class='heading filename'>");
            // String.format needs %% for the literal % of the font size, and fills both %d
            // placeholders with fileIndex so the toggler and table ids match.
            writer.write(String.format("<span style='font-size: 120%%' id='cb-file%d' onclick='toggle(this.id, \"file%d\")'>&#x229E;</span> ", fileIndex, fileIndex));
            writer.write(XmlUtils.encodeXmlEntities(fname) + "</div>\n\n");

            writer.write("<table class='report' style='display:none' id='file" + fileIndex + "'>\n");

            writer.write("<tr class='reportHeader'>\n");

            LeverageInfoBean info = stat.getLeveragingInfo();
            boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

            if (fe)
            {
                writer.write("  <th width='30%' align='left'>Match Types</th>\n");
                writer.write("  <th width='25%' align='right'>Segments</th>\n");
                writer.write("  <th width='15%' align='right'>&nbsp;Words</th>\n");
                writer.write("  <th width='15%' align='right'>&nbsp;Percent</th>\n");
                writer.write("  <th width='15%' align='right'>Tags</th>\n");
            }
            else
            {
                writer.write("  <th width='30%' align='left'>Match Types</th>\n");
                writer.write("  <th width='25%' align='right'>Segments</th>\n");
                writer.write("  <th width='15%' align='right'>&nbsp;Words</th>\n");
                writer.write("  <th width='15%' align='right'>&nbsp;Percent</th>\n");
                writer.write("  <th width='15%' align='right'>Tags</th>\n");
            }

            writer.write("</tr>\n");

            writer.write("<tr>\n");
            writer.write("<td>Leveraged</td>\n");
            writer.write("<td align='right'>" + info.getLeveragableSegmentCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + info.getLeveragableWordCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + getPercentage(info, tmType, 3) + "</td>\n");
            writer.write("<td align='right'>" + info.getLeveragableTagCount(tmType) + "</td>\n");
            writer.write("</tr>\n");

            writer.write("<tr>\n");
            writer.write("<td>Repetitions</td>\n");
            writer.write("<td align='right'>" + info.getRepetitionSegmentCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + info.getRepetitionWordCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + getPercentage(info, tmType, 4) + "</td>\n");
            writer.write("<td align='right'>" + info.getRepetitionTagCount(tmType) + "</td>\n");
            writer.write("</tr>\n");

            if (info.hasFuzzyRepetitions())
            {
                if (!writeFuzzyRepsAsFuzzyMatches)
                {
                    writer.write("<tr><td colspan='5'>Internal Fuzzies</td></tr>\n");

                    List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
                    for (int i = 0, max = bands.size(); i < max; i++)
                    {
                        FuzzyBandDescriptor band = bands.get(i);
                        String label = band.getLabel();

                        writer.write("<tr>\n");
                        writer.write("<td align='right'>" + XmlUtils.encodeXmlEntities(label) + "</td>\n");
                        writer.write("<td align='right'>" + info.getFuzzyRepetitionSegmentCount(tmType, i) + "</td>\n");
                        writer.write("<td align='right'>" + info.getFuzzyRepetitionWordCount(tmType, i) + "</td>\n");
                        writer.write("<td align='right'>" + getFuzzyRepPercentage(info, tmType, i) + "</td>\n");
                        writer.write("<td align='right'>" + info.getFuzzyRepetitionTagCount(tmType, i) + "</td>\n");
                        writer.write("</tr>\n");
                    }
                }
            }

            writer.write("<tr><td colspan='5'>TM Matches</td></tr>\n");

            writer.write("<tr>\n");
            writer.write("<td align='right'>Context</td>\n");
            writer.write("<td align='right'>" + info.getGoldenSegmentCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + info.getGoldenWordCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + getPercentage(info, tmType, 1) + "</td>\n");
            writer.write("<td align='right'>" + info.getGoldenTagCount(tmType) + "</td>\n");
            writer.write("</tr>\n");

            writer.write("<tr>\n");
            writer.write("<td align='right'>100%</td>\n");
            writer.write("<td align='right'>" + info.getExactSegmentCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + info.getExactWordCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + getPercentage(info, tmType, 2) + "</td>\n");
            writer.write("<td align='right'>" + info.getExactTagCount(tmType) + "</td>\n");
            writer.write("</tr>\n");

            List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
            for (int i = 0, max = bands.size(); i < max; i++)
            {
                FuzzyBandDescriptor band = bands.get(i);
                String label = band.getLabel();
                int bucket = 7 + i;

                writer.write("<tr>\n");
                writer.write("<td align='right'>" + XmlUtils.encodeXmlEntities(label) + "</td>\n");
                if (info.hasFuzzyRepetitions() && writeFuzzyRepsAsFuzzyMatches)
                {
                    writer.write("<td align='right'>" + (info.getSegmentCount(tmType, bucket)
                        + info.getFuzzyRepetitionSegmentCount(tmType, i)) + "</td>\n");
                    writer.write("<td align='right'>" + (info.getWordCount(tmType, bucket)
                        + info.getFuzzyRepetitionWordCount(tmType, i)) + "</td>\n");
                    writer.write("<td align='right'>" + getFuzzyMatchPlusFuzzyRepPercentage(info, tmType, bucket, i) + "</td>\n");
                    writer.write("<td align='right'>" + (info.getTagCount(tmType, bucket)
                        + info.getFuzzyRepetitionTagCount(tmType, i)) + "</td>\n");
                }
                else
                {
                    writer.write("<td align='right'>" + info.getSegmentCount(tmType, bucket) + "</td>\n");
                    writer.write("<td align='right'>" + info.getWordCount(tmType, bucket) + "</td>\n");
                    writer.write("<td align='right'>" + getPercentage(info, tmType, bucket) + "</td>\n");
                    writer.write("<td align='right'>" + info.getTagCount(tmType, bucket) + "</td>\n");
                }
                writer.write("</tr>\n");
            }

            writer.write("<tr>\n");
            writer.write("<td>No Match</td>\n");

            if (info.hasFuzzyRepetitions())
            {
                writer.write("<td align='right'>" + getCount(info.getNoMatchSegmentCount(tmType)
                    - info.getFuzzyRepetitionSegmentCountTotal(tmType)) + "</td>\n");
                writer.write("<td align='right'>" + getCount(info.getNoMatchWordCount(tmType)
                    - info.getFuzzyRepetitionWordCountTotal(tmType)) + "</td>\n");
                writer.write("<td align='right'>" + getCount(getPercentage(info, tmType, 5) -
                    getFuzzyRepTotalPercentage(info, tmType)) + "</td>\n");
                writer.write("<td align='right'>" + getCount(info.getNoMatchTagCount(tmType)
                    - info.getFuzzyRepetitionTagCountTotal(tmType)) + "</td>\n");
            }
            else
            {
                writer.write("<td align='right'>" + info.getNoMatchSegmentCount(tmType) + "</td>\n");
                writer.write("<td align='right'>" + info.getNoMatchWordCount(tmType) + "</td>\n");
                writer.write("<td align='right'>" + getPercentage(info, tmType, 5) + "</td>\n");
                writer.write("<td align='right'>" + info.getNoMatchTagCount(tmType) + "</td>\n");
            }
            writer.write("</tr>\n");

            writer.write("<tr>\n");
            writer.write("<td>Ignored</td>\n");
            writer.write("<td align='right'>" + info.getIgnoredSegmentCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + info.getIgnoredWordCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + getPercentage(info, tmType, 6) + "</td>\n");
            writer.write("<td align='right'>" + info.getIgnoredTagCount(tmType) + "</td>\n");
            writer.write("</tr>\n");

            writer.write("<tr>\n");
            writer.write("<td>Total</td>\n");
            writer.write("<td align='right'>" + info.getSegmentCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + info.getWordCount(tmType) + "</td>\n");
            writer.write("<td align='right'>" + getPercentage(info, tmType, 0) + "</td>\n");
            writer.write("<td align='right'>" + info.getTagCount(tmType) + "</td>\n");
            writer.write("</tr>\n");

            // The closing rows follow the same Far East and Western split as the Summary table,
            // here for the TM index.
            if (fe)
            {
                writer.write("<tr>\n");
                writer.write("<td>Words Total</td>\n");
                writer.write("<td align='right'>" + info.getWordCount(tmType) + "</td>\n");
                writer.write("<td colspan='3'></td>\n");
                writer.write("</tr>\n");
            }
            else
            {
                writer.write("<tr>\n");
                writer.write("<td>Chars/Word</td>\n");

                if (info.getWordCount(tmType) == 0)
                {
                    writer.write("<td align='right'>0</td>\n");
                }
                else
                {
                    writer.write("<td align='right'>");
                    writer.write(getFloatToTwoDigits(((float) info.getCharCount(tmType)) /
                        info.getWordCount(tmType)));
                    writer.write("</td>\n");
                }

                writer.write("<td colspan='3'></td>\n");
                writer.write("</tr>\n");

                writer.write("<tr>\n");
                writer.write("<td>Chars Total</td>\n");
                writer.write("<td align='right'>" + info.getCharCount(tmType) + "</td>\n");
                writer.write("<td colspan='3'></td>\n");
                writer.write("</tr>\n");
            }

            writer.write("</table>\n");
        }
    }

    /**
     * HTML error block for a failed document, written the same way as in the per-file writer;
     * successful documents produce nothing.
     */
    private void toWFPHtmlErrorLine(DocumentStatistics stat, Writer writer, String filePrefix) throws IOException
    {
        if (StringUtils.isNotBlank(stat.getErrorMessage()))
        {
            String fname = stat.getDocumentName();
            if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
            {
                fname = fname.substring(filePrefix.length());
            }

            writer.write("<div class='error filename'>");
            writer.write(XmlUtils.encodeXmlEntities(fname));
            writer.write("<br/>\n");
            writer.write("Error: ");
            writer.write(XmlUtils.encodeXmlEntities(stat.getErrorMessage()).replaceAll("\r?\n", "<br/>"));
            writer.write("\n</div>\n\n");
        }
    }

    /**
     * Far East totals table for a multi-document Wordfast report, from the batch info:
     * Repetitions, 100%, one row per band, Ignored and Total. Each row has segments and words, and
     * the first rows also a percentage followed by a literal %. A note on the word-counting
     * strategy closes it.
     */
    private void toWordFastAsian(StatisticsImpl stats, Writer writer, int tmType, String filePrefix) throws IOException
    {
        LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();
        writer.write("Analogy         segments       words           %");
        writer.write(EOL);
        writer.write("---------------------------------------------------------");
        writer.write(EOL);

        // Labels are left-aligned and the first width is 24 minus the label length, which ends the
        // segment numbers at column 24 under segments: Repetitions 11 + 13, 100% 4 + 20, Ignored 7
        // + 17, Total 5 + 19.
        writer.write("Repetitions");
        writer.write(getPaddedNumber(info.getRepetitionSegmentCount(tmType), 13));
        writer.write(getPaddedNumber(info.getRepetitionWordCount(tmType), 12));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 4), 12));
        writer.write("%");
        writer.write(EOL);

        writer.write("100%");
        writer.write(getPaddedNumber(info.getExactSegmentCount(tmType), 20));
        writer.write(getPaddedNumber(info.getExactWordCount(tmType), 12));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 2), 12));
        writer.write("%");
        writer.write(EOL);

        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            String label = band.getLabel();
            // Band rows compute that width from the label, so a 9-character label gets width 15.
            int labelLen = label.length();
            int bucket = 7 + i;

            writer.write(label);
            writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket), 24 - labelLen));
            writer.write(getPaddedNumber(info.getWordCount(tmType, bucket), 12));
            writer.write(getPaddedNumber(getPercentage(info, tmType, bucket), 12));
            writer.write("%");
            writer.write(EOL);
        }

        writer.write("Ignored");
        writer.write(getPaddedNumber(info.getIgnoredSegmentCount(tmType), 17));
        writer.write(getPaddedNumber(info.getIgnoredWordCount(tmType), 12));
        writer.write(EOL);

        writer.write("Total");
        writer.write(getPaddedNumber(info.getSegmentCount(tmType), 19));
        writer.write(getPaddedNumber(info.getWordCount(tmType), 12));
        writer.write(EOL);

        // Only the strategies trados, word and wordfast add the two note lines, and trados and
        // word share the text saying spaces are not counted. Any other value adds nothing,
        // including null, which the literal-first equals accepts without failing.
        String strategy = info.getWordcountingStrategy();
        if ("trados".equals(strategy))
        {
            writer.write("(character count does not include spaces)");
            writer.write(EOL);
            writer.write("(");
            writer.write(String.valueOf(info.getTagCount(tmType)));
            writer.write(" internal tags found. Tags are not included in this report.)");
            writer.write(EOL);
        }
        else if ("word".equals(strategy))
        {
            writer.write("(character count does not include spaces)");
            writer.write(EOL);
            writer.write("(");
            writer.write(String.valueOf(info.getTagCount(tmType)));
            writer.write(" internal tags found. Tags are not included in this report.)");
            writer.write(EOL);
        }
        else if ("wordfast".equals(strategy))
        {
            writer.write("(character count includes spaces)");
            writer.write(EOL);
            writer.write("(");
            writer.write(String.valueOf(info.getTagCount(tmType)));
            writer.write(" internal tags found. Tags are not included in this report.)");
            writer.write(EOL);
        }
    }

    /**
     * Western totals table: a char. column of width 12 sits between words and percent, the percent
     * field narrows to 8, and Ignored and Total also print their characters.
     */
    private void toWordFastWestern(StatisticsImpl stats, Writer writer, int tmType, String filePrefix)
            throws IOException
    {
        LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();
        writer.write("Analogy         segments       words        char.       %");
        writer.write(EOL);
        writer.write("---------------------------------------------------------");
        writer.write(EOL);

        writer.write("Repetitions");
        writer.write(getPaddedNumber(info.getRepetitionSegmentCount(tmType), 13));
        writer.write(getPaddedNumber(info.getRepetitionWordCount(tmType), 12));
        writer.write(getPaddedNumber(info.getRepetitionCharCount(tmType), 12));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 4), 8));
        writer.write("%");
        writer.write(EOL);

        writer.write("100%");
        writer.write(getPaddedNumber(info.getExactSegmentCount(tmType), 20));
        writer.write(getPaddedNumber(info.getExactWordCount(tmType), 12));
        writer.write(getPaddedNumber(info.getExactCharCount(tmType), 12));
        writer.write(getPaddedNumber(getPercentage(info, tmType, 2), 8));
        writer.write("%");
        writer.write(EOL);

        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            String label = band.getLabel();
            int labelLen = label.length();
            int bucket = 7 + i;

            writer.write(label);
            writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket), 24 - labelLen));
            writer.write(getPaddedNumber(info.getWordCount(tmType, bucket), 12));
            writer.write(getPaddedNumber(info.getCharCount(tmType, bucket), 12));
            writer.write(getPaddedNumber(getPercentage(info, tmType, bucket), 8));
            writer.write("%");
            writer.write(EOL);
        }

        writer.write("Ignored");
        writer.write(getPaddedNumber(info.getIgnoredSegmentCount(tmType), 17));
        writer.write(getPaddedNumber(info.getIgnoredWordCount(tmType), 12));
        writer.write(getPaddedNumber(info.getIgnoredCharCount(tmType), 12));
        writer.write(EOL);

        writer.write("Total");
        writer.write(getPaddedNumber(info.getSegmentCount(tmType), 19));
        writer.write(getPaddedNumber(info.getWordCount(tmType), 12));
        writer.write(getPaddedNumber(info.getCharCount(tmType), 12));
        writer.write(EOL);

        String strategy = info.getWordcountingStrategy();
        if ("trados".equals(strategy))
        {
            writer.write("(character count does not include spaces)");
            writer.write(EOL);
            writer.write("(");
            writer.write(String.valueOf(info.getTagCount(tmType)));
            writer.write(" internal tags found. Tags are not included in this report.)");
            writer.write(EOL);
        }
        else if ("word".equals(strategy))
        {
            writer.write("(character count does not include spaces)");
            writer.write(EOL);
            writer.write("(");
            writer.write(String.valueOf(info.getTagCount(tmType)));
            writer.write(" internal tags found. Tags are not included in this report.)");
            writer.write(EOL);
        }
        else if ("wordfast".equals(strategy))
        {
            writer.write("(character count includes spaces)");
            writer.write(EOL);
            writer.write("(");
            writer.write(String.valueOf(info.getTagCount(tmType)));
            writer.write(" internal tags found. Tags are not included in this report.)");
            writer.write(EOL);
        }
    }

    /**
     * A batch of exactly one document is written as that document's block alone, with no report
     * heading or totals. Otherwise the heading carries the current time (HH:mm:ss) and date
     * (MM-dd-yyyy) at writing, not the analysis dates. Detailed mode adds each document's block
     * after a rule of '='. Then come a closing rule, the Result of analysis line and the totals
     * table picked by the batch locale type. Summary mode lists no document, failed ones included,
     * and an empty batch reports 0 files.
     */
    private void toWordfast(StatisticsImpl stats, Writer writer, int tmType, boolean summaryOnly, String filePrefix)
            throws IOException
    {
        if (stats.getDocumentsStatistics().size() == 1)
        {
            toWordfast(stats.getDocumentsStatistics().get(0), writer, tmType, filePrefix);
        }
        else
        {
            // One Date supplies both the time and the date, so they describe the same instant;
            // SimpleDateFormat applies the default locale and time zone.
            Date now = new Date();
            int errorCount = getErrorFileCount(stats);

            writer.write("ANALYSIS REPORT                    ");
            writer.write(new SimpleDateFormat("HH:mm:ss").format(now));
            writer.write("    ");
            writer.write(new SimpleDateFormat("MM-dd-yyyy").format(now));
            writer.write(EOL);
            writer.write(EOL);

            if (!summaryOnly)
            {
                for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
                {
                    DocumentStatistics stat = stats.getDocumentsStatistics().get(i);

                    writer.write("=========================================================");
                    writer.write(EOL);

                    toWordfast(stat, writer, tmType, filePrefix);
                    writer.write(EOL);
                }
            }

            writer.write("=========================================================");
            writer.write(EOL);

            writer.write("Result of analysis on ");
            writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
            writer.write(" file");
            writer.write((stats.getDocumentsStatistics().size() == 1) ? "" : "s");
            // With 5 documents of which 2 failed, the line reads Result of analysis on 5 files (2
            // files with errors).
            if (errorCount > 0)
            {
                writer.write(" (");
                writer.write(String.valueOf(errorCount));
                writer.write(" file");
                writer.write((errorCount == 1) ? "" : "s");
                writer.write(" with errors)");
            }
            writer.write(EOL);

            LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();
            boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

            if (fe)
            {
                toWordFastAsian(stats, writer, tmType, filePrefix);
            }
            else
            {
                toWordFastWestern(stats, writer, tmType, filePrefix);
            }
        }
    }

    /**
     * Picks the Far East or Western block by this document's own locale type.
     */
    private void toWordfast(DocumentStatistics stat, Writer writer, int tmType, String filePrefix) throws IOException
    {
        LeverageInfoBean info = stat.getLeveragingInfo();
        boolean fe = ReportLocaleEnum.FAREAST_ONLY.equals(info.getReportLocaleType());

        if (fe)
        {
            toWordfastAsian(stat, writer, tmType, filePrefix);
        }
        else
        {
            toWordfastWestern(stat, writer, tmType, filePrefix);
        }
    }

    /**
     * Far East block for one document: the name with filePrefix removed, then either Error: and
     * the message, or the same table as the batch Far East version filled from this document's
     * info.
     */
    private void toWordfastAsian(DocumentStatistics stat, Writer writer, int tmType, String filePrefix)
            throws IOException
    {
        String fname = stat.getDocumentName();
        if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
        {
            fname = fname.substring(filePrefix.length());
        }
        writer.write(fname);
        writer.write(EOL);

        if (StringUtils.isNotBlank(stat.getErrorMessage()))
        {
            writer.write("Error: ");
            writer.write(stat.getErrorMessage());
            writer.write(EOL);
        }
        else
        {
            writer.write("Analogy         segments       words           %");
            writer.write(EOL);
            writer.write("---------------------------------------------------------");
            writer.write(EOL);

            LeverageInfoBean info = stat.getLeveragingInfo();
            writer.write("Repetitions");
            writer.write(getPaddedNumber(info.getRepetitionSegmentCount(tmType), 13));
            writer.write(getPaddedNumber(info.getRepetitionWordCount(tmType), 12));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 4), 12));
            writer.write("%");
            writer.write(EOL);

            writer.write("100%");
            writer.write(getPaddedNumber(info.getExactSegmentCount(tmType), 20));
            writer.write(getPaddedNumber(info.getExactWordCount(tmType), 12));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 2), 12));
            writer.write("%");
            writer.write(EOL);

            List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
            for (int i = 0, max = bands.size(); i < max; i++)
            {
                FuzzyBandDescriptor band = bands.get(i);
                String label = band.getLabel();
                int labelLen = label.length();
                int bucket = 7 + i;

                writer.write(label);
                writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket), 24 - labelLen));
                writer.write(getPaddedNumber(info.getWordCount(tmType, bucket), 12));
                writer.write(getPaddedNumber(getPercentage(info, tmType, bucket), 12));
                writer.write("%");
                writer.write(EOL);
            }

            writer.write("Ignored");
            writer.write(getPaddedNumber(info.getIgnoredSegmentCount(tmType), 17));
            writer.write(getPaddedNumber(info.getIgnoredWordCount(tmType), 12));
            writer.write(EOL);

            writer.write("Total");
            writer.write(getPaddedNumber(info.getSegmentCount(tmType), 19));
            writer.write(getPaddedNumber(info.getWordCount(tmType), 12));
            writer.write(EOL);

            String strategy = info.getWordcountingStrategy();
            if ("trados".equals(strategy))
            {
                writer.write("(character count does not include spaces)");
                writer.write(EOL);
                writer.write("(");
                writer.write(String.valueOf(info.getTagCount(tmType)));
                writer.write(" internal tags found. Tags are not included in this report.)");
                writer.write(EOL);
            }
            else if ("word".equals(strategy))
            {
                writer.write("(character count does not include spaces)");
                writer.write(EOL);
                writer.write("(");
                writer.write(String.valueOf(info.getTagCount(tmType)));
                writer.write(" internal tags found. Tags are not included in this report.)");
                writer.write(EOL);
            }
            else if ("wordfast".equals(strategy))
            {
                writer.write("(character count includes spaces)");
                writer.write(EOL);
                writer.write("(");
                writer.write(String.valueOf(info.getTagCount(tmType)));
                writer.write(" internal tags found. Tags are not included in this report.)");
                writer.write(EOL);
            }
        }
    }

    /**
     * Western block for one document, matching the batch Western table column for column, so a
     * width change belongs in both.
     */
    private void toWordfastWestern(DocumentStatistics stat, Writer writer, int tmType, String filePrefix)
            throws IOException
    {
        String fname = stat.getDocumentName();
        if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
        {
            fname = fname.substring(filePrefix.length());
        }
        writer.write(fname);
        writer.write(EOL);

        if (StringUtils.isNotBlank(stat.getErrorMessage()))
        {
            writer.write("Error: ");
            writer.write(stat.getErrorMessage());
            writer.write(EOL);
        }
        else
        {
            writer.write("Analogy         segments       words        char.       %");
            writer.write(EOL);
            writer.write("---------------------------------------------------------");
            writer.write(EOL);

            LeverageInfoBean info = stat.getLeveragingInfo();

            writer.write("Repetitions");
            writer.write(getPaddedNumber(info.getRepetitionSegmentCount(tmType), 13));
            writer.write(getPaddedNumber(info.getRepetitionWordCount(tmType), 12));
            writer.write(getPaddedNumber(info.getRepetitionCharCount(tmType), 12));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 4), 8));
            writer.write("%");
            writer.write(EOL);

            writer.write("100%");
            writer.write(getPaddedNumber(info.getExactSegmentCount(tmType), 20));
            writer.write(getPaddedNumber(info.getExactWordCount(tmType), 12));
            writer.write(getPaddedNumber(info.getExactCharCount(tmType), 12));
            writer.write(getPaddedNumber(getPercentage(info, tmType, 2), 8));
            writer.write("%");
            writer.write(EOL);

            List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();
            for (int i = 0, max = bands.size(); i < max; i++)
            {
                FuzzyBandDescriptor band = bands.get(i);
                String label = band.getLabel();
                int labelLen = label.length();
                int bucket = 7 + i;

                writer.write(label);
                writer.write(getPaddedNumber(info.getSegmentCount(tmType, bucket), 24 - labelLen));
                writer.write(getPaddedNumber(info.getWordCount(tmType, bucket), 12));
                writer.write(getPaddedNumber(info.getCharCount(tmType, bucket), 12));
                writer.write(getPaddedNumber(getPercentage(info, tmType, bucket), 8));
                writer.write("%");
                writer.write(EOL);
            }

            writer.write("Ignored");
            writer.write(getPaddedNumber(info.getIgnoredSegmentCount(tmType), 17));
            writer.write(getPaddedNumber(info.getIgnoredWordCount(tmType), 12));
            writer.write(getPaddedNumber(info.getIgnoredCharCount(tmType), 12));
            writer.write(EOL);

            writer.write("Total");
            writer.write(getPaddedNumber(info.getSegmentCount(tmType), 19));
            writer.write(getPaddedNumber(info.getWordCount(tmType), 12));
            writer.write(getPaddedNumber(info.getCharCount(tmType), 12));
            writer.write(EOL);

            String strategy = info.getWordcountingStrategy();
            if ("trados".equals(strategy))
            {
                writer.write("(character count does not include spaces)");
                writer.write(EOL);
                writer.write("(");
                writer.write(String.valueOf(info.getTagCount(tmType)));
                writer.write(" internal tags found. Tags are not included in this report.)");
                writer.write(EOL);
            }
            else if ("word".equals(strategy))
            {
                writer.write("(character count does not include spaces)");
                writer.write(EOL);
                writer.write("(");
                writer.write(String.valueOf(info.getTagCount(tmType)));
                writer.write(" internal tags found. Tags are not included in this report.)");
                writer.write(EOL);
            }
            else if ("wordfast".equals(strategy))
            {
                writer.write("(character count includes spaces)");
                writer.write(EOL);
                writer.write("(");
                writer.write(String.valueOf(info.getTagCount(tmType)));
                writer.write(" internal tags found. Tags are not included in this report.)");
                writer.write(EOL);
            }
        }
    }

    /**
     * WorldServer CSV for a batch: header, one row per document unless summaryOnly, then in both
     * modes a Grand Total row from the batch info. The separator is a fixed comma.
     */
    private void toWorldServer(StatisticsImpl stats, Writer writer, int tmType, boolean summaryOnly, String filePrefix)
            throws IOException
    {
        final char separator = ',';

        List<FuzzyBandDescriptor> bands = stats.getBatchStatistics().getLeveragingInfo().getFuzzyBandsDescriptor()
                .getFuzzyBands();
        toWorldServerHeaderRow(writer, separator, bands);

        if (!summaryOnly)
        {
            for (int i = 0, max = stats.getDocumentsStatistics().size(); i < max; i++)
            {
                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);
                toWorldServerRow(stat, writer, tmType, filePrefix, separator);
            }
        }
        toWorldServerTotalRow(stats, writer, tmType, separator);
    }

    /**
     * Single-document WorldServer output: header and the one row, without a Grand Total row.
     */
    private void toWorldServer(DocumentStatistics stat, Writer writer, int tmType, String filePrefix)
            throws IOException
    {
        final char separator = ',';

        List<FuzzyBandDescriptor> bands = stat.getLeveragingInfo().getFuzzyBandsDescriptor().getFuzzyBands();

        toWorldServerHeaderRow(writer, separator, bands);
        toWorldServerRow(stat, writer, tmType, filePrefix, separator);
    }

    /**
     * Columns are Target Locale, Asset, Total, ICE Match, 100%, one per band, Repetition, Cost
     * Estimate and MT Fuzzy Words, so three bands give eleven; the rows and the total row write
     * the same number of cells.
     */
    private void toWorldServerHeaderRow(Writer writer, char separator, List<FuzzyBandDescriptor> bands)
            throws IOException
    {
        final char s = separator;

        writer.write("Target Locale" + s);
        writer.write("Asset" + s);
        writer.write("Total" + s);
        writer.write("ICE Match" + s);
        writer.write("100%" + s);
        for (int i = 0, max = bands.size(); i < max; i++)
        {
            FuzzyBandDescriptor band = bands.get(i);
            writer.write(quoteCsv(band.getLabel()) + s);
        }
        writer.write("Repetition" + s);
        writer.write("Cost Estimate" + s);
        writer.write("MT Fuzzy Words");
        writer.write(EOL);
    }

    /**
     * Every figure is a word count: the TM index total, then under ICE Match the golden count that
     * other layouts print as Context, bucket 2 under 100%, bucket 7 + i per band, and bucket 4
     * under Repetition. Cost Estimate is a quoted 0 and MT Fuzzy Words a plain 0 in every row.
     */
    private void toWorldServerRow(DocumentStatistics stat, Writer writer, int tmType, String filePrefix, char separator)
            throws IOException
    {
        LeverageInfoBean info = stat.getLeveragingInfo();
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();

        // The locale cell is quoted like the file name, since the display language may contain the
        // separator.
        String locale = getWorldServerLocale(info);
        writer.write(quoteCsv(locale));
        writer.write(separator);

        String fname = stat.getDocumentName();
        if (StringUtils.isNotEmpty(filePrefix) && (fname.indexOf(filePrefix) == 0))
        {
            fname = fname.substring(filePrefix.length());
        }
        writer.write(quoteCsv(fname));
        writer.write(separator);

        writer.write(String.valueOf(info.getWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getGoldenWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getWordCount(tmType, 2)));
        writer.write(separator);

        for (int i = 0, max = bands.size(); i < max; i++)
        {
            int bucket = 7 + i;

            writer.write(String.valueOf(info.getWordCount(tmType, bucket)));
            writer.write(separator);
        }

        writer.write(String.valueOf(info.getWordCount(tmType, 4)));
        writer.write(separator);

        writer.write(quoteCsv("0"));
        writer.write(separator);
        writer.write("0");
        writer.write(EOL);
    }

    /**
     * Grand Total row: an empty quoted cell under Target Locale, Grand Total under Asset, the same
     * word columns from the batch info, then a fixed quoted 0.00 and 0.
     */
    private void toWorldServerTotalRow(StatisticsImpl stats, Writer writer, int tmType, char separator)
            throws IOException
    {
        LeverageInfoBean info = stats.getBatchStatistics().getLeveragingInfo();
        List<FuzzyBandDescriptor> bands = info.getFuzzyBandsDescriptor().getFuzzyBands();

        writer.write(quoteCsv(""));
        writer.write(separator);

        writer.write("Grand Total");
        writer.write(separator);

        writer.write(String.valueOf(info.getWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getGoldenWordCount(tmType)));
        writer.write(separator);
        writer.write(String.valueOf(info.getWordCount(tmType, 2)));
        writer.write(separator);

        for (int i = 0, max = bands.size(); i < max; i++)
        {
            int bucket = 7 + i;

            writer.write(String.valueOf(info.getWordCount(tmType, bucket)));
            writer.write(separator);
        }

        writer.write(String.valueOf(info.getWordCount(tmType, 4)));
        writer.write(separator);

        writer.write(quoteCsv("0.00"));
        writer.write(separator);
        writer.write("0");
        writer.write(EOL);
    }

    /**
     * Closes the body and html elements that writeWFPHtmlHeader left open; both HTML paths call it
     * once after their content.
     */
    private void writeWFPHtmlFooter(Writer writer) throws IOException
    {
        writer.write("</body>\n");
        writer.write("</html>\n");
    }

    /**
     * Starts an HTML 4.01 Transitional page with inline styles and the toggle script, leaving body
     * open for the content. toggle hides a table whose inline display is empty and shows any other
     * table, switching the toggler between the code points 229E when hidden and 229F when shown.
     * The initial markup of both kinds of table follows the same pairing, so the first click
     * always flips the state that is shown.
     */
    private void writeWFPHtmlHeader(Writer writer) throws IOException
    {
        writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
        writer.write("<html>\n");
        writer.write("<head>\n");
        writer.write("<title>Analysis Report</title>\n");
        writer.write("<style>\n");
        writer.write("BODY { margin: 20px; font-family: verdana; font-size: 14px; }\n");
        writer.write(".heading { color: DodgerBlue; font-weight: bold; }\n");
        writer.write(".report { /*width: 100%;*/ border-collapse: collapse; }\n");
        writer.write(".reportHeader { border-top: 3px solid DodgerBlue; border-bottom: 1px solid black; }\n");
        writer.write(".reportHeader TH { font-weight: normal; }\n");
        // Long file names wrap at any character instead of widening the page; .error colours the
        // failed-document blocks.
        writer.write(".filename { word-wrap: break-word; word-break: break-all; }\n");
        writer.write(".error { color: red; }\n");
        writer.write("</style>\n");

        writer.write("<script>\n");
        writer.write("function toggle(togglerId, tableId)\n");
        writer.write("{\n");
        writer.write("  var toggler = document.getElementById(togglerId);\n");
        writer.write("  var table = document.getElementById(tableId);\n");
        writer.write("  if (table.style.display == '')\n");
        writer.write("  {\n");
        writer.write("        table.style.display = 'none';\n");
        writer.write("        toggler.innerHTML = '\\u229E';\n");
        writer.write("  }\n");
        writer.write("  else\n");
        writer.write("  {\n");
        writer.write("        table.style.display = '';\n");
        writer.write("        toggler.innerHTML = '\\u229F';\n");
        writer.write("  }\n");
        writer.write("}\n");
        writer.write("</script>\n");

        writer.write("</head>\n\n");
        writer.write("<body>\n");
    }
}
