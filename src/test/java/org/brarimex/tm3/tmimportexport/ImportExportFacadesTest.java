/*
 * Works against a real local Solr TM, created once per test in the temp folder and reached through
 * a fresh connector for each importer or exporter call. Imports add entries and exports write TMX
 * or XMX files. exportedTargets reads an exported file back, so most checks compare the sorted
 * target texts rather than the file layout. Two further tests call the XLIFF-to-TMX and
 * Wordfast-to-XLIFF tag converters directly on single units.
 */
package org.brarimex.tm3.tmimportexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.tmx.TmxFiles;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.wf.common.TU;
import org.brarimex.tm3.xliff.utils.WfTuToXliffTu;
import org.brarimex.tm3.xliff.utils.XliffTuToTmxTu;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TMX, Wordfast and XMX files imported into a local Solr TM and exported from it as TMX and XMX. */
class ImportExportFacadesTest
{
    @TempDir
    Path dir;

    /**
     * Set on the first tm() call. JUnit makes a new test instance for each test, so each test gets
     * its own repository.
     */
    private ConnectorProvider provider;
    private String url;

    /**
     * Creates the repository on the first call only, then returns a new connector from the same
     * provider on every call.
     */
    private ITmConnector tm() throws Exception
    {
        if (provider == null)
        {
            // Set before the repository exists, so temporary files go inside the test's own
            // folder.
            System.setProperty("tm.temp.path", dir.resolve("temp").toString());
            SolrConnectorProvider solr = new SolrConnectorProvider();
            url = "file://" + dir.resolve("test.tm");
            // The TM pairs an en-US source with a de-DE target.
            solr.createLocalRepositoryManager().createRepository("test", url, Locale.makeLocale("en-US"),
                    Locale.makeLocale("de-DE"), SolrServerType.LOCAL_TM, false, null);
            provider = new ConnectorProvider(Arrays.asList(solr));
        }
        return (ITmConnector) provider.getConnector(new LocalSolrTmConnectionInfo(url));
    }

    private List<String> exportedTargets(String p_file, String p_root) throws Exception
    {
        Element root = XmlParser.parseXmlFile(p_file).getRootElement();
        assertEquals(p_root, root.getName());
        List<String> result = new ArrayList<String>();
        // Index 1 is taken as the target, so each exported tu must list its source tuv first.
        for (Object tu : root.element("body").elements("tu"))
            result.add(new Tu((Element) tu).getTuvs().get(1).getSegment().getText());
        // Sorted so the check does not depend on the order in which entries are exported.
        Collections.sort(result);
        return result;
    }

    @Test
    void importAndExport() throws Exception
    {
        // The second tu has an fr-FR target, unlike the TM's de-DE; the exports below expect no
        // entry for it.
        String tmx = TmxFiles.write(dir.resolve("a.tmx"), "memoQ", TmxFiles.tu("Hello", "Hallo (du) | ^", "de-DE"),
                TmxFiles.tu("Cat", "Katze", "fr-FR"));
        new TmxImporter().importTmx(tm(), Arrays.asList(tmx), UpdateOption.APPEND);

        // A header line of %-fields after a BOM, then one tab-separated unit whose fifth and
        // seventh fields are the source Dog and the target Hund.
        String wf = "\uFEFF%20200101~120000\t%User ID,JD,JD JD\t%TU=00000001\t%EN-US\t%Wordfast TM v.5.60a/00\t%DE-DE\t%---7913790920061113\n"
                + "20200101~120000\tJD\t0\tEN-US\tDog\tDE-DE\tHund\t\t\t\t\n";
        Files.write(dir.resolve("b.txt"), wf.getBytes(StandardCharsets.UTF_8));
        WfImporter wfImporter = new WfImporter();
        // The importer is given an empty configuration before it imports.
        wfImporter.setConfiguration(new BaseConfiguration());
        wfImporter.importWf(tm(), Arrays.asList(dir.resolve("b.txt").toString()), UpdateOption.APPEND);

        String out = dir.resolve("out.tmx").toString();
        new TmxExporter().exportTmx(tm(), out);
        // The target with brackets, a bar and a caret must come out exactly as it went in.
        assertEquals(Arrays.asList("Hallo (du) | ^", "Hund"), exportedTargets(out, "tmx"));

        String xmx = dir.resolve("out.xmx").toString();
        new XmxExporter().exportXmx(tm(), xmx);
        assertEquals(Arrays.asList("Hallo (du) | ^", "Hund"), exportedTargets(xmx, "xmx"));

        // the exported XMX, with one target changed, goes back in through the validating XMX reader
        Files.write(dir.resolve("c.xmx"), new String(Files.readAllBytes(dir.resolve("out.xmx")), StandardCharsets.UTF_8)
                .replace(">Hund<", ">Hündchen<").getBytes(StandardCharsets.UTF_8));
        // With OVERWRITE, the changed target is expected to show as Hündchen in the next export.
        new XmxImporter().importXmx(tm(), Arrays.asList(dir.resolve("c.xmx").toString()), UpdateOption.OVERWRITE);
        new TmxExporter().exportTmx(tm(), out);
        assertTrue(exportedTargets(out, "tmx").contains("H\u00fcndchen"));
    }

    @Test
    void tmxTuFromPairedTagsWithoutRid() throws Exception
    {
        Tu tu = new XliffTuToTmxTu().xliffToTmx(new XliffTmSegment("A <bpt id=\"1\">&lt;b&gt;</bpt>B<ept id=\"1\">&lt;/b&gt;</ept>",
                Locale.makeLocale("en-US"), null, null));
        // The XLIFF id becomes i on both tags, and the bpt also carries it as x.
        assertEquals("<seg>A <bpt x=\"1\" i=\"1\">&lt;b&gt;</bpt>B<ept i=\"1\">&lt;/b&gt;</ept></seg>",
                tu.getTuvs().get(0).getSegment().asXML());
    }

    /** A repeated tag letter is renumbered past the field letter; newline escapes stay spaces. */
    @Test
    void wfTuWithRepeatedTagAndNewlinesToXliff() throws Exception
    {
        TU tu = new TU("20200101~120000\tJD\t0\tEN-US\t&tA;a&tA;b&fB;c&t#;d&t#;e\tDE-DE\t&fB;C&tA;\t\t\t\t");
        new WfTuToXliffTu().wfToXliff(tu);
        // Traced through the source: the first &tA; becomes id 1, the repeated &tA; id 2, the
        // field &fB; id 3 with ctype x-field, and each &t#; a plain space.
        assertEquals("<x ctype=\"x-unknown\" id=\"1\"/>a<x ctype=\"x-unknown\" id=\"2\"/>b<x ctype=\"x-field\" id=\"3\"/>c d e",
                tu.getSource());
        // In the target, &fB; keeps id 3 and &tA; reuses id 1 from its first use in the source;
        // wfToXliff rewrites the tu's own source and target.
        assertEquals("<x ctype=\"x-field\" id=\"3\"/>C<x ctype=\"x-unknown\" id=\"1\"/>", tu.getTarget());
    }

    @Test
    void tmxImportGoesOnPastMissingFileAndBadUsageCount() throws Exception
    {
        // Only the first tu gets the non-numeric usagecount "many".
        String tmx = TmxFiles.write(dir.resolve("a.tmx"), "memoQ",
                TmxFiles.tu("Hello", "Hallo", "de-DE").replace("<tu ", "<tu usagecount=\"many\" "),
                TmxFiles.tu("Dog", "Hund", "de-DE"));
        // The missing file is listed first. Both targets in the export below show that the import
        // went on to the second file and kept the tu with the bad count.
        new TmxImporter().importTmx(tm(), Arrays.asList(dir.resolve("missing.tmx").toString(), tmx), UpdateOption.APPEND);

        String out = dir.resolve("out.tmx").toString();
        new TmxExporter().exportTmx(tm(), out);
        assertEquals(Arrays.asList("Hallo", "Hund"), exportedTargets(out, "tmx"));
    }
}
