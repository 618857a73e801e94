/*
 * Runs a word-level diff over two strings and turns its DELETE runs into ranges of the first text
 * and its INSERT runs into ranges of the second. A separate character offset is kept for each
 * text. Equal runs only advance both offsets.
 */
package org.brarimex.foundation3.xliff.differences;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.core.diff.DiffMatchPatch2;
import org.brarimex.foundation3.xliff.model.XliffContent;

/**
 * Word-level differences between the texts of two contents.
 */
public final class DifferencesCalculator {

    /**
     * Compares the plain texts (placeables left out); offsets count characters.
     */
    public static DifferencesEvaluation calculateDifferences2(XliffContent first, XliffContent second) {
        return calculateDifferences(first.extractTextOnly(), second.extractTextOnly());
    }

    public static DifferencesEvaluation calculateDifferences(String first, String second) {
        List<Range> firstRanges = new ArrayList<>();
        List<Range> secondRanges = new ArrayList<>();
        // Each offset counts only the characters that exist in its own text, so deletions never
        // move the second offset and insertions never move the first.
        int firstOffset = 0;
        int secondOffset = 0;
        // If the diff yields EQUAL "a ", DELETE "b", INSERT "c", the first text gets range (2,1)
        // and the second gets range (2,1).
        for (DiffMatchPatch2.Diff diff : new DiffMatchPatch2().diffMainAtWordLevel(first, second)) {
            int length = diff.getText().length();
            switch (diff.getOperation()) {
            case DELETE:
                add(firstRanges, firstOffset, length);
                firstOffset += length;
                break;
            case INSERT:
                add(secondRanges, secondOffset, length);
                secondOffset += length;
                break;
            // Equal runs exist in both texts, so both offsets move past them.
            default:
                firstOffset += length;
                secondOffset += length;
                break;
            }
        }
        return new DifferencesEvaluation(firstRanges, secondRanges);
    }

    /**
     * Adjacent ranges are joined.
     */
    private static void add(List<Range> ranges, int offset, int length) {
        Range last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
        // Runs are joined only when the new one starts exactly where the last range ends, e.g.
        // (2,3) then offset 5 length 4 becomes (2,7). The stored Range is changed in place.
        if (last != null && last.getOffset() + last.getLength() == offset) {
            last.setLength(last.getLength() + length);
        } else {
            ranges.add(new Range(offset, length));
        }
    }
}
