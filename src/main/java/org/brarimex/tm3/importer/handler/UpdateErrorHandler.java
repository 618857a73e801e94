package org.brarimex.tm3.importer.handler;

import org.brarimex.tm3.importer.model.ImportResult;

/**
 * Decides what a failed batch update means for the import: a result marked fatal stops it,
 * otherwise the error is recorded and the import goes on.
 */
public interface UpdateErrorHandler {

	ImportResult handle(Exception error);
}
