/*
 * Runs the analyzer with one pseudo-translation component at a time over a three-paragraph txlf
 * and reads back the output targets in segment order. In run's document, indexes 0 and 1 are the
 * two sentences of paragraph 1. Index 2 is the unit with a maxlen of 6, and index 3 is a unit with
 * an existing target scored 100.
 */
package org.brarimex.tm3.pseudotranslator;

import static org.brarimex.tm3.analyzer.AnalyzerRun.analyze;
import static org.brarimex.tm3.analyzer.AnalyzerRun.paragraph;
import static org.brarimex.tm3.analyzer.AnalyzerRun.segments;
import static org.brarimex.tm3.analyzer.AnalyzerRun.target;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * pseudotranslator (class-path and configured rules, maxlen), pseudotranslator2 (markers, segment
 * numbers, exact matches kept) and pseudoexpander on the same document.
 */
class PseudoTranslatorTest {

    @TempDir
    Path dir;

    private List<String> run(String name, String settings) throws Exception {
        File in = txlf(dir, name + ".txlf", paragraph("paragraph-1", "Save the banana.", null, "Open it.", null)
                + "<group id=\"paragraph-2\" restype=\"x-paragraph\" gs4tr:segmented=\"true\" gs4tr:maxlen=\"6\">"
                + "<trans-unit id=\"2-1\"><source>Cancel here</source></trans-unit></group>"
                + "<group id=\"paragraph-3\" restype=\"x-paragraph\" gs4tr:segmented=\"true\"><trans-unit id=\"3-1\">"
                + "<source>Exact one</source><target gs4tr:score=\"100\">Genau eins</target></trans-unit></group>");
        analyze(dir, settings, null, in);
        // The analyzer writes its output under out/ in the temp directory, using the input's file
        // name.
        return segments(dir.resolve("out/" + name + ".txlf").toFile(), s -> target(s));
    }

    @Test
    void pseudotranslatorAccentsVowelsWithinMaxlen() throws Exception {
        List<String> targets = run("pt", "analyzer.components = pseudotranslator");
        // The character classes accept any accented a or e, and n must become ñ. The consonants
        // and the final period stay as they are.
        assertTrue(targets.get(0).matches("S[\u00e0-\u00e5]v[\u00e8-\u00eb] th[\u00e8-\u00eb] b[\u00e0-\u00e5]"
                + "\u00f1[\u00e0-\u00e5]\u00f1[\u00e0-\u00e5]\\."), targets.get(0));
        // Cancel here is cut to the paragraph's maxlen of 6.
        assertEquals(6, targets.get(2).length());
        List<String> configured = run("ptc", "analyzer.components = pseudotranslator\n"
                + "pseudotranslator.search1 = e\npseudotranslator.replace1 = E\npseudotranslator.expansion1 = 2");
        // Rule 1 turns e into E, and expansion 2 doubles it to EE. banana stays unchanged, so only
        // the configured rule applies.
        assertEquals("SavEE thEE banana.", configured.get(0));
    }

    @Test
    void pseudotranslator2MarksAndNumbersSegmentsButKeepsExacts() throws Exception {
        List<String> targets = run("pt2", "analyzer.components = pseudotranslator2\n"
                + "pseudotranslator2.text.addSegmentCount = true\npseudotranslator2.excludeExactMatches = true");
        // Each target is wrapped in brackets with its segment count appended.
        assertEquals(List.of("[Save the banana. 1]", "[Open it. 2]"), targets.subList(0, 2));
        // Index 3 is paragraph 3's exact match, which excludeExactMatches leaves as it was.
        assertEquals("Genau eins", targets.get(3));
    }

    @Test
    void pseudoexpanderLengthensBySetPercentage() throws Exception {
        List<String> targets = run("pe", "analyzer.components = pseudoexpander\npseudoexpander.expansion = 50");
        // 50 percent of Open it. (8 characters) is 4 more characters, taken from the start of the
        // text, which gives Open it.Open.
        assertEquals("Open it.Open", targets.get(1));
    }

    @Test
    void pseudoexpanderCutsTextBeforeATagToMaxlen() throws Exception {
        File in = txlf(dir, "pm.txlf", "<group id=\"paragraph-1\" restype=\"x-paragraph\" gs4tr:segmented=\"true\" gs4tr:maxlen=\"4\">"
                + "<trans-unit id=\"1-1\"><source>Save the <ph id=\"1\"/>file</source></trans-unit></group>");
        analyze(dir, "analyzer.components = pseudoexpander\npseudoexpander.expansion = 50", null, in);
        // With maxlen 4, the text before the ph tag is cut to Save.
        assertEquals("Save", segments(dir.resolve("out/pm.txlf").toFile(), s -> target(s)).get(0));
    }
}
