/*
 * Exports a local Solr glossary into a UTF-8 .txt file. initialize resolves a glossary connector
 * for the URL and runs reindex on it. exportInternal then passes the terms from the connector's
 * exporter to a WfMigrationExportWriter.
 */
package org.brarimex.local.tm.migration.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.local.tm.migration.AbstractLocalTMMigration;
import org.brarimex.local.tm.migration.ProcessStatusBridgeListener;
import org.brarimex.local.tm.migration.exception.LocalTMMigrationException;
import org.brarimex.tm3.api.IConnectorOperations;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.IGlossaryConnector;
import org.brarimex.tm3.api.glossary.IGlossaryExporter;
import org.brarimex.tm3.api.glossary.IGlossaryWriter;
import org.brarimex.tm3.solr.glossary.bilingual.wf.WfMigrationExportWriter;
import org.brarimex.tm3.solr.glossary.info.LocalSolrGlossaryConnectionInfo;

public class LocalGlossaryMigration extends AbstractLocalTMMigration {

	private IGlossaryConnector _connector;

	public LocalGlossaryMigration() {
		super();
	}

	@Override
	public IConnectorOperations getOperations() {
		return getConnector();
	}

	@Override
	public void initialize(final String connectionUrl) throws TmException {
		LocalSolrGlossaryConnectionInfo connectionInfo = new LocalSolrGlossaryConnectionInfo(connectionUrl);
		// The cast assumes the provider returns a glossary connector for glossary connection info;
		// any other type fails here with ClassCastException.
		_connector = (IGlossaryConnector) getProvider().getConnector(connectionInfo);

		reindex(_connector, connectionUrl);
	}

	private IGlossaryConnector getConnector() {
		return _connector;
	}

	@Override
	protected void exportInternal(String pathToFile, ProcessStatusBridgeListener listener)
	        throws FileNotFoundException, LocalTMMigrationException {
		validateFileExtension(pathToFile, ".txt");

		IGlossaryExporter exporter = getConnector().getExporter();

		IGlossaryWriter writer = null;
		boolean completed = false;
		try {
			// The output stream is opened here, so a FileNotFoundException leaves writer null and
			// only the cleanup below runs.
			OutputStream os = new FileOutputStream(pathToFile);
			writer = new WfMigrationExportWriter(os, Encoding.UTF_8.getEncoding());

			exporter.exportTerms(writer, (current, total, description) -> listener.listen(current, total, description));
			completed = true;
		} finally {
			if (Objects.nonNull(writer)) {
				writer.close();
			}
			// completed becomes true only after exportTerms returns, so an exception from writer
			// setup or the export removes the half-written file and keeps the path free for a
			// later migrate call.
			if (!completed) {
				FileUtils.deleteQuietly(new File(pathToFile));
			}
		}
	}
}
