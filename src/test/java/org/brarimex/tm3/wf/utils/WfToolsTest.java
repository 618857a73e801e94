/*
 * Runs the WF TM command-line tools through their main2 entry points on files in a temporary
 * folder, and checks their exit codes and the line counts of the files they write. One test
 * converts a tab-separated CSV into a UTF-16LE TM and reads back its header and TU. The others
 * write a TM with one source under two targets, a TU with a workgroup and custom fields, odd date
 * separators and a short line, then run the splitter, sorter, date fixer, bad-TU splitter and
 * duplicate checker on it.
 */
package org.brarimex.tm3.wf.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.tm3.tmx.utils.CsvToWf;
import org.brarimex.tm3.wf.common.CustomAttributeEnum;
import org.brarimex.tm3.wf.common.TU;
import org.brarimex.tm3.wf.common.WordFastHeader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Wordfast TM tools on a CSV and on a WF TM with an ambiguous pair, a private TU, a bad date and a bad line. */
class WfToolsTest
{
    /**
     * Every TM body below is written after this header, which starts with a byte order mark and
     * gives EN-US as source and DE-DE as target, so each output file's line count includes one
     * header line.
     */
    private static final String HEADER = "\uFEFF%20200101~120000\t%User ID,JD,JD JD\t%TU=00000005\t%EN-US\t%Wordfast TM v.5.60a/00\t%DE-DE\t%---7913790920061113\n";

    @TempDir
    Path dir;

    private List<String> lines(String p_name) throws Exception
    {
        return Files.readAllLines(dir.resolve(p_name), StandardCharsets.UTF_8);
    }

    @Test
    void csvToWf() throws Exception
    {
        // The last line has no tab and therefore no target; the assertions below expect the output
        // to hold the header and the single TU Cat–Katze.
        Files.write(dir.resolve("a.csv"), "Hello\tHallo\nCat\tKatze\nno target\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, CsvToWf.main2(new String[] { "-s", "EN-US", "-t", "DE-DE", "-u", "JD", "-e", "utf-8", dir.resolve("a.csv").toString() }));
        String wf = dir.resolve("a.csv.txt").toString();
        // The converter writes next to the input with .txt appended, in UTF-16LE, so the output
        // has to be read back in that charset.
        List<String> out = Files.readAllLines(dir.resolve("a.csv.txt"), StandardCharsets.UTF_16LE);
        WordFastHeader header = new WordFastHeader(out.get(0));
        assertEquals("EN-US", header.getSourceLocale());
        assertEquals("User ID,JD,JD JD", header.getWordFastUsers());
        // the first line is the header: one TU
        TU tu = new TU(out.get(1));
        assertEquals("Katze", tu.getTarget());
        assertEquals("JD", tu.getCreationUser());
        assertEquals(2, out.size());
        assertEquals(0, WfAnalyzer.main2(new String[] { wf }));
        assertEquals(0, WfTuCounter.main2(new String[] { wf }));
        // With only -s and the file, and none of the other options, the converter fails with exit
        // code 1.
        assertEquals(1, CsvToWf.main2(new String[] { "-s", "EN-US", dir.resolve("a.csv").toString() }));
    }

    @Test
    void wfTools() throws Exception
    {
        String body = "20200101~120000\tJD\t0\tEN-US\tHello\tDE-DE\tHallo\t\t\t\t\n"
                + "20200101~120001\tJD\t0\tEN-US\tHello\tDE-DE\tServus\t\t\t\t\n"
                + "20200101!120002\tJD\t0\tEN-US\tCat\tDE-DE\tKatze\tx\u00a1y!wg1\tf.doc\t\t\n"
                + "20200101-120003\tJD\t0\tEN-US\tDog\tDE-DE\tHund\t\t\t\t\n"
                + "20200101~120004\tJD\tEN-US\tbad line\n";
        Files.write(dir.resolve("wf.txt"), (HEADER + body).getBytes(StandardCharsets.UTF_8));
        String f = dir.resolve("wf.txt").toString();

        // In the eighth field the text after '!' is the workgroup and the inverted exclamation
        // mark before it reads back as '!', while toString rebuilds the exact input line.
        TU priv = new TU(body.split("\n")[2]);
        assertEquals("wg1", priv.getWorkgroup());
        assertEquals("x!y", priv.getAttributeMap().get(CustomAttributeEnum.CUSTOM1));
        assertEquals("f.doc", priv.getAttributeMap().get(CustomAttributeEnum.CUSTOM2));
        assertEquals(body.split("\n")[2], priv.toString());

        assertEquals(0, WfSplitter.main2(new String[] { f }));
        // The private file holds the header and the one TU with a workgroup.
        assertEquals(2, lines("wf.txt-private").size());
        assertEquals(0, WfSplitterAndSorter.main2(new String[] { f }));
        // Index 1 is the first TU after the header, so Dog must lead the public TUs once they are
        // sorted by source.
        assertTrue(lines("wf.txt-public").get(1).contains("\tDog\t"), "sorted by source");
        assertEquals(0, WfBadDateFixer.main2(new String[] { f }));
        // Index 4 is the fourth TU, whose '-' date separator the fixer replaces with '~'.
        assertTrue(lines("wf.txt-fixed").get(4).startsWith("20200101~120003\t"));
        assertEquals(0, WfBadTuSplitter.main2(new String[] { f }));
        // The five body lines divide between the two files: two go to the bad file and three to
        // the good one, each file with its header.
        assertEquals(3, lines("wf.txt-bad").size(), "bad date and too few fields");
        assertEquals(4, lines("wf.txt-good").size());
        assertEquals(0, WfDuplicateChecker.main2(new String[] { "-u", "-v", f }));
        // Three lines are the header and the two TUs with source Hello, the only source that
        // repeats.
        assertEquals(3, lines("wf.txt-dups").size());
        assertEquals(5, lines("wf.txt-unique").size());
    }

    @Test
    void uniqueStaysUniqueWithLatestAmbiguous() throws Exception
    {
        // Hello occurs three times, with the targets Hallo, Servus and Hallo, so the first and
        // third are the same pair.
        String body = "20200101~120000\tJD\t0\tEN-US\tHello\tDE-DE\tHallo\t\t\t\t\n"
                + "20200101~120001\tJD\t0\tEN-US\tHello\tDE-DE\tServus\t\t\t\t\n"
                + "20200101~120002\tJD\t0\tEN-US\tHello\tDE-DE\tHallo\t\t\t\t\n";
        Files.write(dir.resolve("wf.txt"), (HEADER + body).getBytes(StandardCharsets.UTF_8));
        assertEquals(0, WfDuplicateChecker.main2(new String[] { "-U", "-u", dir.resolve("wf.txt").toString() }));
        assertEquals(3, lines("wf.txt-unique").size(), "header, Hallo, Servus");
        // With -U the checker also writes an ambs file for the source with two targets, and the
        // unique file still keeps one Hallo and one Servus.
        assertEquals(2, lines("wf.txt-ambs").size());
    }
}
