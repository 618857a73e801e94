/*
 * Runs the analyzer on small TXLF files against a local TM made by AnalyzerRun.localTm and checks
 * the leveraged targets, scores, word counts and written files. The first test enables leverager
 * and leverage_word_count with a case penalty of 3, autocorrection, fuzzy and no-match logs and a
 * project TM in three formats, all written under out. The second checks that a target already
 * present is replaced when translated context matches are ignored. The third checks
 * LeverageInfoBean counts directly, without a TM.
 */
package org.brarimex.tm3.leverager;

import static org.brarimex.tm3.analyzer.AnalyzerRun.analyze;
import static org.brarimex.tm3.analyzer.AnalyzerRun.localTm;
import static org.brarimex.tm3.analyzer.AnalyzerRun.paragraph;
import static org.brarimex.tm3.analyzer.AnalyzerRun.segments;
import static org.brarimex.tm3.analyzer.AnalyzerRun.target;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.tm3.api.FuzzyBandsDescriptorImpl;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandDescriptor;
import org.brarimex.tm3.computation.model.LeverageSegmentsInfo;
import org.brarimex.tm3.statistics.StatisticsInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * leverager and leverage_word_count against a local Solr TM: exact, penalized, auto-corrected,
 * fuzzy and no matches, the fuzzy and no-match logs, and the project TM in WF, TMX and XMX.
 */
class LeveragerTest {

    @TempDir
    Path dir;

    @Test
    void leveragesPenalizesCorrectsAndLogs() throws Exception {
        // Four TM pairs; the first keeps a ph tag, and "open the file." differs only in case from
        // the input "Open the file.".
        String tm = localTm(dir, "lev.tm", false, "Close <ph id=\"1\"/>the file.", "Schlie\u00dfen Sie <ph id=\"1\"/>die Datei.",
                "open the file.", "\u00d6ffnen Sie die Datei.", "Page 5 of 10.", "Seite 5 von 10.",
                "The red car is fast.", "Das rote Auto ist schnell.");
        // Five input segments without targets: an exact match, a case difference, changed numbers,
        // a fuzzy match and one with no match.
        File in = txlf(dir, "lev.txlf", paragraph("paragraph-1", "Close <ph id=\"1\"/>the file.", null, "Open the file.", null,
                "Page 7 of 12.", null, "The red car is slow.", null, "Nothing matches this one.", null));
        // Backslashes turned to slashes so the paths can be written into the configuration text on
        // any platform.
        String out = dir.resolve("out").toString().replace('\\', '/');
        // Both thresholds at 50 let "The red car is slow." match "The red car is fast."; the log
        // and project TM paths all point into out.
        StatisticsInfo stats = analyze(dir, "analyzer.components = leverager, leverage_word_count\ntm.loginurl = " + tm
                + "\ntm.fuzzythreshold = 50\nanalyzer.tm.leverage.minscore = 50\npenalizer.tu.case = 3\n"
                + "penalizer.autocorrection = true\nanalyzer.tm.leverage.fuzzylogfile = " + out + "/fuzzy.log\n"
                + "analyzer.tm.leverage.nomatchlogfile = " + out + "/nomatch.log\nanalyzer.tm.leverage.projecttm = true\n"
                + "analyzer.tm.leverage.projecttm.wf = " + out + "/project.txt\nanalyzer.tm.leverage.projecttm.tmx = " + out
                + "/project.tmx\nanalyzer.tm.leverage.projecttm.xmx = " + out + "/project.xmx", null, in).getBatchStatistics();

        File result = dir.resolve("out/lev.txlf").toFile();
        assertEquals(List.of("Schlie\u00dfen Sie die Datei.", "\u00d6ffnen Sie die Datei.", "Seite 7 von 12.",
                "Das rote Auto ist schnell.", ""), segments(result, s -> target(s)));
        List<String> scores = segments(result, s -> String.valueOf(s.getTarget().getScore().getValue()));
        // 97 is 100 less the case penalty of 3 for "Open" against "open"; "Page 7 of 12." keeps
        // 100 since autocorrection puts the new numbers into the target.
        assertEquals(List.of("100", "97", "100"), scores.subList(0, 3));
        // The fuzzy match must score below the penalized one.
        assertTrue(Integer.parseInt(scores.get(3)) < 97, scores.get(3));

        LeverageSegmentsInfo words = stats.getLeverageWordCountInfo().getSourceInfo();
        // One no-match segment, the last one, whose target stays empty.
        assertEquals(2, words.getExactSegmentCount());
        assertEquals(1, words.getNoMatchSegmentCount());
        // 3 + 3 + 4 + 5 + 4 = 19 source words over the five segments.
        assertEquals(19, words.getTotalWordCount());
        // The fuzzy segment is logged in the fuzzy log and the unmatched one in the no-match log.
        assertTrue(read("fuzzy.log").contains("The red car is slow."));
        assertTrue(read("nomatch.log").contains("Nothing matches this one."));
        for (String projectTm : new String[] { "project.txt", "project.tmx", "project.xmx" }) {
            assertTrue(read(projectTm).contains("Das rote Auto ist schnell."), projectTm);
        }
    }

    @Test
    void ignoringTranslatedContextMatchesLeveragesTargetsWithoutQualifier() throws Exception {
        // One pair whose source equals the input segment, which already carries the target "Alt"
        // with score 100.
        String tm = localTm(dir, "ctx.tm", false, "Open the file.", "\u00d6ffnen Sie die Datei.");
        File in = txlf(dir, "ctx.txlf", "<group id=\"paragraph-1\" restype=\"x-paragraph\" gs4tr:segmented=\"true\">"
                + "<trans-unit id=\"1-1\"><source>Open the file.</source><target gs4tr:score=\"100\">Alt</target>"
                + "</trans-unit></group>");
        // With translated context matches ignored, the TM target replaces "Alt" in the output.
        analyze(dir, "analyzer.components = leverager\ntm.loginurl = " + tm
                + "\nanalyzer.tm.leverage.ignoretranslatedcontextmatches = true", null, in);
        assertEquals(List.of("\u00d6ffnen Sie die Datei."), segments(dir.resolve("out/ctx.txlf").toFile(), s -> target(s)));
    }

    @Test
    void mtMatchesAndFirstFuzzyBandAreCountedApart() {
        LeverageInfoBean bean = new LeverageInfoBean(FuzzyBandsDescriptorImpl.DEFAULT_FUZZYBANDS);
        SegmentInfoBean fuzzy = new SegmentInfoBean();
        // Primary scores of 97 put this segment in a fuzzy band.
        fuzzy.setPriScore(97);
        fuzzy.setPriSecScore(97);
        bean.addUniqueSegment(fuzzy);
        SegmentInfoBean mt = new SegmentInfoBean();
        mt.setMtMatch(true);
        bean.addUniqueSegment(mt);
        assertEquals(1, bean.getMtSegmentCount(LeverageInfoBean.PRIMARY));
        // The 97 segment is counted in band index 7, and the MT match only in the MT count.
        assertEquals(1, bean.getSegmentCount(LeverageInfoBean.PRIMARY, 7));

        // with no fuzzy bands an MT match is still counted
        LeverageInfoBean noBands = new LeverageInfoBean(new FuzzyBandsDescriptorImpl(new FuzzyBandDescriptor[0]));
        noBands.addUniqueSegment(mt);
        assertEquals(1, noBands.getMtSegmentCount(LeverageInfoBean.PRIMARY));
    }

    private String read(String name) throws Exception {
        // Output files are read as UTF-8 from the out directory.
        return new String(Files.readAllBytes(dir.resolve("out").resolve(name)), StandardCharsets.UTF_8);
    }
}
