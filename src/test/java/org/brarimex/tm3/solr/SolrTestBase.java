package org.brarimex.tm3.solr;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.commonlayer.ConnectorProvider;
import org.brarimex.tm3.commonlayer.model.SolrServerType;
import org.brarimex.tm3.importer.model.ImportResult;
import org.brarimex.tm3.solr.importer.adapter.factory.ImporterFactory;
import org.brarimex.tm3.solr.importer.model.SolrImporterConfiguration;
import org.brarimex.tm3.importer.producer.AbstractImportProducer;
import org.junit.jupiter.api.io.TempDir;

/** Local repositories in a folder of their own, made and opened as the program does it. */
public abstract class SolrTestBase {
	public static final Locale EN = Locale.makeLocale("en-US"), DE = Locale.makeLocale("de-DE");
	public static final SolrConnectorProvider SOLR = new SolrConnectorProvider();
	public static final ConnectorProvider PROVIDER = new ConnectorProvider(Arrays.asList(SOLR));

	@TempDir
	public static Path dir;

	/** Creates a repository of the type under dir/name and returns its URL. */
	public static String create(String name, SolrServerType type) throws Exception {
		String url = "file://" + dir.resolve(name);
		SOLR.createLocalRepositoryManager().createRepository(name, url, type == SolrServerType.LOCAL_BLACKLIST ? null : EN, DE,
				type, false, null);
		return url;
	}

	/** Imports a file through the import engine, as the repository's reader sees it. */
	public static ImportResult importFile(IConnector connector, AbstractImportProducer<?> reader) throws Exception {
		reader.prepareReader(connector.getServerInfo());
		SolrImporterConfiguration conf = new SolrImporterConfiguration();
		conf.setSolrConnector((BaseSolrConnector<?>) connector);
		conf.setUpdateOption(UpdateOption.APPEND);
		conf.setReader(reader);
		conf.setBatchSize(10);
		return ImporterFactory.getImporter(conf).importItems();
	}

	public static String write(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
		return p.toString();
	}
}
