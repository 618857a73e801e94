/*
 * Turns collected machine-translation statistics into a fixed-width plain-text report written to a
 * caller-supplied Writer. The public writeReport overloads route every format to the private
 * toReport methods: the batch one writes a timestamp header, optionally one section per document,
 * an optional word-substitution frequency list, and then three summary tables (MT totals,
 * Levenshtein bands, TER bands). Each band table row is built by a pair of methods: one asks
 * MtStatisticsInfoBean for values keyed by the band upper bounds, the other right-aligns them
 * using the column widths kept in the same range-to-width map. All alignment goes through
 * getPaddedNumber and getPaddedString, which cut leading spaces from the shared blanks array.
 */
package org.brarimex.tm3.statistics.util;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.ReportFormatEnum;
import org.brarimex.tm3.api.ReportTypeEnum;
import org.brarimex.tm3.mtstatistics.MtSegmentInfo;
import org.brarimex.tm3.mtstatistics.MtStatisticsInfoBean;
import org.brarimex.tm3.statistics.DocumentStatistics;
import org.brarimex.tm3.statistics.StatisticsImpl;

public class MtStatisticsWriter {
    /**
     * Platform line separator, so the report's line endings follow the operating system running
     * the writer rather than the format asked for.
     */
    private static transient String EOL = System.getProperty("line.separator");

    /**
     * Writes the batch MT statistics report; every format is written as plain text.
     */
    public void writeReport(
            StatisticsImpl stats,
            Writer writer,
            ReportFormatEnum format,
            ReportTypeEnum summary,
            boolean substitutionFrequencies,
            boolean showLinguisticHits,
            String filePrefix) throws IOException {

        // The switch has only a default branch, so every ReportFormatEnum value produces the same
        // plain-text layout; only SUMMARY as the report type turns off the per-document and
        // substitution sections.
        switch (format) {
            default:
                toReport(stats, writer, ReportTypeEnum.SUMMARY.equals(summary), substitutionFrequencies, showLinguisticHits, filePrefix);
        }

    }

    /**
     * Writes the MT statistics report of a single document; every format is written as plain text.
     */
    public void writeReport(
            DocumentStatistics stat,
            Writer writer,
            ReportFormatEnum format,
            ReportTypeEnum type,
            boolean showLinguisticHits,
            String filePrefix) throws IOException {

        // As in the batch overload, every format falls through to the plain-text single-document
        // writer.
        switch (format) {
            default:
                toReport(stat, writer, showLinguisticHits, filePrefix);
        }

    }

    /**
     * Writes the whole batch report in a fixed order: header, per-document sections, substitution
     * frequencies, MT totals, Levenshtein table, TER table. summaryOnly suppresses both the
     * document sections and the substitution list even when showSubstitutionFrequency is true.
     */
    private void toReport(
            StatisticsImpl stats,
            Writer writer,
            boolean summaryOnly,
            boolean showSubstitutionFrequency,
            boolean showLinguisticHits,
            String filePrefix) throws IOException {

        Date date = stats.getEndDate();

        // With no end date recorded the header shows the current time instead, so the header line
        // is always complete.
        if (date == null) {
            date = new Date();
        }

        writer.write("MT STATISTICS REPORT                    ");
        // Time uses a 24-hour clock and the date is month-day-year, each formatted from the same
        // Date so both halves agree.
        writer.write(new SimpleDateFormat("HH:mm:ss").format(date));
        writer.write("    ");
        writer.write(new SimpleDateFormat("MM-dd-yyyy").format(date));

        writer.write(EOL);
        writer.write(EOL);

        if (!summaryOnly) {
            // Write a section for each document.
            int max = stats.getDocumentsStatistics().size();
            // Documents are written in list order, each preceded by a separator line and followed
            // by a blank line.
            for (int i = 0; i < max; i++) {

                DocumentStatistics stat = stats.getDocumentsStatistics().get(i);

                writer.write(
                        "================================================================");
                writer.write(EOL);

                toReport(stat, writer, showLinguisticHits, filePrefix);

                writer.write(EOL);

            }
        }

        // The frequency list is built from the batch-level bean, so it reflects word substitutions
        // totalled over all documents, not any single file.
        if (!summaryOnly && showSubstitutionFrequency) {
            MtStatisticsInfoBean info = stats.getBatchStatistics().getMtStatisticsInfo();
            HashMap<String, Integer> wordSubstitutions = info.getTotalUniqueWordSubstitutions();
            writer.write("===========================================================================");
            writer.write(EOL);
            writer.write("Result of Word-Substitution Frequency Analysis of ");
            writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
            writer.write(" file");
            // Pluralises the heading: exactly one document gives "1 file", any other count,
            // including 0, gives "files"; the same rule repeats for each table heading below.
            writer.write(stats.getDocumentsStatistics().size() == 1 ? "" : "s");
            writer.write(EOL);
            writer.write("---------------------------------------------------------------------------");
            writer.write(EOL);

            toReportSubstitutionFrequencies(wordSubstitutions, writer);

            writer.write(EOL);
        }

        writer.write("===========================================================================");
        writer.write(EOL);
        writer.write("Result of MT Analysis of ");
        writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
        writer.write(" file");
        writer.write(stats.getDocumentsStatistics().size() == 1 ? "" : "s");
        writer.write(EOL);
        writer.write(
                "Total Segments   Total MT Segments   MT Not Modified   Hypothesis Not Found");
        writer.write(EOL);
        writer.write(
                "---------------------------------------------------------------------------");
        writer.write(EOL);

        MtStatisticsInfoBean info = stats.getBatchStatistics().getMtStatisticsInfo();
        // Each width equals the width of its heading in the line above (14, 3+17, 3+15, 3+20), so
        // the counts come out right-aligned under their column titles.
        writer.write(getPaddedNumber(info.getSegmentCount(), 14));
        writer.write(getPaddedNumber(info.getTotalMtSegmentCount(), 20));
        writer.write(getPaddedNumber(info.getMtSegmentNotModifiedCount(), 18));
        writer.write(getPaddedNumber(info.getMtHypothesisNotFoundCount(), 23));
        writer.write(EOL);

        writer.write(EOL);

        writer.write(
                "=========================================================================================");
        writer.write(EOL);
        writer.write("Result of Levenshtein Analysis of ");
        writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
        writer.write(" file");
        writer.write(stats.getDocumentsStatistics().size() == 1 ? "" : "s");
        writer.write(EOL);
        writer.write(
                "Levenshtein % distance:      0%      1-5%     6-15%    16-30%    31-50%     >50%    Total");
        writer.write(EOL);
        writer.write(
                "-----------------------------------------------------------------------------------------");
        writer.write(EOL);

        // Matches the 23 characters of "Levenshtein % distance:", so row labels line up with the
        // heading's first column.
        int descriptionPad = 23;
        // Keys are the inclusive-looking upper bounds of the bands shown in the header (0, 5, 15,
        // 30, 50, unbounded) and values are the printed column widths; 8 matches "      0%", 10
        // matches "      1-5%", and 9 matches "     >50%". The same map drives both the
        // Levenshtein and TER tables.
        LinkedHashMap<Double, Integer> rangePadMap = mapRangeInfo(
                new double[] {
                        0,
                        5,
                        15,
                        30,
                        50,
                        Double.MAX_VALUE },
                new int[] { 8,
                        10,
                        10,
                        10,
                        10,
                        9 });

        // Write "Num MT segments"
        writeNumMtSegmentsByLevenshteinPercent(writer, descriptionPad, info, rangePadMap);

        // Write "% MT segments"
        writePercentMtSegmentsByLevenshteinPercent(writer, descriptionPad, info, rangePadMap);

        // Write "Num MT Words"
        writeNumMtWordsByLevenshteinPercent(writer, descriptionPad, info, rangePadMap);

        // Write "% MT words"
        writePercentMtWordsByLevenshteinPercent(writer, descriptionPad, info, rangePadMap);

        writer.write(EOL);
        writer.write(
                "=========================================================================================");
        writer.write(EOL);

        writer.write("Result of TER Analysis of ");
        writer.write(String.valueOf(stats.getDocumentsStatistics().size()));
        writer.write(" file");
        writer.write(stats.getDocumentsStatistics().size() == 1 ? "" : "s");
        writer.write(EOL);
        writer.write(
                "        TER % distance:      0%      1-5%     6-15%    16-30%    31-50%     >50%    Total");
        writer.write(EOL);
        writer.write(
                "-----------------------------------------------------------------------------------------");
        writer.write(EOL);

        // Reset to the same value; the TER heading is also indented to 23 characters so both
        // tables share one column layout.
        descriptionPad = 23;
        // Write "Num MT segments"
        writeNumMtSegmentsByAdjustedTER(writer, descriptionPad, info, rangePadMap);
        // Write "% MT segments"
        writePercentMtSegmentsByAdjustedTER(writer, descriptionPad, info, rangePadMap);
        // Write "Num MT Words"
        writeNumMtWordsByAdjustedTER(writer, descriptionPad, info, rangePadMap);
        // Write "% MT words"
        writePercentMtWordsByAdjustedTER(writer, descriptionPad, info, rangePadMap);

        writer.write(EOL);

    }

    /**
     * Writes one document's section: file name, document-level totals, one block per MT segment,
     * then any warnings. Labels are right-aligned to 42 columns so every value starts in column
     * 43.
     */
    private void toReport(
            DocumentStatistics stat,
            Writer writer,
            boolean showLinguisticHits,
            String filePrefix) throws IOException {

        String fname = stat.getDocumentName();

        int pad = 42;

        // The prefix is removed only when the name starts with it; for example prefix "/data/"
        // turns "/data/a.xml" into "a.xml", while "x/data/a.xml" is left unchanged. A null or
        // empty prefix skips the check.
        if (!StringUtils.isEmpty(filePrefix)) {
            if (fname.indexOf(filePrefix) == 0) {
                fname = fname.substring(filePrefix.length());
            }
        }

        writer.write("File: " + fname);
        writer.write(EOL);
        writer.write(EOL);

        MtStatisticsInfoBean info = stat.getMtStatisticsInfo();
        // Two-decimal format with at least one integer digit, so 0.5 prints as "0.50".
        writer.write(getPaddedString("Weighted Avg. Levenshtein Dist.: ",
                pad) + new DecimalFormat("#0.00").format(info.getAvgPostEditDistance())
                + EOL);
        writer.write(getPaddedString("TER (total): ", pad) + info.getTotalTERAsStr() + EOL);
        writer.write(getPaddedString("Capitalization (total): ",
                pad) + info.getTotalCapitalizationCount() + EOL);
        writer.write(getPaddedString("Grammatical (total): ",
                pad) + info.getTotalGrammaticalCount() + EOL);
        writer.write(getPaddedString("Spelling (total): ", pad) + info.getTotalSpellingCount()
                + EOL);
        writer.write(getPaddedString("Terminology (total): ",
                pad) + info.getTotalTerminologyCount() + EOL);
        writer.write(getPaddedString("Style (total): ", pad) + info.getTotalStyleCount() + EOL);
        writer.write(getPaddedString("Linguistic (total): ",
                pad) + info.getTotalLinguisticCount() + EOL + EOL);

        // Segments are written in the order the bean returns them, each block ending with a blank
        // line.
        for (MtSegmentInfo mtSegmentInfo : info.getMtSegmentInfos()) {

            writer.write(getPaddedString("tuid: ", pad) + mtSegmentInfo.getTuid() + EOL);
            writer.write(getPaddedString("Levenshtein: ", pad) + mtSegmentInfo.getLevenshtein()
                    + EOL);
            writer.write(getPaddedString("Levenshtein Percentage: ", pad)
                    + new DecimalFormat("#0.00").format(mtSegmentInfo.getLevenshteinPercent()) + "%"
                    + EOL);
            writer.write(getPaddedString("LevenshteinFromWordDiffs: ", pad)
                    + mtSegmentInfo.getLevenshteinFromWordDiffs() + EOL);
            writer.write(getPaddedString("word error rate: ", pad)
                    + new DecimalFormat("#0.00").format(mtSegmentInfo.getWordErrorRate()) + EOL);
            writer.write(getPaddedString("translation error rate: ", pad)
                    + new DecimalFormat("#0.00").format(mtSegmentInfo.getTERalignment().score())
                    + EOL);
            writer.write(getPaddedString("translation error rate percentage: ", pad)
                    + new DecimalFormat("#0.00").format(mtSegmentInfo.getTERasPercentage()) + "%"
                    + EOL);
            writer.write(
                    getPaddedString("num words source: ", pad) + mtSegmentInfo.getNumWordsSource()
                            + EOL);
            writer.write(getPaddedString("num words original target: ", pad)
                    + mtSegmentInfo.getNumWordsTargetHypothesis() + EOL);
            writer.write(
                    getPaddedString("num words target: ", pad) + mtSegmentInfo.getNumWordsTarget()
                            + EOL);
            writer.write(getPaddedString("source: ", pad) + mtSegmentInfo.getSource() + EOL);
            writer.write(getPaddedString("original target: ", pad) + mtSegmentInfo.getOriginalMtTarget()
                    + EOL);
            writer.write(getPaddedString("edited target: ", pad) + mtSegmentInfo.getEditedTarget()
                    + EOL);
            if (mtSegmentInfo.getTERalignment().score() > 1) {
                writer.write(getPaddedString("original target (HEX): ", pad)
                        + hexEncode(mtSegmentInfo.getOriginalMtTarget(), false) + EOL);
                writer.write(getPaddedString("edited target (HEX): ", pad)
                        + hexEncode(mtSegmentInfo.getEditedTarget(), false) + EOL);
            }
            writer.write(getPaddedString("target word diff: ", pad)
                    + mtSegmentInfo.getTargetWordDiff().toString() + EOL);
            writer.write(getPaddedString("capitalization: ", pad)
                    + mtSegmentInfo.getLinguisticCounts().getCapitalization() + EOL);
            // With showLinguisticHits set, each hit string goes on its own line under the matching
            // count, labelled by a right-aligned ": " so it starts in the same column as the
            // values; the same pattern repeats for the other four categories.
            if (showLinguisticHits) {
                for (String hit : mtSegmentInfo.getLinguisticCounts().getCapitalizationHits()) {
                    writer.write(getPaddedString(": ", pad) + hit + EOL);
                }
            }
            writer.write(getPaddedString("grammatical: ", pad)
                    + mtSegmentInfo.getLinguisticCounts().getGrammatical() + EOL);
            if (showLinguisticHits) {
                for (String hit : mtSegmentInfo.getLinguisticCounts().getGammarHits()) {
                    writer.write(getPaddedString(": ", pad) + hit + EOL);
                }
            }
            writer.write(getPaddedString("spelling: ", pad)
                    + mtSegmentInfo.getLinguisticCounts().getSpelling() + EOL);
            if (showLinguisticHits) {
                for (String hit : mtSegmentInfo.getLinguisticCounts().getSpellingHits()) {
                    writer.write(getPaddedString(": ", pad) + hit + EOL);
                }
            }
            writer.write(getPaddedString("terminology: ", pad)
                    + mtSegmentInfo.getLinguisticCounts().getTerminology() + EOL);
            if (showLinguisticHits) {
                for (String hit : mtSegmentInfo.getLinguisticCounts().getTerminologyHits()) {

                    writer.write(getPaddedString(": ", pad) + hit + EOL);
                }
            }

            writer.write(getPaddedString("style: ", pad)
                    + mtSegmentInfo.getLinguisticCounts().getStyle() + EOL);
            if (showLinguisticHits) {
                for (String hit : mtSegmentInfo.getLinguisticCounts().getStyleHits()) {
                    writer.write(getPaddedString(": ", pad) + hit + EOL);
                }
            }
            writer.write(EOL);

        }

        // The warnings block is written only when the bean holds at least one message, each on its
        // own line in list order.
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

    /**
     * Writes one line per substituted word, most frequent first, as a count right-aligned in four
     * columns followed by " : " and the word. A count needing more than four digits gives
     * getPaddedString a negative length, which makes the String constructor throw.
     */
    private void toReportSubstitutionFrequencies(
            HashMap<String, Integer> wordSubstitutions,
            Writer writer) throws IOException {

        Map<String, Integer> sorted = sortByValue(wordSubstitutions);
        for (String key : sorted.keySet()) {
            writer.write(getPaddedString(sorted.get(key)
                    .toString(), 4));
            writer.write(" : ");
            writer.write(key);
            writer.write(EOL);
        }

    }

    /**
     * Pairs range[i] with reportPad[i] in array order; the LinkedHashMap keeps that order so the
     * columns print left to right as the header lists them. Both arrays must have equal length,
     * otherwise reportPad[i] runs past its end.
     */
    private LinkedHashMap<Double, Integer> mapRangeInfo(
            double[] range,
            int[] reportPad) {
        LinkedHashMap<Double, Integer> result = new LinkedHashMap<Double, Integer>();
        for (int i = 0; i < range.length; i++) {
            result.put(range[i], reportPad[i]);
        }
        return result;
    }

    private void writeNumMtSegmentsByLevenshteinPercent(
            Writer writer,
            int descriptionPad,
            MtStatisticsInfoBean info,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {
        // The band bounds are handed to the bean in insertion order; the returned map must use the
        // same Double keys, because writeNumMtSegments looks up each column width by key and a
        // missing key would unbox null.
        Double[] ranges = rangePadMap.keySet().toArray(new Double[rangePadMap.keySet().size()]);

        LinkedHashMap<Double, Integer> segCnts = info
                .getSegmentCountsByLevenshteinPercent(ranges);
        writeNumMtSegments(writer, descriptionPad, segCnts, rangePadMap);
    }

    private void writeNumMtSegmentsByAdjustedTER(
            Writer writer,
            int descriptionPad,
            MtStatisticsInfoBean info,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {

        Double[] ranges = rangePadMap.keySet().toArray(new Double[rangePadMap.keySet().size()]);

        // Same band bounds as the Levenshtein row, but counts come from the bean's adjusted-TER
        // bucketing.
        LinkedHashMap<Double, Integer> segCnts = info.getSegmentCountsByTERadjusted(ranges);
        writeNumMtSegments(writer, descriptionPad, segCnts, rangePadMap);
    }

    /**
     * Prints one right-aligned count per band in the order of segCnts, then their sum in the
     * 9-wide Total column. For counts 4, 2, 0, 1, 0, 3 the total cell is "        10".
     */
    private void writeNumMtSegments(
            Writer writer,
            int descriptionPad,
            LinkedHashMap<Double, Integer> segCnts,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {
        int totalCount = 0;
        writer.write(getPaddedString("Num MT segments:", descriptionPad));
        for (Double range : segCnts.keySet()) {
            writer.write(getPaddedNumber(segCnts.get(range), rangePadMap.get(range)));
            totalCount += segCnts.get(range);
        }
        writer.write(getPaddedNumber(totalCount, 9));
        writer.write(EOL);
    }

    /**
     * Fetches the share of segments per Levenshtein band and delegates to the shared percent-row
     * writer.
     */
    private void writePercentMtSegmentsByLevenshteinPercent(
            Writer writer,
            int descriptionPad,
            MtStatisticsInfoBean info,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {

        Double[] ranges = rangePadMap.keySet().toArray(new Double[rangePadMap.keySet().size()]);

        LinkedHashMap<Double, Double> segCnts = info
                .getPercentSegmentsByLevenshteinPercent(ranges);
        writePercentMtSegments(writer, descriptionPad, segCnts, rangePadMap);
    }

    /**
     * Fetches the share of segments per adjusted-TER band and delegates to the shared percent-row
     * writer.
     */
    private void writePercentMtSegmentsByAdjustedTER(
            Writer writer,
            int descriptionPad,
            MtStatisticsInfoBean info,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {

        Double[] ranges = rangePadMap.keySet().toArray(new Double[rangePadMap.keySet().size()]);

        LinkedHashMap<Double, Double> segCnts = info
                .getPercentSegmentsByTERadjusted(ranges);
        writePercentMtSegments(writer, descriptionPad, segCnts, rangePadMap);
    }

    /**
     * Each band percentage prints with two decimals, while the total is rounded to a whole number.
     * For example 33.33 + 33.33 + 33.34 sums to 100.0 and prints "100", so small rounding
     * differences in the cells do not show in the Total column.
     */
    private void writePercentMtSegments(
            Writer writer,
            int descriptionPad,
            LinkedHashMap<Double, Double> segCnts,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {
        Double totalPercentage = 0d;
        writer.write(getPaddedString("% MT segments:", descriptionPad));
        for (Double range : segCnts.keySet()) {
            writer.write(getPaddedString(new DecimalFormat("#0.00").format(segCnts.get(range)),
                    rangePadMap.get(range)));
            totalPercentage += segCnts.get(range);
        }
        writer.write(getPaddedString(new DecimalFormat("#0").format(totalPercentage), 9));
        writer.write(EOL);
    }

    /**
     * Word counts per Levenshtein band, written by the shared word-count row writer.
     */
    private void writeNumMtWordsByLevenshteinPercent(
            Writer writer,
            int descriptionPad,
            MtStatisticsInfoBean info,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {

        Double[] ranges = rangePadMap.keySet().toArray(new Double[rangePadMap.keySet().size()]);

        LinkedHashMap<Double, Integer> segCnts = info.getNumWordsByLevenshteinPercent(ranges);
        writeNumMtWords(writer, descriptionPad, segCnts, rangePadMap);
    }

    /**
     * Word counts per adjusted-TER band, written by the shared word-count row writer.
     */
    private void writeNumMtWordsByAdjustedTER(
            Writer writer,
            int descriptionPad,
            MtStatisticsInfoBean info,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {

        Double[] ranges = rangePadMap.keySet().toArray(new Double[rangePadMap.keySet().size()]);

        LinkedHashMap<Double, Integer> segCnts = info.getNumWordsByTERadjusted(ranges);
        writeNumMtWords(writer, descriptionPad, segCnts, rangePadMap);
    }

    /**
     * Same layout as writeNumMtSegments; the total is formatted with "#0" rather than
     * getPaddedNumber, which for an int gives the same digits without grouping separators.
     */
    private void writeNumMtWords(
            Writer writer,
            int descriptionPad,
            LinkedHashMap<Double, Integer> segCnts,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {
        int totalWords = 0;
        writer.write(getPaddedString("Num MT Words:", descriptionPad));
        for (Double range : segCnts.keySet()) {
            writer.write(getPaddedNumber(segCnts.get(range), rangePadMap.get(range)));
            totalWords += segCnts.get(range);
        }
        writer.write(getPaddedString(new DecimalFormat("#0").format(totalWords), 9));
        writer.write(EOL);
    }

    /**
     * Share of words per Levenshtein band, written by the shared percent-of-words row writer.
     */
    private void writePercentMtWordsByLevenshteinPercent(
            Writer writer,
            int descriptionPad,
            MtStatisticsInfoBean info,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {

        Double[] ranges = rangePadMap.keySet().toArray(new Double[rangePadMap.keySet().size()]);

        LinkedHashMap<Double, Double> segCnts = info.getPercentWordsByLevenshteinPercent(ranges);
        writePercentMtWords(writer, descriptionPad, segCnts, rangePadMap);
    }

    /**
     * Share of words per adjusted-TER band, written by the shared percent-of-words row writer.
     */
    private void writePercentMtWordsByAdjustedTER(
            Writer writer,
            int descriptionPad,
            MtStatisticsInfoBean info,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {

        Double[] ranges = rangePadMap.keySet().toArray(new Double[rangePadMap.keySet().size()]);

        LinkedHashMap<Double, Double> segCnts = info.getPercentWordsByTERadjusted(ranges);
        writePercentMtWords(writer, descriptionPad, segCnts, rangePadMap);
    }

    /**
     * Mirrors writePercentMtSegments for word shares: two-decimal cells in band order, with the
     * summed percentage rounded to a whole number in the 9-wide Total column.
     */
    private void writePercentMtWords(
            Writer writer,
            int descriptionPad,
            LinkedHashMap<Double, Double> segCnts,
            LinkedHashMap<Double, Integer> rangePadMap) throws IOException {
        Double totalPercentage = 0d;
        writer.write(getPaddedString("% MT words:", descriptionPad));
        for (Double range : segCnts.keySet()) {
            writer.write(getPaddedString(new DecimalFormat("#0.00").format(segCnts.get(range)),
                    rangePadMap.get(range)));
            totalPercentage += segCnts.get(range);
        }
        writer.write(getPaddedString(new DecimalFormat("#0").format(totalPercentage), 9));
        writer.write(EOL);
    }

    /**
     * Source of padding spaces for both padding helpers; it holds 41 spaces, so padding needs of
     * more than 41 characters cannot be met and the String constructor throws.
     */
    private static final char[] blanks = {' ',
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

    /**
     * Right-aligns the decimal form of num in width columns; for num 37 and width 8 it returns six
     * spaces then "37". A number longer than width gives a negative count and the constructor
     * throws.
     */
    private String getPaddedNumber(
            int num,
            int width) {
        String number = String.valueOf(num);
        return (new String(blanks, 0, width - number.length()) + number);
    }

    /**
     * Right-aligns str in width columns by prepending width minus its length spaces; the padding
     * must fall between 0 and 41, the size of blanks, or the String constructor throws.
     */
    private String getPaddedString(
            String str,
            int width) {
        return (new String(blanks, 0, width - str.length()) + str);
    }

    public static String hexEncode(
            String s,
            boolean below32) {
        StringBuffer ret = new StringBuffer();
        // Source of leading zeros; since a char is at most 0xFFFF its hex form has 1 to 4 digits,
        // so at most three zeros are ever taken from it.
        char ZERO_ARRAY[] = { '0',
                              '0',
                              '0',
                              '0' };
        for (int i = 0; i < s.length(); i++) {
            Character c = new Character(s.charAt(i));
            if ((below32 && c.charValue() < ' ')
                    || c.charValue() > 0x7F) {
                String hex = Integer.toHexString(c.charValue());
                ret.append("\\u");
                int len = hex.length();
                if (len < 4) {
                    ret.append(ZERO_ARRAY,
                            0,
                            4 - len);
                }
                ret.append(hex);
            } else {
                ret.append(c);
            }
        }
        return ret.toString();
    }

    /**
     * Returns a new LinkedHashMap of the same entries ordered by value from largest to smallest,
     * so iteration gives the descending order. Keys from a map are already unique, so the merge
     * function keeping the first value is never used for a real collision.
     */
    public static <K, V extends Comparable< ? super V >> Map<K, V> sortByValue(
            Map<K, V> map) {
        return map.entrySet()
            .stream()
            .sorted(Map.Entry.comparingByValue(Collections.reverseOrder()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * Small demonstration of sortByValue: it prints 10 : test14, 9 : test12, 8 : test11, 7 :
     * test13 and 6 : test10 first, then the ten entries with value 1, whose relative order follows
     * the stream's handling of equal values.
     */
    public static void main(String[] argv) {

        HashMap<String, Integer> map = new HashMap<String, Integer>();

        map.put("test1", 1);
        map.put("test2", 1);
        map.put("test3", 1);
        map.put("test4", 1);
        map.put("test5", 1);
        map.put("test12", 9);
        map.put("test6", 1);
        map.put("test7", 1);
        map.put("test8", 1);
        map.put("test9", 1);
        map.put("test10", 6);
        map.put("test11", 8);
        map.put("test13", 7);
        map.put("test14", 10);

        Map<String, Integer> sorted = sortByValue(map);

        new MtStatisticsWriter();

        for (String key : sorted.keySet()) {
            System.out.println(sorted.get(key) + " : " + key);
        }

        // Ends the JVM explicitly with status 0 once the sorted entries are printed.
        System.exit(0);
    }

}
