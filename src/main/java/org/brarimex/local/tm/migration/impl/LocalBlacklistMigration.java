/*
 * Exports a local Solr blacklist into a UTF-8 .txt file. initialize resolves a blacklist connector
 * for the connection URL and lets reindex upgrade the repository when needed. exportInternal then
 * streams the terms through the connector's exporter into a WfExportWriter.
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
import org.brarimex.tm3.api.blacklist.IBlacklistConnector;
import org.brarimex.tm3.api.blacklist.IBlacklistExporter;
import org.brarimex.tm3.api.blacklist.IBlacklistWriter;
import org.brarimex.tm3.solr.blacklist.model.LocalSolrBlacklistConnectionInfo;
import org.brarimex.tm3.solr.blacklist.wf.WfExportWriter;

public class LocalBlacklistMigration extends AbstractLocalTMMigration {

	private IBlacklistConnector _connector;

	public LocalBlacklistMigration() {
		super();
	}

	@Override
	public IConnectorOperations getOperations() {
		return getConnector();
	}

	@Override
	public void initialize(final String connectionUrl) throws TmException {
		LocalSolrBlacklistConnectionInfo connectionInfo = new LocalSolrBlacklistConnectionInfo(connectionUrl);
		// The cast assumes the provider returns a blacklist connector for blacklist connection
		// info; any other type fails here with ClassCastException.
		_connector = (IBlacklistConnector) getProvider().getConnector(connectionInfo);

		reindex(_connector, connectionUrl);
	}

	private IBlacklistConnector getConnector() {
		return _connector;
	}

	@Override
	protected void exportInternal(final String pathToFile, final ProcessStatusBridgeListener listener)
	        throws FileNotFoundException, LocalTMMigrationException {
		validateFileExtension(pathToFile, ".txt");

		IBlacklistExporter exporter = _connector.getExporter();

		IBlacklistWriter writer = null;
		boolean completed = false;
		try {
			// Opening the stream creates the file; if opening fails, writer stays null and the
			// finally block only removes the path.
			OutputStream os = new FileOutputStream(pathToFile);
			writer = new WfExportWriter(os, Encoding.UTF_8.getEncoding());

			exporter.exportTerms(writer, (current, total, description) -> listener.listen(current, total, description));
			completed = true;
		} finally {
			if (Objects.nonNull(writer)) {
				writer.close();
			}
			// Deletes the partial file on any failure, including a failed open, so a retry does
			// not hit the file-already-exists check in migrate's validation.
			if (!completed) {
				FileUtils.deleteQuietly(new File(pathToFile));
			}
		}
	}
}
