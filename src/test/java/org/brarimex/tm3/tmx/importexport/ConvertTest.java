/*
 * Converts small TMX files to Wordfast text with Convert.TxmToTxt and back with Convert.TxtToTmx.
 * The Wordfast result is read as UTF-16LE lines, one header line followed by one line per unit,
 * and the TMX result through the XML parser. TxmToTxt takes the output path first, while TxtToTmx
 * takes the input path first.
 */
package org.brarimex.tm3.tmx.importexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.tmx.TmxFiles;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.wf.common.TU;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The ImportUI conversions TMX to Wordfast and back through ImportManager. */
class ConvertTest
{
    @TempDir
    Path dir;

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void tmxToWfAndBack() throws Exception
    {
        String tmx = TmxFiles.write(dir.resolve("in.tmx"), "memoQ", TmxFiles.tu("Hello", "Hallo &amp; Welt", "de-DE"),
                TmxFiles.tu("Bold <bpt i=\"1\">&lt;b></bpt>x<ept i=\"1\">&lt;/b></ept>", "Fett <bpt i=\"1\">&lt;b></bpt>x<ept i=\"1\">&lt;/b></ept>", "de-DE"));
        String txt = dir.resolve("wf.txt").toString();
        // Lower-case locales here; the way back below passes the upper-case forms.
        Convert.TxmToTxt(txt, tmx, "en-US", "de-DE");
        List<String> wf = Files.readAllLines(dir.resolve("wf.txt"), StandardCharsets.UTF_16LE);
        assertEquals(3, wf.size());
        // The header records the two units in an eight-digit TU field.
        assertTrue(wf.get(0).contains("%TU=00000002"), wf.get(0));
        TU hello = new TU(wf.get(1));
        assertEquals("Hello", hello.getSource());
        // The TMX &amp; reaches the Wordfast line as the escape &'26;, not as a bare ampersand.
        assertEquals("Hallo &'26; Welt", hello.getTarget());
        // The bpt/ept pair becomes the tag letters &tA; and &tB;, in order.
        assertEquals("Fett &tA;x&tB;", new TU(wf.get(2)).getTarget());
        // The tu's creationid jd becomes the unit's creation user.
        assertEquals("jd", hello.getCreationUser());

        String back = dir.resolve("back.tmx").toString();
        Convert.TxtToTmx(txt, back, "EN-US", "DE-DE");
        Element root = XmlParser.parseXmlFile(back).getRootElement();
        assertEquals("1.4", root.attributeValue("version"));
        List<Element> tus = root.element("body").elements("tu");
        assertEquals(2, tus.size());
        Tu first = new Tu(tus.get(0));
        // getText gives the unescaped target, so the escape is turned back into &.
        assertEquals("Hallo & Welt", first.getTuv("DE-DE").getText());
        // The creation user goes back into creationid.
        assertEquals("jd", first.getCreationId());
        assertTrue(new Tu(tus.get(1)).getTuv("DE-DE").getSegment().asXML().contains("Fett"));
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void tmxWithUntypedPropAndStrayAmpersandConverts() throws Exception
    {
        // replace puts an untyped <prop> before each of the first tu's two tuvs.
        String tmx = TmxFiles.write(dir.resolve("in.tmx"), "memoQ",
                TmxFiles.tu("Hello", "Hallo", "de-DE").replace("<tuv", "<prop>note</prop><tuv"),
                TmxFiles.tu("a", "b &lt;& c", "de-DE"));
        Convert.TxmToTxt(dir.resolve("wf.txt").toString(), tmx, "en-US", "de-DE");
        List<String> wf = Files.readAllLines(dir.resolve("wf.txt"), StandardCharsets.UTF_16LE);
        assertEquals(3, wf.size());
        assertEquals("Hallo", new TU(wf.get(1)).getTarget());
        // &lt; turns into <, while the bare & is kept and written as &'26;.
        assertEquals("b <&'26; c", new TU(wf.get(2)).getTarget());
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void wfLineWithEmptyTargetIsImported() throws Exception
    {
        String tmx = TmxFiles.write(dir.resolve("in.tmx"), "memoQ", TmxFiles.tu("Hello", "Hallo", "de-DE"));
        Path txt = dir.resolve("wf.txt");
        Convert.TxmToTxt(txt.toString(), tmx, "en-US", "de-DE");
        // Appended in UTF-16LE with a CRLF ending, after the converter's own lines; the target
        // field after DE-DE is empty.
        Files.write(txt, "20200102~030405\tjd\t0\tEN-US\tEmpty\tDE-DE\t\r\n".getBytes(StandardCharsets.UTF_16LE),
                StandardOpenOption.APPEND);
        String back = dir.resolve("back.tmx").toString();
        Convert.TxtToTmx(txt.toString(), back, "EN-US", "DE-DE");
        // Both the converted unit and the unit with the empty target come back as tus.
        assertEquals(2, XmlParser.parseXmlFile(back).getRootElement().element("body").elements("tu").size());
    }

    @Test
    @Timeout(value = 60, unit = TimeUnit.SECONDS)
    void failedConversionThrows() throws Exception
    {
        Path tmx = dir.resolve("cut.tmx");
        // The file stops after <body> with no closing tags, so the XML cannot be read to its end.
        Files.write(tmx, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\">\n<header srclang=\"en-US\"/>\n<body>\n"
                .getBytes(StandardCharsets.UTF_8));
        // The truncated input must make TxmToTxt throw.
        assertThrows(Exception.class, () -> Convert.TxmToTxt(dir.resolve("wf.txt").toString(), tmx.toString(), "en-US", "de-DE"));
    }
}
