/*
 * Turns a failure from a reader thread into a parse-exception entry in the import statistics plus
 * a log line.
 */
package org.brarimex.tm3.solr.importer.reader.tm.errorhandler;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;

public class ReaderErrorHandler {
	private final static Log logger = LogFactory.getLog(ReaderErrorHandler.class);

	/**
	 * Mismatched-language and unclassified failures store their message as the parse exception. A
	 * DocumentException whose nested exception is caused by an IOException is logged at info and,
	 * like a user abort, returns without recording anything. Every path that records a message
	 * then falls through to the error log.
	 */
	public static void handle(Throwable ex, ImportStatistics stats) {
		// A user abort returns quietly and is not recorded as an error.
		if (ex instanceof UserAbortException) {
			logger.debug(Messages.getString("ReaderErrorHandler.0")); //$NON-NLS-1$
			return;
		} else if (ex instanceof MismatchingLanguageException) {
			stats.setParseException(ex.getMessage());
		} else if (ex instanceof DocumentException) {
			if (((DocumentException) ex).getNestedException().getCause() instanceof IOException) {
					logger.info(Messages.getString("ReaderErrorHandler.1")); //$NON-NLS-1$
					return;
			}
			stats.setParseException(((Exception) ex).getMessage());
		} else {
			stats.setParseException(ex.getMessage());
		}
		// Errors are logged at error level.
		if (logger.isErrorEnabled()) {
			logger.error(Messages.getString("ReaderErrorHandler.2") + ex.toString()); //$NON-NLS-1$
		}
	}
}
