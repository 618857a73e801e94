/*
 * Records reader failures into the foundation3 ImportStatistics type and logs them.
 */
package org.brarimex.tm3.solr.importer.reader.tm.errorhandler;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;

public class ReaderErrorHandlerOld {
	private final static Log logger = LogFactory.getLog(ReaderErrorHandlerOld.class);

	/**
	 * Same classification as ReaderErrorHandler, except that a throwable matching none of the
	 * listed types sets no parse exception in the statistics and is only logged.
	 */
	public static void handle(Throwable ex, ImportStatistics stats) {
		// A user abort returns quietly and is not logged as an error.
		if (ex instanceof UserAbortException) {
			logger.debug(Messages.getString("ReaderErrorHandlerOld.0")); //$NON-NLS-1$
			return;
		} else if (ex instanceof MismatchingLanguageException) {
			stats.setParseException(ex.getMessage());
		} else if (ex instanceof DocumentException) {
			if (((DocumentException) ex).getNestedException().getCause() instanceof IOException) {
					logger.info(Messages.getString("ReaderErrorHandlerOld.1")); //$NON-NLS-1$
					return;
			}
			stats.setParseException(((Exception) ex).getMessage());
		}
		// Reached by mismatched-language failures, recorded document failures and unclassified
		// failures; user aborts and IOException-caused document failures have already returned.
		if (logger.isErrorEnabled()) {
			logger.error(Messages.getString("ReaderErrorHandlerOld.2") + ex.toString()); //$NON-NLS-1$
		}
	}
}
