/*
 * Exports a local Solr translation memory to a .tmx file. initialize resolves a TM connector and
 * runs reindex on it. exportInternal creates the target file up front, then lets the connector's
 * exporter send segments to a TmxExporterWriter built from the connector and the path.
 */
package org.brarimex.local.tm.migration.impl;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.brarimex.local.tm.migration.AbstractLocalTMMigration;
import org.brarimex.local.tm.migration.ProcessStatusBridgeListener;
import org.brarimex.local.tm.migration.exception.LocalTMMigrationException;
import org.brarimex.tm3.api.IConnectorOperations;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmExporter;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.solr.tm.model.LocalSolrTmConnectionInfo;
import org.brarimex.tm3.tmimportexport.TmxExporterWriter;

public class LocalTMMigrationImpl extends AbstractLocalTMMigration {

	private ITmConnector _connector;

	public LocalTMMigrationImpl() {
		super();
	}

	@Override
	public IConnectorOperations getOperations() {
		return getConnector();
	}

	@Override
	public void initialize(final String connectionUrl) throws TmException {
		LocalSolrTmConnectionInfo connectionInfo = new LocalSolrTmConnectionInfo(connectionUrl);
		_connector = (ITmConnector) getProvider().getConnector(connectionInfo);

		reindex(_connector, connectionUrl);
	}

	private ITmConnector getConnector() {
		return _connector;
	}

	@Override
	protected void exportInternal(String pathToFile, ProcessStatusBridgeListener listener)
	        throws IOException, LocalTMMigrationException {
		validateFileExtension(pathToFile, ".tmx");

		ITmExporter exporter = getConnector().getExporter();

		File file = new File(pathToFile);
		// Remembers whether this call created the file, so cleanup deletes only a file it made
		// itself and never one that was already there.
		boolean created = false;
		if (!file.exists()) {
			FileUtils.touch(file);
			created = true;
		}

		TmxExporterWriter writer = null;
		boolean completed = false;
		try {
			writer = new TmxExporterWriter(getConnector(), pathToFile);

			exporter.exportSegments(writer, (current, total, description) -> listener.listen(current, total, description));
			completed = true;
		} finally {
			// The nested finally makes the deletion of the partial file run even if writer.close
			// throws.
			try {
				if (Objects.nonNull(writer)) {
					writer.close();
				}
			} finally {
				if (!completed && created) {
					FileUtils.deleteQuietly(file);
				}
			}
		}
	}
}
