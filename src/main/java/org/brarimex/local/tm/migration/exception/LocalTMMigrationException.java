/*
 * Checked exception used to report migration failures, optionally wrapping a cause.
 */
package org.brarimex.local.tm.migration.exception;

public class LocalTMMigrationException extends Exception {

	public LocalTMMigrationException(String msg) {
		super(msg);
	}

	public LocalTMMigrationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
