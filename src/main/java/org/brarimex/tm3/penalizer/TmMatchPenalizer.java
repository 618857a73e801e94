package org.brarimex.tm3.penalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.MatchEvaluation.DetailedPenalty;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer.autocorrector.TmMatchAutoCorrector;
import org.brarimex.tm3.util.wordfast.WordFastCodec;

public class TmMatchPenalizer {

    /**
     * Creation-user values for aligned TUs; they are matched by exact string equality.
     */
    public final static String ALIGNMENT_USER = "ALIGN!";
    public final static String ALIGNMENT_USER2 = "TALIGN!";
    public final static String MT_USER = "MT!";

    /**
     * Matches & followed by t, f, j or ', then 1 to 4 non-';' chars and a ';', e.g. "&t1;".
     */
    private static final Pattern _tagPattern = Pattern.compile("&[tfj'][^;]{1,4};");
    private static final Pattern _nonwordPattern = Pattern.compile("\\W");
    /**
     * Two or more plain spaces; tabs are handled by _tabPattern.
     */
    private static final Pattern _spaceBlockPattern = Pattern.compile("[ ]{2,}");
    private static final Pattern _tabPattern = Pattern.compile("[\t\n\\x0B\f\r]");
    private static final Pattern _specialCharPattern = NonLiterals.getSpecialCharactersPattern();
    /**
     * Word separators for the case check: space, ASCII punctuation and tab.
     */
    private static final Pattern _punctuationPattern = Pattern.compile("[ \\p{Punct}\\t]");

    private static final TuByScoreAndEvaluationComparator s_comparator = new TuByScoreAndEvaluationComparator();

    /**
     * Fuzzy penalties are scaled by this factor after clamping to min and max.
     */
    private double _dFUZZY_MODERATOR = 0.75; // penalty for fuzzy tus are moderated by percentage given here [0..1]

    private PenalizerConfiguration _penalizerConfig;
    /**
     * The constructor always overwrites this default.
     */
    private int _fuzzyThreshold = 75;

    public TmMatchPenalizer (PenalizerConfiguration penalizerConfiguration, int fuzzyThreshold) {
        setPenalizerConfig(penalizerConfiguration);
        _fuzzyThreshold = fuzzyThreshold;
    }

    public void setPenalizerConfig(PenalizerConfiguration penalizerConfig) {
        _penalizerConfig = penalizerConfig;
    }

    public PenalizerConfiguration getPenalizerConfig() {
        return _penalizerConfig;
    }

    /**
     * Penalizes a list of TMs in the response.Also does autocorrection if the mismatch is tag/non-literal
     */
    public static void penalizeMatches(List<TmSegmentMatch> matches, TmQuery tmQuery, PenalizerConfiguration penalizerConfig) {
        if ((matches == null) || (matches.size() == 0)) {
            return;
        }

        // Each call builds its own penalizer, with the threshold taken from the query.
        TmMatchPenalizer penalizer = new TmMatchPenalizer(penalizerConfig, tmQuery.getFuzzyThreshold());
        List<TmSegmentMatch> penalizedMatches = penalizer.penalizeList(matches, tmQuery.getSegment(), tmQuery.getAttributeMap());

        // The caller's list is refilled in place. penalizeList returns a new list, so clearing
        // only after it returns keeps the data.
        matches.clear();
        matches.addAll(penalizedMatches);
    }

    /**
     * Receives a list of TMs and penalizes them
     */
    public List<TmSegmentMatch> penalizeList(List<TmSegmentMatch> matches, XliffSegment sDocSegment, Map<String, String> attributeMap) {
        // The doc source is encoded to WordFast form so it compares like for like with the TU
        // source content.
        String docSegmentWf = WordFastCodec.encodeXliff(sDocSegment.getSource());

        int iSegPenalty;
        int iEnvPenalty;
        String creationUser;
        Set<String> penalizableAttributeNames;
        Set<String> goldenAttributeNames;
        boolean bIsFuzzy;

        // Every match, MT included, gets an evaluation that holds its unpenalized score. Later
        // steps call getEvaluation() on all matches, so none may be skipped here.
        for (TmSegmentMatch tu: matches) {
            MatchEvaluation evaluation = new MatchEvaluation();
            evaluation.setScore(tu.getScore());
            tu.setEvaluation(evaluation);
        }

        // Autocorrection of mismatches related to tags and non-literals
        autoCorrectTus(matches, sDocSegment, docSegmentWf);

        for (TmSegmentMatch tu : matches) {
            // MT results are not penalized
            if (tu.isMt()) {
                // MT results keep their score and are also exempt from the threshold filter below.
                continue;
            }

            MatchEvaluation evaluation = tu.getEvaluation();
            // Exact means a score of 100 or more. Exact matches get the full penalty plus the
            // context checks; fuzzy ones get penalties moderated by _dFUZZY_MODERATOR.
            bIsFuzzy = (tu.getScore() < 100);

            // Penalize differences of the segment (whitespaces, non-literals, tags, etc.)
            iSegPenalty = penalize(docSegmentWf, tu.getWfSourceContent(), bIsFuzzy, evaluation);
            // Exactly one of private/public and one of remote/local is always added, so if either
            // value in a pair is nonzero, no TU can be golden.
            iEnvPenalty = 0;

            // Penalize depending on type of tm (local or remote, private or public etc)
            if (tu.isPrivate()) {
                evaluation.setPrivatePenalty(_penalizerConfig.getPrivateTuValue());
                iEnvPenalty += _penalizerConfig.getPrivateTuValue();

            } else {
                evaluation.setPublicPenalty(_penalizerConfig.getPublicTuValue());
                iEnvPenalty += _penalizerConfig.getPublicTuValue();
            }

            if (tu.isRemote()) {
                evaluation.setRemotePenalty(_penalizerConfig.getRemoteTmValue());
                iEnvPenalty += _penalizerConfig.getRemoteTmValue();

            } else {
                evaluation.setLocalPenalty(_penalizerConfig.getLocalTmValue());
                iEnvPenalty += _penalizerConfig.getLocalTmValue();
            }

            if (tu.isSecondary()) {
                evaluation.setSecondaryTmPenalty(_penalizerConfig.getSecondaryTmValue());
                iEnvPenalty +=_penalizerConfig.getSecondaryTmValue();
            }

            creationUser = tu.getCreationUser();
            // Alignment and MT creation-user penalties exclude each other. This checks the
            // creation user only; results flagged by isMt() were skipped above.
            if (ALIGNMENT_USER.equals(creationUser) || ALIGNMENT_USER2.equals(creationUser)) {
                evaluation.setAlignmentPenalty(_penalizerConfig.getAlignValue());
                iEnvPenalty += _penalizerConfig.getAlignValue();

            } else if (MT_USER.equals(creationUser)) {
                evaluation.setMachineTranslationPenalty(_penalizerConfig.getMtValue());
                iEnvPenalty += _penalizerConfig.getMtValue();
            }

            // check for differences in penalizable metadata
            if (_penalizerConfig.getAttributesValue() > 0) {
                penalizableAttributeNames = new HashSet<>(_penalizerConfig.getPenalizableAttributes());
                for (String name : penalizableAttributeNames) {
                    if (hasAttributeDifference(name, attributeMap, tu.getAttributeMap())) {
                        evaluation.setAttributePenalty(_penalizerConfig.getAttributesValue());
                        iEnvPenalty += _penalizerConfig.getAttributesValue();

                        break;
                    }
                }
            }

            // check for golden TM
            if (!bIsFuzzy && (iEnvPenalty == 0) && (iSegPenalty == 0)) {
                boolean isGoldenTu = true;

                // check for attributeMatches including golden metadata
                goldenAttributeNames = new HashSet<>(_penalizerConfig.getGoldenAttributes());
                for (String name : goldenAttributeNames) {
                    if (hasAttributeDifference(name, attributeMap, tu.getAttributeMap())) {
                        isGoldenTu = false;

                        break;
                    }
                }

                evaluation.setGoldenTu(isGoldenTu);
            }

            // Update scoring
            evaluation.setScore(tu.getScore());
            // The evaluation keeps the score before penalties plus their total, while the match
            // itself gets the reduced score.
            evaluation.setPenalty(iEnvPenalty + iSegPenalty);

            // The score is floored at 0.
            tu.setScore(Math.max(0, tu.getScore() - (iEnvPenalty + iSegPenalty)));
        }

        // Multiple translations penalty
        penalizeMultipleTranslations(matches);

        // Drop all TUs lower than the threshold (except Machine Translation)
        List<TmSegmentMatch> result = new ArrayList<TmSegmentMatch>();
        for (TmSegmentMatch tu : matches) {
            // Filtering comes after all penalties, the multiple-translation one included.
            if (tu.isMt() || (tu.getScore() >= _fuzzyThreshold)) {
                result.add(tu);
            }
        }

        // Sorting is done only on the filtered list.
        Collections.sort(result, s_comparator);

        return result;
    }

    /**
     * @param name the name of metadata
     * @param docAttributes the metadata found in doc
     * @param tuAttributes the metadata found in TM
     *
     * @return true if there is difference in metadata
     */
    private boolean hasAttributeDifference(String name, Map<String, String> docAttributes, Map<String, String> tuAttributes) {
        // If the doc has a value, the TU must hold an equal one, so a missing TU value counts as a
        // difference. If the doc has none, only a non-blank TU value counts.
        String value = docAttributes.get(name);

        if (value != null) {
            return !value.equals(tuAttributes.get(name));
        }

        return !StringUtils.isBlank(tuAttributes.get(name));
    }

    /*
     * Identify TUs which differ in their translation (and it's original translations)
     *
     * @param matches The list of TUs to be evaluated
     */
    private void penalizeMultipleTranslations (List<TmSegmentMatch> matches)
    {
        /*
         * Multiple translations issue
         *
         * which occur when two TUs have "exactly" the same perfect match distance but different target text.
         */

        if (matches.size() < 2) {
            return;
        }

        // init
        for (TmSegmentMatch tu : matches) {
            // Flags are reset first because the same evaluations are checked again below.
            tu.getEvaluation().setDuplicated(false);
        }

        // loop through list to check for perfect matches with different translations
        String referenceTranslation="";
        for (int i=0; i < (matches.size() - 1); i++) {
            TmSegmentMatch tu = matches.get(i);

            // The full-match bar is lowered by the attribute penalty, so a 100 TU that lost only
            // the attribute penalty still counts: a penalty of 2 gives a bar of 98.
            int multiTransFullMatch = 100 - tu.getEvaluation().getAttributePenalty();
            if (tu.getScore() >= multiTransFullMatch) {
                // TU is perfect match, so check it against all following perfect matches
                for (int j=i+1; j <matches.size(); j++) {
                    TmSegmentMatch comparedTu = matches.get(j);

                    multiTransFullMatch = 100 - comparedTu.getEvaluation().getAttributePenalty();
                    if ( (comparedTu.getScore() >= multiTransFullMatch) &&
                            !comparedTu.getEvaluation().isDuplicated() ) {

                        // Both TUs are perfect matches, so check if they have same source content
                        if( tu.getWfSourceContent().equals(comparedTu.getWfSourceContent()) ) {
                            tu.getEvaluation().setDuplicated(true);
                            comparedTu.getEvaluation().setDuplicated(true);

                            // The first duplicate pair fixes the reference translation, and every
                            // duplicated TU is compared against it.
                            if(referenceTranslation.equals("")) {
                                referenceTranslation = tu.getWfTargetContent();
                            }
                        }
                    }
                    // else we don't care!
                }
            }
        }

        // check whether translations are the same for all found duplicates
        boolean sametarget=true;
        // A single duplicated TU whose target differs from the reference marks the whole set for
        // the penalty.
        for (TmSegmentMatch tu : matches) {
            if ((tu.getEvaluation().isDuplicated()) &&
                    (!referenceTranslation.equals(tu.getWfTargetContent()))) {
                sametarget=false;
                }
            }

        // if there are duplicates and translations are different
        if (sametarget==false) {
            // apply score/evaluation values and a golden flag to false.
            for (TmSegmentMatch tu : matches) {
                // Apply penalty to all duplicated TUs
                if (tu.getEvaluation().isDuplicated()) {
                    // This penalty is not moderated for fuzzy matches. It runs before the
                    // threshold filter, so it can push a TU out of the result.
                    tu.setScore(tu.getScore() - _penalizerConfig.getMultipleTransValue());
                    tu.getEvaluation().setMultipleTranslationsPenalty(_penalizerConfig.getMultipleTransValue());
                    //good thing to do:
                    tu.getEvaluation().setGoldenTu(false);
                }
            }
        }

    }

    /**
     * Penalizes differences between two segments
     *
     * @param sDocSeg
     * @param sTmSeg
     * @param bIsFuzzy
     * @param evaluation
     */
    int penalize(String sDocSeg, String sTmSeg, boolean bIsFuzzy, MatchEvaluation evaluation) {
        // Returns the sum of the special-char, tag, whitespace, case and punctuation penalties.
        // The stages are ordered because each one strips or normalizes what the earlier ones
        // counted.
        int iPenalty, iSpecialCharPenalty, iTagPenalty, iWhiteSpacePenalty, iCasePenalty, iPunctuationPenalty;
        DetailedPenalty penaltyInfo;

        iPenalty = 0;
        int iDiff = 0;
        int iDocPos;
        int iMemPos;
        int iStartPos;
        int iEndPos;
        int iPos;
        boolean bExists;
        boolean bNotExists;

        ArrayList<Integer> alDocPos = new ArrayList<Integer>();

        char[] cDocSegChars = sDocSeg.toCharArray(); // TODO: only convert to char when you actually need the array

        char[] cMemSegChars = sTmSeg.toCharArray();

        String sDocChunk;
        String sMemChunk;

        String sCleanDocSeg;
        String sCleanMemSeg;

        Matcher matcherDoc;
        Matcher matcherMem;

        String sCharEnv;

        int iDeb;
        int iEnd;

        String sSpecialChars = NonLiterals.getSpecialCharacters();

        // Each doc special char claims one unclaimed TM position, so counts matter: doc "%%"
        // against TM "%" gives 1 difference.
        for (int i = 0; i < cDocSegChars.length; i++) {
            if (sSpecialChars.indexOf(cDocSegChars[i]) > -1) {
                // it is a special char, verify if it exists in the TM seg or not
                bExists = false;
                for (int j = 0; j < cMemSegChars.length; j++) {
                    if ((cDocSegChars[i] == cMemSegChars[j]) &&
                            !alDocPos.contains(j))  {
                        bExists = true;
                        alDocPos.add(j);
                        break;
                    }
                }

                if (!bExists) {
                    // special char in the doc seg not found in the TM seg
                    // add it to the diff
                    iDiff++;
                }
            }
        }

        // An unclaimed TM special char is a difference. On exact matches even a claimed one also
        // needs its context, starting two chars before it, to appear in the doc.
        for (int j = 0; j < cMemSegChars.length; j++) {
            if (sSpecialChars.indexOf(cMemSegChars[j]) > -1) {
                // it is a special char, verify if it was matched or not
                if (!alDocPos.contains(j)) {
                    // special char in the TM seg not found in the doc seg
                    // add it to the diff
                    iDiff++;
                }
                else if (!bIsFuzzy) {
                    // it is not fuzzy...
                    // Read the character's environment (max. 2 previous and 1 following chars)
                    iDeb = 0;
                    if ((j - 2) > 0) {
                        iDeb = (j - 2);
                    }
                    iEnd = cMemSegChars.length - 1; // last position in array minus one (length gives 'last element' +1)
                    if ((j + 2) < cMemSegChars.length) {
                        iEnd = (j + 2);
                    }

                    // read character's environment
                    sCharEnv = new String(cMemSegChars, iDeb, (iEnd - iDeb));

                    // check whether the character's environment is different w/r to the doc seg or not
                    if (sDocSeg.indexOf(sCharEnv) == -1) {
                        iDiff++;
                    }
                }
            }
        }

        if (iDiff > 0) {
            double[] dSPECIALCHAR = {_penalizerConfig.getNonLiteralValue(), _penalizerConfig.getNonLiteralMinValue(), _penalizerConfig.getNonLiteralMaxValue()};
            iSpecialCharPenalty = setPenalty(iDiff, dSPECIALCHAR, bIsFuzzy);

            iPenalty += iSpecialCharPenalty;

            penaltyInfo = new DetailedPenalty(iSpecialCharPenalty, dSPECIALCHAR[1], dSPECIALCHAR[2],iDiff);
            evaluation.setSpecialCharPenalty(penaltyInfo);
        }

        // The special-char stage above sees the raw text; tags, whitespace, case and punctuation
        // below see the reduced text.
        sDocSeg = NonLiterals.reduceDashQuotesApostrophes(sDocSeg);
        sTmSeg = NonLiterals.reduceDashQuotesApostrophes(sTmSeg);

        iDiff = 0;
        alDocPos.clear();
        int idocTags = 0;
        int imemTags = 0;

        //search for differences in the position of teh tags
        if (!bIsFuzzy) { //if It's an exact match

            //for each tag in the source segment,search for a tag at the same position in the target segment
            matcherDoc = _tagPattern.matcher(sDocSeg);
            matcherMem = _tagPattern.matcher(sTmSeg);
            // Exact match: a doc tag is in place when some TM tag has the same words before it,
            // ignoring tags, non-word characters and case. matcherMem is not reset per doc tag, so
            // TM tags are used in order, and a doc tag can only pair with a TM tag found after the
            // previous pairing.
            while (matcherDoc.find()) {
                //in matcherDoc i have a tag
                //add one to the number of tags in the source
                idocTags++;
                // get the position of the doc tag
                iDocPos = matcherDoc.start();
                bNotExists = true;
                while (matcherMem.find()) {
                    //it memorizes and iterates from the last position.
                    // get the position of the memory tag
                    iMemPos = matcherMem.start();
                    // Create two chunks, one for the docSeg and another for the memSeg.
                    // The lenght of the chunk is defined by each tag position in their own segment.
                    sDocChunk = sDocSeg.substring(0, iDocPos);
                    sMemChunk = sTmSeg.substring(0, iMemPos);
                    // From those chunks, take out the tags.
                    sCleanDocSeg = _tagPattern.matcher(sDocChunk).replaceAll("");
                    sCleanMemSeg = _tagPattern.matcher(sMemChunk).replaceAll("");
                    // From those chunks, take out the non word characters.
                    sCleanDocSeg = _nonwordPattern.matcher(sCleanDocSeg).replaceAll("");
                    sCleanMemSeg = _nonwordPattern.matcher(sCleanMemSeg).replaceAll("");
                    // Compare those two chunks in order to verify if the position of the tags got the same words in the source and target segment
                    // If sCleanMemSeg and sCleanDocSeg are equals, they got the same word in the source and the target segment
                    if (sCleanMemSeg.equalsIgnoreCase(sCleanDocSeg)) {
                        //if there is no difference let's continue searching with the next tag
                        bNotExists = false;
                        break;
                    }
                }

                if (bNotExists) {
                    // if the position of the tag has different words in the source and the target segment, increase the difference number
                    iDiff++;
                }
            }
            // clear the matcher
            matcherMem.reset();

            // repeat the process, looping through the tags of the target segment
            while (matcherMem.find()) {
                //add one to the number of tags in the target
                imemTags++;
                iMemPos = matcherMem.start();
                bNotExists = true;

                // A new doc matcher for each TM tag makes every doc tag a candidate again, so this
                // direction does not consume tags in order.
                matcherDoc = _tagPattern.matcher(sDocSeg);

                while (matcherDoc.find()) {
                    iDocPos = matcherDoc.start();

                    sDocChunk = sDocSeg.substring(0, iDocPos);
                    sMemChunk = sTmSeg.substring(0, iMemPos);

                    sCleanDocSeg = _tagPattern.matcher(sDocChunk).replaceAll("");

                    sCleanMemSeg = _tagPattern.matcher(sMemChunk).replaceAll("");

                    sCleanDocSeg = _nonwordPattern.matcher(sCleanDocSeg).replaceAll("");

                    sCleanMemSeg = _nonwordPattern.matcher(sCleanMemSeg).replaceAll("");

                    if (sCleanMemSeg.equalsIgnoreCase(sCleanDocSeg)) {
                        bNotExists = false;
                        break;
                    }
                }

                if (bNotExists) {
                    iDiff++;
                }
            }
        }
        else { // it is a fuzzy match
            // search for all matches of the pattern in the doc seg string
            // search for the current tag in the TM seg, using a precise 'pattern'

            matcherDoc = _tagPattern.matcher(sDocSeg);
            // Fuzzy match: the tag text is looked up literally anywhere in the TM segment,
            // position ignored. Each TM occurrence can satisfy only one doc tag.
            while (matcherDoc.find()) {
                idocTags++; // increase the number of tags in the docSeg
                String sTag = matcherDoc.group();
                // The tag is quoted because its text is used as a literal, not as a regex.
                Pattern preciseTag = Pattern.compile(Pattern.quote(sTag));
                Matcher pMatcher = preciseTag.matcher(sTmSeg);

                //if the tag is not found at all in the memory, the difference is incremented and we move to the next since its counted.
                bNotExists = true;
                while (pMatcher.find()) {
                    iStartPos = pMatcher.start();
                    if (!alDocPos.contains(iStartPos)) {
                        alDocPos.add(iStartPos);
                        bNotExists = false;
                        break;
                    }
                }
                if (bNotExists) {
                    iDiff++;
                }
            }

            matcherMem = _tagPattern.matcher(sTmSeg);
            while (matcherMem.find()) {
                imemTags++; // increase the number of tags in the memSeg
                iStartPos = matcherMem.start();
                // The position is not in the array, then difference increases
                if (!alDocPos.contains(iStartPos)) {
                    // the position was not matched: difference increases
                    iDiff++;
                }
            }
        }

        // in case the number of tags differs between doc and mem
        if (iDiff == 0) {
            // Used only when no position difference was found, so a pure count mismatch still
            // costs, e.g. 3 doc tags against 2 TM tags gives 1.
            iDiff = Math.abs(idocTags - imemTags);
        }

        //penalizes the number of differences
        if (iDiff > 0) {
            double[] dTAG = {_penalizerConfig.getTagValue(), _penalizerConfig.getTagMinValue(), _penalizerConfig.getTagMaxValue()};
            iTagPenalty = setPenalty(iDiff, dTAG, bIsFuzzy);

            iPenalty += iTagPenalty;

            penaltyInfo = new DetailedPenalty(iTagPenalty, dTAG[1], dTAG[2], iDiff);
            evaluation.setTagPenalty(penaltyInfo);
        }

        // remove tags
        sDocSeg = _tagPattern.matcher(sDocSeg).replaceAll("");
        cDocSegChars = sDocSeg.toCharArray();

        sTmSeg = _tagPattern.matcher(sTmSeg).replaceAll("");
        cMemSegChars = sTmSeg.toCharArray();

        String sDocSegLowerCase = sDocSeg.toLowerCase();
        /******************************
         *    White spaces
         *****************************/

        iDiff = 0;
        // white spaces at beginning or end of segment
        if (sDocSeg.startsWith(" ")) {
            if (!sTmSeg.startsWith(" ")) {
                iDiff = iDiff + 1;
            }
        }
        else if (sTmSeg.startsWith(" ")) {
            iDiff = iDiff + 1;
        }

        if (sDocSeg.endsWith(" ")) {
            if (!sTmSeg.endsWith(" ")) {
                iDiff = iDiff + 1;
            }
        }
        else if (sTmSeg.endsWith(" ")) {
            iDiff = iDiff + 1;
        }

        // check whitespaces
        // white space block (2 or more white spaces) - one white space block counts as 1 difference
        Matcher matcher = _spaceBlockPattern.matcher(sDocSeg);
        // Space blocks are netted: each block in the doc adds one and each block in the TM removes
        // one, on fuzzy matches always and on exact matches only when its context occurs in the
        // doc. The sum can drop below zero, and then no whitespace penalty applies at all.
        while (matcher.find()) {
            iDiff = iDiff + 1;
        }

        matcher = _spaceBlockPattern.matcher(sTmSeg);
        while (matcher.find()) {
            if (!bIsFuzzy) {
                iStartPos = matcher.start();
                iEndPos = matcher.end();

                // Read the character's environment
                iDeb = 0;
                if ((iStartPos - 2) > 0) {
                    iDeb = (iStartPos - 2);
                }
                iEnd = cMemSegChars.length - 1; // last position in array minus one (length gives 'last element' +1)
                if ((iEndPos + 2) < cMemSegChars.length) {
                    iEnd = (iEndPos + 2);
                }

                // read character's environment
                sCharEnv = new String(cMemSegChars, iDeb, (iEnd - iDeb));

                // check whether the character's environment is different w/r to the doc seg or not
                if (sDocSegLowerCase.indexOf(sCharEnv.toLowerCase()) > -1) {
                    iDiff = iDiff - 1;
                }
            }
            else {
                iDiff = iDiff - 1;
            }
        }

        // Tab characters
        matcher = _tabPattern.matcher(sDocSeg);
        // Unlike spaces, every tab, newline, vertical tab, form feed or carriage return counts as
        // its own difference; they are not grouped into blocks.
        while (matcher.find()) {
            iDiff = iDiff + 1;
        }

        matcher = _tabPattern.matcher(sTmSeg);
        while (matcher.find()) {
            if (!bIsFuzzy) {
                iPos = matcher.start();

                // Read the character's environment
                iDeb = 0;
                if ((iPos - 2) > 0) {
                    iDeb = (iPos - 2);
                }
                iEnd = cMemSegChars.length - 1; // last position in array minus one (length gives 'last element' +1)
                if ((iPos + 2) < cMemSegChars.length) {
                    iEnd = (iPos + 2);
                }

                // read character's environment
                sCharEnv = new String(cMemSegChars, iDeb, (iEnd - iDeb));

                // check whether the character's environment is different w/r to the doc seg or not
                if (sDocSegLowerCase.indexOf(sCharEnv.toLowerCase()) > -1) {
                    iDiff = iDiff - 1;
                }
            }
            else {
                iDiff = iDiff - 1;
            }
        }

        if (iDiff > 0) {
            double[] dWHITESPACE = {_penalizerConfig.getWhitespaceValue(), _penalizerConfig.getWhitespaceMinValue(), _penalizerConfig.getWhitespaceMaxValue()};
            iWhiteSpacePenalty = setPenalty(iDiff, dWHITESPACE, bIsFuzzy);

            iPenalty += iWhiteSpacePenalty;

            penaltyInfo = new DetailedPenalty(iWhiteSpacePenalty, dWHITESPACE[1], dWHITESPACE[2], iDiff);
            evaluation.setWhiteSpacePenalty(penaltyInfo);
        }

        /******************************
         *    Case differences
         *****************************/
        // remove leading and trailing spaces (if any) to ease words comparisons
        sDocSeg = sDocSeg.trim();
        matcher = _spaceBlockPattern.matcher(sDocSeg);
        sDocSeg = matcher.replaceAll(""); // remove remaining white spaces, so "  V A L I D A T I O N  " -> "V A L I D A T I O N"
        matcher = _tabPattern.matcher(sDocSeg);
        sDocSeg = matcher.replaceAll("");

        cDocSegChars = sDocSeg.toCharArray();

        sTmSeg = sTmSeg.trim();
        matcher = _spaceBlockPattern.matcher(sTmSeg);
        sTmSeg = matcher.replaceAll("");
        matcher = _tabPattern.matcher(sTmSeg);
        sTmSeg = matcher.replaceAll("");

        cMemSegChars = sTmSeg.toCharArray();

        iDiff = 0;
        alDocPos.clear();

        // A limit of -1 keeps trailing empty strings; blank entries are skipped in the word loops.
        String[] sAllDocWords = _punctuationPattern.split(sDocSeg, -1);
        String[] sAllMemWords = _punctuationPattern.split(sTmSeg, -1);

        // remove leading and trailing special chars from each word
        for (int i=0, maxi=sAllDocWords.length; i<maxi; i++) {
            sAllDocWords[i] = removePunctuationHelper(sAllDocWords[i]);
        }

        for (int i=0, maxi=sAllMemWords.length; i<maxi; i++) {
            sAllMemWords[i] = removePunctuationHelper(sAllMemWords[i]);
        }

        String docWord;
        String memWord;

        for (int i = 0, maxi=sAllDocWords.length; i < maxi; i++) {
            docWord = sAllDocWords[i];

            if (StringUtils.isBlank(docWord)) {
                continue;
            }

            for (int j = 0, maxj=sAllMemWords.length; j < maxj; j++) {
                memWord = sAllMemWords[j];

                if (StringUtils.isBlank(memWord)) {
                    continue;
                }

                // Each TM word is claimed at most once. A case-only difference counts only when
                // that TM word is still unclaimed, and the loop stops at the first unclaimed
                // match.
                if (docWord.equalsIgnoreCase(memWord)) {
                    if (!docWord.equals(memWord) &&
                            !alDocPos.contains(j)) {
                        iDiff++;
                    }

                    if (!alDocPos.contains(j)) {
                        alDocPos.add(j);

                        break; // break inner loop, no other words will match anyway
                    }
                }
            }
        }

        if (iDiff > 0) {
            // Case penalty is a fixed value, not moderated for fuzzy matches
            iCasePenalty = _penalizerConfig.getCaseValue();

            iPenalty += iCasePenalty;

            // Min and max are reported as 1 because the case penalty does not go through
            // setPenalty.
            penaltyInfo = new DetailedPenalty(iCasePenalty, 1, 1, iDiff);
            evaluation.setCasePenalty(penaltyInfo);
        }

        /******************************
         *    non literals / Punctuation
         *****************************/

        sDocSeg = sDocSeg.toLowerCase();
        cDocSegChars = sDocSeg.toCharArray();

        sTmSeg = sTmSeg.toLowerCase();
        cMemSegChars = sTmSeg.toCharArray();

        iDiff = 0;
        // get now punctuations
        String sPunctuations = NonLiterals.getPunctuation();
        // Reset array of positions
        alDocPos = new ArrayList<Integer>();
        for (int i = 0; i < cDocSegChars.length; i++) {
            if (sPunctuations.indexOf(cDocSegChars[i]) > -1) {
                // it is a punctuation
                // does not include punctuations among &' and ;
                // verify if it exists in the TM seg or not
                // skip doc seg chars in the form of &'...;
                if ((cDocSegChars[i] == '&') && ((i + 4) < cDocSegChars.length) && (cDocSegChars[i + 4] == ';') && (cDocSegChars[i + 1] == '\'')) {
                    i = i + 4;
                }
                else if ((cDocSegChars[i] == ';') && ((i - 4) > 0) && (cDocSegChars[i - 4] == '&') && (cDocSegChars[i - 3] == '\'')) {
                    continue;
                }
                else if ((cDocSegChars[i] == '\'') && ((i - 1) > 0) && ((i + 3) < cDocSegChars.length) && (cDocSegChars[i - 1] == '&') && cDocSegChars[i + 3] == ';') {
                    i = i + 3;
                }
                else {
                    bNotExists = true;
                    // it is a punctuation, verify if it exists in the TM seg or not
                    for (int j = 0; j < cMemSegChars.length; j++) {
                        if ((cDocSegChars[i] == cMemSegChars[j])) {
                            // skip mem seg chars in the form of &'...;
                            if ((cMemSegChars[j] == '&') && ((j + 4) < cMemSegChars.length) && (cMemSegChars[j + 4] == ';')
                                    && (cMemSegChars[j + 1] == '\'')) {
                                j = j + 4;
                            }
                            else if ((cMemSegChars[j] == ';') && ((j - 4) > 0) && (cMemSegChars[j - 4] == '&') && (cMemSegChars[j - 3] == '\'')) {
                                continue;
                            }
                            else if ((cMemSegChars[j] == '\'') && ((j - 1) > 0) && ((j + 3) < cMemSegChars.length)
                                    && (cMemSegChars[j - 1] == '&') && cMemSegChars[j + 3] == ';') {
                                j = j + 3;
                            }
                            else {
                                // Each TM punctuation position can satisfy only one doc
                                // punctuation char.
                                Integer intJ = new Integer(j);
                                if (!alDocPos.contains(intJ)) {
                                    bNotExists = false;
                                    alDocPos.add(intJ);
                                    break;
                                }
                            }
                        } // char comparison
                    } // memory string characters for
                    // if punctuation does not exist in the TM seg
                    if (bNotExists) {
                        iDiff = iDiff + 1;
                    }
                }
            } // Punctuations.indexOf

        }

        // punctuation in the TM seg
        for (int j = 0; j < cMemSegChars.length; j++) {

            if (sPunctuations.indexOf(cMemSegChars[j]) > -1) {

                // it is a punctuation, verify if it was matched or not
                // skip mem seg chars in the form of &'...;
                if ((cMemSegChars[j] == '&') && ((j + 4) < cMemSegChars.length) && (cMemSegChars[j + 4] == ';') && (cMemSegChars[j + 1] == '\'')) {
                    j = j + 4;
                }
                else if ((cMemSegChars[j] == ';') && ((j - 4) > 0) && (cMemSegChars[j - 4] == '&') && (cMemSegChars[j - 3] == '\'')) {
                }
                else if ((cMemSegChars[j] == '\'') && ((j - 1) > 0) && ((j + 3) < cMemSegChars.length) && (cMemSegChars[j - 1] == '&') && cMemSegChars[j + 3] == ';') {
                    j = j + 3;
                }
                else if (!alDocPos.contains(new Integer(j))) {
                    // punctuation in the TM seg not found in the doc seg
                    // add it to the diff
                    iDiff++;
                }
                else if (!bIsFuzzy) {
                    // it is not fuzzy...
                    // Read the character's environment (max. 2 previous and 1 following chars)
                    iDeb = 0;
                    if ((j - 2) > 0) {
                        iDeb = (j - 2);
                    }
                    iEnd = cMemSegChars.length - 1; // last position in array minus one (length gives 'last element' +1)
                    if ((j + 2) < cMemSegChars.length) {
                        iEnd = (j + 2);
                    }
                    // read character's environment
                    sCharEnv = new String(cMemSegChars, iDeb, (iEnd - iDeb));
                    // check whether the character's environment is different w/r to the doc seg or not
                    if (sDocSeg.indexOf(sCharEnv) == -1) {
                        iDiff++;
                    }

                }
            } // punctuation in
        }

        if (iDiff > 0) {
            // Punctuation uses the same non-literal weight, min and max as the special-char stage,
            // but it is computed and reported separately.
            double[] dPUNCTUATION = {_penalizerConfig.getNonLiteralValue(), _penalizerConfig.getNonLiteralMinValue(), _penalizerConfig.getNonLiteralMaxValue()};
            iPunctuationPenalty = setPenalty(iDiff, dPUNCTUATION, bIsFuzzy);

            iPenalty += iPunctuationPenalty;

            penaltyInfo = new DetailedPenalty(iPunctuationPenalty, dPUNCTUATION[1], dPUNCTUATION[2], iDiff);
            evaluation.setPunctuationPenalty(penaltyInfo);
        }

        return iPenalty;
    }

    /**
     * Sets penalty of a TM according to the difference (iDiff) and the property configuration.
     *
     * @param iDiff
     * @param dPropertyConfig
     * @param bIsFuzzy
     */
    private int setPenalty(int iDiff, double[] dPropertyConfig, boolean bIsFuzzy) {
        // A zero weight turns the whole category off, even when a minimum is configured.
        if (dPropertyConfig[0] == 0) {
            return 0;
        }

        int iPenalty = iDiff;
        double dConfigPenalty = (iDiff * dPropertyConfig[0]);

        // check it is greater (less) than the defined minimum (maximum) value. If it is not, set it to the minimum (maximum)
        if (dConfigPenalty < dPropertyConfig[1]) {
            dConfigPenalty = dPropertyConfig[1];
        }

        if (dConfigPenalty > dPropertyConfig[2]) {
            dConfigPenalty = dPropertyConfig[2];
        }

        // (int)(x + 0.5) rounds half up. Weight 1.5, min 2, max 10 and 3 diffs give 4.5, which
        // stays inside the bounds and becomes 5; a fuzzy match gets 4.5 * 0.75 = 3.375, which
        // becomes 3.
        iPenalty = (int)(dConfigPenalty + 0.5);

        // The fuzzy moderator is applied after clamping, so a fuzzy penalty can end up below the
        // configured minimum, e.g. min 2 gives (int)(1.5 + 0.5) = 2, but min 1 gives (int)(0.75 +
        // 0.5) = 1.
        if (bIsFuzzy) { // is fuzzy match: moderate penalty
            iPenalty = (int)((dConfigPenalty * _dFUZZY_MODERATOR) + 0.5);
        }

        return iPenalty;
    }

    /**
     * Only words containing a special char are changed. For each special char in list order, one
     * leading occurrence is cut, and a trailing one is cut only when it is that char's first
     * occurrence, so "a%b%" keeps its final %.
     */
    private String removePunctuationHelper(String word) {
        Matcher specialCharMatcher = _specialCharPattern.matcher(word);
        if (specialCharMatcher.find()) {
            String spchars = NonLiterals.getSpecialCharacters();
            for (int i = 0, max = spchars.length(); i < max; i++) {
                char spchar = spchars.charAt(i);
                if (word.indexOf(spchar) == 0) {
                    word = word.substring(1);
                }
                if (!word.isEmpty() && word.indexOf(spchar) == word.length()-1) {
                    word = word.substring(0, word.length()-1);
                }
            }
        }

        return word;
    }

    /**
     * Correction runs only when enabled in the configuration.
     */
    private void autoCorrectTus(List<TmSegmentMatch> matches, XliffSegment doctSegment , String docContent) {
        if (_penalizerConfig.isEnableAutoCorrection()) {
            TmMatchAutoCorrector corrector = new TmMatchAutoCorrector(_penalizerConfig.getAutoCorrectorConfig());
            corrector.autoCorrectList(matches, doctSegment, docContent);
        }
    }
}
