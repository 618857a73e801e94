package org.brarimex.tm3.tmimportexport;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.BatchProcessResult;
import org.brarimex.tm3.api.ITmConnector;
import org.brarimex.tm3.api.ITmImporter;
import org.brarimex.tm3.api.ITmReader;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmIoException;
import org.brarimex.tm3.api.UpdateOption;

/**
 * The workflow file to TM importer class.
 * <p>
 *
 * <pre>
 *   - given a list of file names, validates each file
 *     and imports its TUs into the TM
 *   - reports progress and errors through the status listener
 * </pre>
 *
 */
public class WfImporter {

    /**
     * The logger.
     */
    private static final Log logger = LogFactory.getLog(WfImporter.class);

    /**
     * The system line separator.
     */
    private static transient String EOL = System.getProperty("line.separator");

    /**
     * The configuration object.
     */
    private Configuration configuration;

    /**
     * The status speaker.
     */
    private ProcessStatusListener listener;

    /**
     * Sets the configuration properties:
     * <Table>
     * <TR><TD><CODE>tm.importer.keepNewer</CODE></TD><TD>option for nonsecure import - if found duplicate then keep the newer
     *         translation (default is false)</TD></TR>
     * </Table>
     *
     * @param config configuration properties
     */
    public void setConfiguration(Configuration config) {
        configuration = config;
    }

    /**
     * Imports the segments into the TM with a non-secure procedure.
     *
     * @param connector   TM connection data
     * @param fileNames the files to parse
     * @param updateOption segment's import option
     * @throws UserAbortException when aborted form abort request
     */

    public void importWf(ITmConnector connector,
                         List<String> fileNames,
                         UpdateOption updateOption) throws TmException {

        // SKIP only announces a test run here. The same option is still passed to importSegments.
        if (UpdateOption.SKIP.equals(updateOption)) {
            speakMessage(0, 0, "Testing WF Import - not updating TM");
        }

        // connect to the TM
        String tmUrl = connector.getConnectionInfo().getName();
        // On connect failure the method reports, signals completion and returns without
        // disconnecting, because no connection was made.
        try {
            connector.connect();
        } catch (TmIoException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("TM " + tmUrl + " is unavailable", ex);
            }
            speak(0, 0, "TM " + tmUrl + " is unavailable (" + ex.getMessage() + ")");
            speakDone();
            return;
        } catch (TmException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("TM " + tmUrl + " is unavailable", ex);
            }
            speak(0, 0, "TM " + tmUrl + " is unavailable (" + ex.getMessage() + ")");
            speakDone();
            return;
        }

        // The finally block disconnects and sends the completion signal even when a file loop or a
        // listener abort throws.
        try {
            ITmImporter importer = connector.getImporter();
            // configure keepNewer parameter
            importer.setKeepNewer(isKeepNewer());

            // loop through all import files
            for (String fileName : fileNames) {

                //Work flow specific reader
                ITmReader reader = new WfImporterReader(fileName);
                reader.setConfiguration(configuration);
                reader.setModificationAsCreationUserDate(isModificationAsCreation());

                // parse the file and determine the total import item count
                // and the importable item count
                ImportStatistics stats;
                try {
                    speak(0, 0, fileName + ": analyzing...");
                    stats = importer.validateSegments(reader, getListener());

                    // A file that failed to parse is reported and skipped without importing.
                    if (stats.getParseException() != null) {
                        speak(0, 0, fileName + ": " + stats.getParseException());
                        reader.close();
                        continue;
                    }

                    speak(0, 0, fileName + ": found " + stats.getItemsToImportCount() + " importable TUs out of " + stats.getTotalCount() + " total TUs.");
                    String[] errors = stats.getErrorCauses();

                    // The error array may be padded with nulls, so listing stops at the first null
                    // entry.
                    for (int i = 0, max = errors.length; i < max && errors[i] != null; ++i) {
                        speak(0, 0, fileName + ": error: " + errors[i]);
                    }
                } catch (UserAbortException ex) {
                    reader.close();
                    throw ex;
                } catch (Throwable ex) {
                    reader.close();
                    speak(0, 0, "Unexpected error in file " + fileName + ": " + ex.getMessage());
                    continue;
                }

                // import the TUs
                importer.setSegmentCount(stats.getTotalCount());
                try {
                    BatchProcessResult importResult = importer.importSegments(reader, updateOption, getListener());
                    speak(0, 0, fileName + ": " + importResult.getCommittedItems() + " TUs imported.");
                    // The committed count is reported first. The error is then rethrown so the
                    // catch below reports it with a full stack trace.
                    if (importResult.getError() != null) {
                        throw importResult.getError();
                    }
                } catch (UserAbortException ex) {
                    throw ex;
                } catch (Throwable ex) {
                    speak(0, 0, "Unexpected error in file " + fileName + ": " + ex.getMessage() + EOL + ExceptionUtils.getFullStackTrace(ex));
                } finally {
                    reader.close();
                }

            }
        }
        finally {
            connector.disconnect();
            speakDone();
        }
    }

    private boolean isModificationAsCreation() {
        // Without a configuration this defaults to false.
        return getConfiguration() != null && getConfiguration().getBoolean("tm.importer.modificationAsCreation", false);
    }

    private boolean isKeepNewer() {
        return getConfiguration() != null && getConfiguration().getBoolean("tm.importer.keepNewer", false);
    }

    private void speakMessage(int expectedTuCount, int currentTuCount, String message) {
        // Progress is capped at 99 so that only speakDone reports 100. For example, 150 of 200
        // gives 75, 200 of 200 gives 99, and an expected count of 0 gives 99.
        int percentage = (expectedTuCount != 0) ? Math.min(99, (currentTuCount * 100) / expectedTuCount) : 99;
        speak(currentTuCount, percentage, message);
    }

    private void speakDone() {
        // 100 percent with a null message marks completion.
        speak(0, 100, null);
    }

    private void speak(int entryCount, int percentage, String message) {
        // Without a listener, status messages are dropped.
        if (listener == null) {
            return;
        }
        try {
            listener.listen(entryCount, percentage, message);
        } catch (Throwable ignore) {
            throw new UserAbortException();
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ProcessStatusListener getListener() {
        return listener;
    }

    public void setListener(ProcessStatusListener listener) {
        this.listener = listener;
    }

}
