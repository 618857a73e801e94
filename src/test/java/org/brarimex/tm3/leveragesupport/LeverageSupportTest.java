/*
 * Checks the leverage support pieces one at a time: SegmentTokenizerImpl and TokenRangeHandler
 * built from Apache Commons properties through TokenizationConfigurationParser, LeverageSupport
 * from LeverageSupportFactory, HiddenSegmentsFilterImpl, and CRCProcessor. The last two work on a
 * TXLF written by open, whose paragraph-1 has three segments with the middle one hidden; markup
 * passed to open adds more paragraphs after it. Each test that opens a document disposes it at the
 * end.
 */
package org.brarimex.tm3.leveragesupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.configuration.tokenization.TokenizationConfigurationParser;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.analyzer.AnalyzerRun;
import org.brarimex.tm3.leveragesupport.crc.CRCProcessor;
import org.brarimex.tm3.leveragesupport.hiddensegments.HiddenSegmentsFilterImpl;
import org.brarimex.tm3.leveragesupport.tokenizer.SegmentTokenizerImpl;
import org.brarimex.tm3.leveragesupport.tokenizer.TokenRangeHandler;
import org.brarimex.tm3.util.XliffHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Token types of whole segments, which segments are leveraged, hidden-segment filtering and the
 * neighbour links (CRC context) of segments.
 */
class LeverageSupportTest {

    private static final Locale EN = Locale.makeLocale("en-US");

    @TempDir
    Path dir;

    @Test
    void tokenizerNamesTheTypeOfWholeSegments() {
        BaseConfiguration config = new BaseConfiguration();
        // Adds the custom type CODE, capital letters, a hyphen and digits, and turns the default
        // PERCENTAGE type off.
        config.addProperty("token.custom.regexp.CODE", "[A-Z]+-\\d+");
        config.addProperty("token.default.PERCENTAGE", "false");
        SegmentTokenizer tokenizer = new SegmentTokenizerImpl(EN, TokenizationConfigurationParser.getConfiguration(config));
        // A segment made of one whole token gets that token's type.
        assertEquals(List.of("NUMBER"), tokenizer.getTokenTypes("1,234.56"));
        assertEquals(List.of("CURRENCY"), tokenizer.getTokenTypes("$12.50"));
        assertEquals(List.of("DATETIME"), tokenizer.getTokenTypes("2024-01-15"));
        assertEquals(List.of("CODE"), tokenizer.getTokenTypes("ABC-1234"));
        // With PERCENTAGE off, "45%" gets no type.
        assertEquals(List.of(), tokenizer.getTokenTypes("45%"));
        // A number among words is not a whole-segment token, so no type.
        assertEquals(List.of(), tokenizer.getTokenTypes("10 kg of apples"));
    }

    @Test
    void tokenRangesCoverWholeTokensEachAfterTheOther() {
        BaseConfiguration config = new BaseConfiguration();
        // CODE matches runs of A or runs of B.
        config.addProperty("token.custom.regexp.CODE", "A+|B+");
        TokenRangeHandler handler = new TokenRangeHandler(EN, TokenizationConfigurationParser.getConfiguration(config));
        // Ranges come in text order; "x" and the spaces fall outside every range, "(5)" is a
        // NUMBER with its parentheses, and date and time form one range.
        assertEquals(List.of("BB:CODE", "12:NUMBER", "(5):NUMBER", "B:CODE", "12/05/2020 10:30:DATETIME"),
                handler.findRanges("BB12 (5) x B 12/05/2020 10:30").stream()
                        .map(range -> range.getText() + ":" + range.getTokenType()).toList());
        // A lone "(" or markup with no token gives no range.
        assertEquals(List.of(), handler.findRanges("("));
        assertEquals(List.of(), handler.findRanges("<b>x/"));
    }

    @Test
    void numbersAreLeveragedUnlessConfiguredNoneAndSymbolsOnlyForFarEast() {
        BaseConfiguration none = new BaseConfiguration();
        // Leverage tokens set to NONE.
        none.addProperty(LeverageSupport.CONFIG_LEVERAGING_LEVERAGE_TOKENS, "NONE");
        // A null configuration leaves the defaults.
        LeverageSupport german = new LeverageSupportFactory().getLeverageSupport(EN, Locale.makeLocale("de-DE"), null);
        LeverageSupport germanNone = new LeverageSupportFactory().getLeverageSupport(EN, Locale.makeLocale("de-DE"), none);
        LeverageSupport japanese = new LeverageSupportFactory().getLeverageSupport(EN, Locale.makeLocale("ja-JP"), null);
        // By default a date counts as a number and is leveraged.
        assertTrue(german.isNumber("12/31/2020") && german.isLeveragable("12/31/2020"));
        // With NONE a number is no longer leveraged, while a word still is.
        assertFalse(germanNone.isLeveragable("3.14"));
        assertTrue(germanNone.isLeveragable("Hello"));
        // Text of symbols only is leveraged for ja-JP but not for de-DE.
        assertFalse(german.isLeveragable("!!!"));
        assertTrue(japanese.isLeveragable("!!!"));
    }

    @Test
    void hiddenSegmentsAreCountedUntilTheFilterIsReset() throws Exception {
        XliffDocument document = open("hidden.txlf", "");
        HiddenSegmentsFilter filter = new HiddenSegmentsFilterImpl();
        List<XliffSegment> segments = XliffHelper.getSegmentsAsList(document.getParagraphById("paragraph-1"));
        // 1-2 is hidden and left out.
        assertEquals(List.of("1-1", "1-3"), filter.filterHiddenSegments(segments).stream().map(XliffSegment::getId).toList());
        // A second call on the same segments adds their hidden one again, so the count is 2 until
        // initializeFilter resets it.
        filter.filterHiddenSegments(segments);
        assertEquals(2, filter.getCountOfHiddenSegments());
        filter.initializeFilter();
        assertEquals(0, filter.getCountOfHiddenSegments());
        document.dispose();
    }

    @Test
    void segmentsLinkToNeighboursAcrossParagraphsUnlessExcepted() throws Exception {
        XliffDocument document = open("crc.txlf", AnalyzerRun.paragraph("paragraph-2", "Next one.", null));
        XliffParagraph first = document.getParagraphById("paragraph-1");
        XliffParagraph second = document.getParagraphById("paragraph-2");
        List<XliffSegment> segments = XliffHelper.getSegmentsAsList(first);
        CRCProcessor crc = new CRCProcessor.CRCProcessorBuilder().build();
        // Data type "plaintext" with paragraph-2 given as the next paragraph.
        crc.setCRCs(segments, first, "plaintext", null, second, null);
        // "0" stands for no neighbour: the first segment of the document has no previous one.
        assertEquals("0", segments.get(0).getPreviousMd5Checksum());
        assertEquals(segments.get(0).getMd5Checksum(), segments.get(1).getPreviousMd5Checksum());
        // For plaintext the last segment of paragraph-1 links to the first of paragraph-2.
        assertEquals(XliffHelper.getSegmentsAsList(second).get(0).getMd5Checksum(), segments.get(2).getNextMd5Checksum());
        // a data type without context keeps links inside the paragraph only; an excepted one has none
        crc.setCRCs(segments, first, "x-po", null, second, null);
        // Recomputed as x-po: the links stay inside the paragraph, so the last segment's next is
        // "0".
        assertEquals("0", segments.get(2).getNextMd5Checksum());
        // With plaintext listed as an exception there are no links at all, so even 1-2 gets "0" as
        // previous.
        new CRCProcessor.CRCProcessorBuilder().setCRCExceptions(List.of("plaintext")).build()
                .setCRCs(segments, first, "plaintext", null, second, null);
        assertEquals("0", segments.get(1).getPreviousMd5Checksum());
        document.dispose();
    }

    private XliffDocument open(String name, String more) throws Exception {
        // Three segments with 1-2 hidden; more is appended after the group.
        File file = AnalyzerRun.txlf(dir, name, "<group id=\"paragraph-1\" restype=\"x-paragraph\" gs4tr:segmented=\"true\">"
                + "<trans-unit id=\"1-1\"><source>One.</source></trans-unit><trans-unit id=\"1-2\" gs4tr:hidden=\"true\">"
                + "<source>Two.</source></trans-unit><trans-unit id=\"1-3\"><source>Three.</source></trans-unit></group>" + more);
        XliffDocument document = new XliffDocument(file);
        // Initialized before it is returned, so callers can look up paragraphs by id.
        document.initialize();
        return document;
    }
}
