/*
 * Helpers for analyzer tests that work in three steps on one directory: `txlf` and `paragraph`
 * write XLIFF 1.2 input files, and `localTm` creates and fills a local Solr TM. `analyze` turns
 * properties text into a configuration and runs `Analyze.analyze` over the inputs into dir/out.
 * `segments`, together with `source` or `target`, then reads the written documents back. The
 * helpers share no state besides the files under the directory the caller passes in, so tests call
 * them in that order.
 */
package org.brarimex.tm3.analyzer;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.statistics.StatisticsImpl;

/**
 * Test helper for the analyzer jobs: writes TXLF files, runs {@link Analyze#analyze} with settings
 * given as properties text, and reads the documents it wrote.
 */
public final class AnalyzerRun {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private AnalyzerRun() {
    }

    /** A TXLF file en-US to de-DE whose body holds the given groups and trans-units. */
    public static File txlf(Path dir, String name, String body) throws Exception {
        // Splitting on the opening tag gives one more piece than there are trans-units, and
        // closing tags do not match because they start with "</". Two units give three pieces, so
        // the count is 2; an empty body gives one piece, so the count is 0.
        int segments = body.split("<trans-unit").length - 1;
        // The count becomes the total-segment-count attribute, and `name` becomes the original
        // attribute. Neither `name` nor `body` is escaped, so the body is inserted as raw XML.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\""
                + " xmlns:gs4tr=\"http://www.brarimex.org/schema/xliff-ext\">\n<file original=\"" + name
                + "\" source-language=\"en-US\" target-language=\"de-DE\" datatype=\"plaintext\""
                + " gs4tr:total-segment-count=\"" + segments + "\">\n<body>\n" + body + "\n</body>\n</file>\n</xliff>\n";
        File file = dir.resolve(name).toFile();
        // The file is written at dir/name, replacing any earlier file of that name.
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** One segmented paragraph of trans-units given as source/target pairs (null target: none). */
    public static String paragraph(String id, String... sourceTarget) {
        StringBuilder result = new StringBuilder("<group id=\"" + id + "\" restype=\"x-paragraph\" gs4tr:segmented=\"true\">");
        // The arguments come in source/target pairs, so their number must be even. For example,
        // paragraph("p", "A", "a", "B", null) gives unit p-1 with a target and unit p-2 without
        // one.
        for (int i = 0; i < sourceTarget.length; i += 2) {
            result.append("<trans-unit id=\"").append(id).append('-').append(i / 2 + 1).append("\"><source>")
                    .append(sourceTarget[i]).append("</source>");
            // A null target leaves out the target element entirely, so the unit reads back with no
            // target at all, not with an empty one.
            if (sourceTarget[i + 1] != null) {
                result.append("<target state=\"translated\">").append(sourceTarget[i + 1]).append("</target>");
            }
            result.append("</trans-unit>");
        }
        return result.append("</group>\n").toString();
    }

    /**
     * Creates a local Solr TM en-US to de-DE in dir/name holding the given source/target pairs and
     * returns its URL; context mode makes it keep and match the neighbour checksums.
     */
    public static String localTm(Path dir, String name, boolean contextMode, String... sourceTarget) throws Exception {
        Locale en = Locale.makeLocale("en-US");
        Locale de = Locale.makeLocale("de-DE");
        // Backslashes are turned into slashes so that a Windows path still forms a file URL. The
        // same string is used to create, connect to and later log in to the TM.
        String url = "file://" + dir.resolve(name).toAbsolutePath().toString().replace('\\', '/');
        SolrConnectorProvider solr = new SolrConnectorProvider();
        solr.createLocalRepositoryManager().createRepository(name, url, en, de, SolrServerType.LOCAL_TM, contextMode, null);
        // The connector comes through a ConnectorProvider that knows only this Solr provider,
        // which picks it by the class of the connection info.
        ITmConnector tm = (ITmConnector) new ConnectorProvider(List.of(solr)).getConnector(new LocalSolrTmConnectionInfo(url));
        tm.connect();
        try {
            List<XliffSegment> units = new ArrayList<>();
            for (int i = 0; i < sourceTarget.length; i += 2) {
                units.add(new XliffTmSegment(sourceTarget[i], en, sourceTarget[i + 1], de));
            }
            // With no pairs the TM is only created and stays empty, as the cleaner test needs.
            if (!units.isEmpty()) {
                tm.getUpdater().updateSegments(units, UpdateOption.APPEND);
            }
        } finally {
            // Disconnecting in finally closes the TM even when the update throws.
            tm.disconnect();
        }
        return url;
    }

    /**
     * Runs the analyzer over the inputs into dir/out. Failed documents are added to errors, or
     * fail the call when errors is null.
     */
    public static StatisticsImpl analyze(Path dir, String settings, List<Throwable> errors, File... inputs)
            throws Exception {
        PropertiesConfiguration config = new PropertiesConfiguration();
        // The settings are properties text, for example "analyzer.components =
        // leverager\ntm.loginurl = " followed by the URL from localTm.
        config.load(new StringReader(settings));
        List<String> names = new ArrayList<>();
        for (File input : inputs) {
            names.add(input.getPath());
        }
        // Failures always go to a list: the caller's list, or a private one that is checked after
        // the run.
        List<Throwable> failures = errors != null ? errors : new ArrayList<>();
        // Each written document lands in dir/out under its input name, which is where the tests
        // read the results.
        StatisticsImpl result = Analyze.analyze(config, dir.resolve("out").toFile(), names,
                new AnalyzerNotificationCallback() {

                    @Override
                    public void handleFile(InputStream inputStream, AnalyzerComponentInfo info) {
                    }

                    @Override
                    public void handleException(AnalysisDocument document, Throwable throwable) {
                        // One document's failure is recorded, and the analysis goes on with the
                        // other documents.
                        failures.add(throwable);
                    }

                    @Override
                    public void handleProgress(String name, int documents, int index, int percentage, String task) {
                    }
                });
        // Only the first failure becomes the cause of the AssertionError; any later ones are
        // dropped.
        if (errors == null && !failures.isEmpty()) {
            throw new AssertionError("analysis failed", failures.get(0));
        }
        return result;
    }

    /** The given part (source or target text) of each segment of a written document, in order. */
    public static List<String> segments(File file, Function<XliffSegment, String> part) {
        XliffDocument document = new XliffDocument(file);
        // The document must be initialized before it is iterated, and disposed in finally even
        // when `part` throws.
        document.initialize();
        try {
            List<String> result = new ArrayList<>();
            for (XliffDocument.XliffSegmentIterator it = document.getSegmentIterator(); it.hasNext();) {
                result.add(part.apply(it.next()));
            }
            return result;
        } finally {
            document.dispose();
        }
    }

    /**
     * Keeps the whitespace of the source text, so the tests compare exact strings.
     */
    public static String source(XliffSegment segment) {
        return segment.getSource().getTextWithWhite();
    }

    /**
     * Null stands for a segment written without a target, such as a null target in `paragraph`.
     */
    public static String target(XliffSegment segment) {
        return segment.getTarget() == null ? null : segment.getTarget().getTextWithWhite();
    }
}
