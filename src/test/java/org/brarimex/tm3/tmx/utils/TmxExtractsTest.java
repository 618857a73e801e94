/*
 * These tests run each command-line TMX extract and transform tool through its main2 entry point
 * on one small file. They check exit codes and the number of "<tu " in the files the tool writes
 * next to its input. setUp writes the shared file fresh before each test: four tus under source
 * en-US. Two of them share the source Hello with different de-DE targets, one carries bpt/ept
 * tags, and one is Cat to fr-FR. Outputs are named from the input's base name plus a tool or
 * locale suffix, so the tests read them back by those names. Bad input must give a non-zero code:
 * no target locale, a file cut off mid-body, an unknown action, a missing target encoding.
 */
package org.brarimex.tm3.tmx.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.tmx.TmxFiles;
import org.brarimex.tm3.tmx.utils.split.LanguagePair;
import org.brarimex.tm3.tmx.utils.split.TmxMultilingualReader;
import org.brarimex.tm3.tmx2.TmxAttributeSplitter;
import org.brarimex.tm3.tmx2.TmxDuplicateChecker;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The TMX extract and transform tools on one small multilingual TMX. */
class TmxExtractsTest
{
    @TempDir
    Path dir;

    /**
     * Path string of the tm.tmx made by setUp. Tools read it and write their outputs beside it in
     * dir.
     */
    private String tmx;

    @BeforeEach
    void setUp() throws Exception
    {
        tmx = TmxFiles.write(dir.resolve("tm.tmx"), "memoQ", TmxFiles.tu("Hello", "Hallo", "de-DE"),
                TmxFiles.tu("Hello", "Servus", "de-DE"),
                TmxFiles.tu("Bold <bpt i=\"1\">&lt;b></bpt>x<ept i=\"1\">&lt;/b></ept>", "Fett <bpt i=\"1\">&lt;b></bpt>x<ept i=\"1\">&lt;/b></ept>", "de-DE"),
                TmxFiles.tu("Cat", "Chat", "fr-FR"));
    }

    /**
     * Decodes a file under dir as UTF-8. Outputs written in another charset are decoded inline
     * with their own charset instead.
     */
    private String read(String p_name) throws Exception
    {
        return new String(Files.readAllBytes(dir.resolve(p_name)), StandardCharsets.UTF_8);
    }

    /**
     * Matches "<tu " with its trailing space, so "<tuv" elements are not counted and a tu written
     * with no attributes would not be either.
     */
    private int tus(String p_name) throws Exception
    {
        return StringUtils.countMatches(read(p_name), "<tu ");
    }

    @Test
    void extracts() throws Exception
    {
        assertEquals(0, TmxAnalyzer.main2(new String[] { tmx }));
        assertEquals(0, TmxTuCounter.main2(new String[] { tmx }));
        assertEquals(0, TmxBilingual.main2(new String[] { "-t", "de-DE", tmx }));
        // Three of the four tus have a de-DE variant. The output name carries the locale in lower
        // case.
        assertEquals(3, tus("tm-de-de.tmx"));
        assertEquals(0, TmxBilingualRemainder.main2(new String[] { "-t", "de-DE", tmx }));
        // Only Cat/Chat has no de-DE variant, which matches the one tu in the emptyTus file.
        assertEquals(1, tus("tm-emptyTus-de-de.tmx"));
        // a tu with two de-DE targets and no srclang of its own: the header's applies
        String amb = TmxFiles.write(dir.resolve("amb.tmx"), "memoQ", TmxFiles.tu("Hello", "Hallo</seg></tuv><tuv xml:lang=\"de-DE\"><seg>Servus", "de-DE"));
        // The target string closes the seg and tuv and opens a second de-DE tuv. The single tu
        // therefore has two de-DE variants and no srclang attribute of its own.
        assertEquals(0, TmxBilingualRemainder.main2(new String[] { "-t", "de-DE", amb }));
        assertEquals(2, tus("amb-ambiguousTus-de-de.tmx"));
        assertEquals(0, TmxMonolingual.main2(new String[] { "-t", "fr-FR", tmx }));
        // The monolingual output keeps the fr-FR variant with its xml:lang as written in the
        // input.
        assertTrue(read("tm-fr-fr.tmx").contains("<tuv xml:lang=\"fr-FR\">"));
        assertEquals(0, TmxToTxt.main2(new String[] { "-t", "de-DE", tmx }));
        assertTrue(Files.exists(dir.resolve("tm-de-de.txt")));
        // The name given with -e becomes the output suffix. Decoding the bytes as UTF-16LE and
        // finding Servus shows the content was re-encoded, not copied.
        assertEquals(0, TmxToCodeset.main2(new String[] { "-e", "utf-16le", tmx }));
        assertTrue(new String(Files.readAllBytes(dir.resolve("tm-utf-16le.tmx")), "UTF-16LE").contains("<seg>Servus</seg>"));
        assertEquals(0, TmxTuSplitter.main2(new String[] { tmx }));
        // All four tus land in the Default-plaintext file, including the one with bpt/ept.
        assertEquals(4, tus("byLevelAndType/tm-Default-plaintext.tmx"));
        assertEquals(0, TmxRemoveStylesheet.main2(new String[] { tmx }));
        // Both outputs keep every tu. Only their suffixes, -nostyle and -nochk, tell the tools
        // apart here.
        assertEquals(4, tus("tm-nostyle.tmx"));
        assertEquals(0, TmxAttributeSplitter.main2(new String[] { tmx }));
        assertEquals(4, tus("tm-nochk.tmx"));
        // Hello has two translations: ambiguous, so both go to -dups
        assertEquals(0, TmxDuplicateChecker.main2(new String[] { "-u", "-v", tmx }));
        // The output name appends -dups to the full input name, extension included. Its two tus
        // are the Hello pair.
        assertEquals(2, tus("tm.tmx-dups"));
        // Without -t the tool has no target locale and must report failure. The check is for any
        // non-zero code, not a specific one.
        assertTrue(TmxBilingual.main2(new String[] { tmx }) != 0, "no target locale");
        // a file cut off in the middle of the body fails instead of giving results of its first part
        String cut = read("tm.tmx");
        Files.write(dir.resolve("cut.tmx"), cut.substring(0, cut.indexOf("Servus")).getBytes(StandardCharsets.UTF_8));
        // The two tools signal the same broken input differently: -1 from the attribute splitter,
        // 1 from the duplicate checker.
        assertEquals(-1, TmxAttributeSplitter.main2(new String[] { dir.resolve("cut.tmx").toString() }));
        assertEquals(1, TmxDuplicateChecker.main2(new String[] { "-u", dir.resolve("cut.tmx").toString() }));
    }

    @Test
    void removeStylesheet() throws Exception
    {
        // a stylesheet over two lines ends at its </prop>, a font table on one line ends there
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\">\n<header srclang=\"en-US\">\n"
                + "<prop type=\"RTFStyleSheet\">{\\stylesheet\n}</prop>\n<prop type=\"RTFFontTable\">{\\fonttbl}</prop>\n</header>\n<body>\n";
        // The two RTF props sit in the header, before the single tu. The stylesheet value spans a
        // line break, the font table does not.
        Files.write(dir.resolve("rtf.tmx"), (head + TmxFiles.tu("One", "Eins", "de-DE") + "\n</body>\n</tmx>\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, TmxRemoveStylesheet.main2(new String[] { dir.resolve("rtf.tmx").toString() }));
        // The tu survives, and no "RTF" text is left. So both prop elements, their type names
        // included, were removed.
        assertEquals(1, tus("rtf-nostyle.tmx"));
        assertFalse(read("rtf-nostyle.tmx").contains("RTF"));
        // a file declaring no encoding is read and written in the one given with -e
        String latin = read("tm.tmx").replace(" encoding=\"UTF-8\"", "").replace("Servus", "\u00e9t\u00e9");
        Files.write(dir.resolve("latin.tmx"), latin.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(0, TmxRemoveStylesheet.main2(new String[] { "-e", "iso-8859-1", dir.resolve("latin.tmx").toString() }));
        // Reading back with ISO-8859-1 and finding the word intact shows the -e charset was used
        // for both reading and writing.
        assertTrue(new String(Files.readAllBytes(dir.resolve("latin-nostyle.tmx")), StandardCharsets.ISO_8859_1).contains("<seg>\u00e9t\u00e9</seg>"));
    }

    @Test
    void splittersAndUpdaters() throws Exception
    {
        Files.createDirectories(dir.resolve("out"));
        // The output folder is created first and passed with -o. Every output below is looked up
        // inside it.
        String out = dir.resolve("out").toString();
        assertEquals(0, TmxMultiLocalesSplitter.main2(new String[] { "-o", out, tmx }));
        // Output names follow base_source_target.tmx. The three de-DE tus and the one fr-FR tu go
        // to separate files.
        assertEquals(3, tus("out/tm_en-US_de-DE.tmx"));
        assertEquals(1, tus("out/tm_en-US_fr-FR.tmx"));
        // a bare file name (no parent folder) as on the command line "-o out tm.tmx"
        TmxMultilingualReader reader = new TmxMultilingualReader();
        reader.setOutputFolder(out);
        // new File(out, name) builds the expected path with the platform separator, as
        // getTargetFileName must for a name with no folder part.
        assertEquals(new File(out, "tm_en-US_de-DE.tmx").getPath(), reader.getTargetFileName("tm.tmx", new LanguagePair("en-US", "de-DE")));

        // Each row is one action for TmxTuAttributeUpdater, and expected holds its result at the
        // same index. replace turns the x-project prop into type proj. remove with -A * -L tu
        // leaves no prop at all. move with -X de-DE keeps the prop's type and text.
        String[][] actions = { { "-a", "replace", "-O", "x-project", "-N", "proj" }, { "-a", "remove", "-A", "*", "-L", "tu" },
                { "-a", "move", "-X", "de-DE" } };
        String[] expected = { "<prop type=\"proj\">P</prop>", null, "<prop type=\"x-project\">P</prop>" };
        for (int i = 0; i < actions.length; i++)
        {
            // Every action writes out/tm.tmx. Deleting it first keeps the previous action's file
            // from passing this action's check.
            Files.deleteIfExists(dir.resolve("out/tm.tmx"));
            // The action's options come first, then -o with the folder, and the input path last.
            // Three extra slots hold these.
            String[] args = new String[actions[i].length + 3];
            System.arraycopy(actions[i], 0, args, 0, actions[i].length);
            args[args.length - 3] = "-o";
            args[args.length - 2] = out;
            args[args.length - 1] = tmx;
            assertEquals(0, TmxTuAttributeUpdater.main2(args), actions[i][1]);
            String result = read("out/tm.tmx");
            assertEquals(4, StringUtils.countMatches(result, "<tu "));
            // A null expectation means no "<prop" may remain. The failure message is the whole
            // output so a mismatch shows what was written.
            assertTrue(expected[i] == null ? !result.contains("<prop") : result.contains(expected[i]), result);
        }
        // An unknown action name is rejected with -1.
        assertEquals(-1, TmxTuAttributeUpdater.main2(new String[] { "-a", "bogus", "-o", out, tmx }));

        Files.write(dir.resolve("r.xml"), "<root><record>1</record><record>2</record><record>3</record></root>".getBytes(StandardCharsets.UTF_8));
        // With "2" records per part, three records give r-001.xml holding two and r-002.xml
        // holding the third. Parts are numbered with three digits beside the input.
        new RecordSplitter().split(dir.resolve("r.xml").toString(), "2", "root", "record");
        assertEquals(2, StringUtils.countMatches(read("r-001.xml"), "<record>"));
        assertTrue(read("r-002.xml").contains("<record>3</record>"));

        Files.createDirectories(dir.resolve("codes"));
        Files.write(dir.resolve("codes/a.txt"), "\u00e9t\u00e9".getBytes(StandardCharsets.UTF_8));
        // The directory is transcoded in place. The file keeps its name and its bytes become
        // UTF-16LE.
        assertEquals(0, TranscodeDirectory.main2(new String[] { "-f", "utf-8", "-t", "utf-16le", dir.resolve("codes").toString() }));
        assertEquals("\u00e9t\u00e9", new String(Files.readAllBytes(dir.resolve("codes/a.txt")), "UTF-16LE"));
        // Without -t the tool fails with -1 and leaves no .tmp file behind.
        assertEquals(-1, TranscodeDirectory.main2(new String[] { "-f", "utf-8", dir.resolve("codes").toString() }));
        assertFalse(Files.exists(dir.resolve("codes/a.txt.tmp")));
    }
}
