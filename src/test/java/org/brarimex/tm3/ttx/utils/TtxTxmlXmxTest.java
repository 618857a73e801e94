/*
 * Checks file-format converters on small documents written to a temporary directory. The first
 * test builds a one-segment TTX, cleans it to the target-language file, converts it to TXML and
 * back to TTX, and checks that target text and language survive each step. The second counts an
 * XMX's units and converts it to TMX, including paired tags without rid, and expects a DTD failure
 * on an undeclared element. It also splits a two-file XLIFF by running the splitter in a separate
 * JVM whose working directory is the temporary directory. Output names come from stripping or
 * appending an extension on the input path, which the reads rely on.
 */
package org.brarimex.tm3.ttx.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.xliff.utils.XliffMultiFileSplitter;
import org.brarimex.tm3.xml.utils.XmlValidator;
import org.brarimex.tm3.xmx.utils.XmxToTmx;
import org.brarimex.tm3.xmx.utils.XmxTuCounter;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TTX clean and TTX / TXML round trip, XMX to TMX, XLIFF multi-file split. */
class TtxTxmlXmxTest
{
    @TempDir
    Path dir;

    /**
     * Reads a generated file back as UTF-8 so expected strings compare as written.
     */
    private String read(String p_name) throws Exception
    {
        return new String(Files.readAllBytes(dir.resolve(p_name)), StandardCharsets.UTF_8);
    }

    @Test
    void ttxAndTxml() throws Exception
    {
        // One Tu sits between external start and end ut tags holding escaped p markup, so cleaning
        // should yield the target sentence wrapped in a p element.
        String ttx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TRADOStag Version=\"2.0\"><FrontMatter>"
                + "<ToolSettings CreationDate=\"20200101T120000Z\" CreationTool=\"TRADOS TagEditor\" CreationToolVersion=\"7\"/>"
                + "<UserSettings DataType=\"XML\" O-Encoding=\"UTF-8\" SourceLanguage=\"EN-US\" TargetLanguage=\"DE-DE\"/></FrontMatter><Body><Raw>"
                + "<ut Type=\"start\" Style=\"external\" DisplayText=\"p\">&lt;p&gt;</ut><Tu MatchPercent=\"0\"><Tuv Lang=\"EN-US\">Hello world.</Tuv>"
                + "<Tuv Lang=\"DE-DE\">Hallo Welt.</Tuv></Tu><ut Type=\"end\" Style=\"external\" DisplayText=\"p\">&lt;/p&gt;</ut></Raw></Body></TRADOStag>";
        Files.write(dir.resolve("a.xml.ttx"), ttx.getBytes(StandardCharsets.UTF_8));
        String f = dir.resolve("a.xml.ttx").toString();

        assertEquals(0, TtxClean.main2(new String[] { f }));
        // Clean writes beside the input with the .ttx suffix removed, keeping the target text and
        // the unescaped external tags.
        assertEquals("<p>Hallo Welt.</p>", read("a.xml").trim());

        assertEquals(0, TtxToTxml.main2(new String[] { f }));
        Element txml = XmlParser.parseXmlFile(f + ".txml").getRootElement();
        assertEquals("DE-DE", txml.attributeValue("targetlocale"));
        assertEquals("Hallo Welt.", txml.element("translatable").element("segment").elementText("target"));

        // -t names the target locale, which must reappear as TargetLanguage in UserSettings.
        assertEquals(0, TxmlToTtx.main2(new String[] { "-t", "DE-DE", f + ".txml" }));
        Element raw = XmlParser.parseXmlFile(f + ".txml.ttx").getRootElement().element("Body").element("Raw");
        assertTrue(raw.element("Tu").asXML().contains("Hallo Welt."));
        // The first child of Raw must be the leading ut, so the conversion may not wrap the
        // content in another element.
        assertEquals("ut", ((Element) raw.elements().get(0)).getName(), "Raw holds the TTX content directly");
        assertEquals("DE-DE", XmlParser.parseXmlFile(f + ".txml.ttx").getRootElement().element("FrontMatter")
                .element("UserSettings").attributeValue("TargetLanguage"));
        // With no arguments the tool returns a non-zero code instead of throwing.
        assertTrue(TtxClean.main2(new String[0]) != 0);
    }

    @Test
    void xmxAndXliff() throws Exception
    {
        // The DOCTYPE names xmx10.dtd, so parsing checks against that DTD; the copy with a bogus
        // element below relies on it.
        String xmx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE xmx SYSTEM \"xmx10.dtd\">\n<xmx version=\"1.0\"><header creationtool=\"x\""
                + " creationtoolversion=\"1\" segtype=\"sentence\" o-tmf=\"x\" adminlang=\"EN-US\" srclang=\"EN-US\" datatype=\"unknown\"/><body>"
                + "<tu creationid=\"jd\" creationdate=\"20200101T120000Z\"><tuv xml:lang=\"EN-US\"><seg>Hello <ph id=\"1\" ctype=\"x-br\"/>world</seg></tuv>"
                + "<tuv xml:lang=\"DE-DE\"><seg>Hallo <ph id=\"1\" ctype=\"x-br\"/>Welt</seg></tuv></tu></body></xmx>";
        Files.write(dir.resolve("b.xmx"), xmx.getBytes(StandardCharsets.UTF_8));
        String b = dir.resolve("b.xmx").toString();
        assertEquals(0, XmxTuCounter.main2(new String[] { b }));
        // Writes b.xmx.tmx, where ph's id and ctype become x and type.
        assertEquals(0, XmxToTmx.main2(new String[] { b }));
        assertTrue(read("b.xmx.tmx").contains("<seg>Hallo <ph x=\"1\" type=\"x-br\"/>Welt</seg>"));
        // No collected validator content means the TMX passed validation.
        assertFalse(new XmlValidator().validate(b + ".tmx").hasContent());
        // the served XMX DTD rejects an undeclared element
        Files.write(dir.resolve("c.xmx"), xmx.replace("<ph id=\"1\" ctype=\"x-br\"/>", "<bogus/>").getBytes(StandardCharsets.UTF_8));
        // Any exception type is accepted for the DTD rejection.
        assertThrows(Exception.class, () -> new XmxTuCounter().countXmx(dir.resolve("c.xmx").toString()));
        // The valid file holds exactly one tu.
        assertEquals(1, new XmxTuCounter().countXmx(b));

        // a seg as the XMX exporter writes it (namespace declared on seg), with paired tags that have no rid
        Files.write(dir.resolve("d.xmx"), xmx.replace("<seg>Hallo <ph id=\"1\" ctype=\"x-br\"/>Welt</seg>",
                "<seg xmlns:gs4tr=\"http://www.brarimex.org/schema/xliff-ext\" xmlns:y=\"urn:y\">Hallo <bpt id=\"1\">&lt;b&gt;</bpt>Welt<ept id=\"1\">&lt;/b&gt;</ept></seg>")
                .getBytes(StandardCharsets.UTF_8));
        // With only id on bpt and ept, the TMX must give both i from that id and only bpt an x,
        // and must not copy seg's namespace declarations.
        assertEquals(0, XmxToTmx.main2(new String[] { dir.resolve("d.xmx").toString() }));
        assertTrue(read("d.xmx.tmx").contains("<seg>Hallo <bpt x=\"1\" i=\"1\">&lt;b&gt;</bpt>Welt<ept i=\"1\">&lt;/b&gt;</ept></seg>"));

        // outputs go to the working directory, named after each file's original: a JVM of its own
        // runs the tool in dir
        String xlf = "<xliff version=\"1.2\"><file original=\"a.txt\" source-language=\"en-US\" datatype=\"plaintext\"><body>"
                + "<trans-unit id=\"1\"><source>A</source></trans-unit></body></file><file original=\"b.txt\" source-language=\"en-US\""
                + " datatype=\"plaintext\"><body><trans-unit id=\"1\"><source>B</source></trans-unit></body></file></xliff>";
        Files.write(dir.resolve("c.xlf"), xlf.getBytes(StandardCharsets.UTF_8));
        // Uses the running JVM's java binary and class path so the child process loads the same
        // classes.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), XliffMultiFileSplitter.class.getName(), "c.xlf")
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor());
        // Each file element becomes its own document named after its original attribute plus .xlf.
        Element file = XmlParser.parseXmlFile(dir.resolve("b.txt.xlf").toString()).getRootElement().element("file");
        assertEquals("B", file.element("body").element("trans-unit").elementText("source"));
        assertTrue(Files.exists(dir.resolve("a.txt.xlf")));
    }
}
