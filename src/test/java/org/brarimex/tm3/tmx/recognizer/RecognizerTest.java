/*
 * These tests check three things. The memoQ and SDLX recognizers tell two TMX files apart by the
 * tool named in the header. The level-one recognizer and converter judge a document by the tags in
 * its segments. Every recognizer name the factory lists has a converter under the same suffix.
 * Files are written by TmxFiles.write into a JUnit temp folder, and its result is used as the file
 * path.
 */
package org.brarimex.tm3.tmx.recognizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.brarimex.tm3.tmx.TmxFiles;
import org.brarimex.tm3.tmx.convertprocessor.TmxConvertProcessorFactory;
import org.brarimex.tm3.tmx.convertprocessor.TmxLevelOneConverter;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecognizerTest
{
    @TempDir
    Path dir;

    @Test
    void recognizesTheToolOfTheFile() throws Exception
    {
        // The memoQ file holds only plain text, while the SDLX one carries a ph tag. That tag is
        // what makes the level-one recognizer reject the SDLX document further down.
        File memoq = new File(TmxFiles.write(dir.resolve("m.tmx"), "memoQ", TmxFiles.tu("Hello", "Hallo", "de-DE")));
        File sdlx = new File(TmxFiles.write(dir.resolve("s.tmx"), "SDLX", TmxFiles.tu("a <ph x=\"1\">{b}</ph>", "c", "de-DE")));
        assertTrue(new MemoQTmxRecognizer().process(memoq));
        assertFalse(new MemoQTmxRecognizer().process(sdlx));
        assertTrue(new SdlxTmxRecognizer().process(sdlx));
        // the DTD served by TmxDtdResolver accepts the file; tags decide level one
        MemoQTmxRecognizer r = new MemoQTmxRecognizer();
        // A non-null result means the file validated. getDocument then parses a path into a dom4j
        // document and gives null, not an exception, for a path that does not exist.
        assertNotNull(r.validateDocument(memoq.getPath()));
        assertTrue(new TmxLevelOneRecognizer().process(r.getDocument(memoq.getPath())));
        assertFalse(new TmxLevelOneRecognizer().process(r.getDocument(sdlx.getPath())));
        assertNull(r.getDocument(dir.resolve("missing.tmx").toString()));
        // main2 returns an exit code instead of ending the JVM: 0 for one readable file and 1 when
        // no argument is given.
        assertEquals(0, MemoQTmxRecognizer.main2(new String[] { memoq.getPath() }));
        assertEquals(1, MemoQTmxRecognizer.main2(new String[0]));
    }

    @Test
    void documentWithoutHeaderIsNotRecognized() throws Exception
    {
        // This is a tmx root with no header. Each recognizer and the level-one converter must
        // answer false for it rather than throw.
        Document doc = DocumentHelper.parseText("<tmx version=\"1.4\"><body/></tmx>");
        assertFalse(new MemoQTmxRecognizer().process(doc));
        assertFalse(new MotionPointTmxRecognizer().process(doc));
        assertFalse(new SdlxTmxRecognizer().process(doc));
        assertFalse(new TmxLevelOneConverter().process(doc, "de-DE"));
    }

    @Test
    void everyConfiguredRecognizerHasItsFixer()
    {
        RecognizerFactory recognizers = new RecognizerFactory();
        TmxConvertProcessorFactory converters = new TmxConvertProcessorFactory();
        assertFalse(recognizers.getAvailableRecognizers().isEmpty());
        // Recognizer keys are "tmx.splitall.recognizer." plus the name and converter keys are
        // "tmx.splitall.converter." plus the same name. A recognizer added without a matching
        // converter fails this loop.
        for (String name : recognizers.getAvailableRecognizers())
        {
            assertNotNull(recognizers.getRecognizer("tmx.splitall.recognizer." + name, null));
            assertNotNull(converters.getPostProcessor("tmx.splitall.converter." + name, null));
        }
        // Even with a null argument a default converter must exist for tools that no recognizer
        // claims.
        assertNotNull(converters.getDefaultProcessor(null));
    }
}
