/*
 * Checks Translation Edit Rate counts on plain word strings, then runs the analyzer's MtStatistics
 * component and EvalHumanTrans on one post-edited txlf. postEdited writes three units. Unit 1-1 is
 * an MT suggestion that was edited from its previous version. Unit 1-2 is an MT suggestion whose
 * previous version equals its target. Unit 1-3 has no MT marking.
 */
package org.brarimex.tm3.mtstatistics;

import static org.brarimex.tm3.analyzer.AnalyzerRun.analyze;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.tm3.mtstatistics.linguisticeval.EvalHumanTrans;
import org.brarimex.tm3.mtstatistics.ter.TERalignment;
import org.brarimex.tm3.mtstatistics.ter.TERcalc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Translation Edit Rate, the MtStatistics component on post-edited MT segments, and EvalHumanTrans
 * on the same file.
 */
class MtStatisticsTest {

    /**
     * The %s placeholder takes the earlier MT target that the current target was edited from.
     */
    private static final String REVISION = "<alt-trans alttranstype=\"previous-version\" gs4tr:seginfo=\"username=&quot;mt"
            + "&quot; timestamp=&quot;20250101T000000Z&quot;\"><target>%s</target></alt-trans>";

    @TempDir
    Path dir;

    private static void assertTer(double edits, double words, String hypothesis, String reference) {
        TERalignment ter = TERcalc.TER(hypothesis, reference);
        assertEquals(edits, ter.numEdits, hypothesis);
        assertEquals(words, ter.numWords, hypothesis);
    }

    @Test
    void terCountsAShiftedPhraseAsOneEdit() {
        assertTer(0, 3, "a b c", "a b c");
        // Moving d from the front to the end counts as one shift, so the result is 1 edit over 4
        // reference words.
        assertTer(1, 4, "d a b c", "a b c d");
        assertTer(1, 6, "on the mat the cat sat", "the cat sat on the mat");
        // The three missing words count as three edits against the 6 reference words.
        assertTer(3, 6, "the cat sat", "the cat sat on the mat");
        assertTer(2, 2, "x y", "a b");
        // A word against an empty reference scores 1.0, while a null hypothesis against an empty
        // reference scores 0.0.
        assertEquals(1.0, TERcalc.TER("word", "").score());
        assertEquals(0.0, TERcalc.TER(null, "").score());
    }

    private File postEdited() throws Exception {
        return txlf(dir, "mt.txlf", "<group id=\"paragraph-1\" restype=\"x-paragraph\" gs4tr:segmented=\"true\">"
                + "<trans-unit id=\"1-1\" gs4tr:editStatus=\"modified\"><source>The cat sits on the mat.</source>"
                + "<target state-qualifier=\"mt-suggestion\">Die Katze sitzt auf der Matte.</target>"
                + String.format(REVISION, "Der Katze sitzen auf die Matte.") + "</trans-unit>"
                + "<trans-unit id=\"1-2\"><source>Good morning.</source><target state-qualifier=\"mt-suggestion\">"
                + "Guten Morgen.</target>" + String.format(REVISION, "Guten Morgen.") + "</trans-unit>"
                + "<trans-unit id=\"1-3\"><source>Not machine translated.</source><target>Nicht maschinell.</target>"
                + "</trans-unit></group>");
    }

    @Test
    void mtStatisticsMeasurePostEditing() throws Exception {
        MtStatisticsInfoBean mt = analyze(dir, "analyzer.components = MtStatistics", null, postEdited())
                .getBatchStatistics().getMtStatisticsInfo();
        // Unit 1-3 lacks the mt-suggestion qualifier, so only two units count. Unit 1-2's previous
        // version equals its target, which makes it the one unmodified unit.
        assertEquals(2, mt.getTotalMtSegmentCount());
        assertEquals(1, mt.getMtSegmentNotModifiedCount());
        assertEquals(2, mt.getAnalyzedMtSegmentCount());
        // Unit 1-1 has three substitutions (Der, sitzen, die) over 6 words, and unit 1-2 has 0
        // edits over 2 words, which gives (3 + 0) / (6 + 2) = 3/8.
        assertEquals(3.0 / 8, mt.getTotalTER(), 1e-9);
        assertEquals(2, mt.getTotalGrammaticalCount());
        assertEquals(1, mt.getTotalTerminologyCount());
    }

    @Test
    void evalHumanTransComparesWithThePreviousRevision() throws Exception {
        String log = new EvalHumanTrans().process(List.of(postEdited().getPath())).toString();
        assertTrue(log.contains("   grammatical = 2"), log);
        assertTrue(log.contains("segId = 1-1"), log);
        // A path that does not exist makes main2 return -1.
        assertEquals(-1, EvalHumanTrans.main2(new String[] { dir.resolve("none").toString() }));
    }
}
