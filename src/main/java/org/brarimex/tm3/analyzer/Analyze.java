/*
 * Drives a whole analysis run from the command line. main loads the settings and hands them to
 * run. run counts missing inputs, calls analyze with a callback that counts failed documents and
 * prints progress, and then calls writeReports. analyze checks the component names, builds the
 * AnalyzerConfiguration, creates the components through createComponents, picks the output writer
 * and sends every document through them, filling one StatisticsImpl. writeReports must come after
 * analyze, because every report is read from that filled statistics object.
 */
package org.brarimex.tm3.analyzer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.DefaultXliffParagraphReader;
import org.brarimex.tm3.analyzer.impl.AnalysisProcessorHolder;
import org.brarimex.tm3.analyzer.impl.BijectiveXliffParagraphWriter;
import org.brarimex.tm3.analyzer.impl.DefaultDocumentAnalyzer;
import org.brarimex.tm3.analyzer.impl.DefaultDocumentGroupAnalyzer;
import org.brarimex.tm3.analyzer.impl.RecursiveDocumentGroupIterator;
import org.brarimex.tm3.api.ConnectionInfo;
import org.brarimex.tm3.api.ReportFormatEnum;
import org.brarimex.tm3.api.ReportTmTypeEnum;
import org.brarimex.tm3.api.ReportTypeEnum;
import org.brarimex.tm3.cleaner.CleanerAnalyzerComponent;
import org.brarimex.tm3.cleaner.MaxlenCheckAnalyzerComponent;
import org.brarimex.tm3.computation.LeverageWordCountAnalyzerComponent;
import org.brarimex.tm3.frequents.extractor.FrequentsExtractorAnalyzerComponent;
import org.brarimex.tm3.frequents.extractor.FrequentsExtractorWriterFactory;
import org.brarimex.tm3.gltm.GLTmConnectionInfo;
import org.brarimex.tm3.gltm.GLTmConnector;
import org.brarimex.tm3.httpconnector.HttpConnectorProvider;
import org.brarimex.tm3.httpconnector.tms.TmsHttpConnectionInfo;
import org.brarimex.tm3.leverager.LeveragerAnalyzerComponent;
import org.brarimex.tm3.mt.MtTmConnectorProvider;
import org.brarimex.tm3.mt.translationservice.TranslationServiceTmConnectionInfo;
import org.brarimex.tm3.mtstatistics.MtStatisticsComponent;
import org.brarimex.tm3.pseudotranslator.PseudoExpanderAnalyzerComponent;
import org.brarimex.tm3.pseudotranslator.PseudoTranslator2AnalyzerComponent;
import org.brarimex.tm3.pseudotranslator.PseudoTranslatorAnalyzerComponent;
import org.brarimex.tm3.segmenter.SegmenterAnalyzerComponent;
import org.brarimex.tm3.segmenter.SegmenterFactory;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.statistics.StatisticsImpl;
import org.brarimex.tm3.statistics.util.AnalysisStatisticsWriter;
import org.brarimex.tm3.statistics.util.CleanupStatisticsWriter;
import org.brarimex.tm3.statistics.util.ExtractFrequentsStatisticsWriter;
import org.brarimex.tm3.statistics.util.LeverageWordCountWriter;
import org.brarimex.tm3.statistics.util.MtStatisticsWriter;
import org.brarimex.tm3.wfa.WfaConnectorProvider;
import org.brarimex.tm3.wfa.WfaTmConnectionInfo;
import org.brarimex.tm3.wordcounter.WordCounterFactory;

/**
 * Command-line start of the analyzer:
 * {@code Analyze <settings.properties> <output folder> <txlf file or folder>...}. The settings name
 * the components to run (analyzer.components), the locales (analyzer.source.locale,
 * analyzer.target.locale) and every key the components read (tm.loginurl, mt.loginurl, ...). Each
 * input TXLF is written to the output folder after analysis (or, with frequentsextractor, the
 * frequents files), followed by the statistics reports.
 */
public class Analyze {

    /** Components in the order they process each paragraph; analyzer.components picks among them. */
    public static final String[] COMPONENTS = { "segmenter", "wordcounter", "leverager", "leverage_word_count",
            "pseudotranslator", "pseudotranslator2", "pseudoexpander", "frequentsextractor", "maxlencheck", "cleaner",
            "MtStatistics" };

    /**
     * Exits with 2 on too few arguments and with 1 on any failure. Exceptions other than
     * InitializeException, such as an unknown component name, leave main uncaught.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: Analyze <settings.properties> <output folder> <txlf file or folder>...");
            System.exit(2);
        }
        PropertiesConfiguration config = new PropertiesConfiguration();
        // The encoding is set before load, so the settings file is read as UTF-8.
        config.setEncoding("UTF-8");
        config.load(new File(args[0]));
        int failures;
        try {
            // The third argument onward are the inputs; subList gives a view of the argument list
            // rather than a new list.
            failures = run(config, new File(args[1]), Arrays.asList(args).subList(2, args.length));
        } catch (InitializeException e) {
            // One line for what failed; System.exit still ends the pool threads the leverager started.
            String line = e.getMessage();
            // Appends each cause's message in turn. For a message "connect failed" with a cause
            // "timeout", the line is "Analyze: connect failed timeout". Newlines become spaces so
            // the report stays on one line.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                line += " " + cause.getMessage();
            }
            System.err.println("Analyze: " + line.replace('\n', ' '));
            failures = 1;
        }
        // Any nonzero failure count becomes exit status 1.
        System.exit(failures == 0 ? 0 : 1);
    }

    /**
     * Analyzes every .txlf file of the inputs and writes the reports; returns the number of
     * documents that failed and inputs that do not exist, each reported on the error stream.
     */
    public static int run(Configuration config, File outputFolder, List<String> inputs) throws Exception {
        // A one-element array lets the anonymous callback below increment a value captured from
        // this method.
        int[] failures = { 0 };
        for (String input : inputs) {
            // Missing inputs are counted and reported here, but the unchanged list still goes to
            // analyze.
            if (!new File(input).exists()) {
                failures[0]++;
                System.err.println(input + ": no such file or folder");
            }
        }
        StatisticsImpl statistics = analyze(config, outputFolder, inputs, new AnalyzerNotificationCallback() {

            @Override
            public void handleFile(InputStream inputStream, AnalyzerComponentInfo analyzerComponentInfo) {
            }

            @Override
            public void handleException(AnalysisDocument document, Throwable throwable) {
                // Each call counts once, so a document reported twice adds two failures.
                failures[0]++;
                System.err.println(document.getName() + ": " + throwable);
                for (Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
                    System.err.println("  caused by " + cause);
                }
            }

            @Override
            public void handleProgress(String name, int documents, int index, int percentage, String task) {
                // Components report with -1 counts; only the per-document report is shown.
                if (documents != -1) {
                    // The index is zero-based, so index 0 of 5 documents with task t prints "[1/5]
                    // name: t".
                    System.out.println("[" + (index + 1) + "/" + documents + "] " + name
                            + (task != null ? ": " + task : ""));
                }
            }
        });
        // The reports are written even when documents failed, from whatever the statistics
        // gathered.
        writeReports(config, config.getStringArray("analyzer.components"), statistics, outputFolder);
        return failures[0];
    }

    /**
     * Runs the components named by analyzer.components over every .txlf file of the inputs, writing
     * the documents (or the frequents files) into the output folder.
     */
    public static StatisticsImpl analyze(Configuration config, File outputFolder, List<String> inputs,
            AnalyzerNotificationCallback callback) throws InitializeException {
        // Commons Configuration splits a list value at its delimiter, a comma by default, so
        // 'segmenter,wordcounter' gives two names. A missing key gives an empty array. Every name
        // is checked before any component or output is created.
        String[] components = config.getStringArray("analyzer.components");
        for (String component : components) {
            if (!ArrayUtils.contains(COMPONENTS, component)) {
                throw new IllegalArgumentException("unknown component " + component + ", known: "
                        + Arrays.toString(COMPONENTS));
            }
        }
        AnalyzerConfiguration analyzerConfig = new AnalyzerConfiguration();
        analyzerConfig.setConfiguration(config);
        analyzerConfig.setComponents(components);
        // Without these keys, the run uses en-US as the source and de-DE as the target.
        analyzerConfig.setSourceLocale(Locale.makeLocale(config.getString("analyzer.source.locale", "en-US")));
        analyzerConfig.setTargetLocale(Locale.makeLocale(config.getString("analyzer.target.locale", "de-DE")));
        analyzerConfig.setProjectName(config.getString("analyzer.project.name"));
        // This is the URL pattern map from connectionInfoClasses, whose order decides which
        // connection class a URL gets.
        analyzerConfig.setConnectionInfoHelper(connectionInfoClasses());
        analyzerConfig.setConnectorHelper(List.of(SolrConnectorProvider.class, HttpConnectorProvider.class,
                MtTmConnectorProvider.class, GLTmConnector.GLTmConnectorProvider.class, WfaConnectorProvider.class));

        AnalysisProcessorHolder holder = new AnalysisProcessorHolder();
        // The components run in the order createComponents returns them.
        holder.setAnalyzerComponents(createComponents(analyzerConfig));

        // Creates the output folder and any missing parents.
        outputFolder.mkdirs();
        XliffParagraphWriter writer = new BijectiveXliffParagraphWriter(outputFolder);
        // With frequentsextractor, the per-document writer is replaced by the frequents writer, so
        // the analyzed TXLF files are not written. The defaults are oneperfile false, maxwords 0,
        // the base name frequents inside the output folder, and no segment limit.
        if (ArrayUtils.contains(components, FrequentsExtractorAnalyzerComponent.COMPONENTID)) {
            writer = new FrequentsExtractorWriterFactory().getFrequentsExtractorWriter(
                    config.getBoolean("frequents.extractor.oneperfile", false),
                    config.getInt("frequents.extractor.maxwords", 0),
                    new File(outputFolder, config.getString("frequents.extractor.basename", "frequents")).getPath(),
                    analyzerConfig.getSourceLocale(), config.getInt("frequents.extractor.maxsegments", Integer.MAX_VALUE),
                    config);
        }
        // This one object collects the statistics for all documents and is returned for
        // writeReports.
        StatisticsImpl statistics = new StatisticsImpl(config, config.getInt("analyzer.report.maxexceptions", 100));
        // The iterator is given the inputs and the txlf extension, and the lambda gives each
        // document its own new DefaultXliffParagraphReader.
        new DefaultDocumentGroupAnalyzer(new DefaultDocumentAnalyzer(holder)).analyze(analyzerConfig,
                new RecursiveDocumentGroupIterator(inputs, new String[] { "txlf" }, true),
                document -> new DefaultXliffParagraphReader(), writer, callback, statistics);
        return statistics;
    }

    /**
     * Maps each TM and MT URL form to its connection class; the first pattern that matches wins,
     * so the MT hosts come before the general http(s) TMS form.
     */
    static Map<Pattern, Class<? extends ConnectionInfo>> connectionInfoClasses() {
        // LinkedHashMap keeps insertion order, which the first-match rule depends on; a HashMap
        // would lose that precedence.
        Map<Pattern, Class<? extends ConnectionInfo>> result = new LinkedHashMap<>();
        // These are fully qualified because two classes named GoogleTranslateTmConnectionInfo, in
        // different packages, are both used.
        result.put(org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo.GOOGLE_V2_LOGIN,
                org.brarimex.tm3.mt.googletranslate2.GoogleTranslateTmConnectionInfo.class);
        result.put(org.brarimex.tm3.mt.googletranslate.GoogleTranslateTmConnectionInfo.GOOGLE_V1_LOGIN,
                org.brarimex.tm3.mt.googletranslate.GoogleTranslateTmConnectionInfo.class);
        result.put(TranslationServiceTmConnectionInfo.TRANSLATION_SERVICE_PATTERN,
                TranslationServiceTmConnectionInfo.class);
        result.put(WfaTmConnectionInfo.WFA_TM_CONNECTION_PATTERN, WfaTmConnectionInfo.class);
        result.put(GLTmConnectionInfo.RE_TM_LOGIN, GLTmConnectionInfo.class);
        result.put(LocalSolrTmConnectionInfo.RE_TM_LOGIN, LocalSolrTmConnectionInfo.class);
        // The general TMS form goes last so the more specific patterns are tried first.
        result.put(TmsHttpConnectionInfo.RE_TM_LOGIN, TmsHttpConnectionInfo.class);
        return result;
    }

    /**
     * The components named by analyzer.components, in COMPONENTS order; the segmenter and word
     * counter get the strategies named by segmenter.default.strategy and wordcounter.default.strategy.
     */
    static List<AnalyzerComponent> createComponents(AnalyzerConfiguration analyzerConfig) {
        Configuration config = analyzerConfig.getConfiguration();
        Locale source = analyzerConfig.getSourceLocale();
        // The suppliers are in the same order as COMPONENTS and are paired with it by index, so
        // both lists must change together. Only the selected suppliers are called, so unselected
        // components are never constructed.
        List<Supplier<AnalyzerComponent>> all = List.of(
                () -> new SegmenterAnalyzerComponent(new SegmenterFactory().getSegmenter(null, source, config)),
                () -> new WordCounterFactory().getWordCounterComponent(null, source, config),
                LeveragerAnalyzerComponent::new, LeverageWordCountAnalyzerComponent::new,
                PseudoTranslatorAnalyzerComponent::new, PseudoTranslator2AnalyzerComponent::new,
                PseudoExpanderAnalyzerComponent::new, FrequentsExtractorAnalyzerComponent::new,
                MaxlenCheckAnalyzerComponent::new, CleanerAnalyzerComponent::new, MtStatisticsComponent::new);
        List<AnalyzerComponent> result = new ArrayList<>();
        // The order comes from COMPONENTS, not from the settings. 'cleaner,segmenter' yields the
        // segmenter and then the cleaner, and a name listed twice still yields one instance.
        for (int i = 0; i < COMPONENTS.length; i++) {
            if (ArrayUtils.contains(analyzerConfig.getComponents(), COMPONENTS[i])) {
                result.add(all.get(i).get());
            }
        }
        return result;
    }

    /**
     * statistics.txt, .csv and .html (AnalysisStatisticsWriter), plus the report of each enabled
     * component that has one. analyzer.report.type (FULL or SUMMARY) and analyzer.report.tmtype
     * (PRIMARY or PRIMARY_AND_SECONDARY) apply.
     */
    static void writeReports(Configuration config, String[] components, StatisticsImpl statistics, File folder)
            throws IOException {
        // valueOf is case-sensitive and throws IllegalArgumentException for any other value.
        ReportTypeEnum type = ReportTypeEnum.valueOf(config.getString("analyzer.report.type", "FULL"));
        ReportTmTypeEnum tmType = ReportTmTypeEnum.valueOf(config.getString("analyzer.report.tmtype", "PRIMARY"));
        AnalysisStatisticsWriter analysisWriter = new AnalysisStatisticsWriter();
        // Each pair is a file name and the name of the ReportFormatEnum constant to write that
        // file in.
        String[][] formats = { { "statistics.txt", "WFP" }, { "statistics.csv", "WFP_CSV" },
                { "statistics.html", "WFP_HTML" } };
        for (String[] format : formats) {
            // try-with-resources closes each writer, flushing its buffer, even when writing fails.
            try (Writer out = open(folder, format[0])) {
                analysisWriter.writeReport(statistics, out, ReportFormatEnum.valueOf(format[1]), type, tmType, null);
            }
        }
        // These checks compare each component's own ID constant with the names from
        // analyzer.components.
        if (ArrayUtils.contains(components, LeverageWordCountAnalyzerComponent.COMPONENT_ID)) {
            try (Writer out = open(folder, "leverage-word-count.txt")) {
                new LeverageWordCountWriter().writeReport(statistics, out, ReportFormatEnum.WFP);
            }
            try (Writer out = open(folder, "leverage-word-count.csv")) {
                new LeverageWordCountWriter().writeReport(statistics, out, ReportFormatEnum.WFP_CSV);
            }
        }
        if (ArrayUtils.contains(components, CleanerAnalyzerComponent.COMPONENTID)) {
            try (Writer out = open(folder, "cleanup.txt")) {
                new CleanupStatisticsWriter().writeReport(statistics, out, ReportFormatEnum.WFP, type, ",");
            }
        }
        if (ArrayUtils.contains(components, FrequentsExtractorAnalyzerComponent.COMPONENTID)) {
            try (Writer out = open(folder, "frequents.txt")) {
                new ExtractFrequentsStatisticsWriter().writeReport(statistics, out, ReportFormatEnum.WFP, type, null);
            }
        }
        if (ArrayUtils.contains(components, MtStatisticsComponent.COMPONENTID)) {
            try (Writer out = open(folder, "mt-statistics.txt")) {
                // mtstatistics.report.hits defaults to false.
                new MtStatisticsWriter().writeReport(statistics, out, ReportFormatEnum.WFP, type, true,
                        config.getBoolean("mtstatistics.report.hits", false), null);
            }
        }
    }

    private static Writer open(File folder, String name) throws IOException {
        // Creates the file or truncates an existing one, and writes UTF-8 through a buffer.
        return Files.newBufferedWriter(new File(folder, name).toPath(), StandardCharsets.UTF_8);
    }
}
