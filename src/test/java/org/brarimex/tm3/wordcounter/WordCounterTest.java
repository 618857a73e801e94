/*
 * Counts words in generated TXLF files through the analyzer's wordcounter component, checking the
 * total for each counting strategy and for two locales that count characters. The helper writes
 * one paragraph of the given sources, runs the analyzer with a configuration that names the
 * strategy and source locale, and reads the count from the batch statistics.
 */
package org.brarimex.tm3.wordcounter;

import static org.brarimex.tm3.analyzer.AnalyzerRun.analyze;
import static org.brarimex.tm3.analyzer.AnalyzerRun.paragraph;
import static org.brarimex.tm3.analyzer.AnalyzerRun.txlf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The wordcounter component with each strategy on the same segments: strategies differ on numbers,
 * hyphenated and apostrophe words; Chinese and Japanese count characters.
 */
class WordCounterTest {

    @TempDir
    Path dir;

    private int count(String strategy, String locale, String... sources) throws Exception {
        // The sources fill the even slots of the source–target pairs and the odd slots stay null,
        // so two sources give an array of four and no segment has a target.
        String[] pairs = new String[sources.length * 2];
        for (int i = 0; i < sources.length; i++) {
            pairs[2 * i] = sources[i];
        }
        // Strategy and locale make up the file name, so each call writes its own file in the
        // shared folder.
        File in = txlf(dir, strategy + locale + ".txlf", paragraph("paragraph-1", pairs));
        return analyze(dir, "analyzer.components = wordcounter\nwordcounter.default.strategy = " + strategy
                + "\nanalyzer.source.locale = " + locale, null, in).getBatchStatistics().getWordCountInfo().getWordCount();
    }

    @ParameterizedTest
    @CsvSource({ "trados, 18", "globallink, 18", "sdlx, 14", "wordfast, 19", "word, 14", "icu, 17", "bwire, 14" })
    void eachStrategyCounts(String strategy, int expected) throws Exception {
        // Every strategy counts the same two sentences, and the expected totals run from 14 to 19.
        assertEquals(expected, count(strategy, "en-US", "The state-of-the-art tool costs 25.50 dollars, doesn't it?",
                "Version 2 runs on Windows 10."));
    }

    @Test
    void bwireSplitsWordsJoinedByNonBreakingSpaces() throws Exception {
        // Page, A, shows and it make four words only if the splitter breaks at the two
        // non-breaking spaces.
        assertEquals(4, count("bwire", "en-US", "Page\u00a0A\u00a0shows it"));
    }

    @Test
    void chineseAndJapaneseCountCharacters() throws Exception {
        // Each string has eight characters ending in the ideographic full stop, and the expected 7
        // leaves that stop out.
        assertEquals(7, count("trados", "zh-CN", "\u6211\u4eec\u4eca\u5929\u53bb\u5317\u4eac\u3002"));
        assertEquals(7, count("trados", "ja-JP", "\u4eca\u65e5\u306f\u6674\u308c\u3067\u3059\u3002"));
    }
}
