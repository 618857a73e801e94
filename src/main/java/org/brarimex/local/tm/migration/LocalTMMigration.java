/*
 * Exports the store behind a connection string to a new file, reporting progress to a listener.
 */
package org.brarimex.local.tm.migration;

import org.brarimex.local.tm.migration.exception.LocalTMMigrationException;

public interface LocalTMMigration {

	void migrate(final String connectionString, final String pathToFile, final ProcessStatusBridgeListener listener)
	        throws LocalTMMigrationException;
}
