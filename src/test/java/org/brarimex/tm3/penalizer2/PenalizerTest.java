/*
 * Tests FuzzyEvaluator scores, the tag parsers, and penalizer2's TmMatchPenalizer on Match objects
 * built from source and target pairs. The penalize helper turns property keys into a
 * PenalizerConfiguration through PenalizerConfigurationHelper, with a case penalty of 3, a tag
 * penalty of 2 and tag auto-correction on. A test can then adjust the auto-corrector. The helper
 * penalizes every match against one document segment and reports each match as
 * score|source|target, in the order the list holds afterwards.
 */
package org.brarimex.tm3.penalizer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.configuration.penalizer.PenalizerConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmQuery;
import org.brarimex.tm3.api.TmSegmentMatch;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;
import org.brarimex.tm3.api.configuration.penalizer.PenalizerConfiguration;
import org.brarimex.tm3.penalizer.util.TextTagList;
import org.brarimex.tm3.penalizer2.parser.TagParser;
import org.junit.jupiter.api.Test;

/**
 * Fuzzy scores of the evaluator, and the penalizer's case and tag penalties, tag auto-correction
 * and number auto-correction on TM matches of a document segment.
 */
class PenalizerTest {

    private static final Locale EN = Locale.makeLocale("en-US");
    private static final Locale DE = Locale.makeLocale("de-DE");
    private static final String B = "<ph id=\"1\">&lt;b&gt;</ph>Save<ph id=\"2\">&lt;/b&gt;</ph>";
    private static final String I = "<ph id=\"1\">&lt;i&gt;</ph>Save<ph id=\"2\">&lt;/i&gt;</ph>";
    private static final String BR = "<ph id=\"3\">&lt;br/&gt;</ph>";
    /**
     * BPT and EPT form a begin and end pair linked by rid 1.
     */
    private static final String BPT = "<bpt id=\"1\" rid=\"1\">&lt;b&gt;</bpt>";
    private static final String EPT = "<ept id=\"2\" rid=\"1\">&lt;/b&gt;</ept>";

    @Test
    void fuzzyScoresPenalizeNumbersUpToFivePoints() {
        FuzzyEvaluator evaluator = new FuzzyEvaluator(50);
        assertEquals(100, evaluator.evaluateMatch("Open the file.", "Open the file.", false));
        // The same words with different numbers score 98 here and 95 for all-number text, so
        // number differences cost between 2 and 5 points.
        assertEquals(98, evaluator.evaluateMatch("Page 7 of 12.", "Page 5 of 10.", false));
        assertEquals(95, evaluator.evaluateMatch("1 2 3 4 5 6", "7 8 9 10 11 12", false));
        int fuzzy = evaluator.evaluateMatch("The red car is slow.", "The red car is fast.", false);
        assertTrue(fuzzy > 50 && fuzzy < 95, String.valueOf(fuzzy));
        assertTrue(evaluator.evaluateMatch("Completely different words", "Nothing alike at all here", false) < 50);
        // a five-letter segment: its last third is checked too
        assertEquals(74, evaluator.evaluateMatch("Files", "Filed", false));
    }

    @Test
    void markupWithSpacedAttributesQuestionMarksAndLiteralBracketsIsRead() {
        // The parser reads a space after id= and a processing instruction whose data ends in a
        // doubled question mark. The list then holds the ph, the text and a PI with data b?.
        TextTagList list = new TextTagList("<ph id= \"1\">x</ph>Save<?a b??>");
        assertEquals("Save", list.getTextString());
        assertEquals("1", ((TextTagList.Tag) list.get(0)).getId());
        assertEquals("b?", ((TextTagList.PI) list.get(2)).getData());
        // A literal > in the text is not taken as markup, so one tag is found. getInstance(true)
        // finds no tag in a < b.
        assertEquals(1, TagParser.getInstance().tag("Save > <ph id=\"1\">x</ph>").getTags().size());
        assertTrue(TagParser.getInstance(true).tag("a < b").getTags().isEmpty());
    }

    /** The matches after penalizing, as "score|source|target". */
    private static List<String> penalize(String document, String... sourceTarget) throws Exception {
        // The no-op consumer keeps the auto-corrector settings that come from the properties.
        return penalize(tags -> { }, document, sourceTarget);
    }

    private static List<String> penalize(Consumer<AutoCorrectorConfiguration> tags, String document,
            String... sourceTarget) throws Exception {
        BaseConfiguration config = new BaseConfiguration();
        config.addProperty("penalizer.tu.case", "3");
        config.addProperty("penalizer.tu.tag", "2");
        config.addProperty("penalizer.autocorrection", "true");
        config.addProperty("penalizer.autocorrection.tag", "true");
        List<TmSegmentMatch> matches = new ArrayList<>();
        // sourceTarget alternates source and target, so an odd count throws at i + 1.
        for (int i = 0; i < sourceTarget.length; i += 2) {
            Match match = new Match(new XliffTmSegment(sourceTarget[i], EN, sourceTarget[i + 1], DE));
            // Every match starts at 100, so the reported score shows the net effect of penalties
            // and corrections.
            match.setScore(100);
            matches.add(match);
        }
        PenalizerConfiguration penalizerConfig = PenalizerConfigurationHelper.createPenalizerConfiguration(config);
        // Runs after the configuration is built, so settings made here override the properties.
        tags.accept(penalizerConfig.getAutoCorrectorConfig());
        TmMatchPenalizer.penalizeMatches(matches, new TmQuery(new XliffTmSegment(document, EN, "", DE)),
                penalizerConfig, false, new HashSet<>());
        List<String> result = new ArrayList<>();
        for (TmSegmentMatch match : matches) {
            XliffTmSegment segment = match.toXliffTmSegment();
            result.add(match.getScore() + "|" + segment.getSource().getXliffContent() + "|"
                    + segment.getTarget().getXliffContent());
        }
        return result;
    }

    @Test
    void tagsOfTheDocumentReplaceThoseOfTheMatch() throws Exception {
        // The ids match, so the document's tag content replaces the match's in both source and
        // target, and the score stays at 100.
        assertEquals(List.of("100|Press " + B + " now.|Dr\u00fccken Sie " + B.replace("Save", "Speichern") + "."),
                penalize("Press " + B + " now.", "Press " + I + " now.", "Dr\u00fccken Sie " + I.replace("Save", "Speichern") + "."));
    }

    @Test
    void tagsOfATagOnlyDocumentAreCopiedOnce() throws Exception {
        // The document is only a br tag. With insertSourceTagsToTarget, that tag appears once at
        // the start of both source and target.
        assertEquals(List.of("100|" + BR + "Save|" + BR + "Speichern"),
                penalize(tags -> tags.setInsertSourceTagsToTarget(true), BR, "Save", "Speichern"));
    }

    @Test
    void correctedTagsKeepTheirPlaceInTheText() throws Exception {
        // Correction is also needed when the tag counts differ. In the first case below, the match
        // has no tags and the document has two.
        Consumer<AutoCorrectorConfiguration> correct = tags -> {
            tags.setCorrectTags(true);
            tags.setCorrectWhenDifferentNumberOfTags(true);
        };
        // only non-letters: the document's adjacent tags go back after its leading text
        assertEquals(List.of("99|12 " + BPT + EPT + "- 34|12 " + BPT + EPT + "- 34"),
                penalize(correct, "12 " + BPT + EPT + "34", "12 - 34", "12 - 34"));
        // the match's first tag stands in the text, so it is not replaced as a surrounding one
        assertEquals(List.of("100|" + BPT + "Save" + BR + "it" + EPT + "|" + BPT + "Speichern" + BR + "es" + EPT),
                penalize(correct, BPT + "Save" + BR + "it" + EPT, "Save" + BR + "it" + EPT, "Speichern" + BR + "es" + EPT));
    }

    @Test
    void caseAndMissingTagsArePenalized() throws Exception {
        // The case penalty of 3 plus a tag penalty of 2 for each of the two missing tags gives 100
        // − 3 − 4 = 93.
        assertEquals(List.of("93|press Save now.|Dr\u00fccken Sie Speichern."),
                penalize("Press " + B + " now.", "press Save now.", "Dr\u00fccken Sie Speichern."));
    }

    @Test
    void aGoldenNotcontainRuleTakesGoldenStatusFromATuThatContainsTheValue() throws Exception {
        BaseConfiguration config = new BaseConfiguration();
        // Golden rule 1 makes a TU golden when its client attribute does not contain Acme.
        config.addProperty("penalizer.tm.golden.name.1", "client");
        config.addProperty("penalizer.tm.golden.op.1", "notcontain");
        config.addProperty("penalizer.tm.golden.value.1", "Acme");
        List<TmSegmentMatch> matches = new ArrayList<>();
        for (String client : List.of("Acme Corp", "Other Ltd")) {
            Match match = new Match(new XliffTmSegment("Save", EN, "Speichern", DE));
            match.setScore(100);
            match.getAttributeMap().put("client", client);
            matches.add(match);
        }
        TmMatchPenalizer.penalizeMatches(matches, new TmQuery(new XliffTmSegment("Save", EN, "", DE)),
                PenalizerConfigurationHelper.createPenalizerConfiguration(config), false, new HashSet<>());
        List<String> result = new ArrayList<>();
        for (TmSegmentMatch match : matches) {
            result.add(match.getAttributeMap().get("client") + "|" + match.getEvaluation().isGoldenTu());
        }
        // Other Ltd is golden and comes first even though it was added second. Acme Corp is not
        // golden.
        assertEquals(List.of("Other Ltd|true", "Acme Corp|false"), result);
    }

    @Test
    void numbersOfTheDocumentAreCorrectedIntoAnExactMatch() throws Exception {
        // The document's 7 and 12 replace 5 and 10, which gives a corrected copy at 100 ahead of
        // the original match, now kept at 99.
        assertEquals(List.of("100|Page 7 of 12.|Seite 7 von 12.", "99|Page 5 of 10.|Seite 5 von 10."),
                penalize("Page 7 of 12.", "Page 5 of 10.", "Seite 5 von 10."));
        // each number is replaced in its own place, though the first new one equals the old second;
        // the two 100 matches differ in target, so both lose a point for multiple translations
        assertEquals(List.of("99|Page 5 of 12.|Seite 5 von 12.", "99|Page 3 of 5.|Seite 3 von 5."),
                penalize("Page 5 of 12.", "Page 3 of 5.", "Seite 3 von 5."));
    }
}
