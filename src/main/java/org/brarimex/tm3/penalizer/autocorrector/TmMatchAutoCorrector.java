package org.brarimex.tm3.penalizer.autocorrector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.AutoCorrectionRegexp;
import org.brarimex.tm3.api.MatchEvaluation;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;

/**
 * takes a list of segment matches and a docsegment, and checks the matches
 * against the docsegment, and tries to create new matches
 */
public class TmMatchAutoCorrector {

    /**
     * Matches a four-character tag token: "&t", one character from 'A' to '~', then ";".
     */
    private static final Pattern s_wftagPattern = Pattern.compile("&t[A-~];"); //$NON-NLS-1$
    private AutoCorrectorConfiguration _config;
    private boolean debug = false;

    /**
     * creates new autocorrector with the default configuration
     */
    public TmMatchAutoCorrector() {
        _config = new AutoCorrectorConfiguration();
    }

    /**
     * creates new autocorrector using the AutoCorrectorConfiguration
     * 
     * @param config
     *            configuration
     */
    public TmMatchAutoCorrector(AutoCorrectorConfiguration config) {
        // A null configuration is accepted; autoCorrectList then does nothing.
        _config = config;
    }

    /**
     * @param matches
     *            to auto correct
     * @param sDocSegment
     *            to use as basis
     * @param sDocSegmentWf
     *            to use as basis
     */
    public void autoCorrectList(List<TmSegmentMatch> matches, XliffSegment sDocSegment, String sDocSegmentWf) {
        // no configuration
        if (_config == null) {
            // Without a configuration the matches list is left exactly as passed in.
            return;
        }

        // the result of the auto correction
        ArrayList<TmSegmentMatch> corrections = new ArrayList<TmSegmentMatch>();

        new Date();

        // Skipped: matches with empty source or target, MT matches, MT!/ALIGN!/TALIGN! creators,
        // and score-100 matches whose source equals sDocSegmentWf. A score-100 match with a
        // different source is still corrected. sDocSegmentWf must be non-null.
        for (TmSegmentMatch tu : matches) {
            // ignore empty, machine translated and aligned segments as well as exact matches
            if (!StringUtils.isEmpty(tu.getWfSourceContent()) && //
                    !StringUtils.isEmpty(tu.getWfTargetContent()) && //
                    !tu.isMt() && //
                    !"MT!".equals(tu.getCreationUser()) && !"ALIGN!".equals(tu.getCreationUser()) && !"TALIGN!".equals(tu.getCreationUser())
                    && !(tu.getScore() == 100 && sDocSegmentWf.equals(tu.getWfSourceContent()))) {

                MatchEvaluation evaluation = tu.getEvaluation();
                // Seeds the evaluation with the raw score before the steps below record their
                // corrections on it.
                evaluation.setScore(tu.getScore());

                // do not modify orginal tu segment, because we might create multiple corrections
                StringBuffer source = new StringBuffer(tu.getWfSourceContent());
                StringBuffer target = new StringBuffer(tu.getWfTargetContent());

                // process configured regexps
                List<AutoCorrectionRegexp> regexps = _config.getRegexps();
                // Rules run in configured order, each on the buffers as the previous rule left
                // them; tag and punctuation steps then see the regexp-corrected text.
                for (AutoCorrectionRegexp regexp : regexps) {
                    correctRegexp(regexp, source, target, sDocSegmentWf, evaluation);
                }

                // correct tags
                if (_config.isCorrectTags()) {
                    correctTags(source, target, sDocSegmentWf, evaluation);
                }

                // check ending of sentence
                if (_config.isCorrectSpecialChars()) {
                    correctSpecialChars(source, target, sDocSegmentWf, evaluation);
                }

                // report a successful correction
                if (sDocSegmentWf.equals(source.toString())) {
                    if (debug) {
                        System.err.println("Correction OK: " + evaluation.toString()); //$NON-NLS-1$
                        System.err.println("  Source= " + source); //$NON-NLS-1$
                        System.err.println("  Target= " + target); //$NON-NLS-1$
                        System.err.println("  sDocSegment=" + sDocSegment.getSource().getXliffContent()); //$NON-NLS-1$
                    }
                }
            }
        }

        // add corrections
        matches.addAll(0, corrections);
    }

    // =============================================================

    /**
     * apply a regular expression rule. If the words in the regular expression rule are the same between tm source and tm target,
     * we copy the document source words into tm source and tm target.
     * 
     * @param regexp
     *            regular expression
     * @param tuSrcBuf
     *            tu source
     * @param tuTrgBuf
     *            tu target
     * @param docSeg
     *            document source
     * @param evaluation
     *            match evaluation
     */
    private void correctRegexp(AutoCorrectionRegexp regexp, StringBuffer tuSrcBuf, StringBuffer tuTrgBuf, String docSeg,
            MatchEvaluation evaluation) {
        // get string
        String tuSrc = tuSrcBuf.toString();
        String tuTrg = tuTrgBuf.toString();

        // get regular expression
        Pattern pattern = regexp.getPattern();

        if (debug) {
            System.err.println("Testing " + pattern + " on " + tuSrcBuf); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // test if regular expression matches
        if (!pattern.matcher(docSeg).find() || !pattern.matcher(tuSrc).find()) {
            return;
        }

        // get chunks
        ArrayList<Chunk> docWords = getChunks(docSeg, pattern);
        ArrayList<Chunk> tuSrcWords = getChunks(tuSrc, pattern);
        ArrayList<Chunk> tuTrgWords = getChunks(tuTrg, pattern);
         if (debug) {
        System.err.println("docWords = " + docWords); //$NON-NLS-1$ 
        System.err.println("tuSrcWords = " + tuSrcWords); //$NON-NLS-1$ 
        System.err.println("tuTrgWords = " + tuTrgWords); //$NON-NLS-1$ 
         }

        // Chunks are paired by position, so the rule applies only when all three texts have the
        // same number of matches.
        if ((docWords.size() != tuSrcWords.size()) || (tuSrcWords.size() != tuTrgWords.size())) {
            return;
        }

        // iterate over chunks
        int max = docWords.size();
        int shift = 0;
        for (int i = 0; i < max; i++) {
            // chunks
            String docToken = docWords.get(i).getText();
            String tuSrcToken = tuSrcWords.get(i).getText();
            String tuTrgToken = tuTrgWords.get(i).getText();

            // if source words and target words are equal and differ from the document word
            if (tuSrcToken.equals(tuTrgToken) && !tuSrcToken.equals(docToken)) {
                // build new strings, replacing the tu token at the position of chunk i
                tuSrcBuf.setLength(0);
                tuTrgBuf.setLength(0);

                // The chunk is replaced by its position and the document token is inserted
                // literally, so regex characters in either are not interpreted. For example,
                // with pattern \d+, doc "Page 5", src "Page 3", trg "Seite 3": tokens "3" are
                // equal, giving "Page 5" / "Seite 5".
                tuSrcBuf.append(tuSrc.substring(0, tuSrcWords.get(i).getStart() + shift)).append(docToken)
                        .append(tuSrc.substring(tuSrcWords.get(i).getEnd() + shift));

                tuTrgBuf.append(tuTrg.substring(0, tuTrgWords.get(i).getStart() + shift)).append(docToken)
                        .append(tuTrg.substring(tuTrgWords.get(i).getEnd() + shift));
                shift += docToken.length() - tuSrcToken.length();

                evaluation.addCorrection("corrected " + pattern.toString(), tuSrcToken, docToken);

                // Later pairs are replaced in the already updated text.
                tuSrc = tuSrcBuf.toString();
                tuTrg = tuTrgBuf.toString();

                if (debug) {
                    System.err.println("corrected " + pattern.toString() + " for " + docToken + ": " + tuSrcBuf); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }
    }

    /**
     * removes a trailing dot or comma from tm source and tm target, if the document source does not end with it
     * 
     * @param tuSrcBuf
     * @param tuTrgBuf
     * @param docSeg
     */
    private void correctSpecialChars(StringBuffer tuSrcBuf, StringBuffer tuTrgBuf, String docSeg,
            MatchEvaluation evaluation) {
        String tuSrc = tuSrcBuf.toString();
        String tuTrg = tuTrgBuf.toString();

        // At most one character is removed, and a dot is checked before a comma; source and target
        // must both end with it. For example, doc "Save", src "Save.", trg "Speichern." gives
        // "Save" / "Speichern".
        if (!docSeg.endsWith(".") && tuSrc.endsWith(".") && tuTrg.endsWith(".")) {
            tuSrcBuf.deleteCharAt(tuSrcBuf.length() - 1);
            tuTrgBuf.deleteCharAt(tuTrgBuf.length() - 1);
            evaluation.addCorrection("chars", ".", "");
        } else if (!docSeg.endsWith(",") && tuSrc.endsWith(",") && tuTrg.endsWith(",")) {
            tuSrcBuf.deleteCharAt(tuSrcBuf.length() - 1);
            tuTrgBuf.deleteCharAt(tuTrgBuf.length() - 1);
            evaluation.addCorrection("chars", ",", "");
        }
    }

    /**
     * overall control structure for tag correction in the segment
     * 
     * @param tuSrcBuf
     * @param tuTrgBuf
     * @param docSeg
     */
    private void correctTags(StringBuffer tuSrcBuf, StringBuffer tuTrgBuf, String docSeg, MatchEvaluation evaluation) {
        // find out if the document segment contains tags
        Matcher matcher = s_wftagPattern.matcher(docSeg);

        // no tags present
        if (!matcher.find()) {

            // The document has no tags, so every tag is stripped from the match.
            correctTags0(tuSrcBuf, tuTrgBuf, docSeg, evaluation);
        } else {

            // Edge-tag removal is tried first; tags are added only if it changed nothing.
            if (correctTags1(tuSrcBuf, tuTrgBuf, docSeg, evaluation)) {
                return;
            }

            correctTags2(tuSrcBuf, tuTrgBuf, docSeg, evaluation);
        }
    }

    /**
     * remove all tags
     * 
     * @param tuSrcBuf
     * @param tuTrgBuf
     * @param docSeg
     */
    private void correctTags0(StringBuffer tuSrcBuf, StringBuffer tuTrgBuf, String docSeg, MatchEvaluation evaluation) {
        String tuSrc = tuSrcBuf.toString();
        String tuTrg = tuTrgBuf.toString();

        Matcher matcher = s_wftagPattern.matcher(tuSrc);
        // If the tu source has no tags, the target is left untouched even if it has some.
        if (!matcher.find()) {
            return;
        }

        tuSrcBuf.setLength(0);
        tuTrgBuf.setLength(0);

        // Tags are removed without trimming, so surrounding spaces remain.
        tuSrcBuf.append(s_wftagPattern.matcher(tuSrc).replaceAll(""));

        tuTrgBuf.append(s_wftagPattern.matcher(tuTrg).replaceAll(""));

        evaluation.addCorrection("tagsremoved", s_wftagPattern.toString(), "");
    }

    /**
     * correct the tags in the tm source and tm target, if the document source does not contain tags at the beginning or at the end
     * of the segment. identical tags at the beginning or end of the match are removed.
     * 
     * @param tuSrcBuf
     * @param tuTrgBuf
     * @param docSeg
     * @return true if modified
     */
    private boolean correctTags1(StringBuffer tuSrcBuf, StringBuffer tuTrgBuf, String docSeg,
            MatchEvaluation evaluation) {
        String tuSrc = tuSrcBuf.toString();
        String tuTrg = tuTrgBuf.toString();

        ArrayList<Chunk> docWords = getChunks(docSeg, s_wftagPattern);
        ArrayList<Chunk> tuSrcWords = getChunks(tuSrc, s_wftagPattern);
        ArrayList<Chunk> tuTrgWords = getChunks(tuTrg, s_wftagPattern);

        // if the tags in the document occur at the beginning or end, ignore
        if ((docWords.size() > 0) && ((docWords.get(0).getStart() == 0) || (docWords.get(docWords.size() - 1).getEnd() == docSeg.length()))) {
            return false;
        }

        boolean modified = false;

        // cleanup end tags
        int indexSrc = tuSrc.length();
        int indexTrg = tuTrg.length();

        // Strips trailing tags pair by pair while both sides end in the same tag text, for example
        // "Hi&tA;" → "Hi".
        while (tuSrcWords.size() > 0 && tuTrgWords.size() > 0) {
            Chunk srcTag = tuSrcWords.remove(tuSrcWords.size() - 1);
            Chunk trgTag = tuTrgWords.remove(tuTrgWords.size() - 1);

            if (srcTag.getEnd() != indexSrc || trgTag.getEnd() != indexTrg || !srcTag.getText().equals(trgTag.getText())) {
                // A non-matching pair is put back so the start-tag pass still sees it.
                tuSrcWords.add(srcTag);
                tuTrgWords.add(trgTag);
                break;
            }

            tuSrc = tuSrc.substring(0, srcTag.getStart());
            tuTrg = tuTrg.substring(0, trgTag.getStart());
            // indexSrc/indexTrg track the current end, so the next tag must end exactly where this
            // one began.
            indexSrc -= (srcTag.getEnd() - srcTag.getStart());
            indexTrg -= (trgTag.getEnd() - trgTag.getStart());
            evaluation.addCorrection("tagend", srcTag.getText(), "");
            modified = true;
        }

        // cleanup start tags

        int index = 0;
        while (tuSrcWords.size() >= 1 && tuTrgWords.size() >= 1) {
            Chunk srcTag = tuSrcWords.remove(0);
            Chunk trgTag = tuTrgWords.remove(0);

            // Offsets are from the unmodified strings. index counts characters already cut from
            // the front; equal tag texts have equal lengths, so one index serves both sides.
            if (srcTag.getStart() != index || trgTag.getStart() != index || !srcTag.getText().equals(trgTag.getText())) {
                tuSrcWords.add(0, srcTag);
                tuTrgWords.add(0, trgTag);
                break;
            }

            // Converts the original end offset to the current string. For "&tA;&tB;Hi", the first
            // cut is substring(4) → "&tB;Hi" with index 4; the second is substring(8-4) → "Hi".
            tuSrc = tuSrc.substring(srcTag.getEnd() - index);
            tuTrg = tuTrg.substring(trgTag.getEnd() - index);
            index += srcTag.getEnd() - srcTag.getStart();
            evaluation.addCorrection("tagstart", srcTag.getText(), "");
            modified = true;
        }

        if (modified) {
            tuSrcBuf.setLength(0);
            tuTrgBuf.setLength(0);
            // Trims whitespace left where tags were cut. Buffers are rewritten only when something
            // was removed.
            tuSrcBuf.append(tuSrc.trim());
            tuTrgBuf.append(tuTrg.trim());
        }

        return modified;
    }

    /**
     * correct the tags in the tm source and tm target, if the document source contains tags at the beginning or at the end of the
     * segment, but the tm source does not contain any tags.
     * 
     * @param tuSrcBuf
     * @param tuTrgBuf
     * @param docSeg
     * @return true if modified
     */
    private boolean correctTags2(StringBuffer tuSrcBuf, StringBuffer tuTrgBuf, String docSeg,
            MatchEvaluation evaluation) {
        String tuSrc = tuSrcBuf.toString();
        String tuTrg = tuTrgBuf.toString();

        ArrayList<Chunk> docWords = getChunks(docSeg, s_wftagPattern);
        ArrayList<Chunk> tuSrcWords = getChunks(tuSrc, s_wftagPattern);

        // currently we only handle the case that no tag in tm source is available
        if (tuSrcWords.size() > 0) {
            return false;
        }

        boolean modified = false;

        // add end tag: if the document source ends with a tag, append it
        if (docWords.size() >= 1) {
            Chunk tag = docWords.get(docWords.size() - 1);
            if (tag.getEnd() == docSeg.length()) {
                // remove tag
                docWords.remove(docWords.size() - 1);
                // add tag
                tuSrc = tuSrc + tag.getText();
                tuTrg = tuTrg + tag.getText();
                evaluation.addCorrection("tagend", "", tag.getText());
                modified = true;
            }
        }

        // add start tag: if the document source starts with a tag, prepend it
        if (docWords.size() >= 1) {
            Chunk tag = docWords.get(0);
            if (tag.getStart() == 0) {
                // remove tag
                docWords.remove(0);
                // add tag
                tuSrc = tag.getText() + tuSrc;
                tuTrg = tag.getText() + tuTrg;
                evaluation.addCorrection("tagstart", "", tag.getText());
                modified = true;
            }
        }

        if (modified) {
            tuSrcBuf.setLength(0);
            tuTrgBuf.setLength(0);
            tuSrcBuf.append(tuSrc);
            tuTrgBuf.append(tuTrg);
        }

        return modified;
    }

    // =============================================================
    // utility
    // =============================================================

    private ArrayList<Chunk> getChunks(String segment, Pattern chunkPattern) {
        ArrayList<Chunk> chunks = new ArrayList<Chunk>();

        // Non-overlapping matches left to right, with offsets into the given string; empty list if
        // none.
        Matcher matcher = chunkPattern.matcher(segment);
        while (matcher.find()) {
            Chunk chunk = new Chunk(matcher.start(), matcher.end(), matcher.group());
            chunks.add(chunk);
        }

        return chunks;
    }

}
