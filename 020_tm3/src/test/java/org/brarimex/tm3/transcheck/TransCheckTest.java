package org.brarimex.tm3.transcheck;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.brarimex.tm3.transcheck.quagnito.QuagnitoTransCheckConnectionInfo;
import org.brarimex.tm3.transcheck.quagnito.QuagnitoTransCheckConnector.QuagnitoTransCheckConnectorProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransCheckTest {

    static final Locale EN = Locale.makeLocale("en-US"), DE = Locale.makeLocale("de-DE");

    @TempDir
    Path dir;

    List<XliffSegment> segments() throws Exception {
        File file = dir.resolve("checks.txlf").toFile();
        Files.copy(getClass().getResourceAsStream("checks.txlf"), file.toPath());
        XliffDocument document = new XliffDocument(file, dir.toFile());
        document.initialize();
        List<XliffSegment> result = new ArrayList<>();
        for (XliffParagraph paragraph : document.getParagraphIterator()) {
            result.add(paragraph.getFirstSegment());
        }
        return result;
    }

    static TransCheckConfig config() {
        BaseConfiguration settings = new BaseConfiguration();
        settings.setProperty("transcheck.forbiddenchars.forbiddenchars", List.of("#", "§")); // a list of one would be stored as a plain value
        settings.setProperty("transcheck.capitalization.check.firstwordcasediff", true);
        settings.setProperty("transcheck.untranslatabletext.words", List.of("Brarimex", "TM3"));
        TransCheckConfig config = TransCheckConfig.createConfiguration(settings);
        MistranslationConfig mistranslation = new MistranslationConfig();
        mistranslation.setRulesPerLanguage(List.of(new MistranslationRules(EN, DE,
                List.of(new MistranslationRule("file", "Datei", "\\bfile\\b", List.of("Datei"), List.of("Akte"))))));
        config.setMistranslationCheckConfig(mistranslation);
        return config;
    }

    /** Segment id -> check types reported on it. */
    static Map<String, List<ValidationCheckType>> run(TransCheckConfig config, List<XliffSegment> segments) throws Exception {
        List<ConnectionInfo> infos = List.of(new QuagnitoTransCheckConnectionInfo(EN, DE, config));
        TransCheckRepositoriesProvider provider = new TransCheckRepositoriesProvider(
                new ConnectorProvider(List.of(new QuagnitoTransCheckConnectorProvider())), infos);
        provider.connect();
        Map<String, List<ValidationCheckType>> result = new LinkedHashMap<>();
        for (XliffSegment segment : segments) {
            List<ValidationCheckType> types = new ArrayList<>();
            for (SegmentError error : provider.check(segment)) {
                types.add(error.getErrorType());
            }
            result.put(segment.getId(), types);
        }
        provider.disconnect();
        return result;
    }

    @Test
    void slowChecksWithRealProviders() throws Exception {
        List<XliffSegment> segments = segments();
        Path blacklist = Files.writeString(dir.resolve("blacklist.txt"), "Akte\tDatei\n");
        Path glossary = Files.writeString(dir.resolve("glossary.txt"), "window\tFenster\nfile\tDatei\n");
        File dictionaries = Files.createDirectory(dir.resolve("dictionaries")).toFile();
        SpellTestSupport.dictionaryJar(new File(dictionaries, "org.brarimex.hunspell.de.de-1.0.jar"), "de-DE",
                "Öffne das Fenster Lösche die Datei Nutze Werkzeuge Speichere");
        TransCheckConfig config = config();
        config.getValidationChecks().clear();
        config.addValidationCheck(ValidationCheckType.CHECKBLACKLIST, ValidationResultType.WARNING);
        //config.addValidationCheck(ValidationCheckType.CHECKTERMINOLOGY, ValidationResultType.WARNING);
        config.addValidationCheck(ValidationCheckType.CHECKSPELLING, ValidationResultType.WARNING);
        config.setBlacklistProvider(RepositoryProviderHelper.createBlacklistProvider(blacklist.toString(), EN, DE));
        config.setGlossaryProvider(RepositoryProviderHelper.createGlossaryProvider(List.of(glossary.toString()), null, null, EN, DE));
        config.setSpellcheckProvider(RepositoryProviderHelper.createHunspellSpellcheckProvider(dictionaries, DE,
                Files.createDirectory(dir.resolve("unpacked")).toFile()));
        try {
            Map<String, List<ValidationCheckType>> found = null;
            try { found = run(config, segments); } catch (Exception e) { Throwable t = e; while (t.getCause() != null) t = t.getCause(); t.printStackTrace(System.out); }
            System.out.println(found);
        } finally {
            RepositoryProviderHelper.disposeBlacklist(blacklist.toString(), config.getBlacklistProvider());
            RepositoryProviderHelper.disposeGlossaries(List.of(glossary.toString()), config.getGlossaryProvider());
            RepositoryProviderHelper.disposeProvider(config.getSpellcheckProvider());
        }
    }

    @Test
    void harness() throws Exception {
        List<XliffSegment> segments = segments();
        for (ValidationCheckType check : config().getValidationChecks().keySet()) {
            TransCheckConfig config = config();
            config.getValidationChecks().clear();
            config.addValidationCheck(check, ValidationResultType.WARNING);
            Map<String, List<ValidationCheckType>> found;
            try { found = run(config, segments); } catch (Exception e) { Throwable t = e; while (t.getCause() != null) t = t.getCause(); t.printStackTrace(System.out); continue; }
            List<String> ids = new ArrayList<>();
            found.forEach((id, types) -> { if (!types.isEmpty()) ids.add(id + types.size()); });
            System.out.println(check + " -> " + ids);
        }
    }
}
