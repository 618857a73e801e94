/*
 * Runs each kind of spell-check connector through DefaultSpellCheckConnectorProvider. The provider
 * maps a connection info object to a connector, which must be connected before its checker is used
 * and disconnected afterwards. The Hunspell tests write a small .aff/.dic pair into the JUnit temp
 * folder and point the connector at the .dic file. The Bing test gives the same kind of files to a
 * local HTTP server and sends the connector there through a system property. Hits are checked by
 * their offset and length within the segment and by their suggestions.
 */
package org.brarimex.tm3.spellcheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.spellcheck.ISpellCheckConnector;
import org.brarimex.tm3.api.spellcheck.SegmentSuggestionHit;
import org.brarimex.stubs.bing.BingSpellStubServer;
import org.brarimex.tm3.spellcheck.bing.BingSpellMode;
import org.brarimex.tm3.spellcheck.bing.BingSpellcheckConnectionInfo;
import org.brarimex.tm3.spellcheck.bing.exceptions.InvalidKeyException;
import org.brarimex.tm3.spellcheck.hunspell.HunspellSpellCheckConnectionInfo;
import org.brarimex.tm3.spellcheck.msoffice.MsOfficeSpellCheckConnectionInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpellCheckConnectorsTest {

    /**
     * Locale of the en_US dictionaries written below, and the language every check in this class
     * passes.
     */
    static final Locale EN = Locale.makeLocale("en-US");

    @TempDir
    Path dir;

    @Test
    void hunspellFindsMisspellingsWithAffixesAndSuggests() throws Exception {
        // "files" and "opened" come from the affix rules, "This" from the capitalised form of "this"
        Files.writeString(dir.resolve("en_US.aff"), "SET UTF-8\nTRY esianrtolcdugmphbyfvkwzqxj\n"
                + "SFX S Y 1\nSFX S 0 s .\nSFX D Y 2\nSFX D 0 d e\nSFX D 0 ed [^e]\n");
        // The first line is the entry count (5). The /S and /D flags let file and open take the
        // suffix rules from the .aff, so files and opened count as words although only the stems
        // are listed.
        Files.writeString(dir.resolve("en_US.dic"), "5\nthis\nfile/S\nopen/D\nare\nhere\n");
        ISpellCheckConnector connector = (ISpellCheckConnector) new DefaultSpellCheckConnectorProvider()
                .getConnector(new HunspellSpellCheckConnectionInfo("hunspell://" + dir.resolve("en_US.dic")));
        // Loading happens here, not in getConnector, so the files must exist before this call, as
        // the next test relies on.
        connector.connect();
        try {
            assertEquals(EN, connector.getServerInfo().getSourceLocale());
            List<SegmentSuggestionHit> hits = connector.getChecker().getSegmentSuggestions("This files are opend here", EN);
            assertEquals(1, hits.size());
            // In "This files are opend here", opend comes after This (4), a space, files (5), a
            // space, are (3) and a space: 4+1+5+1+3+1 = 15, and its length is 5.
            assertEquals(15, hits.get(0).getRange().getOffset());
            assertEquals(5, hits.get(0).getRange().getLength());
            // Both suggestions are dictionary forms: the stem open, and open with the D suffix ed,
            // which applies because open does not end in e.
            assertArrayEquals(new String[] { "open", "opened" }, hits.get(0).getSuggestions());
            // Checks one word on its own; the form built from the affix rules must not be flagged.
            assertFalse(connector.getChecker().getSuggestions("opened", EN).isMisspelled());
            assertTrue(connector.getChecker().getSuggestions("fiel", EN).isMisspelled());
        } finally {
            connector.disconnect();
        }
    }

    /** A connector that failed to load takes no reference, so finalizing it leaves another's dictionary alone. */
    @Test
    void failedHunspellConnectorReleasesNothing() throws Exception {
        // The .dic does not exist yet, so the first connect below must fail.
        HunspellSpellCheckConnectionInfo info = new HunspellSpellCheckConnectionInfo("hunspell://" + dir.resolve("de_DE.dic"));
        ISpellCheckConnector failed = (ISpellCheckConnector) new DefaultSpellCheckConnectorProvider().getConnector(info);
        assertThrows(TmException.class, failed::connect);
        // Both connectors share this info object and so the same dictionary path; the second
        // connector loads the files written here.
        Files.writeString(dir.resolve("de_DE.aff"), "SET UTF-8\n");
        Files.writeString(dir.resolve("de_DE.dic"), "1\nHaus\n");
        ISpellCheckConnector connector = (ISpellCheckConnector) new DefaultSpellCheckConnectorProvider().getConnector(info);
        connector.connect();
        try {
            // Invoking finalize by reflection runs at once the cleanup the garbage collector would
            // run later; getDeclaredMethod finds it only if the connector's own class declares it.
            Method finalize = failed.getClass().getDeclaredMethod("finalize");
            finalize.setAccessible(true);
            finalize.invoke(failed);
            // Haus is the only entry, so Hause must still be reported; that needs the second
            // connector's dictionary to work after the failed one is finalized.
            assertTrue(connector.getChecker().getSuggestions("Hause", Locale.makeLocale("de-DE")).isMisspelled());
        } finally {
            connector.disconnect();
        }
    }

    @Test
    void bingThroughItsStandIn() throws Exception {
        Files.writeString(dir.resolve("en_US.aff"), "SET UTF-8\n");
        Files.writeString(dir.resolve("en_US.dic"), "5\nthe\nfile\nopen\nпривет\nмир\n");
        // Port 0 is passed and the bound port is read back through getPort. The path without an
        // extension names the en_US pair, and key-1 is the key the first pass uses.
        BingSpellStubServer server = new BingSpellStubServer(0, dir.resolve("en_US").toString(), "key-1");
        // Sends the connector to the local server; the property is cleared in finally so it does
        // not reach other tests.
        System.setProperty("tm3.bing.host", "http://127.0.0.1:" + server.getPort());
        try {
            for (String key : new String[] { "key-1", "wrong" }) {
                ISpellCheckConnector connector = (ISpellCheckConnector) new DefaultSpellCheckConnectorProvider()
                        .getConnector(new BingSpellcheckConnectionInfo(key, "en-US", BingSpellMode.SPELL, 0));
                // Connecting succeeds even with the wrong key; the key is refused only on the
                // first checking request.
                connector.connect();
                if (key.equals("wrong")) {
                    TmException refused = assertThrows(TmException.class,
                            () -> connector.getChecker().getSegmentSuggestions("open the file", EN));
                    // The InvalidKeyException may be wrapped at any depth, so the cause chain is
                    // walked until it is found or runs out.
                    Throwable cause = refused;
                    while (cause != null && !(cause instanceof InvalidKeyException)) {
                        cause = cause.getCause();
                    }
                    assertTrue(cause != null && cause.getMessage().contains("invalid subscription key"), String.valueOf(refused));
                    continue;
                }
                List<SegmentSuggestionHit> hits = connector.getChecker().getSegmentSuggestions("open teh file", EN);
                assertEquals(1, hits.size());
                // teh starts after "open " at offset 5, and the only suggestion is the.
                assertEquals(5, hits.get(0).getRange().getOffset());
                assertArrayEquals(new String[] { "the" }, hits.get(0).getSuggestions());
                // the form is sent as UTF-8, so the Cyrillic words arrive as written
                hits = connector.getChecker().getSegmentSuggestions("привет мирр", EN);
                // привет has 6 characters, so мирр starts at 6 + 1 = 7; only the misspelled second
                // word is reported.
                assertEquals(1, hits.size());
                assertEquals(7, hits.get(0).getRange().getOffset());
                // a word longer than the 130 characters of a piece goes out as a piece of its own
                hits = connector.getChecker().getSegmentSuggestions("open " + "a".repeat(140), EN);
                assertEquals(1, hits.size());
                // The run of a's comes back as one hit covering all 140 characters.
                assertEquals(140, hits.get(0).getRange().getLength());
            }
        } finally {
            System.clearProperty("tm3.bing.host");
            // Stopped in finally, after the property is cleared, so a failed assertion does not
            // leave the server running.
            server.stop();
        }
    }

    @Test
    void msWordIsUnavailableWithoutWord() throws Exception {
        MsOfficeSpellCheckConnectionInfo info = new MsOfficeSpellCheckConnectionInfo();
        info.setSource(EN);
        ISpellCheckConnector connector = (ISpellCheckConnector) new DefaultSpellCheckConnectorProvider().getConnector(info);
        // Without the Office application available, connect must fail with a TmException rather
        // than yield a working connector.
        assertThrows(TmException.class, connector::connect);
    }
}
