package org.brarimex.tm3.xml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XmlValidator and XmlInvalidCharFixer on a good and a broken file; XmlPreDefinedEntityFixer. */
class XmlToolsTest
{
    @TempDir
    Path dir;

    private String write(String name, String text, String encoding) throws Exception
    {
        Path p = dir.resolve(name);
        Files.write(p, text.getBytes(encoding));
        return p.toString();
    }

    @Test
    void validatorExitCodes() throws Exception
    {
        String good = write("good.xml", "<?xml version=\"1.0\"?><a><b/></a>", "UTF-8");
        String bad = write("bad.xml", "<a><b></a>", "UTF-8");
        assertEquals(0, XmlValidator.main2(new String[] { good }));
        assertEquals(1, XmlValidator.main2(new String[] { good, bad }));
        assertTrue(new XmlValidator().validate(bad).hasContent());
        assertEquals(1, XmlValidator.main2(new String[0]));
        assertEquals(1, XmlValidator.main2(new String[] { "-x", good }));
    }

    @Test
    void invalidCharFixerKeepsEncodingAndReplacesControls() throws Exception
    {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-16LE\"?><a>x\u0001y\u00e9</a>";
        String in = write("in.xml", text, "UTF-16LE");
        XmlInvalidCharFixer fixer = new XmlInvalidCharFixer(new File(in));
        assertTrue(fixer.clean());
        String out = new String(Files.readAllBytes(new File(fixer.getOutputName()).toPath()), "UTF-16LE");
        assertEquals(text.replace('\u0001', '\uFFFD'), out);
        assertFalse(new XmlInvalidCharFixer(new File(fixer.getOutputName()), dir.resolve("again.xml").toFile()).clean());
        assertEquals(-1, XmlInvalidCharFixer.main2(new String[0]));
    }

    @Test
    void invalidCharFixerKeepsSurrogatePairs() throws Exception
    {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>x\uD83D\uDE00y</a>";
        XmlInvalidCharFixer fixer = new XmlInvalidCharFixer(new File(write("pair.xml", text, "UTF-8")));
        assertFalse(fixer.clean());
        assertEquals(text, new String(Files.readAllBytes(new File(fixer.getOutputName()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void predefinedEntityFixerMakesDtdLessXmlParse() throws Exception
    {
        String in = write("e.xml", "<a t=\"x&nbsp;y\">R&D &amp; &eacute;&#65;&bogus; &lt;</a>\n", "UTF-8");
        File out = dir.resolve("e-fixed.xml").toFile();
        assertFalse(new XmlPreDefinedEntityFixer(new File(in), out).clean());
        assertEquals("<a t=\"x&#160;y\">R&amp;D &amp; &#233;&#65;&amp;bogus; &lt;</a>\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertFalse(new XmlValidator().validate(out.getPath()).hasContent());
    }
}
