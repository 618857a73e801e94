package org.brarimex.tm3.penalizer2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.TmSegmentMatch;

/**
 * Scores translation-memory matches against a document sentence on a 0 to 100 scale. Both texts
 * are normalized and their number runs collapsed to "0". The cleaned texts are then compared chunk
 * by chunk in both directions.
 */
public class FuzzyEvaluator {
    /**
     * When true, evaluate prints both cleaned segments to standard error.
     */
    private static boolean debug = false;
    
    private int _fuzzyThreshold = 75;
    
    /**
     * Set by each evaluateMatch call and read by fuzzyRateTwoStrings2. It applies to every later
     * evaluation on this instance until the next call changes it.
     */
    private boolean _isCJK = false;
    
    private static final TuByScoreComparator s_comparator = new TuByScoreComparator();
    private static final Pattern s_patternNumbers = Pattern.compile("\\p{N}+");
    
    /**
     * Rescores the matches in place, drops non-MT matches below fuzzyThreshold and re-sorts the
     * list. A null or empty list is left untouched. MT matches are forced to score 0 but are
     * always kept.
     */
    public static void evaluateMatches(List<TmSegmentMatch> matches, XliffSegment xliffSegment, int fuzzyThreshold) {
        if (CollectionUtils.isEmpty(matches)) {
            return;
        }
        
        final FuzzyEvaluator evaluator = new FuzzyEvaluator(fuzzyThreshold);
        // The source locale's ZH/JP flag is what selects the fixed two-character chunk step in the
        // comparison.
        final boolean isZHJP = xliffSegment.getSourceLocale().isZHJP();
        final String documentSentence = xliffSegment.getSource().extractTextOnly();
        
        for (TmSegmentMatch match : matches) {
            if (match.isMt()) {
                match.setScore(0);
            } else {
                match.setScore(evaluator.evaluateMatch(documentSentence, match.getCleanSourceText(), isZHJP));
            }
        }
        
        // remove matches below the fuzzy threshold
        final ArrayList<TmSegmentMatch> temp = new ArrayList<TmSegmentMatch>();
        for (TmSegmentMatch match : matches) {
            if (match.isMt() || match.getScore() >= fuzzyThreshold) {
                temp.add(match);
            }
        }
        // The caller's list object is refilled rather than replaced, so other holders of it see
        // the filtered result.
        matches.clear();
        matches.addAll(temp);
        
        // re-sort
        Collections.sort(matches, s_comparator);
    }
    
    /**
     * Constructor
     * 
     * @param fuzzyThreshold
     *            Threshold score
     */
    public FuzzyEvaluator(int fuzzyThreshold) {
        _fuzzyThreshold = fuzzyThreshold;
    }
    
    /**
     * Fuzzy Evaluator
     * 
     * @param documentSentence
     *            Document sentence
     * @param translationUnit
     *            Memory sentence
     * @param isCJK
     *            Whether the text is Chinese, Japanese or Korean
     * @return Fuzzy score
     */
    public int evaluateMatch(String documentSentence, String translationUnit, boolean isCJK) {
        _isCJK = isCJK;
        return evaluate(documentSentence, translationUnit);
    }
    
    /**
     * Evaluator
     * 
     * @param docSeg
     *            Document segment
     * @param memSeg
     *            Memory segment
     * @return Match score
     */
    int evaluate(String docSeg, String memSeg) {
        // clean up the segments, making normal
        List<String> docNumbers = new ArrayList<String>();
        String cleanedDocSeg = cleanUp(docSeg, docNumbers);
        
        List<String> tuNumbers = new ArrayList<String>();
        String cleanedMemSeg = cleanUp(memSeg, tuNumbers);
        
        if (debug) {
            System.err.println("cleanedDoc: " + cleanedDocSeg);
            System.err.println("cleanedMem: " + cleanedMemSeg);
        }
        
        // calculate match score
        int numberPenalty = 0;
        // The number penalty applies only when both sides hold the same count of numbers. With
        // differing counts the extra "0" tokens already make the cleaned strings differ.
        if (docNumbers.size() == tuNumbers.size()) {
            // every number mismatch penalizes 1 point, to a max of five
            for (int i = 0; i < docNumbers.size(); i++) {
                if (!docNumbers.get(i).equals(tuNumbers.get(i))) {
                    ++numberPenalty;
                }
            }
            numberPenalty = Math.min(5, numberPenalty);
        }
        
        // If the cleaned texts differ only in one of their numbers, such as 12 against 13, the
        // score is 100 - 1 = 99.
        if (cleanedDocSeg.equals(cleanedMemSeg)) {
            // equal cleaned segments score 100 minus the number penalty
            return 100 - numberPenalty;
        }
        
        // total score for the string comparison (subtracting the number penalty)
        return Math.max(fuzzyRateTwoStrings(cleanedDocSeg, cleanedMemSeg) - numberPenalty, 0);
    }
    
    /**
     * Match
     * 
     * @param sDocSeg
     *            Document segment
     * @param sMemSeg
     *            Memory segment
     * @return Score
     */
    private int fuzzyRateTwoStrings(String sDocSeg, String sMemSeg) {
        // An empty cleaned side scores 0.
        if (sDocSeg.length() == 0 || sMemSeg.length() == 0) {
            return 0;
        }
        
        if (sDocSeg.equals(sMemSeg)) {
            return 100;
        }
        
        // Chunking is not symmetric, so each string is chunked against the other and the two rates
        // are averaged.
        int i = fuzzyRateTwoStrings2(sDocSeg, sMemSeg);
        int j = fuzzyRateTwoStrings2(sMemSeg, sDocSeg);
        
        int iResult = (i + j) / 2;
        
        // handle the size difference
        i = (sDocSeg.length() - sMemSeg.length()) * 2;
        j = (int) ((float) Math.abs(i) / ((float) (sDocSeg.length() + sMemSeg.length())) * 100 + 0.5);
        
        i = (int) ((float) (sDocSeg.length() + sMemSeg.length()) / 14 + 0.5);
        if (i > 0) {
            iResult -= (int) ((float) j / i + 0.5);
        } else {
            i = 1;
        }
        
        // The thirds check runs only while j / i stays under 10, so strongly different lengths
        // skip it.
        if (j / i < 10) {
            // check whether the first, middle and last thirds of the document segment appear in the memory segment
            i = 1 + (int) ((sDocSeg.length() * 0.33) + 0.5);
            
            j = 0;
            
            // On short segments the middle third is cut off at the end of the string.
            try {
                if (sMemSeg.indexOf(sDocSeg.substring(0, i)) == -1) {
                    j++;
                }
                
                if (sMemSeg.indexOf(sDocSeg.substring(i, Math.min(i + i, sDocSeg.length()))) == -1) {
                    j++;
                }
                
                if (sMemSeg.indexOf(sDocSeg.substring(sDocSeg.length() - i)) == -1) {
                    j++;
                }
            } catch (Exception e) {
                // substring out of range: keep the count so far
            }
            
            if (j == 3) {
                // all first and second segments are different
                // maybe the whole segment has been moved in a different part of
                // the sentence
                // look for a 1/2 substring of the whole segment, if we find it
                // is because the whole
                // segment has been moved around
                int y = sDocSeg.length() / 2;
                
                // x + y never exceeds the length, so this substring cannot throw.
                int x = y / 2;
                
                if (sMemSeg.indexOf(sDocSeg.substring(x, x + y)) != -1) {
                    j--;
                }
            }
            
            // The deduction grows with the distance from the threshold and with j. Example:
            // iResult 90, threshold 75 and j 3 give y 2 and a deduction of (int) 4.8 = 4.
            int y = (int) (Math.abs(iResult - _fuzzyThreshold) / 7.0F);
            
            iResult = iResult - (int) (y * j * 0.8);
        }
        
        // Only equal cleaned strings, returned earlier, may score 100; a fuzzy comparison is held
        // below that.
        if (iResult == 100) {
            iResult = 98;
        }
        
        // The size and thirds deductions can push the result below zero.
        if (iResult < 0) {
            iResult = 0;
        }
        
        return iResult;
    }
    
    /**
     * Match
     * 
     * @param sDocSeg
     *            Document segment
     * @param sMemSeg
     *            Memory segment
     * @return Score
     */
    private int fuzzyRateTwoStrings2(String sDocSeg, String sMemSeg) {
        // Returns, in percent, how much of sDocSeg is found in sMemSeg chunk by chunk. Each found
        // chunk is blanked out so the same memory text is never counted twice.
        int iHitCounter = 0; // this determines the match
        
        String sDocStr = sDocSeg;
        String sMemStr = sMemSeg;
        
        // The character step is a seventh of the length, e.g. 3 for a 21-character segment. CJK
        // text always uses 2, and 2 is also the floor.
        int y = (!_isCJK) ? sDocSeg.length() / 7 : 2;
        
        // step is at least 2
        if (y < 2) {
            y = 2;
        }
        
        int iStep = y;
        
        // assume not word based steps
        boolean bStepWord = false;
        
        String[] sWords = (sDocSeg.split(" "));
        
        // More than five space-separated tokens switch non-CJK text to word chunks. The appended
        // space lets the last word end at a separator like the others.
        if (sWords.length > 5 && !_isCJK) {
            // all step based on words
            bStepWord = true;
            
            // force separator at the end of the doc segment
            sDocStr = sDocSeg + " ";
            
            // move to token to token
            iStep = 1;
        }
        
        int i = 0;
        int j = iStep;
        int k = 0;
        
        while (i < sDocStr.length()) {
            // is based on word looking for spaces
            if (bStepWord) {
                j = sDocStr.indexOf(0x00000020, i);
                
                if (j == -1) {
                    break;
                }
            } else {
                // Step based on number of characters
                j = i + iStep;
                
                if (j >= sDocStr.length()) {
                    j = sDocStr.length();
                }
            }
            
            // Adjacent spaces give an empty word. Widening it to one character stops an empty
            // chunk, which indexOf always finds, from counting as a hit.
            if (i == j && j < sDocStr.length()) {
                j = i + 1;
            }
            
            String sChunk = sDocStr;
            
            // A one-character segment is used whole.
            if (sDocStr.length() > 1) {
                sChunk = sDocStr.substring(i, j);
            }
            
            // search in memory segment
            k = sMemStr.indexOf(sChunk);
            
            // A missing word longer than four characters gets a prefix search instead: three
            // letters if the word is longer than seven characters, otherwise two. The search
            // starts at index 1, and a prefix hit costs 3 points before the word's length is
            // added.
            if (k == -1 && bStepWord && (j - i) > 4) {
                // exact word not found, match first letters
                // use two or three letter
                if ((j - i) > 7) {
                    k = i + 3;
                } else {
                    k = i + 2;
                }
                
                sChunk = sDocStr.substring(i, k);
                k = sMemStr.indexOf(sChunk, 1);
                if (k != -1) {
                    // found match on the first characters
                    // penalize the partial match
                    iHitCounter -= 3;
                }
            }
            
            // hit found
            if (k != -1) {
                // found the chunk in memory
                if (bStepWord) {
                    // The +1 counts the separator, so when every word is found the hits equal
                    // sDocStr's length and the rate is 100.
                    iHitCounter = iHitCounter + (j - i) + 1;
                } else {
                    // increase hit counter
                    iHitCounter = iHitCounter + (j - i);
                }
                
                // remove match from memory segment
                String sSpaces = StringUtils.repeat(" ", sChunk.length());
                // Blanking with spaces keeps the memory string's length and the offsets of later
                // chunks unchanged.
                sMemStr = StringUtils.overlay(sMemStr, sSpaces, k, k + sChunk.length());
            }
            
            if (bStepWord) {
                i = j + 1;
            } else {
                i = i + iStep;
            }
        }
        // Example: 18 hit characters out of 24 give round(75.0) = 75.
        return (int) ((float) iHitCounter / (float) sDocStr.length() * 100 + 0.5);
    }
    
    /**
     * After normalization and lowercasing, each run of Unicode number characters becomes a single
     * "0". The raw runs are appended to numbers in order when numbers is non-null. A cleaned "page
     * 12 of 300" becomes "page 0 of 0" with numbers 12 and 300.
     */
    String cleanUp(String segment, List<String> numbers) {
        // replace control characters and various forms of spaces, dashes, punctuation.
        // Get ready for fuzzy processing.
        // (Allows for dash/hyphen differences, quotes/apostrophe differences)
        segment = NonLiterals.reduceDashQuotesApostrophes(segment);
        segment = NonLiterals.reducePunctuation(segment);
        segment = NonLiterals.replaceAndNormalizeWhitespace(segment);
        
        segment = segment.trim().toLowerCase();
        
        // check numbers, replace with zero
        final Matcher matcher = s_patternNumbers.matcher(segment);
        
        if (matcher.find()) {
            // we have numbers, replace each with a single '0'
            final StringBuffer sb = new StringBuffer(segment.length());
            int index = 0;
            
            do {
                // Appends the text before each number plus a "0"; the tail after the last number
                // is added after the loop.
                sb.append(segment.substring(index, matcher.start())).append("0");
                
                // save end pos
                index = matcher.end();
                
                if (numbers != null) {
                    // save actual number
                    numbers.add(matcher.group());
                }
            }
            while (matcher.find());
            
            // append tail of segment
            sb.append(segment.substring(index));
            
            // replace
            segment = sb.toString();
        }
        
        return segment;
    }
}
