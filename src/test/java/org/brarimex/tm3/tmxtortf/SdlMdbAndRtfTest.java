/*
 * These tests build SDLX .mdb translation memories with jackcess and run three converters on them:
 * the analyzer, the TMX converter and the tab-separated text converter. They check attribute
 * counts, joined text sections, creation user and date, and the note prop. A second group exports
 * a TMX to RTF with TmxToRtf, edits the RTF as a translator would, deletes the TMX and rebuilds it
 * with RtfToTmx. That rebuild must keep tags, escaped characters and edited targets.
 */
package org.brarimex.tm3.tmxtortf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.tmx.TmxFiles;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.utils.SdlMdbAnalyzer;
import org.brarimex.tm3.tmx.utils.SdlMdbToTmxVer2;
import org.brarimex.tm3.tmx.utils.SdlMdbToWf;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.TableBuilder;

/** SDLX .mdb TMs (made here with jackcess) to TMX and Wordfast, and the TMX / RTF round trip. */
class SdlMdbAndRtfTest
{
    @TempDir
    Path dir;

    /**
     * Each column spec is "Name:TYPE", where TYPE is a jackcess DataType constant name. Row values
     * are given in column order.
     */
    private static void table(Database db, String name, Object[][] rows, String... columns) throws Exception
    {
        TableBuilder tb = new TableBuilder(name);
        for (String c : columns)
        {
            String[] nt = c.split(":");
            tb.addColumn(new ColumnBuilder(nt[0], DataType.valueOf(nt[1])));
        }
        com.healthmarketscience.jackcess.Table t = tb.toTable(db);
        for (Object[] row : rows)
            t.addRow(row);
    }

    /**
     * Only TMAttributeValues differs between calls. LCID 1033 is en-US and 1031 is de-DE per
     * TMLanguages. TMAttributes maps field 2/value 1 to "jd" and field 7/value 1 to "a&b.doc".
     * Each TMAttributeValues row (TranslationID, FieldID, ValueID) attaches one of these to a
     * translation.
     */
    private String makeMdb(String p_name, Object[][] p_attributeValues) throws Exception
    {
        File file = dir.resolve(p_name).toFile();
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, file))
        {
            table(db, "TMSystem", new Object[][] { { 3, 0 } }, "Version:LONG", "SubVersion:LONG");
            table(db, "TMLanguages", new Object[][] { { 1033, "en-US", true }, { 1031, "de-DE", false } }, "LCID:LONG", "LangCode:TEXT",
                    "Indexed:BOOLEAN");
            table(db, "TMAttributes", new Object[][] { { 2, 1, "jd" }, { 7, 1, "a&b.doc" } }, "FieldID:LONG", "ValueID:LONG",
                    "AttributeValue:TEXT");
            table(db, "TMAttributeValues", p_attributeValues, "TranslationID:LONG", "FieldID:LONG",
                    "ValueID:LONG");
            table(db, "TMDateValues", new Object[][] { { 1, 1, new Date(1577880000000L) }, { 2, 1, new Date(1577880000000L) } }, "TranslationID:LONG",
                    "FieldID:LONG", "DateValue:SHORT_DATE_TIME");
            // Translation 1's en-US text is stored in two sections, "Hello " and "world". The
            // converters are expected to join them into "Hello world".
            table(db, "TMMain", new Object[][] { { 1, 1033, 1, 1, "Hello " }, { 1, 1033, 2, 1, "world" },
                    { 1, 1031, 1, 1, "Hallo Welt" }, { 2, 1033, 1, 1, "Cat" }, { 2, 1031, 1, 1, "Katze" } },
                    "TranslationID:LONG", "LCID:LONG", "TextSectionID:LONG", "LangIndex:LONG", "TextString:TEXT");
        }
        return file.getPath();
    }

    @Test
    void sdlMdb() throws Exception
    {
        // In tm.mdb translation 1 gets both the user and the note and translation 2 gets the user.
        // In other.mdb only translation 2 has a user.
        String mdb = makeMdb("tm.mdb", new Object[][] { { 1, 2, 1 }, { 1, 7, 1 }, { 2, 2, 1 } });
        // a second file's figures are its own
        String other = makeMdb("other.mdb", new Object[][] { { 2, 2, 1 } });
        // The analyzer prints its figures to System.out. Output is captured and the original
        // stream is restored in finally, so a failure cannot leave stdout redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            assertEquals(0, SdlMdbAnalyzer.main2(new String[] { mdb, other }));
        }
        finally
        {
            System.setOut(out);
        }
        // "1 (for 1 TUs)" is other.mdb's single row. tm.mdb's three rows for two TUs must not be
        // added into it.
        assertTrue(buffer.toString().contains("Attribute values: 1 (for 1 TUs)"), buffer.toString());
        assertEquals(0, SdlMdbToTmxVer2.main2(new String[] { mdb }));
        // The TMX is written to the .mdb path plus ".tmx", with one tu per translation.
        List<Element> tus = XmlParser.parseXmlFile(mdb + ".tmx").getRootElement().element("body").elements("tu");
        assertEquals(2, tus.size());
        Tu tu = new Tu(tus.get(0));
        // jd comes from field 2 and the date from TMDateValues. The field 7 value becomes the
        // first prop of the de-DE variant, with its ampersand read back as a plain character.
        assertEquals("jd", tu.getCreationId());
        assertEquals(new Date(1577880000000L), tu.getCreationDateAsDate());
        assertEquals("Hello world", tu.getTuv("en-US").getText());
        assertEquals("a&b.doc", tu.getTuv("de-DE").getProps().get(0).getText());

        assertEquals(0, SdlMdbToWf.main2(new String[] { mdb }));
        List<String> wf = Files.readAllLines(new File(mdb + ".txt").toPath(), StandardCharsets.UTF_8);
        // Two translations give three lines. The second line holds the joined source and the
        // target.
        assertEquals(3, wf.size());
        assertTrue(wf.get(1).contains("\tHello world\t") && wf.get(1).contains("\tHallo Welt\t"), wf.get(1));
        // in other.mdb the first TU has no creation user: it is written with an empty user field
        assertEquals(0, SdlMdbToWf.main2(new String[] { other }));
        // Translation 1 in other.mdb has no user, yet it is still written, keeping three lines.
        assertEquals(3, Files.readAllLines(new File(other + ".txt").toPath(), StandardCharsets.UTF_8).size());
        // A path that does not exist gives -1.
        assertEquals(-1, SdlMdbToTmxVer2.main2(new String[] { dir.resolve("none").toString() }));
    }

    @Test
    void tmxToRtfAndBack() throws Exception
    {
        // The first tu mixes braces, an escaped ampersand, a ph holding escaped markup and a
        // non-ASCII é. All of these are characters RTF treats specially or must escape.
        String tmx = TmxFiles.write(dir.resolve("t.tmx"), "memoQ", TmxFiles.tu("Hello {world} &amp; <ph x=\"1\">&lt;br/></ph>you", "Hallo \u00e9 &amp; <ph x=\"1\">&lt;br/></ph>du", "de-DE"),
                TmxFiles.tu("Cat", "Katze", "de-DE"));
        assertEquals(0, TmxToRtf.main2(new String[] { tmx }));
        String rtf = new String(Files.readAllBytes(dir.resolve("t.tmx.rtf")), StandardCharsets.US_ASCII);
        assertTrue(rtf.startsWith("{\\rtf1") && rtf.contains("Katze"));
        // the translator edits a target
        Files.write(dir.resolve("t.tmx.rtf"), rtf.replace("Katze", "Kater").getBytes(StandardCharsets.US_ASCII));
        // With the TMX deleted, RtfToTmx must rebuild it from the RTF alone. It writes it at the
        // RTF path minus ".rtf".
        Files.delete(dir.resolve("t.tmx"));

        assertEquals(0, RtfToTmx.main2(new String[] { tmx + ".rtf" }));
        Element body = XmlParser.parseXmlFile(tmx).getRootElement().element("body");
        List<Element> tus = body.elements("tu");
        assertEquals(2, tus.size());
        Tu first = new Tu(tus.get(0)), second = new Tu(tus.get(1));
        // getText leaves out the ph. &amp; comes back as &, and the ph content is re-escaped with
        // &gt;.
        assertEquals("Hallo \u00e9 & du", first.getTuv("de-DE").getText());
        assertEquals("<ph x=\"1\">&lt;br/&gt;</ph>", first.getTuv("de-DE").getSegment().element("ph").asXML());
        assertEquals("Hello {world} & you", first.getTuv("en-US").getText());
        assertEquals("Kater", second.getTuv("de-DE").getText());
        // Without an argument RtfToTmx returns 1.
        assertEquals(1, RtfToTmx.main2(new String[0]));

        // a header srclang written in another form than the tuv's lang still finds the source
        String other = TmxFiles.write(dir.resolve("u.tmx"), "memoQ", TmxFiles.tu("Cat", "Katze", "de-DE"));
        // srclang is rewritten as EN_US, with an underscore and upper case, while the tuv keeps
        // xml:lang en-US. The export must still find the source variant.
        Files.write(dir.resolve("u.tmx"), new String(Files.readAllBytes(dir.resolve("u.tmx")), StandardCharsets.UTF_8)
                .replace("srclang=\"en-US\"", "srclang=\"EN_US\"").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, TmxToRtf.main2(new String[] { other }));
        assertTrue(new String(Files.readAllBytes(dir.resolve("u.tmx.rtf")), StandardCharsets.US_ASCII).contains("Katze"));
    }

    @Test
    void rtfFieldResultTextIsKept() throws Exception
    {
        String tmx = TmxFiles.write(dir.resolve("f.tmx"), "memoQ", TmxFiles.tu("Cat", "Katze", "de-DE"));
        assertEquals(0, TmxToRtf.main2(new String[] { tmx }));
        String rtf = new String(Files.readAllBytes(dir.resolve("f.tmx.rtf")), StandardCharsets.US_ASCII);
        // the translator puts a hyperlink on the target
        Files.write(dir.resolve("f.tmx.rtf"), rtf.replace("Katze", "{\\field{\\*\\fldinst HYPERLINK \"http://example.com\"}{\\fldrslt Kater}}")
                .getBytes(StandardCharsets.US_ASCII));
        // The target now sits inside an RTF field, where fldinst holds the hyperlink and fldrslt
        // the shown text. Only the shown text Kater must come back.
        Files.delete(dir.resolve("f.tmx"));

        assertEquals(0, RtfToTmx.main2(new String[] { tmx + ".rtf" }));
        Tu tu = new Tu(XmlParser.parseXmlFile(tmx).getRootElement().element("body").element("tu"));
        assertEquals("Kater", tu.getTuv("de-DE").getText());
    }
}
