/*
 * Turns the TUs of a file read by WfFileReader into XliffSegment objects for a TM import, in
 * either of two passes. validateSegments reads the whole file on the calling thread and only sorts
 * each TU into the counts of a new ImportStatistics. On its first call, readSegment starts a
 * daemon thread that reads the file again and puts converted segments, or error results, on a
 * ReaderResultQueue; readSegment then takes them off one by one. Both passes reject TUs whose
 * locales do not fit the TM and TUs with blank source or target, and can leave out TUs that have a
 * workgroup. prepareReader must run before either pass, because both compare against the locale
 * strings it sets.
 */
package org.brarimex.tm3.tmimportexport;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.ITmInvalidSegmentsHandler;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.wf.common.CustomAttributeEnum;
import org.brarimex.tm3.wf.common.TU;
import org.brarimex.tm3.wf.common.WfFileReader;
import org.brarimex.tm3.wf.common.WordFastHeader;
import org.brarimex.tm3.xliff.utils.WfTuToXliffTu;

/**
 * Relies on the inherited isLocaleAccept, getSourceLal, getTargetLal and isModificationAsCreation
 * for its locale checks and its modification fallback.
 */
@Deprecated
public class WfImporterReader extends AbstractTmReader {

    private static final Log   logger = LogFactory.getLog(WfImporterReader.class);

    private String             fileName;

    /**
     * Counts of the streaming pass only. Each startReaderThread call replaces it with a fresh
     * object, and it is null before the first readSegment.
     */
    private ImportStatistics   stats;

    /**
     * Links the reader thread, which puts results, to readSegment, which takes them. It is null
     * until the first readSegment and again after close, so a later readSegment starts a new
     * thread that reads the file from the beginning.
     */
    private ReaderResultQueue  queue;
    /**
     * Set by prepareReader. The Locale objects go into new segments and messages, and the
     * normalized strings go into the isLocaleAccept checks.
     */
    private Locale             tmSourceLocale;
    private Locale             tmTargetLocale;
    private String             tmSourceLocaleString;
    private String             tmTargetLocaleString;
    /**
     * Receives the raw text of segments the file reader reports as invalid, in the streaming pass
     * only; it may stay null.
     */
    private ITmInvalidSegmentsHandler _invalidSegmentsHandler;
    /**
     * When true, TUs with a non-blank workgroup are kept out of the import.
     */
    private boolean                   ignorePrivateTus = false;

    public WfImporterReader(String fileName) {
        this.fileName = fileName;
    }

    public void setConfiguration(Configuration config) {
        // A missing key keeps the current value, so without the key the default false stays.
        ignorePrivateTus = config.getBoolean("tm.importer.reader.ignorePrivateTus", ignorePrivateTus);
    }

    public void close() {
        if (logger.isDebugEnabled()) logger.debug("Closing WfImporterReader.");
        // Tells the queue that no more results will be taken. In the reader thread, a true from
        // queue.put is treated as a user abort.
        if (queue != null) {
            queue.consumerDone();
            queue = null;
        }
    }

    /**
     * Must run before validateSegments or readSegment. A TU is accepted only when isLocaleAccept
     * matches its locale against these normalized strings.
     */
    public void prepareReader(ServerInfo info) throws TmException {
        tmSourceLocale = info.getSourceLocale();
        tmTargetLocale = info.getTargetLocale();
        tmSourceLocaleString = tmSourceLocale.normalizeTmxLocale();
        tmTargetLocaleString = tmTargetLocale.normalizeTmxLocale();
    }

    /**
     * Returns the next importable segment, or null when the reader thread has nothing more. Error
     * results met on the way are recorded in stats and skipped, so one call may take several
     * entries. For entries error, error, segment, the call adds 3 to the total, adds 2 error
     * causes and returns the segment. Every taken result, good or bad, is passed to fireResult.
     */
    public XliffSegment readSegment() {
        if (queue == null) {
            // The first call starts the reader thread lazily, so nothing is read until a segment
            // is asked for.
            startReaderThread();
        }
        ReaderResult rr;
        while ((rr = queue.get()) != null) {
            stats.incrementTotalCount();
            // This branch returns the result object as a segment. Any other result is treated as
            // an error, and only its message is kept.
            if (rr.getStatus() == 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("TU " + ((XliffSegment)rr.getResultObject()).getXml());
                }
                XliffSegment segment = (XliffSegment)rr.getResultObject();
                queue.fireResult(rr);
                return segment;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Error " + rr.getMessage());
            }
            stats.addErrorCause(rr.getMessage());
            queue.fireResult(rr);
        }
        // queue is empty -> we are done
        queue.consumerDone();
        return null;
    }

    /**
     * Only the streaming pass calls this handler; validateSegments ignores invalid segments.
     */
    public void setInvalidSegmentsHandler(ITmInvalidSegmentsHandler invalidSegmentsHandler) {
        _invalidSegmentsHandler = invalidSegmentsHandler;
    }

    /**
     * Reads the file on the calling thread, builds no segments, and returns new statistics. Each
     * TU adds to the total and ends up as an error cause, an ignored item or an item to import.
     * The local stats hides the field, so getStatistics is unaffected. A header whose locales do
     * not fit throws MismatchingLanguageException instead of being counted.
     */
    public ImportStatistics validateSegments(ProcessStatusListener listener) {
        final ImportStatistics stats = new ImportStatistics();
        WfFileReader.WfReaderCallback callback = new WfFileReader.WfReaderCallback() {

            // Number of TUs handled so far. It is raised before use, so the first TU is reported
            // as TU 1.
            int tuCount = 0;

            public boolean handle(TU tu) {

                tuCount++;
                stats.incrementTotalCount();

                // Source is checked before target, so a TU wrong in both gets only the source
                // message.
                boolean accept = isLocaleAccept(tu.getSourceLocale(), tmSourceLocaleString, getSourceLal());
                if (!accept) {
                    stats.addErrorCause("TU " + tuCount + ": incompatible source locale (" + tu.getSourceLocale()
                                    + " vs " + tmSourceLocale + "), ignoring");
                    return false;
                }

                accept = isLocaleAccept(tu.getTargetLocale(), tmTargetLocaleString, getTargetLal());
                if (!accept) {
                    stats.addErrorCause("TU " + tuCount + ": incompatible target locale (" + tu.getTargetLocale()
                                    + " vs " + tmTargetLocale + "), ignoring");
                    return false;
                }
                // The first failing check decides. A TU with a blank target and a 300-character
                // creation user is reported only as empty.
                if (StringUtils.isBlank(tu.getSource()) || StringUtils.isBlank(tu.getTarget())) {
                    stats.addErrorCause("TU " + tuCount + ": empty source or target, ignoring");
                    return false;
                } else if (tu.getCreationUser().length() > 255) {
                    stats.addErrorCause("TU " + tuCount + ": creation user too long (> 255), ignoring");
                    return false;
                } else if (ignorePrivateTus && StringUtils.isNotBlank(tu.getWorkgroup())) {
                    stats.incrementIgnoredCount();
                    return false;
                } else {
                    // Everything is fine.
                    stats.incrementItemsToImportCount();
                    return true;
                }
            }

            public void handle(WordFastHeader header) {
                // Unlike a mismatching TU, a mismatching header throws and stops the whole
                // validation.
                boolean accept = isLocaleAccept(header.getSourceLocale(), tmSourceLocaleString, getSourceLal());
                if (!accept) {
                    throw new MismatchingLanguageException("Incompatible WF and TM source locales ("
                                    + Locale.makeLocale(header.getSourceLocale()) + " vs " + tmSourceLocale + ")");
                }
                accept = isLocaleAccept(header.getTargetLocale(), tmTargetLocaleString, getTargetLal());
                if (!accept) {
                    throw new MismatchingLanguageException("Incompatible WF and TM target locales ("
                                    + Locale.makeLocale(header.getTargetLocale()) + " vs " + tmTargetLocale + ")");
                }
            }

            // Invalid segments are not counted in this pass.
            public void invalidSegment(String segment) {
            }
        };

        // A listener exception from the reader is treated as a normal stop: what was counted so
        // far is returned with no parse exception. Any other failure keeps its message as the
        // parse exception.
        try {
            WfFileReader reader = new WfFileReader(callback, listener);
            reader.readFile(fileName);
        } catch (WfFileReader.WfImporterReaderListenerException e) {
            // Do nothing. Just report what the reader has scanned so far.
            stats.setParseException(null);
        } catch (Throwable ex) {
            stats.setParseException(ex.getMessage());
        }
        return stats;
    }
    
	/**
	 * Copies the four custom TU attributes onto system attributes: CUSTOM1 to CUSTOM, CUSTOM2 to
	 * FILENAME, CUSTOM3 to PROJECT and CUSTOM4 to STATUS. Empty values and other keys are dropped.
	 * The segment's map is set only when at least one value remains, so a TU with only empty
	 * attributes leaves the segment untouched.
	 */
	private void addAttributes(XliffTmSegment xliffTu, TU tu) {
		HashMap<String, String> attributeMap = new HashMap<String, String>();
		Map<CustomAttributeEnum, String> attributes = tu.getAttributeMap();
		for (Map.Entry<CustomAttributeEnum, String> prop : attributes.entrySet()) {
			CustomAttributeEnum name = prop.getKey();
			String value = prop.getValue();
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			switch (name) {
			case CUSTOM1:
				attributeMap.put(SystemAttributeEnum.CUSTOM.attribute(), value);
				break;
			case CUSTOM2:
				attributeMap.put(SystemAttributeEnum.FILENAME.attribute(), value);
				break;
			case CUSTOM3:
				attributeMap.put(SystemAttributeEnum.PROJECT.attribute(), value);
				break;
			case CUSTOM4:
				attributeMap.put(SystemAttributeEnum.STATUS.attribute(), value);
				break;
			}
		}
		if (!attributeMap.isEmpty())
			xliffTu.setAttributeMap(attributeMap);
	}    

    /**
     * Starts the producer, a thread that reads the file and puts on a new queue either an
     * XliffTmSegment for each accepted TU or an error result for each rejected one. The new stats
     * and queue are stored in the fields before the thread starts, so readSegment can take from
     * the queue at once. As a daemon, the thread does not keep the JVM alive.
     */
    private void startReaderThread() {
        final ImportStatistics stats = new ImportStatistics();
        final ReaderResultQueue queue = new ReaderResultQueue(100);
        Runnable runnable = new Runnable() {
            public void run() {
            	// Keeps the exception a callback threw on purpose. The catch below then goes by it
            	// rather than by whatever exception reached it from the file reader.
            	final MutableObject exception = new MutableObject();
                WfFileReader.WfReaderCallback callback = new WfFileReader.WfReaderCallback() {

                    int tuCount = 0;
                    // One converter serves every TU of this read.
                    WfTuToXliffTu converter = new WfTuToXliffTu();

                    public boolean handle(TU tu) {
                        tuCount++;
                        boolean accept = isLocaleAccept(tu.getSourceLocale(), tmSourceLocaleString, getSourceLal());
                        if (!accept) {
                        	ReaderResult rr = queue.hireResult();
                            rr.setError("TU " + tuCount + ": incompatible source locale (" + tu.getSourceLocale()
                                            + " vs " + tmSourceLocale + "), ignoring");
                            // A true from put means the consumer has stopped. Throwing
                            // UserAbortException unwinds the file reader, and the same step
                            // follows each put below.
                            if (queue.put(rr)) {//user aborted
                            	exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            return false;
                        }
                        accept = isLocaleAccept(tu.getTargetLocale(), tmTargetLocaleString, getTargetLal());
                        if (!accept) {
                        	ReaderResult rr = queue.hireResult();
                            rr.setError("TU " + tuCount + ": incompatible target locale (" + tu.getTargetLocale()
                                            + " vs " + tmTargetLocale + "), ignoring");
                            if (queue.put(rr)) {//user aborted
                            	exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            return false;
                        }
                        // Blank TUs yield an error result and fall through to return false below.
                        if (StringUtils.isBlank(tu.getSource()) || StringUtils.isBlank(tu.getTarget())) {
                        	ReaderResult rr = queue.hireResult();
                            rr.setError("TU " + tuCount + ": empty source or target, ignoring");
                            if (queue.put(rr)) {//user aborted
                            	exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                        } else if (ignorePrivateTus && StringUtils.isNotBlank(tu.getWorkgroup())) {
                            // Private TUs are not imported.
                            return true;
                        } else {
                            // Everything is fine.
                            converter.wfToXliff(tu);

                            XliffTmSegment xliffTu = new XliffTmSegment(tu.getSource(), tmSourceLocale,
                                                                                        tu.getTarget(), tmTargetLocale);
                            xliffTu.setCreationUser(tu.getCreationUser());
                            xliffTu.setCreationDate(tu.getCreationDate());
                            // A missing modification user or date is filled from the creation
                            // values only when isModificationAsCreation is set; otherwise it stays
                            // unset. With the option on, a TU created by A with no modifier gets A
                            // as its modifier.
                            if (tu.getModificationUser() != null) {
                                xliffTu.setModificationUser(tu.getModificationUser());
                            } else if (isModificationAsCreation()) {
                                xliffTu.setModificationUser(tu.getCreationUser());
                            }
                            if (tu.getModificationDate() != null) {
                                xliffTu.setModificationDate(tu.getModificationDate());
                            } else if (isModificationAsCreation()) {
                                xliffTu.setModificationDate(tu.getCreationDate());
                            }
                            xliffTu.setWorkgroup(tu.getWorkgroup());

                            addAttributes(xliffTu, tu);

                            ReaderResult rr = queue.hireResult();
                            rr.setResultObject(xliffTu);
                            if (queue.put(rr)) {//user aborted
                            	exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            return true;
                        }
                        return false;
                    }

                    public void handle(WordFastHeader header) {
                        // A header that does not fit the TM is stored and thrown, which stops the
                        // read before any TU.
                        boolean accept = isLocaleAccept(header.getSourceLocale(), tmSourceLocaleString, getSourceLal());
                        if (!accept) {
                        	exception.setValue(new MismatchingLanguageException("Incompatible TMX and TM source locales ("
                                    + header.getSourceLocale() + " vs " + tmSourceLocale + ")"));
                            throw (RuntimeException) exception.getValue();
                        }
                        accept = isLocaleAccept(header.getTargetLocale(), tmTargetLocaleString, getTargetLal());
                        if (!accept) {
                        	exception.setValue(new MismatchingLanguageException("Incompatible TMX and TM target locales ("
                                    + header.getTargetLocale() + " vs " + tmTargetLocale + ")"));
                            throw (RuntimeException) exception.getValue();
                        }
                    }

                    public void invalidSegment(String segment) {
                        // Passes the raw text with null as the second argument.
                        if (_invalidSegmentsHandler != null) {
                            _invalidSegmentsHandler.handleInvalidSegment(segment, null);
                        }
                    }
                };

                try {
                    // Unlike in validateSegments, no progress listener is given here.
                    WfFileReader reader = new WfFileReader(callback);
                    reader.readFile(fileName);
                } catch (UserAbortException ex) {
                    if (logger.isDebugEnabled()) logger.debug("Consumer died.");
                } catch (Throwable ex) {
                    // When a callback stored its own exception, the stored one decides. A stored
                    // locale mismatch, or any other stored exception apart from a user abort,
                    // becomes the parse exception. With nothing stored, the caught exception is
                    // reported as a parse failure.
                    Throwable myException = (Throwable) exception.getValue();
                    if (myException != null) {
                        if (myException instanceof MismatchingLanguageException) {
                            stats.setParseException(myException.getMessage());
                        } else if (myException instanceof UserAbortException) {
                            // Do not overwrite the exception causes.
                        } else {
                            stats.setParseException(myException.getMessage());
                            if (logger.isDebugEnabled()) logger.debug("Logic Exception: ", ex);
                        }
                    } else {
                        if (logger.isDebugEnabled()) logger.debug("Parse Exception: ", ex);
                        stats.setParseException(ex.getMessage());
                    }
                } finally {
                    // Runs however the read ended, so the consumer can see that no more results
                    // will come.
                    queue.producerDone();
                }
            }
        };

        this.stats = stats;
        this.queue = queue;
        Thread t = new Thread(runnable);
        t.setDaemon(true);
        t.setName("WfImporterReader");
        t.start();
    }

    
    /**
     * Null until readSegment has started a read; the result of validateSegments is not kept here.
     */
    public ImportStatistics getStatistics() {
        return stats;
    }
}
