/*
 * Computes edit scripts between two strings as lists of Diff runs. For character diffs, the EQUAL
 * and DELETE texts rebuild the first string and the EQUAL and INSERT texts rebuild the second.
 * diffMain trims the common prefix and suffix, then compute picks a shortcut, a line pass or the
 * bisect search, which splits the problem and recurses through diffMain; cleanupMerge normalizes
 * each result. Word-level diffs map each token to one character, reuse the character diff and map
 * back. One deadline, fixed at the public call, is passed down the whole recursion, and the
 * cleanup methods rewrite a finished list in place.
 */
package org.brarimex.foundation3.core.diff;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Differences between two texts as EQUAL, DELETE and INSERT runs (Myers' O(ND) algorithm). */
public class DiffMatchPatch2 {

    public enum DiffOperation {
        DELETE, INSERT, EQUAL
    }

    /**
     * One run of a diff; its text is mutable so appendEqual can extend the last EQUAL run in
     * place.
     */
    public static class Diff {

        private final DiffOperation _operation;
        private String _text;

        public Diff(DiffOperation operation, String text) {
            _operation = operation;
            _text = text;
        }

        public DiffOperation getOperation() {
            return _operation;
        }

        public String getText() {
            return _text;
        }

        public void setText(String text) {
            _text = text;
        }

        /** "=text", "-text" or "+text". */
        @Override
        public String toString() {
            return (_operation == DiffOperation.EQUAL ? "=" : _operation == DiffOperation.DELETE ? "-" : "+") + _text;
        }
    }

    /** Cost of an edit, in characters, for diffCleanupEfficiency. */
    private static final int EDIT_COST = 4;
    /** Texts longer than this are first compared line by line when checklines is set. */
    private static final int LINE_MODE_LENGTH = 100;

    /** A {...} tag, a run of letters/digits, a far-east character, a whitespace run or any other char. */
    private static final Pattern WORD_TOKEN = Pattern.compile("\\{[^{}\\s]*\\}"
            + "|[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]"
            + "|[\\p{L}\\p{N}\\p{M}&&[^\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]]+|\\s+|.", Pattern.DOTALL);
    /**
     * The same tag form as the first WORD_TOKEN alternative; encode uses it to recognize whole tag
     * tokens.
     */
    private static final Pattern TAG = Pattern.compile("\\{[^{}\\s]*\\}");
    /**
     * A line with its trailing newline, or a final line without one, so joining the tokens gives
     * back the text.
     */
    private static final Pattern LINE = Pattern.compile("[^\\n]*\\n|[^\\n]+");

    /** Seconds one diff may take; 0 or less means no limit. */
    private float _diffTimeout;

    /**
     * Past this time a diff stops searching and reports each block still open as deleted and
     * inserted whole: still a valid diff, only not the smallest one.
     */
    public void setDiffTimeout(float seconds) {
        _diffTimeout = seconds;
    }

    public List<Diff> diffMain(String text1, String text2) {
        return diffMain(text1, text2, true);
    }

    /**
     * Character diff. With checklines, long texts are first diffed line by line and the changed
     * blocks then character by character: faster, but not always the smallest diff.
     */
    public List<Diff> diffMain(String text1, String text2, boolean checklines) {
        return diffMain(text1, text2, checklines, deadline());
    }

    private long deadline() {
        // Seconds become an absolute time in milliseconds, with Long.MAX_VALUE for no limit;
        // computing it once per public call makes the whole recursion share one budget.
        return _diffTimeout > 0 ? System.currentTimeMillis() + (long) (_diffTimeout * 1000) : Long.MAX_VALUE;
    }

    private List<Diff> diffMain(String text1, String text2, boolean checklines, long deadline) {
        List<Diff> diffs = new ArrayList<Diff>();
        // Equal texts give one EQUAL run, or an empty list when both are empty.
        if (text1.equals(text2)) {
            if (!text1.isEmpty()) {
                diffs.add(new Diff(DiffOperation.EQUAL, text1));
            }
            return diffs;
        }
        int prefix = commonPrefix(text1, text2);
        // The suffix is measured on what is left after the prefix, so the two cannot overlap: for
        // "aa" and "aaa" the prefix is 2 and the suffix 0, leaving "" and "a".
        int suffix = commonSuffix(text1.substring(prefix), text2.substring(prefix));
        // These EQUAL runs may be empty; cleanupMerge below drops them and joins neighbours.
        diffs.add(new Diff(DiffOperation.EQUAL, text1.substring(0, prefix)));
        diffs.addAll(compute(text1.substring(prefix, text1.length() - suffix),
                text2.substring(prefix, text2.length() - suffix), checklines, deadline));
        diffs.add(new Diff(DiffOperation.EQUAL, text1.substring(text1.length() - suffix)));
        cleanupMerge(diffs);
        return diffs;
    }

    /** Diff of whole words, whitespace runs and single punctuation marks. */
    public List<Diff> diffMainAtWordLevel(String text1, String text2) {
        return diffTokens(tokens(WORD_TOKEN, text1), tokens(WORD_TOKEN, text2), false, deadline());
    }

    /**
     * Word diff in which every {...} tag is one token and tags compare equal whatever their
     * content, so renumbered tags are no change; equal runs show the second text's tags.
     */
    public List<Diff> diffMainAtWordLevelIgnoreTags(String text1, String text2) {
        return diffTokens(tokens(WORD_TOKEN, text1), tokens(WORD_TOKEN, text2), true, deadline());
    }

    /** Number of inserted, deleted or substituted characters the diff stands for. */
    public int diffLevenshtein(List<Diff> diffs) {
        int levenshtein = 0;
        int insertions = 0;
        int deletions = 0;
        for (Diff diff : diffs) {
            switch (diff.getOperation()) {
            case INSERT:
                insertions += diff.getText().length();
                break;
            case DELETE:
                deletions += diff.getText().length();
                break;
            default:
                // An EQUAL run closes a block. Within a block, deletions and insertions pair up as
                // substitutions, so the block costs the larger of the two counts: for -"abc" +"de"
                // ="x" +"y" the result is 3 + 1 = 4.
                levenshtein += Math.max(insertions, deletions);
                insertions = 0;
                deletions = 0;
            }
        }
        return levenshtein + Math.max(insertions, deletions);
    }

    /**
     * Merges neighbouring runs of the same kind, puts DELETE before INSERT in each changed block,
     * moves text common to both sides of a block into the EQUAL runs around it and drops empty runs.
     */
    private void cleanupMerge(List<Diff> diffs) {
        // Building a new list avoids index shifts while runs are merged; the input list is
        // refilled at the end.
        List<Diff> result = new ArrayList<Diff>();
        StringBuilder deleted = new StringBuilder();
        StringBuilder inserted = new StringBuilder();
        for (Diff diff : diffs) {
            if (diff.getOperation() == DiffOperation.DELETE) {
                deleted.append(diff.getText());
            } else if (diff.getOperation() == DiffOperation.INSERT) {
                inserted.append(diff.getText());
            } else {
                // Each EQUAL run ends the block gathered so far, and flushBlock writes that block
                // out before the equality.
                flushBlock(result, deleted, inserted);
                appendEqual(result, diff.getText());
            }
        }
        flushBlock(result, deleted, inserted);
        diffs.clear();
        diffs.addAll(result);
    }

    /**
     * Turns short equalities that sit between larger changes into changes, so that the result
     * reads as whole replaced phrases rather than scattered letters.
     */
    public void diffCleanupSemantic(List<Diff> diffs) {
        boolean changes = false;
        // Indices of the EQUAL runs seen so far; splitting inserts only after the split index, so
        // the indices below it stay valid.
        Deque<Integer> equalities = new ArrayDeque<Integer>();
        String lastEquality = null;
        int insertedBefore = 0;
        int deletedBefore = 0;
        int insertedAfter = 0;
        int deletedAfter = 0;
        for (int i = 0; i < diffs.size(); i++) {
            Diff diff = diffs.get(i);
            if (diff.getOperation() == DiffOperation.EQUAL) {
                equalities.push(i);
                // The change lengths counted after the previous equality become those before this
                // one.
                insertedBefore = insertedAfter;
                deletedBefore = deletedAfter;
                insertedAfter = 0;
                deletedAfter = 0;
                lastEquality = diff.getText();
                continue;
            }
            if (diff.getOperation() == DiffOperation.INSERT) {
                insertedAfter += diff.getText().length();
            } else {
                deletedAfter += diff.getText().length();
            }
            // An equality no longer than the larger change on each side is split. For -"abc" ="x"
            // +"def", both sides have 3 and "x" has length 1, so after merging it becomes -"abcx"
            // +"xdef".
            if (lastEquality != null && lastEquality.length() <= Math.max(insertedBefore, deletedBefore)
                    && lastEquality.length() <= Math.max(insertedAfter, deletedAfter)) {
                splitEquality(diffs, equalities.pop(), lastEquality);
                // the equality before it must be looked at again
                if (!equalities.isEmpty()) {
                    equalities.pop();
                }
                // Rewinds to the equality before the one just popped, so the loop's i++ resumes
                // right after it and the popped one is checked again; -1 restarts at the first
                // run.
                i = equalities.isEmpty() ? -1 : equalities.peek();
                insertedBefore = deletedBefore = insertedAfter = deletedAfter = 0;
                lastEquality = null;
                changes = true;
            }
        }
        // Split equalities leave DELETE and INSERT runs interleaved; the merge joins them into one
        // block each.
        if (changes) {
            cleanupMerge(diffs);
        }
    }

    /**
     * Turns equalities shorter than the cost of an edit into changes where that makes fewer runs:
     * an equality with changes of both kinds on both sides, or a very short one with three of them.
     */
    public void diffCleanupEfficiency(List<Diff> diffs) {
        boolean changes = false;
        Deque<Integer> equalities = new ArrayDeque<Integer>();
        String lastEquality = null;
        boolean preInsert = false;
        boolean preDelete = false;
        boolean postInsert = false;
        boolean postDelete = false;
        for (int i = 0; i < diffs.size(); i++) {
            Diff diff = diffs.get(i);
            if (diff.getOperation() == DiffOperation.EQUAL) {
                // Only an equality shorter than EDIT_COST with a change right before it can become
                // a candidate; any other equality ends the search and drops earlier candidates.
                if (diff.getText().length() < EDIT_COST && (postInsert || postDelete)) {
                    equalities.push(i);
                    preInsert = postInsert;
                    preDelete = postDelete;
                    lastEquality = diff.getText();
                } else {
                    equalities.clear();
                    lastEquality = null;
                }
                postInsert = false;
                postDelete = false;
                continue;
            }
            if (diff.getOperation() == DiffOperation.DELETE) {
                postDelete = true;
            } else {
                postInsert = true;
            }
            // Counts which change kinds surround the candidate: before it (pre) and after it so
            // far (post).
            int sides = (preInsert ? 1 : 0) + (preDelete ? 1 : 0) + (postInsert ? 1 : 0) + (postDelete ? 1 : 0);
            // The condition holds for all four kinds, or for three kinds around a one-character
            // equality (EDIT_COST / 2 is 2). For -"ab" +"cd" ="x" -"ef" +"gh", the "x" is split as
            // soon as -"ef" makes three kinds, and the merge gives -"abxef" +"cdxgh".
            if (lastEquality != null && (sides == 4 || (lastEquality.length() < EDIT_COST / 2 && sides == 3))) {
                splitEquality(diffs, equalities.pop(), lastEquality);
                lastEquality = null;
                changes = true;
                // The merged block now has both kinds of change, so they are recorded as post
                // flags for the next short equality; nothing earlier can be split any more.
                if (preInsert && preDelete) {
                    // nothing before can change
                    postInsert = true;
                    postDelete = true;
                    equalities.clear();
                } else {
                    if (!equalities.isEmpty()) {
                        equalities.pop();
                    }
                    // Otherwise the scan resumes after the equality before the split one, as in
                    // diffCleanupSemantic.
                    i = equalities.isEmpty() ? -1 : equalities.peek();
                    postInsert = false;
                    postDelete = false;
                }
            }
        }
        if (changes) {
            cleanupMerge(diffs);
        }
    }

    private static void splitEquality(List<Diff> diffs, int index, String text) {
        // The list grows by one; the caller's cleanupMerge joins these runs with their neighbours.
        diffs.set(index, new Diff(DiffOperation.DELETE, text));
        diffs.add(index + 1, new Diff(DiffOperation.INSERT, text));
    }

    private static void flushBlock(List<Diff> result, StringBuilder deleted, StringBuilder inserted) {
        String suffix = "";
        if (deleted.length() > 0 && inserted.length() > 0) {
            int prefix = commonPrefix(deleted, inserted);
            appendEqual(result, deleted.substring(0, prefix));
            deleted.delete(0, prefix);
            inserted.delete(0, prefix);
            int common = commonSuffix(deleted, inserted);
            suffix = deleted.substring(deleted.length() - common);
            deleted.setLength(deleted.length() - common);
            inserted.setLength(inserted.length() - common);
        }
        if (deleted.length() > 0) {
            result.add(new Diff(DiffOperation.DELETE, deleted.toString()));
        }
        if (inserted.length() > 0) {
            result.add(new Diff(DiffOperation.INSERT, inserted.toString()));
        }
        appendEqual(result, suffix);
        deleted.setLength(0);
        inserted.setLength(0);
    }

    private static void appendEqual(List<Diff> result, String text) {
        if (text.isEmpty()) {
            return;
        }
        Diff last = result.isEmpty() ? null : result.get(result.size() - 1);
        if (last != null && last.getOperation() == DiffOperation.EQUAL) {
            last.setText(last.getText() + text);
        } else {
            result.add(new Diff(DiffOperation.EQUAL, text));
        }
    }

    /** Texts without common prefix and suffix. */
    private List<Diff> compute(String text1, String text2, boolean checklines, long deadline) {
        if (text1.isEmpty()) {
            return diffs(new Diff(DiffOperation.INSERT, text2));
        }
        if (text2.isEmpty()) {
            return diffs(new Diff(DiffOperation.DELETE, text1));
        }
        boolean firstLonger = text1.length() > text2.length();
        String longer = firstLonger ? text1 : text2;
        String shorter = firstLonger ? text2 : text1;
        // If one text contains the other, the rest is one change on each side: "abc" in "xabcy"
        // gives +"x" ="abc" +"y".
        int at = longer.indexOf(shorter);
        if (at != -1) {
            DiffOperation operation = firstLonger ? DiffOperation.DELETE : DiffOperation.INSERT;
            return diffs(new Diff(operation, longer.substring(0, at)), new Diff(DiffOperation.EQUAL, shorter),
                    new Diff(operation, longer.substring(at + shorter.length())));
        }
        // A one-character shorter text was not found in the longer one, so the two share no
        // character and are swapped whole.
        if (shorter.length() == 1) {
            return diffs(new Diff(DiffOperation.DELETE, text1), new Diff(DiffOperation.INSERT, text2));
        }
        if (checklines && text1.length() > LINE_MODE_LENGTH && text2.length() > LINE_MODE_LENGTH) {
            return lineMode(text1, text2, deadline);
        }
        return bisect(text1, text2, deadline);
    }

    /** Line diff, then a character diff of every changed block. */
    private List<Diff> lineMode(String text1, String text2, long deadline) {
        List<Diff> lines = diffTokens(tokens(LINE, text1), tokens(LINE, text2), false, deadline);
        // Semantic cleanup widens the changed line blocks, so each block is then diffed at
        // character level as a whole.
        diffCleanupSemantic(lines);
        List<Diff> result = new ArrayList<Diff>();
        StringBuilder deleted = new StringBuilder();
        StringBuilder inserted = new StringBuilder();
        // A trailing empty EQUAL makes the loop flush the last block; that empty run stays in the
        // result until diffMain's cleanupMerge drops it.
        lines.add(new Diff(DiffOperation.EQUAL, ""));
        for (Diff diff : lines) {
            if (diff.getOperation() == DiffOperation.DELETE) {
                deleted.append(diff.getText());
            } else if (diff.getOperation() == DiffOperation.INSERT) {
                inserted.append(diff.getText());
            } else {
                // checklines false keeps a block from entering line mode again.
                result.addAll(diffMain(deleted.toString(), inserted.toString(), false, deadline));
                deleted.setLength(0);
                inserted.setLength(0);
                result.add(diff);
            }
        }
        return result;
    }

    /** Finds the middle snake of the shortest edit path and diffs both halves on its two sides. */
    private List<Diff> bisect(String text1, String text2, long deadline) {
        int length1 = text1.length();
        int length2 = text2.length();
        // The two searches meet halfway, so neither direction needs more than ceil((n + m) / 2)
        // steps; offset lets negative diagonals index the arrays. compute only calls this with
        // both texts at least two characters long, so offset + 1 is always inside the arrays.
        int maxD = (length1 + length2 + 1) / 2;
        int offset = maxD;
        int size = 2 * maxD;
        int[] forward = new int[size];
        int[] backward = new int[size];
        Arrays.fill(forward, -1);
        Arrays.fill(backward, -1);
        // forward[offset + k] holds the furthest x reached on diagonal k = x - y, and backward
        // holds the same counted from the ends; -1 marks a diagonal not yet reached. Seeding k = 1
        // with 0 makes step d = 0 start at x = 0.
        forward[offset + 1] = 0;
        backward[offset + 1] = 0;
        int delta = length1 - length2;
        // with an odd delta the paths meet while going forward, otherwise while going backward
        boolean front = delta % 2 != 0;
        // These counters trim, from the ends of the k range, the diagonals that ran off the grid's
        // right or bottom edge.
        int k1start = 0;
        int k1end = 0;
        int k2start = 0;
        int k2end = 0;
        for (int d = 0; d < maxD && System.currentTimeMillis() <= deadline; d++) {
            for (int k1 = -d + k1start; k1 <= d - k1end; k1 += 2) {
                int k1Offset = offset + k1;
                // Takes the neighbour diagonal that reaches further: from k + 1 moving down (an
                // insertion) or from k - 1 moving right (a deletion).
                int x1 = (k1 == -d || (k1 != d && forward[k1Offset - 1] < forward[k1Offset + 1]))
                        ? forward[k1Offset + 1] : forward[k1Offset - 1] + 1;
                int y1 = x1 - k1;
                // Follows the snake of matching characters along the diagonal.
                while (x1 < length1 && y1 < length2 && text1.charAt(x1) == text2.charAt(y1)) {
                    x1++;
                    y1++;
                }
                forward[k1Offset] = x1;
                if (x1 > length1) {
                    k1end += 2;
                } else if (y1 > length2) {
                    k1start += 2;
                } else if (front) {
                    // Diagonal delta - k1 of the backward search is the same line as k1. Once the
                    // forward x reaches the point the backward path reached there, the paths
                    // overlap and (x1, y1) splits the texts.
                    int k2Offset = offset + delta - k1;
                    if (k2Offset >= 0 && k2Offset < size && backward[k2Offset] != -1
                            && x1 >= length1 - backward[k2Offset]) {
                        return split(text1, text2, x1, y1, deadline);
                    }
                }
            }
            for (int k2 = -d + k2start; k2 <= d - k2end; k2 += 2) {
                int k2Offset = offset + k2;
                int x2 = (k2 == -d || (k2 != d && backward[k2Offset - 1] < backward[k2Offset + 1]))
                        ? backward[k2Offset + 1] : backward[k2Offset - 1] + 1;
                int y2 = x2 - k2;
                while (x2 < length1 && y2 < length2
                        && text1.charAt(length1 - x2 - 1) == text2.charAt(length2 - y2 - 1)) {
                    x2++;
                    y2++;
                }
                backward[k2Offset] = x2;
                if (x2 > length1) {
                    k2end += 2;
                } else if (y2 > length2) {
                    k2start += 2;
                } else if (!front) {
                    int k1Offset = offset + delta - k2;
                    if (k1Offset >= 0 && k1Offset < size && forward[k1Offset] != -1) {
                        int x1 = forward[k1Offset];
                        // The same as x1 - k1, with k1 = k1Offset - offset.
                        int y1 = offset + x1 - k1Offset;
                        if (x1 >= length1 - x2) {
                            return split(text1, text2, x1, y1, deadline);
                        }
                    }
                }
            }
        }
        // no common character at all, or out of time
        return diffs(new Diff(DiffOperation.DELETE, text1), new Diff(DiffOperation.INSERT, text2));
    }

    /**
     * Both halves are diffed independently with the same deadline and concatenated; the
     * cleanupMerge in the calling diffMain joins the seam.
     */
    private List<Diff> split(String text1, String text2, int x, int y, long deadline) {
        List<Diff> result = diffMain(text1.substring(0, x), text2.substring(0, y), false, deadline);
        result.addAll(diffMain(text1.substring(x), text2.substring(y), false, deadline));
        return result;
    }

    /**
     * Diffs two token lists by giving each distinct token one character, then maps the runs back
     * to the tokens: EQUAL and INSERT runs take the second list's tokens, DELETE runs the first's.
     */
    private List<Diff> diffTokens(List<String> tokens1, List<String> tokens2, boolean tagsAlike, long deadline) {
        Map<String, Character> codes = new HashMap<String, Character>();
        String encoded1 = encode(tokens1, codes, tagsAlike);
        String encoded2 = encode(tokens2, codes, tagsAlike);
        List<Diff> result = new ArrayList<Diff>();
        // Codes start at 1 and are cast to char, which cannot hold more than Character.MAX_VALUE
        // of them; beyond that, no token diff is attempted.
        if (codes.size() > Character.MAX_VALUE) {
            // more distinct tokens than characters: report both lists deleted and inserted whole
            if (!tokens1.isEmpty()) {
                result.add(new Diff(DiffOperation.DELETE, join(tokens1)));
            }
            if (!tokens2.isEmpty()) {
                result.add(new Diff(DiffOperation.INSERT, join(tokens2)));
            }
            return result;
        }
        int index1 = 0;
        int index2 = 0;
        for (Diff diff : diffMain(encoded1, encoded2, false, deadline)) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < diff.getText().length(); i++) {
                if (diff.getOperation() == DiffOperation.DELETE) {
                    text.append(tokens1.get(index1++));
                } else {
                    text.append(tokens2.get(index2++));
                    // An EQUAL run consumes a token from both lists but shows the one from the
                    // second, which is why tag-agnostic diffs show the second text's tags.
                    index1 += diff.getOperation() == DiffOperation.EQUAL ? 1 : 0;
                }
            }
            result.add(new Diff(diff.getOperation(), text.toString()));
        }
        return result;
    }

    private static String encode(List<String> tokens, Map<String, Character> codes, boolean tagsAlike) {
        StringBuilder sb = new StringBuilder(tokens.size());
        for (String token : tokens) {
            // With tagsAlike, every tag shares the key "{}", so "{1}" and "{7}" get the same code
            // and compare equal.
            String key = tagsAlike && TAG.matcher(token).matches() ? "{}" : token;
            Character code = codes.get(key);
            if (code == null) {
                code = (char) (codes.size() + 1);
                codes.put(key, code);
            }
            sb.append(code.charValue());
        }
        return sb.toString();
    }

    private static String join(List<String> tokens) {
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            sb.append(token);
        }
        return sb.toString();
    }

    private static List<String> tokens(Pattern pattern, String text) {
        List<String> tokens = new ArrayList<String>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        return tokens;
    }

    private static List<Diff> diffs(Diff... diffs) {
        return new ArrayList<Diff>(Arrays.asList(diffs));
    }

    private static int commonPrefix(CharSequence text1, CharSequence text2) {
        int max = Math.min(text1.length(), text2.length());
        for (int i = 0; i < max; i++) {
            if (text1.charAt(i) != text2.charAt(i)) {
                return i;
            }
        }
        return max;
    }

    private static int commonSuffix(CharSequence text1, CharSequence text2) {
        int length1 = text1.length();
        int length2 = text2.length();
        int max = Math.min(length1, length2);
        // Counts matching characters from the end; the first mismatch at distance i leaves i - 1
        // of them.
        for (int i = 1; i <= max; i++) {
            if (text1.charAt(length1 - i) != text2.charAt(length2 - i)) {
                return i - 1;
            }
        }
        return max;
    }
}
