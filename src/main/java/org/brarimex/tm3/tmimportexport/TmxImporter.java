/*
 * Imports a list of TMX files into a TM, one file after another. Each file is first copied through
 * XmlPreDefinedEntityFixer into a temp file. That copy is validated to get statistics and error
 * causes, then imported with the chosen update option, and progress text goes to the optional
 * listener throughout. A failure in one file is reported and the loop moves on to the next, while
 * a UserAbortException ends the whole run. Once connected, the TM is disconnected and a final 100%
 * message is sent in a finally block.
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

/**
 * Facade for performing TMX import operations.
 */
public class TmxImporter {

    private static final Log logger = LogFactory.getLog(TmxImporter.class);

    /**
     * Line separator used to put the stack trace on its own line in error messages.
     */
    private static transient String EOL = System.getProperty("line.separator");

    private Configuration configuration;

    private ProcessStatusListener listener;

    public void setConfiguration(Configuration config) {
        configuration = config;
    }

    /**
     * Imports TMX files into the TM.
     *
     * @param tm the TM connection that wraps the TM.
     * @param fileNames the list of TMX files to import.
     * @param updateOption the TM update rule for this import.
     * @throws org.brarimex.tm3.api.TmException
     */
    public void importTmx(ITmConnector tm, List<String> fileNames, UpdateOption updateOption) throws TmException {
        // SKIP only adds this notice here; the same option is still passed to importSegments for
        // every file.
        if (UpdateOption.SKIP.equals(updateOption)) {
            speak(0, 0, "Testing TMX Import - not updating TM");
        }

        String tmName = tm.getConnectionInfo().getName();
        // A failed connect ends the import without throwing to the caller. The cause is logged at
        // debug level, reported to the listener, and the 100% done message is sent.
        try {
            tm.connect();
        } catch (TmIoException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("TM " + tmName + " is unavailable", ex);
            }
            speak(0, 0, "TM " + tmName + " is unavailable (" + ex.getMessage() + ")");
            speakDone();
            return; // done
        } catch (TmException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("TM " + tmName + " is unavailable", ex);
            }
            speak(0, 0, "TM " + tmName + " is unavailable (" + ex.getMessage() + ")");
            speakDone();
            return; // done
        }
        try {
            ITmImporter importer = tm.getImporter();
            // Set once before the loop, so the keepNewer flag applies to every file.
            importer.setKeepNewer(isKeepNewer());
            for (String fileName : fileNames) {
                // create a temp file to hold our clean TMX file; we don't want to overwrite the user's input file
                File tempFile = File.createTempFile("temptmx", ".tmp");
                XmlPreDefinedEntityFixer fixer = new XmlPreDefinedEntityFixer(new File(fileName), tempFile);
                try {
                    // A RuntimeException while cleaning skips only this file, after its temp file
                    // is removed.
                    fixer.clean();
                } catch (RuntimeException ex) {
                    tempFile.delete();
                    speak(0, 0, "Unexpected error in file " + fileName + ": " + ex.getMessage());
                    continue; // cannot clean this TMX file; move on to the next one
                }
                ITmReader reader = new TmxImporterReader(tempFile.getAbsolutePath());
                reader.setModificationAsCreationUserDate(isModificationAsCreation());
                ImportStatistics stats = null;
                try {
                    // analyze the input file to give us the import stats; this pre-parsing also forces an ordinary TMX
                    // parsing error to be caught now
                    speak(0, 0, fileName + ": analyzing...");
                    // Validation is a full pass over the cleaned copy before the import pass, so a
                    // TMX parse error shows up here.
                    stats = importer.validateSegments(reader, getListener());
                    if (stats.getParseException() != null) {
                        speak(0, 0, fileName + ": " + stats.getParseException() + "");
                        reader.close();
                        tempFile.delete();
                        continue; // nothing more to do with this TMX file
                    }
                    speak(0, 0, fileName + ": found " + stats.getItemsToImportCount() + " importable TUs out of " + stats.getTotalCount() + " total TUs.");
                    String[] errors = stats.getErrorCauses();
                    // The error array may be only partly filled, and the loop stops at the first
                    // null. For example, causes {a, b, null, c} report only a and b.
                    for (int i = 0, max = errors.length; i < max; ++i) {
                        if (errors[i] == null) {
                            break;
                        }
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
                    continue; // unexpected error; cannot continue importing this file
                }

                // The total count from validation, not the importable count, is given to the
                // importer before the import pass.
                importer.setSegmentCount(stats.getTotalCount());

                try {
                    // importSegments can return its error inside the result. That error is
                    // rethrown so the catch below reports it with a full stack trace, after the
                    // committed count has already been reported.
                    BatchProcessResult importResult = importer.importSegments(reader, updateOption, getListener());
                    speak(0, 0, fileName + ": " + importResult.getCommittedItems() + " TUs imported.");
                    if (importResult.getError() != null) {
                        throw importResult.getError();
                    }
                } catch (UserAbortException ex) {
                    throw ex;
                } catch (Throwable ex) {
                    speak(0, 0, "Unexpected error in file " + fileName + ": " + ex.getMessage() + EOL + ExceptionUtils.getFullStackTrace(ex));
                } finally {
                    // Runs for every outcome of the import step, including an abort, so the reader
                    // is closed and the temp file removed each time.
                    reader.close();
                    tempFile.delete();
                }

            }

        } catch (IOException ex) {
            speak(0, 0, "Cannot create temp file: " + ex.getMessage());
        } finally {
            tm.disconnect();
            speakDone();
        }
    }

    private boolean isModificationAsCreation() {
        // With no configuration, or no such key, the flag is false.
        return getConfiguration() != null && getConfiguration().getBoolean("tm.importer.modificationAsCreation", false);
    }

    private boolean isKeepNewer() {
        return getConfiguration() != null && getConfiguration().getBoolean("tm.importer.keepNewer", false);
    }

    private void speakDone() {
        // A null message at 100 percent marks completion.
        this.speak(0, 100, null);
    }

    /**
     * Any Throwable from the listener becomes a UserAbortException, so a listener can cancel the
     * import by throwing. This also applies to speak calls inside catch blocks, and the abort then
     * propagates out of importTmx.
     */
    private void speak(int entryCount, int percentage, String message) {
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
