/*
 * Runs the shared flow for exporting a local Solr-backed store to a file. It checks the arguments,
 * lets the subclass build its connector in initialize (each subclass here calls reindex from it),
 * connects through getOperations, then hands the path and a forwarding progress listener to
 * exportInternal. Checked store and file I/O failures are rethrown as LocalTMMigrationException
 * with the original message. The connector is disconnected at the end whenever one exists.
 */
package org.brarimex.local.tm.migration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.brarimex.local.tm.migration.exception.LocalTMMigrationException;
import org.brarimex.tm3.api.IConnector;
import org.brarimex.tm3.api.IConnectorOperations;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmUnsupportedRepositoryVersionException;
import org.brarimex.tm3.commonlayer.ComponentFactory;
import org.brarimex.tm3.solr.ISolrRepositoryManagerProvider;
import org.brarimex.tm3.solr.SolrConnectorProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLocalTMMigration implements LocalTMMigration {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalTMMigration.class);

	static {
		ComponentFactory.configure(ISolrRepositoryManagerProvider.class.getClassLoader());
	}

	private SolrConnectorProvider _provider;

	public AbstractLocalTMMigration() {
		_provider = new SolrConnectorProvider();
	}

	public abstract IConnectorOperations getOperations();

	public SolrConnectorProvider getProvider() {
		return _provider;
	}

	public abstract void initialize(final String connectionUrl) throws TmException;

	@Override
	public void migrate(final String connectionString, final String pathToFile,
	        final ProcessStatusBridgeListener listener) throws LocalTMMigrationException {
		validateParams(connectionString, pathToFile);

		try {
			initialize(connectionString);

			getOperations().connect();

			// The lambda adapts the caller's listener to the exportInternal parameter and forwards
			// each progress call unchanged.
			exportInternal(pathToFile, (current, total, description) -> listener.listen(current, total, description));
		} catch (TmException e) {
			throw new LocalTMMigrationException(e.getMessage());
		} catch (FileNotFoundException e) {
			throw new LocalTMMigrationException(e.getMessage());
		} catch (IOException e) {
			throw new LocalTMMigrationException(e.getMessage());
		} finally {
			// Checks for null because initialize may fail before the subclass assigns its
			// connector, leaving nothing to disconnect.
			if (Objects.nonNull(getOperations())) {
				getOperations().disconnect();
			}
		}
	}

	/**
	 * Connects once to probe the repository version. On TmUnsupportedRepositoryVersionException it
	 * disconnects, upgrades the repository at url through the provider's local repository manager,
	 * and continues; other TmExceptions propagate. The connector is left disconnected either way,
	 * so migrate connects again afterwards.
	 */
	public void reindex(final IConnector connector, final String url) throws TmException {
		try {
			connector.connect();
		} catch (TmUnsupportedRepositoryVersionException exception) {
			LOGGER.warn("Version is not supported, performing reindex. Connection string: " + url);

			connector.disconnect();

			getProvider().createLocalRepositoryManager().updateRepositoryToLatestVersion(url, null);

			LOGGER.warn("Reindex finished. Connection string: " + url);
		} finally {
			connector.disconnect();
		}
	}

	public void validateFileExtension(final String pathToFile, final String expectedExtension)
	        throws LocalTMMigrationException {
		// Plain case-sensitive suffix test: with .txt expected, a path ending in .TXT is rejected.
		if (!pathToFile.endsWith(expectedExtension)) {
			throw new LocalTMMigrationException(String.format(
			        "Invalid file extension for %s. Excepted extension is %s", pathToFile, expectedExtension));
		}
	}

	protected abstract void exportInternal(final String pathToFile, final ProcessStatusBridgeListener listener)
	        throws IOException, LocalTMMigrationException;

	/**
	 * Checks run in order: blank connection string, blank path, an existing file at the path, then
	 * a directory at the path; the export is expected to create a new file.
	 */
	private void validateParams(final String connectionString, final String pathToFile)
	        throws LocalTMMigrationException {
		if (StringUtils.isBlank(connectionString)) {
			throw new LocalTMMigrationException("Invalid connection string.");
		}

		if (StringUtils.isBlank(pathToFile)) {
			throw new LocalTMMigrationException("Invalid path to export file.");
		}

		if (new File(pathToFile).exists()) {
			throw new LocalTMMigrationException("File already exists. " + pathToFile);
		}

		if (new File(pathToFile).isDirectory()) {
			throw new LocalTMMigrationException("Export can't be performed because " + pathToFile + " is directory");
		}
	}
}
