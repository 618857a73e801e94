/*
 * Checked exception raised when a unit's text fails inline-tag validation.
 */
package org.brarimex.tm3.solr.importer.reader.tm.exception;

public class InvalidTuException extends Exception {

	public InvalidTuException(String message) {
		super(message);
	}

}
