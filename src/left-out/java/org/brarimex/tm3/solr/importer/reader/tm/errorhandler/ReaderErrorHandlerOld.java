/*
 * Sorts a failure from reading an import file into the import statistics and the log. A user abort
 * gets only a debug line, a mismatching language or a non-I/O document error stores its message as
 * the parse exception, and a document error whose nested cause is an IOException gets only an info
 * line.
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

    private static final Log logger = LogFactory.getLog(ReaderErrorHandlerOld.class);

    public static void handle(final Throwable ex, final ImportStatistics stats) {
        // A user abort returns quietly and is not logged as an error.
        if (ex instanceof UserAbortException) {
            logger.debug(Messages.getString("ReaderErrorHandlerOld.0"));
            return;
        }

        if (ex instanceof MismatchingLanguageException) {
            stats.setParseException(ex.getMessage());
        } else if (ex instanceof DocumentException) {
            // The cause of the nested exception decides: an IOException ends handling here, with
            // nothing stored in the statistics.
            if (((DocumentException) ex).getNestedException().getCause() instanceof IOException) {
                logger.info(Messages.getString("ReaderErrorHandlerOld.1"));
                return;
            } else {
                stats.setParseException(((Exception) ex).getMessage());
            }
        }
        // The final error line is written only when debug logging is off, so with debug enabled
        // these failures leave no error entry.
        if (!logger.isDebugEnabled()) {
            logger.error(Messages.getString("ReaderErrorHandlerOld.2") + ex.toString());
        }
    }
}
