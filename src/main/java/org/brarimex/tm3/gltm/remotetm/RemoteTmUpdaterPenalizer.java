/*
 * Lowers the scores of translation-memory matches against a query segment, with penalties for
 * differing special characters, whitespace, letter case, punctuation and attributes. The static
 * penalizeMatches entry encodes the query source with WordFastCodec.encodeXliff, hands it to
 * penalizeList, and rewrites the caller's list in place with the result. penalizeList gives every
 * match a fresh MatchEvaluation. For each match it adds penalize (segment text) to
 * penalizeExternal (attributes) and subtracts the total from the score before sorting. penalize
 * runs its four checks in a fixed order, each further normalizing both strings; every amount
 * except the flat case penalty goes through computePenalty.
 */
package org.brarimex.tm3.gltm.remotetm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer2.TuByScoreComparator;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

/**
 * Holds the configuration for one penalization run; the static entry builds a fresh instance on
 * each call.
 */
public class RemoteTmUpdaterPenalizer
{
    /**
     * Supplies each check's base value, minimum and maximum; set at construction and read by every
     * penalty step.
     */
    private PenalizerConfiguration _penalizerConfig;
    
    /**
     * Mutates the given list, and leaves a null or empty list untouched. Any exception during
     * penalization, including one from encoding, is wrapped in a TmException, and then the list is
     * unchanged because clearing happens only after penalizeList returns.
     */
    public static void penalizeMatches(List<TmSegmentMatch> matches, TmQuery tmQuery, PenalizerConfiguration penalizerConfig)
        throws TmException
    {
        if (matches == null || matches.size() == 0)
        {
            return;
        }
        
        RemoteTmUpdaterPenalizer penalizer = new RemoteTmUpdaterPenalizer(penalizerConfig);
        List<TmSegmentMatch> penalizedMatches;
        
        try
        {
            penalizedMatches = penalizer.penalizeList(matches, WordFastCodec.encodeXliff(tmQuery.getSegment().getSource()), tmQuery.getAttributeMap());
        }
        catch (Exception ex)
        {
            throw new TmException("error during penalization", ex);
        }
                
        // penalizeList returns a separate list holding the same match objects, so clearing the
        // caller's list first does not lose them.
        matches.clear();
        matches.addAll(penalizedMatches);
    }
    
    /**
     * Runs of two or more plain spaces; counted as whitespace differences and later collapsed to
     * one space.
     */
    private static final Pattern _spaceBlockPattern 				= Pattern.compile("[ ]{2,}");
    /**
     * Tab, newline, vertical tab, form feed and carriage return, each counted one character at a
     * time.
     */
    private static final Pattern _tabPattern 						= Pattern.compile("[\t\n\\x0B\f\r]");
    private static final Pattern _specialCharPattern 				= NonLiterals.getSpecialCharactersPattern();
    /**
     * Word delimiters for the case check: a single space, ASCII punctuation or tab; adjacent
     * delimiters yield empty words, which the case loop skips.
     */
    private static final Pattern _punctuationPattern 				= Pattern.compile("[ \\p{Punct}\\t]");    
    /**
     * Factor applied to penalties of fuzzy matches (score below 100).
     */
    private double 								_dFUZZY_MODERATOR 	= 0.75;
    
    RemoteTmUpdaterPenalizer(PenalizerConfiguration penalizerConfig)
    {
        _penalizerConfig = penalizerConfig;        
    }

    /**
     * Every input match is kept, none is dropped, and scores are changed on the match objects
     * themselves.
     */
    public List<TmSegmentMatch> penalizeList(List<TmSegmentMatch> tus, String sDocSegment, Map<String, String> attributeMap)
    {
        // Evaluations are attached in a separate pass before any penalty is computed, since
        // penalize and penalizeExternal write their detailed results into tu.getEvaluation().
        for (TmSegmentMatch tu : tus)
        {
            MatchEvaluation evaluation = new MatchEvaluation();
            evaluation.setScore(tu.getScore());
            tu.setEvaluation(evaluation);
        }
        
        List<TmSegmentMatch> validTusAfterPenalizer = new ArrayList<TmSegmentMatch>();
        int iEnvPenalty = 0;
        int iSegPenalty = 0;
        
        for (TmSegmentMatch tu : tus)
        {
            MatchEvaluation evaluation = tu.getEvaluation();
            boolean bIsFuzzy = false;
            
            // Fuzzy status comes from the score before penalties, so a 100 match is treated as
            // exact in every check.
            if (tu.getScore() < 100)
            {
                bIsFuzzy = true;
            }
            
            iSegPenalty = penalize(sDocSegment, tu.getWfSourceContent(), bIsFuzzy, evaluation);
            iEnvPenalty = penalizeExternal(tu, attributeMap);
            // The score stored here is still the unpenalized one, because the match is lowered
            // only two lines below; e.g. score 100 with segment penalty 2 and attribute penalty 1
            // records 100 and 3 and leaves the match at 97.
            evaluation.setScore(tu.getScore());
            evaluation.setPenalty(iEnvPenalty + iSegPenalty);            
            tu.setScore(tu.getScore() - (iEnvPenalty + iSegPenalty));
            validTusAfterPenalizer.add(tu);
        }

        // Ordering is whatever TuByScoreComparator defines over the penalized scores.
        Collections.sort(validTusAfterPenalizer, new TuByScoreComparator());
        return validTusAfterPenalizer;
    }

    /**
     * Returns the sum of the four category penalties and records each nonzero category on
     * evaluation. The strings are reassigned as it goes: after the special-character check both
     * pass through NonLiterals.reduceDashQuotesApostrophes; before the case check they are trimmed
     * with whitespace collapsed; before the punctuation check they are lowercased. A category
     * whose count ends at zero or below adds nothing and leaves its evaluation field unset.
     */
    public int penalize(String sDocSeg, String sMemSeg, boolean bIsFuzzy, MatchEvaluation evaluation)
    {        
        int iPenalty = 0;
        int iDiff = 0;
        // Memory-segment indexes already paired with a document character, so each memory
        // character satisfies at most one document character; cleared between checks.
        ArrayList<Integer> alDocPos = new ArrayList<Integer>();
        char[] cDocSegChars = sDocSeg.toCharArray();
        char[] cMemSegChars = sMemSeg.toCharArray();    
        String sSpecialChars = NonLiterals.getSpecialCharacters();
            
        // special chars
        for (int i = 0; i < cDocSegChars.length; i++)
        {                
            // Each special character of the document claims the first unclaimed equal character in
            // the memory segment; one with no partner counts as a difference.
            if (sSpecialChars.indexOf(cDocSegChars[i]) > -1)
            {
                boolean bExists = false;
                for (int j=0; j<cMemSegChars.length; j++)
                {
                    if (cDocSegChars[i] == cMemSegChars[j])
                    {
                        if (!alDocPos.contains(j))
                        {
                            bExists = true;
                            alDocPos.add(j);
                            break;
                        }
                    }
                }
                if(!bExists)
                {
                    iDiff++;
                }
            }
        }

        // Unclaimed special characters in the memory segment count too, so a character present on
        // only one side is counted once from whichever side has it.
        for(int j=0; j<cMemSegChars.length; j++)
        {
            if (sSpecialChars.indexOf(cMemSegChars[j]) > -1)
            {
                if(!alDocPos.contains(j))
                {
                    iDiff++;
                }
                else if (!bIsFuzzy)
                {
                    // check if environment is the same also
                    int iDeb = 0;
                    // For exact matches a paired character must also sit in the same surroundings:
                    // the window runs from two characters before to one after (end exclusive),
                    // clipped at the ends, and must occur in the document. E.g. at index 2 of a
                    // 7-char segment the window is indexes 0 to 3; at index 5 it is 3 to 5.
                    if (j-2 > 0)
                    {
                        iDeb = j-2;
                    }
                    int iEnd = cMemSegChars.length-1;
                    if (j+2 < cMemSegChars.length)
                    {
                        iEnd = j+2;
                    }

                    String sCharEnv = new String(cMemSegChars, iDeb, iEnd-iDeb);
                    if(sDocSeg.indexOf(sCharEnv) == -1)
                    {
                        iDiff++;
                    }
                }
            }
        }

        if (iDiff > 0)
        {
            // Value, minimum and maximum in the order computePenalty expects.
            double[] dSPECIALCHAR = {_penalizerConfig.getNonLiteralValue(), _penalizerConfig.getNonLiteralMinValue(), _penalizerConfig.getNonLiteralMaxValue()};
            int iSpecialCharPenalty = computePenalty(iDiff, dSPECIALCHAR, bIsFuzzy);
            iPenalty += iSpecialCharPenalty;

            // Records the rounded penalty, the bounds and the raw difference count.
            MatchEvaluation.DetailedPenalty specialCharPenaltyInfo = new MatchEvaluation.DetailedPenalty(iSpecialCharPenalty, dSPECIALCHAR[1], dSPECIALCHAR[2], iDiff);
            evaluation.setSpecialCharPenalty(specialCharPenaltyInfo);
        }        
        // special chars

        
        // dash / quotes / apostrophes
        sDocSeg = NonLiterals.reduceDashQuotesApostrophes(sDocSeg);
        // All later checks compare the reduced forms; the lowercase copy is taken after reduction
        // for the whitespace surroundings lookups.
        sMemSeg = NonLiterals.reduceDashQuotesApostrophes(sMemSeg);
        cDocSegChars = sDocSeg.toCharArray();
        cMemSegChars = sMemSeg.toCharArray();
        String sDocSegLowerCase = sDocSeg.toLowerCase();
        iDiff = 0;
        alDocPos.clear();
            
        // whitespaces
        iDiff = 0;
            
        // A leading space on only one side counts one difference, and likewise a trailing space
        // below.
        if (sDocSeg.startsWith(" "))
        {
            if (!sMemSeg.startsWith(" "))
            {
                iDiff++;
            }
        }
        else
        {
            if (sMemSeg.startsWith(" "))
            {
                iDiff++;
            }
        }
            
        if (sDocSeg.endsWith(" "))
        {
            if (!sMemSeg.endsWith(" "))
            {
                iDiff++;
            }
        }
        else
        {
            if (sMemSeg.endsWith(" "))
            {
                iDiff++;
            }
        }            
            
        // Whitespace is a net count: each space run or control whitespace character in the
        // document adds one, and each in the memory segment subtracts one. Fuzzy matches always
        // subtract; exact ones subtract only when the surroundings occur in the document ignoring
        // case. A negative result counts as no difference.
        Matcher matcher = _spaceBlockPattern.matcher(sDocSeg);
            
        while (matcher.find())
        {
            iDiff++;
        }
        matcher = _spaceBlockPattern.matcher(sMemSeg);
                
        while (matcher.find())
        {
            if (!bIsFuzzy)
            {
                // The window runs from two characters before the run to two after its end,
                // exclusive, clipped at the ends; e.g. memory "ab  cd" has a run at 2 to 4, giving
                // "ab  c", which document "AB  CD" contains, so the document's +1 for its own run
                // is cancelled.
                int iStartPos = matcher.start();                    
                int iEndPos = matcher.end();                    
                int iDeb = 0;
                if (iStartPos - 2 > 0)
                {
                    iDeb = iStartPos-2;
                }
                int iEnd = cMemSegChars.length-1;
                if (iEndPos + 2 < cMemSegChars.length)
                {
                    iEnd = iEndPos+2;
                }
                    
                String sCharEnv = new String(cMemSegChars, iDeb, iEnd-iDeb);
				if (sDocSegLowerCase.indexOf(sCharEnv.toLowerCase()) > -1)
                {
                    iDiff--;
                }
            }
            else
            {
                iDiff--;
            }
        }          
            
        matcher = _tabPattern.matcher(sDocSeg);
            
        while (matcher.find())
        {
            iDiff++;
        }
            
        matcher = _tabPattern.matcher(sMemSeg);
        while (matcher.find())
        {
            if (!bIsFuzzy)
            {    
                // Same surroundings test as for space runs, centred on the single control
                // character.
                int iPos = matcher.start();   
                int iDeb = 0;
                if (iPos - 2 > 0)
                {
                    iDeb = iPos-2;
                }
                int iEnd = cMemSegChars.length-1;
                if (iPos + 2 < cMemSegChars.length)
                {
                    iEnd = iPos+2;
                }
                        
                String sCharEnv = new String(cMemSegChars, iDeb, iEnd-iDeb);
				if (sDocSegLowerCase.indexOf(sCharEnv.toLowerCase()) > -1)
                {
                    iDiff--;
                }
            }
            else
            {
                iDiff--;
            }
        }
            
        if (iDiff > 0)
        {
            double[] dWHITESPACE = {_penalizerConfig.getWhitespaceValue(), _penalizerConfig.getWhitespaceMinValue(), _penalizerConfig.getWhitespaceMaxValue()};
            int iWhiteSpacePenalty = computePenalty(iDiff, dWHITESPACE, bIsFuzzy);
            iPenalty += iWhiteSpacePenalty;
            
            MatchEvaluation.DetailedPenalty whiteSpacePenaltyInfo = new MatchEvaluation.DetailedPenalty(iWhiteSpacePenalty, dWHITESPACE[1], dWHITESPACE[2], iDiff);
            evaluation.setWhiteSpacePenalty(whiteSpacePenaltyInfo);
        }
            
        // case
        sDocSeg = sDocSeg.trim();
        // With the trim above and this collapse of space runs and control whitespace to single
        // spaces, whitespace no longer affects the word split.
        sDocSeg = _spaceBlockPattern.matcher(sDocSeg).replaceAll(" ");
        sDocSeg = _tabPattern.matcher(sDocSeg).replaceAll(" ");
        cDocSegChars = sDocSeg.toCharArray();
        
        sMemSeg = sMemSeg.trim();
        sMemSeg = _spaceBlockPattern.matcher(sMemSeg).replaceAll(" ");
        sMemSeg = _tabPattern.matcher(sMemSeg).replaceAll(" ");
        cMemSegChars = sMemSeg.toCharArray();
        iDiff = 0;
        alDocPos.clear();

        // Limit -1 keeps trailing empty strings; they do no harm since blank words are skipped.
        String[] sAllDocWords = _punctuationPattern.split(sDocSeg, -1);
        String[] sAllMemWords = _punctuationPattern.split(sMemSeg, -1);

        // get rid of pertinent punctuation.
        int max = sAllDocWords.length;
        for (int i=0; i<max; i++)
        {
            // Strips special characters from word edges so a word wrapped in them can still pair
            // with its bare form.
            sAllDocWords[i] = removePunctuationHelper(sAllDocWords[i]);
        }

        max = sAllMemWords.length;
        for (int i=0; i<max; i++)
        {
            sAllMemWords[i] = removePunctuationHelper(sAllMemWords[i]);
        }

        max = sAllDocWords.length;
        // Each non-blank document word claims the first unclaimed memory word equal ignoring case,
        // counting a difference if the case differs. Claimed words are skipped, so repeats pair in
        // order: document "Save save" against memory "save Save" pairs 0 with 0 and 1 with 1,
        // counting two. Words with no partner add nothing.
        for (int i=0; i<max; i++)
        {
            String docWord = sAllDocWords[i];
            
            if (!StringUtils.isBlank(docWord))
            {
                int maxj = sAllMemWords.length;
                for(int j=0; j<maxj; j++)
                {
                    String memWord = sAllMemWords[j];
                    
                    if (!StringUtils.isBlank(memWord))
                    {
                        if (docWord.equalsIgnoreCase(memWord))
                        {
                            if (!docWord.equals(memWord) && !alDocPos.contains(j))
                            {
                                iDiff++;
                            }
                            
                            if (!alDocPos.contains(j))
                            {
                                alDocPos.add(j);
                                break;
                            }
                        }
                    }
                }
            }
        }
            
        if (iDiff > 0)
        {            
            // A flat configured value however many words differ, not scaled for fuzzy matches,
            // recorded with minimum and maximum both 1.
            int iCasePenalty = _penalizerConfig.getCaseValue();
            iPenalty += iCasePenalty;

            
            MatchEvaluation.DetailedPenalty casePenaltyInfo = new MatchEvaluation.DetailedPenalty(iCasePenalty, 1, 1, iDiff);
            evaluation.setCasePenalty(casePenaltyInfo);
        }            
        // end : case

        // punctuation
        sDocSeg = sDocSeg.toLowerCase();            
        // Lowercasing keeps case out of the punctuation comparison; these are also the trimmed,
        // collapsed strings from the case step.
        cDocSegChars = sDocSeg.toCharArray();            
            
        sMemSeg = sMemSeg.toLowerCase();
        cMemSegChars = sMemSeg.toCharArray();
        iDiff = 0;            
        alDocPos.clear();

        String sPunctuations = NonLiterals.getPunctuation();                    
            
        // Same two-pass pairing and exact-match surroundings test as the special-character check,
        // over NonLiterals.getPunctuation().
        for (int i = 0; i < cDocSegChars.length; i++)
        {             
            if (sPunctuations.indexOf(cDocSegChars[i]) > -1)
            {
                boolean bNotExists = true;

                for (int j=0; j<cMemSegChars.length; j++)
                {
                    if (cDocSegChars[i] == cMemSegChars[j])
                    {
                        if (!alDocPos.contains(j))
                        {
                            bNotExists = false;
                            alDocPos.add(j);
                            break;
                        }
					}
				}
            
                if (bNotExists)
                {
                    iDiff++;						
                }			    
			}
        }
        
        for(int j=0; j<cMemSegChars.length; j++)
        {            
            if (sPunctuations.indexOf(cMemSegChars[j]) > -1)
            {
                if(!alDocPos.contains(j))
                {
                    iDiff++;
                }
                else
                {
                    if (!bIsFuzzy)
                    {
                        int iDeb = 0;
                        if (j-2 > 0)
                        {
                            iDeb = j-2;
                        }
                        int iEnd = cMemSegChars.length-1;
                        if (j+2 < cMemSegChars.length)
                        {
                            iEnd = j+2;
                        }
                    
                        String sCharEnv = new String(cMemSegChars, iDeb, iEnd-iDeb);
                        if(sDocSeg.indexOf(sCharEnv) == -1)
                        {
                            iDiff++;
                        }
                    }
                }
            }        
        }

        if (iDiff > 0)
        {
            // Punctuation is priced with the same non-literal value, minimum and maximum as
            // special characters.
            double[] dPUNCTUATION = {_penalizerConfig.getNonLiteralValue(), _penalizerConfig.getNonLiteralMinValue(), _penalizerConfig.getNonLiteralMaxValue()};
            int iPunctuationPenalty = computePenalty(iDiff, dPUNCTUATION, bIsFuzzy);
            iPenalty += iPunctuationPenalty;
            
            MatchEvaluation.DetailedPenalty punctuationPenaltyInfo = new MatchEvaluation.DetailedPenalty(iPunctuationPenalty, dPUNCTUATION[1], dPUNCTUATION[2], iDiff);
            evaluation.setPunctuationPenalty(punctuationPenaltyInfo);
        }
        
            
        return iPenalty;
    }        
    
    /**
     * Returns the attribute penalty and records it on the match's evaluation, which penalizeList
     * must already have created.
     */
    private int penalizeExternal(TmSegmentMatch tu, Map<String, String> attributeMap)
    {
            int result = 0;
            MatchEvaluation evaluation = tu.getEvaluation();
            int penalty = penalizeAttributesOld(tu, attributeMap);
            evaluation.setAttributePenalty(penalty);
            result += penalty;
            return result;
    }
    
    /**
     * Returns the configured attribute value at most once, as soon as any query attribute differs;
     * a zero value skips the comparison. Only names in the query's map are examined, so attributes
     * present solely on the match are ignored.
     */
    private int penalizeAttributesOld(TmSegmentMatch tu, Map<String, String> attributeMap)
    {           
        if (_penalizerConfig.getAttributesValue() == 0)
        {
                return 0;
        }
        
        for (String name : attributeMap.keySet())
        {
            if(hasAttributeDifference(name, attributeMap, tu.getAttributeMap()))
            {
                return _penalizerConfig.getAttributesValue();
            } 
        }
	
        return 0;
    }

    /**
     * A null match map counts as empty. A non-null query value differs unless the match holds an
     * equal value; a query name mapped to null differs only if the match holds a non-blank value.
     */
    private boolean hasAttributeDifference(String name, Map<String, String> docAttributes, Map<String, String> tuAttributes)
    {
            boolean result;

            if (tuAttributes == null)
            {
                tuAttributes = MapUtils.EMPTY_MAP;
            }
            
            String value = docAttributes.get(name);

            if (value != null)
            {
                result = !value.equals(tuAttributes.get(name));
            }   
            else
            {
                result = StringUtils.isNotBlank(tuAttributes.get(name));
            }

            return result;
    }

    /**
     * Zero when the base value is zero; otherwise count times value, clamped to the minimum then
     * the maximum, rounded half up, with fuzzy matches scaled by _dFUZZY_MODERATOR before
     * rounding. E.g. count 3, value 2, min 1, max 5: 6 clamps to 5, giving 5 exact and
     * (int)(3.75+0.5) = 4 fuzzy.
     */
    private int computePenalty(int iDiff, double[] dPropertyConfig, boolean bIsFuzzy)
    {
        int result = 0; 
        
        if (dPropertyConfig[0] == 0)
        {
            return 0;
        }
        
        double dConfigPenalty = iDiff * dPropertyConfig[0];
        dConfigPenalty = Math.max(dConfigPenalty, dPropertyConfig[1]);
        dConfigPenalty = Math.min(dConfigPenalty, dPropertyConfig[2]);
        
        result = (int)(dConfigPenalty+0.5);
        
        if (bIsFuzzy)
        {
            result = (int)(dConfigPenalty*_dFUZZY_MODERATOR+0.5);
        }
        
        return result;
    }
    
    /**
     * Words without a special character return unchanged. Otherwise each special character, in
     * NonLiterals order, strips itself once from the front and once from the back; the back test
     * uses its first occurrence, so it fires only if the character appears nowhere earlier. E.g.
     * with '*' in the set, "*a*" becomes "a*", then "a".
     */
    private String removePunctuationHelper(String word)
    {
        Matcher specialCharMatcher = _specialCharPattern.matcher(word);
        
        if (specialCharMatcher.find())
        {
            String spchars = NonLiterals.getSpecialCharacters();
            int max = spchars.length();
            
            for (int i=0; i<max; i++)
            {
                char spchar = spchars.charAt(i);

                if (word.indexOf(spchar) == 0)
                {
                    word = word.substring(1);
                }

                if (word.length() > 0 && word.indexOf(spchar) == word.length() - 1)
                {
                    word = word.substring(0, word.length() - 1);
                }
            }
        }

        return word;
    }
}
