/*
 * These tests run translation checks on XLIFF segments through the Quagnito connector, joined the
 * way TransCheckRepositoriesProvider does it, and compare which segment ids each check reports.
 * config builds settings with fixed options and a check list holding only the given checks at
 * WARNING. run connects, checks each segment and collects, per error type, the ids in the order
 * first reported. Spelling, blacklist and glossary providers come from RepositoryProviderHelper,
 * backed by a dictionary jar, local text files, a stub glossary server or an in-process
 * term-manager service. They are disposed in finally blocks. The last tests call TermChecker,
 * ErrorCheckerNumbersOld and the Word spelling helper directly.
 */
package org.brarimex.tm3.transcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.transcheck.SegmentError;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.TransCheckRepositoriesProvider;
import org.brarimex.tm3.transcheck.components.ErrorCheckerNumbersOld;
import org.brarimex.tm3.transcheck.quagnito.QuagnitoTransCheckConnectionInfo;
import org.brarimex.tm3.transcheck.quagnito.QuagnitoTransCheckConnector.QuagnitoTransCheckConnectorProvider;
import org.brarimex.tm3.transcheck.terminology.TermChecker;
import org.brarimex.tm3.transcheck.terminology.TermHit;
import org.brarimex.stubs.gltm.GlStubServer;
import org.brarimex.tm3.api.TmMultiException;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.gltm.GLGlossaryConnectionInfo;
import org.brarimex.tm3.gltm.GLGlossaryConnector;
import org.brarimex.tm3.httpconnector.HttpConnectorProvider;
import org.brarimex.tm3.httpconnector.server.TmService;
import org.brarimex.tm3.httpconnector.tmgr.TmgrBlacklistHttpConnectionInfo;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletMapping;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * checks.txlf holds one segment made to show each check (its id names it) and a clean one; every
 * check runs alone through the connector the way TransCheckRepositoriesProvider joins it.
 */
class TransCheckTest {

    /**
     * The one language pair used for every connection, provider and rule below.
     */
    static final Locale EN = Locale.makeLocale("en-US"), DE = Locale.makeLocale("de-DE");

    @TempDir
    Path dir;

    /**
     * The resource is copied into the temp folder because XliffDocument is opened on a file and
     * given that folder to work in.
     */
    List<XliffSegment> segments() throws Exception {
        File file = dir.resolve("checks.txlf").toFile();
        Files.copy(getClass().getResourceAsStream("checks.txlf"), file.toPath());
        return segments(file);
    }

    /**
     * Only the first segment of each paragraph is kept. In the files written here each paragraph
     * group holds one trans-unit.
     */
    List<XliffSegment> segments(File file) throws Exception {
        XliffDocument document = new XliffDocument(file, dir.toFile());
        document.initialize();
        List<XliffSegment> result = new ArrayList<>();
        for (XliffParagraph paragraph : document.getParagraphIterator()) {
            result.add(paragraph.getFirstSegment());
        }
        return result;
    }

    static TransCheckConfig config(ValidationCheckType... checks) {
        BaseConfiguration settings = new BaseConfiguration();
        // a list of one is stored as a plain value
        settings.setProperty("transcheck.forbiddenchars.forbiddenchars", List.of("#"));
        // The options give "#" as the forbidden character and "Brarimex" as the untranslatable
        // word. They also turn on the check for a case difference in the first word.
        settings.setProperty("transcheck.untranslatabletext.words", List.of("Brarimex"));
        settings.setProperty("transcheck.capitalization.check.firstwordcasediff", true);
        TransCheckConfig config = TransCheckConfig.createConfiguration(settings);
        MistranslationConfig mistranslation = new MistranslationConfig();
        // The one rule for en-US to de-DE pairs "file" with Datei and lists Akte. The mistrans
        // segment renders "file" as Akte.
        mistranslation.setRulesPerLanguage(List.of(new MistranslationRules(EN, DE,
                List.of(new MistranslationRule("file", "Datei", "\\bfile\\b", List.of("Datei"), List.of("Akte"))))));
        config.setMistranslationCheckConfig(mistranslation);
        // createConfiguration fills in its own check list. Clearing it means only the checks
        // passed here run, and with no arguments none do.
        config.getValidationChecks().clear();
        for (ValidationCheckType check : checks) {
            config.addValidationCheck(check, ValidationResultType.WARNING);
        }
        return config;
    }

    /** Check type -> ids of the segments it reported. */
    static Map<ValidationCheckType, List<String>> run(TransCheckConfig config, List<XliffSegment> segments) throws Exception {
        // Map.of equality ignores order, so the TreeMap only makes failure messages print in enum
        // order. An id is added once per type even when one segment gives several errors of that
        // type.
        List<ConnectionInfo> infos = List.of(new QuagnitoTransCheckConnectionInfo(EN, DE, config));
        TransCheckRepositoriesProvider provider = new TransCheckRepositoriesProvider(
                new ConnectorProvider(List.of(new QuagnitoTransCheckConnectorProvider())), infos);
        provider.connect();
        Map<ValidationCheckType, List<String>> result = new TreeMap<>();
        for (XliffSegment segment : segments) {
            for (SegmentError error : provider.check(segment)) {
                List<String> ids = result.computeIfAbsent(error.getErrorType(), k -> new ArrayList<>());
                if (!ids.contains(segment.getId())) {
                    ids.add(segment.getId());
                }
            }
        }
        provider.disconnect();
        return result;
    }

    @Test
    void everyCheckFindsItsSegmentOnly() throws Exception {
        Map<ValidationCheckType, List<String>> expected = new TreeMap<>();
        // Each row is a check name followed by the ids it must report. Digit mismatch reports both
        // num and copied. Punctuation and smart punctuation both report punct.
        String[][] table = { { "CHECKCAPITALIZATION", "cap" }, { "CHECKDIGITMISMATCH", "num", "copied" },
                { "CHECKEDITEDCONTEXT", "edctx" }, { "CHECKEDITEDEXACT", "edexact" }, { "CHECKEDITEDSOURCE", "editsrc" },
                { "CHECKEMPTYTARGET", "empty" }, { "CHECKFORBIDDENCHARS", "forbid" }, { "CHECKMISTRANSLATED", "mistrans" },
                { "CHECKNOTES", "notes" }, { "CHECKPARAGRAPHLENGTH", "paralen" }, { "CHECKPUNCTUATION", "punct" },
                { "CHECKREPEATEDWORDS", "repeat" }, { "CHECKSEGMENTLENGTH", "seglen" },
                { "CHECKSOURCECOPIEDTOTARGET", "copied" }, { "CHECKTAGS", "tags" }, { "CHECKTRACKCHANGES", "tc" },
                { "CHECKUNCONFIRMED", "unconf" }, { "CHECKUNEDITEDALIGNED", "unaligned" },
                { "CHECKUNEDITEDCLIENTPROVIDED", "unclient" }, { "CHECKUNEDITEDEXACT", "unexact" },
                { "CHECKUNEDITEDFUZZY", "unfuzzy" }, { "CHECKUNEDITEDMT", "unmt" }, { "CHECKUNTRANSLATABLE", "untrans" },
                { "CHECKUNTRANSLATED", "untrd" }, { "CHECKWHITESPACE", "ws" }, { "CHECKSMARTPUNCTUATION", "punct" } };
        for (String[] row : table) {
            // The sublist drops the check name and leaves only the ids.
            expected.put(ValidationCheckType.valueOf(row[0]), List.of(row).subList(1, row.length));
        }
        List<XliffSegment> segments = segments();
        for (ValidationCheckType check : expected.keySet()) {
            // Each check runs alone. Comparing with a one-entry map also fails if any other type
            // or segment is reported.
            assertEquals(Map.of(check, expected.get(check)), run(config(check), segments), check.toString());
        }
    }

    @Test
    void spellingWithHunspellDictionaryJar() throws Exception {
        File dictionaries = Files.createDirectory(dir.resolve("dictionaries")).toFile();
        // The dictionary holds exactly the words of the German test targets that must pass. Akte
        // is not among them.
        SpellTestSupport.dictionaryJar(new File(dictionaries, "org.brarimex.hunspell.de.de-1.0.jar"), "de-DE",
                "Öffne das Fenster Lösche die Kopiere Dateien");
        File unpacked = Files.createDirectory(dir.resolve("unpacked")).toFile();
        // de-AT has no jar of its own: the replacement table sends it to the de-DE one; fr-FR has none
        RepositoryProviderHelper.disposeProvider(
                RepositoryProviderHelper.createHunspellSpellcheckProvider(dictionaries, Locale.makeLocale("de-AT"), unpacked));
        // The de-AT request unpacks the de-DE jar under a de-AT folder, shown by the de-AT.dic
        // file.
        assertTrue(new File(unpacked, "de-AT/de-AT.dic").isFile());
        // With no jar for fr-FR and no replacement, the helper returns null.
        assertNull(RepositoryProviderHelper.createHunspellSpellcheckProvider(dictionaries, Locale.makeLocale("fr-FR"), unpacked));
        TransCheckConfig config = config(ValidationCheckType.CHECKSPELLING);
        config.setSpellcheckProvider(RepositoryProviderHelper.createHunspellSpellcheckProvider(dictionaries, DE, unpacked));
        List<XliffSegment> segments = segments().subList(0, 7); // clean ... mistrans ("Lösche die Akte.")
        // Of the clean, num and mistrans targets, only mistrans has a word missing from the
        // dictionary. The digit in "Kopiere 6 Dateien." is not reported.
        List<XliffSegment> checked = List.of(segments.get(0), segments.get(2), segments.get(6)); // num: "Kopiere 6 Dateien."
        try {
            assertEquals(Map.of(ValidationCheckType.CHECKSPELLING, List.of("mistrans")), run(config, checked));
        } finally {
            RepositoryProviderHelper.disposeProvider(config.getSpellcheckProvider());
        }
    }

    @Test
    void blacklistAndTerminologyWithLocalRepositories() throws Exception {
        // Both files are tab-separated: the blacklist entry is Akte with Datei, and the glossary
        // holds source and target pairs.
        Path blacklist = Files.writeString(dir.resolve("blacklist.txt"), "Akte\tDatei\n");
        Path glossary = Files.writeString(dir.resolve("glossary.txt"), "window\tFenster\nfile\tDatei\n");
        TransCheckConfig config = config(ValidationCheckType.CHECKBLACKLIST, ValidationCheckType.CHECKTERMINOLOGY);
        config.setBlacklistProvider(RepositoryProviderHelper.createBlacklistProvider(blacklist.toString(), EN, DE));
        // Glossary files go in the first argument and server URLs in the second, as the GL server
        // test shows.
        config.setGlossaryProvider(
                RepositoryProviderHelper.createGlossaryProvider(List.of(glossary.toString()), null, null, EN, DE));
        List<XliffSegment> segments = segments();
        try {
            assertEquals(Map.of(ValidationCheckType.CHECKBLACKLIST, List.of("mistrans"),
                    ValidationCheckType.CHECKTERMINOLOGY, List.of("mistrans")),
                    run(config, List.of(segments.get(0), segments.get(6))));
        } finally {
            RepositoryProviderHelper.disposeBlacklist(blacklist.toString(), config.getBlacklistProvider());
            RepositoryProviderHelper.disposeGlossaries(List.of(glossary.toString()), config.getGlossaryProvider());
        }
    }

    @Test
    void terminologyWithGlGlossaryServer() throws Exception {
        // Port 0 lets the stub pick a free port. The URL carries the same user and password the
        // stub was started with.
        try (GlStubServer server = new GlStubServer(0, "ann", "pw", "adm", "en-US", "de-DE")) {
            String url = "wf://ann:pw@127.0.0.1:" + server.getPort() + "/wg";
            IGlossaryConnector glossary = new GLGlossaryConnector.GLGlossaryConnectorProvider()
                    .getConnector(new GLGlossaryConnectionInfo(url));
            glossary.connect();
            // The term is added through the connector before the checks. The glossary provider
            // then reads it from the server.
            glossary.getUpdater().addTerm(new Term("file", EN, "Datei", DE), UpdateOption.APPEND);
            glossary.disconnect();
            TransCheckConfig config = config(ValidationCheckType.CHECKTERMINOLOGY);
            config.setGlossaryProvider(RepositoryProviderHelper.createGlossaryProvider(null, List.of(url), null, EN, DE));
            List<XliffSegment> segments = segments();
            // Segments 0, 1 and 6 are checked, and only segment 6 drops the term.
            try {
                // "Save the file." / "speichere die Datei." keeps the term, "Delete the file." / "Lösche die Akte." does not
                assertEquals(Map.of(ValidationCheckType.CHECKTERMINOLOGY, List.of("mistrans")),
                        run(config, List.of(segments.get(0), segments.get(1), segments.get(6))));
            } finally {
                RepositoryProviderHelper.disposeProvider(config.getGlossaryProvider());
            }
        }
    }

    @Test
    void blacklistWithTermManagerService() throws Exception {
        Properties settings = new Properties();
        // The service takes port 0, a root in the temp folder and one user. It creates project prj
        // with a blacklist for en-US to de-DE.
        settings.putAll(Map.of("port", "0", "root", dir.resolve("service").toString(), "user", "u", "password", "p",
                "create", "prj/blacklist:en-US:de-DE"));
        Server server = TmService.start(settings);
        try {
            // The actual port is read from the server's first connector, since port 0 was
            // requested.
            String url = "tmgr://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                    + "/tm?prj=prj&usr=u&pwd=p&src=en-US&tgt=de-DE";
            IBlacklistConnector connector = (IBlacklistConnector) new HttpConnectorProvider()
                    .getConnector(new TmgrBlacklistHttpConnectionInfo(url));
            connector.connect();
            // Akte is added to the blacklist on the server, so the mistrans target is reported in
            // both passes.
            connector.getUpdater().addTerm(new BlacklistTerm("Akte", DE), UpdateOption.OVERWRITE);
            connector.disconnect();
            List<XliffSegment> segments = segments();
            // first the v2 servlets; then, with them unmapped, the connector falls back to the term-manager form servlets
            for (int pass = 0; pass < 2; pass++) {
                TransCheckConfig config = config(ValidationCheckType.CHECKBLACKLIST);
                config.setBlacklistProvider(RepositoryProviderHelper.createTermManagerBlacklistProvider(url, EN, DE));
                try {
                    assertEquals(Map.of(ValidationCheckType.CHECKBLACKLIST, List.of("mistrans")),
                            run(config, List.of(segments.get(0), segments.get(6))), "pass " + pass);
                } finally {
                    RepositoryProviderHelper.disposeProvider(config.getBlacklistProvider());
                }
                // After each pass, mappings whose first path starts with /v2 are dropped. The
                // second pass can only reach the term-manager form servlets.
                ServletHandler handler = ((ServletContextHandler) server.getHandler()).getServletHandler();
                handler.setServletMappings(Arrays.stream(handler.getServletMappings())
                        .filter(m -> !m.getPathSpecs()[0].startsWith("/v2")).toArray(ServletMapping[]::new));
            }
        } finally {
            // The server is stopped in finally even when an assertion in the loop fails.
            server.stop();
        }
    }

    /** German „…“ quotes close each other; a quote left open is still reported. */
    @Test
    void smartPunctuationPairsGermanQuotes() throws Exception {
        // Each unit becomes its own paragraph group with one trans-unit. Its id is also the
        // segment id that run reports.
        String units = "";
        for (String[] unit : new String[][] { { "low-high", "Klicken Sie auf „Speichern“." }, { "open", "Klicken Sie auf „Speichern." } }) {
            units += "<group id=\"p-" + unit[0] + "\" restype=\"x-paragraph\"><trans-unit id=\"" + unit[0]
                    + "\"><source>Click “Save”.</source><target state=\"translated\">" + unit[1] + "</target></trans-unit></group>\n";
        }
        // The text block's %s receives the built units inside the page group.
        Path file = Files.writeString(dir.resolve("quotes.txlf"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <xliff version="1.2" xmlns="urn:oasis:names:tc:xliff:document:1.2">
                <file original="quotes.txt" source-language="en-US" target-language="de-DE" datatype="plaintext">
                <header><tool tool-id="tm3-1" tool-name="tm3" tool-version="6.39.0"/></header>
                <body><group id="page-1" restype="x-page">
                %s</group></body></file></xliff>
                """.formatted(units));
        // „Speichern“ pairs low and high quotes and passes. „Speichern. leaves a quote open and is
        // the only id reported.
        assertEquals(Map.of(ValidationCheckType.CHECKSMARTPUNCTUATION, List.of("open")),
                run(config(ValidationCheckType.CHECKSMARTPUNCTUATION), segments(file.toFile())));
    }

    /** The older number check reads its options, and without them takes the defaults it lists. */
    @Test
    void olderNumberCheckTakesItsOptions() throws Exception {
        Path file = Files.writeString(dir.resolve("numbers.txlf"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <xliff version="1.2" xmlns="urn:oasis:names:tc:xliff:document:1.2">
                <file original="numbers.txt" source-language="en-US" target-language="de-DE" datatype="plaintext">
                <header><tool tool-id="tm3-1" tool-name="tm3" tool-version="6.39.0"/></header>
                <body><group id="page-1" restype="x-page">
                <group id="p-range" restype="x-paragraph"><trans-unit id="range"><source>See pages 10-20.</source><target state="translated">Siehe Seiten 10 bis 20.</target></trans-unit></group>
                <group id="p-zero" restype="x-paragraph"><trans-unit id="zero"><source>See chapter 07.</source><target state="translated">Siehe Kapitel 7.</target></trans-unit></group>
                </group></body></file></xliff>
                """);
        List<XliffSegment> segments = segments(file.toFile());
        // The config has no checks, since the checker is called directly and only reads its
        // options.
        TransCheckConfig config = config();
        ErrorCheckerNumbersOld check = new ErrorCheckerNumbersOld();
        // With defaults, "10-20" against "10 bis 20" passes, while "07" against "7" gives one
        // error. Setting the option to ignore leading zeros clears it.
        assertEquals(List.of(), check.checkSegment(ValidationResultType.WARNING, segments.get(0), config));
        assertEquals(1, check.checkSegment(ValidationResultType.WARNING, segments.get(1), config).size());
        config.getConfiguration().setProperty(ErrorCheckerNumbersOld.CONFIG_IGNORE_LEADING_ZEROS, true);
        assertEquals(List.of(), check.checkSegment(ValidationResultType.WARNING, segments.get(1), config));
    }

    /** Glossaries with an empty translation, a term without target and a source term listed twice. */
    @Test
    void termCheckerWithUnevenGlossaries() {
        TermChecker asian = new TermChecker(EN, Locale.makeLocale("ja-JP"));
        // The ja-JP target takes the Asian matching path. The terms have an empty target and a
        // null one. A preemptive 10-second limit makes a loop in this matching fail the test
        // rather than hang it.
        asian.setTerms(List.of(new Term("file", null, "", null), new Term("window", null, null, null)));
        // the empty translation is found nowhere, as for a western target
        assertEquals(List.of("file"), assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> asian.validateTerminology("Save the file.", "ファイルを保存します。")).getFailureHits().stream()
                .map(TermHit::getHitSource).toList());
        TermChecker fuzzy = new TermChecker(EN, DE);
        fuzzy.setCompareWesternTermsAsFuzzy(true);
        // The same term twice under fuzzy western comparison must still give no failure when Datei
        // is present.
        fuzzy.setTerms(List.of(new Term("file", null, "Datei", null), new Term("file", null, "Datei", null)));
        assertEquals(List.of(), fuzzy.validateTerminology("Save the file.", "Speichere die Datei.").getFailureHits());
    }

    /** No Word here: the Word dictionary fails to open, the connection is dropped and the helper gives up. */
    @Test
    void msWordSpellingIsUnavailable() {
        // The helper throws a RuntimeException whose cause is a TmMultiException. Its first
        // collected exception carries the dictionary message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> RepositoryProviderHelper.createMicrosoftSpellcheckProvider(DE));
        assertEquals("Could not open the Word dictionary.",
                ((TmMultiException) e.getCause()).getExceptions().values().iterator().next().getMessage());
    }
}
