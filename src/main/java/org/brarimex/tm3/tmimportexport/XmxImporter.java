/*
 * Imports a list of files into a TM, one after another. Each file is first copied through
 * XmlPreDefinedEntityFixer into a temp file. An XmxImporterReader over that copy is then validated
 * and imported by the TM's importer. Progress and most errors are sent as text to the listener
 * rather than thrown, while a user abort or a runtime failure in the fixer still leaves by
 * throwing. The connection is opened once for all files, and after a successful connect it is
 * always closed at the end, followed by a final 100 percent message.
 */
package org.brarimex.tm3.tmimportexport;

import java.io.File;
import java.io.IOException;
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
import org.brarimex.tm3.xml.utils.XmlPreDefinedEntityFixer;

public class XmxImporter {

    // --- STATIC DATA ------------------------------------------------------------

    private static final Log    logger = LogFactory.getLog(XmxImporter.class);
    /**
     * Separates an error message from its stack trace in listener text.
     */
    private static transient String EOL   = System.getProperty("line.separator");

    // --- DATA -------------------------------------------------------------------

    private Configuration configuration;
    private ProcessStatusListener listener;

    // --- PUBLIC METHODS ---------------------------------------------------------

    public void setConfiguration(Configuration config) {
        this.configuration = config;
    }

    // ----------------------------------------------------------------------------

    public void importXmx(ITmConnector tm, List<String> fileNames, UpdateOption updateOption)
                    throws TmException {
        // With SKIP, files are still validated and importSegments still runs with that option;
        // this line only announces it.
        if (UpdateOption.SKIP.equals(updateOption)) speak(0, 0, "Testing XMX Import - not updating TM");
        String tmName = tm.getConnectionInfo().getName();
        try {
            tm.connect();
        } catch (TmIoException ex) {
            if (logger.isDebugEnabled()) logger.debug("TM " + tmName + " is unavailable", ex);
            speak(0, 0, "TM " + tmName + " is unavailable (" + ex.getMessage() + ")");
            speakDone();
            return;
        } catch (TmException ex) {
            if (logger.isDebugEnabled()) logger.debug("TM " + tmName + " is unavailable", ex);
            speak(0, 0, "TM " + tmName + " is unavailable (" + ex.getMessage() + ")");
            speakDone();
            return;
        }
        try {
            ITmImporter importer = tm.getImporter();
            // Set once, so it applies to every file in the list.
            importer.setKeepNewer(isKeepNewer());
            for (String fileName : fileNames) {
                // Each file gets its own temp copy, deleted on every path that ends that file's
                // processing.
                File tempFile = File.createTempFile("tempxmx", ".tmp");
                // Fixes predefined XML entities in input file.
                XmlPreDefinedEntityFixer fixer = new XmlPreDefinedEntityFixer(new File(fileName), tempFile);
                try {
                    fixer.clean();
                } catch (RuntimeException ex) {
                    tempFile.delete();
                    throw ex;
                }
                // Parse the file.
                ITmReader reader = new XmxImporterReader(tempFile.getAbsolutePath());
                reader.setModificationAsCreationUserDate(isModificationAsCreation());
                ImportStatistics stats;
                try {
                    speak(0, 0, fileName + ": analyzing...");
                    stats = importer.validateSegments(reader, getListener());

                    // A parse exception skips this file's import, but the loop goes on with the
                    // next file.
                    if (stats.getParseException() != null) {
                        speak(0, 0, fileName + ": " + stats.getParseException());
                        reader.close();
                        tempFile.delete();
                        continue;
                    }
                    speak(0, 0, fileName + ": found " + stats.getItemsToImportCount() + " importable TUs out of "
                                    + stats.getTotalCount() + " total TUs.");

                    String[] errors = stats.getErrorCauses();
                    int max = errors.length;
                    for (int i = 0; i < max; i++) {
                        // The first null entry ends the messages; any entries after it are not
                        // shown.
                        if (errors[i] == null) break;
                        speak(0, 0, fileName + ": error: " + errors[i]);
                    }
                } catch (UserAbortException ex) {
                    reader.close();
                    tempFile.delete();
                    throw ex;
                } catch (Throwable ex) {
                    reader.close();
                    tempFile.delete();
                    speak(0, 0, "Unexpected error in file " + fileName + ": " + ex.getMessage());
                    continue;
                }
                // The validated total, not the importable count, is passed on. A file with 10 TUs
                // of which 7 are importable passes 10.
                importer.setSegmentCount(stats.getTotalCount());
                try {
                    BatchProcessResult importResult = importer.importSegments(reader, updateOption, getListener());
                    speak(0, 0, fileName + ": " + importResult.getCommittedItems() + " TUs imported.");
                    // An error held in the result is rethrown after the committed count is
                    // announced, so the catch below reports it with its stack trace.
                    if (importResult.getError() != null) {
                        throw importResult.getError();
                    }
                } catch (UserAbortException ex) {
                    // The finally still closes the reader and deletes the temp file, and the outer
                    // finally disconnects.
                    throw ex;
                } catch (Throwable ex) {
                    speak(0, 0, "Unexpected error in file " + fileName + ": " + ex.getMessage() + EOL
                                    + ExceptionUtils.getFullStackTrace(ex));
                } finally {
                    reader.close();
                    tempFile.delete();
                }
            }
        } catch (IOException ex) {
            // An IOException, such as from createTempFile, skips all remaining files; the finally
            // still disconnects and sends the final message.
            speak(0, 0, "Cannot create temp file: " + ex.getMessage());
            return;
        } finally {
            tm.disconnect();
            speakDone();
        }
    }

    // --- PRIVATE METHODS --------------------------------------------------------

    private boolean isModificationAsCreation() {
        // A missing configuration or key counts as false.
        return getConfiguration() != null && getConfiguration().getBoolean("tm.importer.modificationAsCreation", false);
    }

    private boolean isKeepNewer() {
        return getConfiguration() != null && getConfiguration().getBoolean("tm.importer.keepNewer", false);
    }

    private void speakDone() {
        // 100 percent with no message marks the end for the listener.
        speak(0, 100, null);
    }

    /**
     * Without a listener nothing happens. Any failure inside the listener becomes a
     * UserAbortException, which leaves importXmx.
     */
    private void speak(int entryCount, int percentage, String message) {
        if (listener == null) return;
        try {
            listener.listen(entryCount, percentage, message);
        } catch (Throwable ignore) {
            throw new UserAbortException();
        }
    }

    // --- ACCESSORS --------------------------------------------------------------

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
