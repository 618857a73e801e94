/*
 * These tests drive TmxSplitAll through its modes on a three-tu file: two de-DE tus, one of them
 * tagged, and one fr-FR tu. Split, fix, merge and cvt are run one call at a time, and doall runs
 * them in one call. split takes the TMX and writes tm-SPLITALL with a SplitAll.properties file,
 * which the later modes take as their input. The tool also writes helper files into user.dir, so
 * setUp points that property at the temp folder and tearDown restores it. Results are the fixed
 * TMX per locale and a tab-separated text file.
 */
package org.brarimex.tm3.tmx.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.tmx.TmxFiles;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The split / fix / merge / cvt pipeline and doall, with TmxSanityChecker on the input. */
class TmxSplitAllTest
{
    @TempDir
    Path dir;

    /**
     * The user.dir value before the test, put back in tearDown so later tests see the real working
     * directory.
     */
    private String userDir;
    private String tmx;

    @BeforeEach
    void setUp() throws Exception
    {
        // the tool writes analyze.bat, apConfig.cfg and its log into user.dir
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        tmx = TmxFiles.write(dir.resolve("tm.tmx"), "memoQ", TmxFiles.tu("Hello", "Hallo", "de-DE"),
                TmxFiles.tu("Bold <bpt i=\"1\">&lt;b></bpt>x<ept i=\"1\">&lt;/b></ept>", "Fett <bpt i=\"1\">&lt;b></bpt>x<ept i=\"1\">&lt;/b></ept>", "de-DE"),
                TmxFiles.tu("Cat", "Chat", "fr-FR"));
    }

    @AfterEach
    void tearDown()
    {
        System.setProperty("user.dir", userDir);
    }

    private static int tus(Path p_tmx) throws Exception
    {
        return StringUtils.countMatches(new String(Files.readAllBytes(p_tmx), StandardCharsets.UTF_8), "<tu ");
    }

    @Test
    void modesOneByOne() throws Exception
    {
        assertEquals(0, TmxSanityChecker.main2(new String[] { tmx }));
        // With no argument the checker returns -1.
        assertEquals(-1, TmxSanityChecker.main2(new String[0]));

        // Split sorts the de-DE tus by level and type. The plain Hello tu goes to a text-only part
        // and the tagged Bold tu to the tags Default-plaintext part.
        assertEquals(0, TmxSplitAll.main2(new String[] { "-s", "-o", "-m", "split", tmx }));
        String props = dir.resolve("tm-SPLITALL/SplitAll.properties").toString();
        assertTrue(Files.exists(dir.resolve("tm-SPLITALL/de-DE/byLevelAndType/tm-de-de-text-only-part1.tmx")));
        assertEquals(1, tus(dir.resolve("tm-SPLITALL/de-DE/byLevelAndType/tm-de-de-tags-Default-plaintext-part1.tmx")));
        // Each later mode is given the properties path written by split, not the TMX.
        for (String mode : new String[] { "fix", "merge", "cvt" })
            assertEquals(0, TmxSplitAll.main2(new String[] { "-s", "-o", "-w", "-m", mode, props }), mode);

        // Merge joins the parts again per locale: two de-DE tus and one fr-FR tu.
        assertEquals(2, tus(dir.resolve("tm_de-DE-fixed.tmx")));
        assertEquals(1, tus(dir.resolve("tm_fr-FR-fixed.tmx")));
        // cvt writes one header line containing %DE-DE and one line per de-DE tu.
        List<String> wf = Files.readAllLines(dir.resolve("tm_de-DE.txt"), StandardCharsets.UTF_8);
        assertEquals(3, wf.size());
        assertTrue(wf.get(0).contains("%DE-DE"), wf.get(0));
        // Fields are date~time, user, 0, the upper-cased source locale and text, the target locale
        // and text, then empty fields. Each bpt/ept pair is written as &tA; and &tB;.
        assertTrue(wf.contains("20200102~030405\tjd\t0\tEN-US\tHello\tDE-DE\tHallo\t\t\t\t"), wf.toString());
        assertTrue(wf.toString().contains("\tBold &tA;x&tB;\tDE-DE\tFett &tA;x&tB;\t"), wf.toString());

        // A missing input and the unknown option -x each give -1.
        assertEquals(-1, TmxSplitAll.main2(new String[] { "-s", "-m", "split", dir.resolve("none.tmx").toString() }));
        assertEquals(-1, TmxSplitAll.main2(new String[] { "-x", tmx }));
    }

    @Test
    void failedMergeIsReported() throws Exception
    {
        assertEquals(0, TmxSplitAll.main2(new String[] { "-s", "-o", "-m", "split", tmx }));
        // a part file of the split is gone: the merge of de-DE fails and no fixed TMX is made
        Files.delete(dir.resolve("tm-SPLITALL/de-DE/byLevelAndType/tm-de-de-text-only-part1.tmx"));
        // Merge reads the parts listed under this properties file. The deleted de-DE part makes it
        // return -1 before any fixed de-DE TMX is written.
        String props = dir.resolve("tm-SPLITALL/SplitAll.properties").toString();
        assertEquals(-1, TmxSplitAll.main2(new String[] { "-s", "-o", "-w", "-m", "merge", props }));
        assertFalse(Files.exists(dir.resolve("tm_de-DE-fixed.tmx")));
    }

    @Test
    void doallCleansUp() throws Exception
    {
        // doall runs every step in one call and removes the tm-SPLITALL work folder, keeping the
        // fixed TMX and text outputs.
        assertEquals(0, TmxSplitAll.main2(new String[] { "-s", "-o", "-w", "-m", "doall", tmx }));
        assertEquals(2, tus(dir.resolve("tm_de-DE-fixed.tmx")));
        assertTrue(Files.exists(dir.resolve("tm_fr-FR.txt")));
        assertFalse(Files.exists(dir.resolve("tm-SPLITALL")));
    }
}
