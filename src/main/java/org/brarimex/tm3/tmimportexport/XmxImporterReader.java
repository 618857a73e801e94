/*
 * Reads an XMX file into XliffSegment objects for import into a TM whose locales are set by
 * prepareReader and used by every locale check. The first readSegment call starts a daemon
 * producer thread that parses the file and passes each translation unit, or an error message for a
 * rejected one, through a shared ReaderResultQueue, while the calling thread consumes the results
 * and tallies them in stats. validateSegments runs the same TUV-count and locale checks
 * synchronously on the caller's thread without building segments and returns statistics of its
 * own. close, or the queue running dry, tells the queue that the consumer has finished.
 */
package org.brarimex.tm3.tmimportexport;

import java.util.HashMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.ITmInvalidSegmentsHandler;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.xmx.common.XmxFileReader;
import org.brarimex.tm3.xmx.common.XmxHeader;
import org.brarimex.tm3.xmx.common.XmxTu;

public class XmxImporterReader extends AbstractTmReader {
    private static final Log logger = LogFactory.getLog(XmxImporterReader.class);

    private String fileName;

    /**
     * Written by both threads: the consumer adds counts and error causes, the producer sets the
     * parse exception; a new instance is made each time a producer starts.
     */
    private ImportStatistics stats;

    /**
     * Null until the first readSegment call starts the producer, and set back to null by close.
     */
    private ReaderResultQueue queue;

    private Locale tmSourceLocale;

    private Locale tmTargetLocale;

    /**
     * TMX-normalized forms of the TM locales, used in every locale comparison; the Locale objects
     * themselves only appear in error messages.
     */
    private String tmSourceLocaleString;

    private String tmTargetLocaleString;

    /**
     * Optional; when it is null, invalid segments reported by the file reader are dropped.
     */
    private ITmInvalidSegmentsHandler _invalidSegmentsHandler;

    public XmxImporterReader(final String fileName) {
        super();
        this.fileName = fileName;
    }

    @Override
    public void close() {
        if (logger.isDebugEnabled()) {
            logger.debug("Closing.");
        }
        // Tells the queue that nothing more will be consumed; because the field is then nulled, a
        // later readSegment would start a new producer reading from the start of the file.
        if (queue != null) {
            queue.consumerDone();
            queue = null;
        }
    }

    public ImportStatistics getStatistics() {
        return stats;
    }

    public void prepareReader(final ServerInfo info) throws TmException {
        tmSourceLocale = info.getSourceLocale();
        tmTargetLocale = info.getTargetLocale();
        tmSourceLocaleString = tmSourceLocale.normalizeTmxLocale();
        tmTargetLocaleString = tmTargetLocale.normalizeTmxLocale();
    }

    /**
     * Blocks on the queue until a valid segment arrives, recording the message of each error
     * result on the way and counting every result, valid or not, in the total; e.g. two rejected
     * TUs followed by a good one give a total of 3, two error causes and the third TU returned.
     * Returns null once get yields null.
     */
    public XliffSegment readSegment() {
        if (queue == null) {
            startReaderThread();
        }
        ReaderResult rr;
        while ((rr = queue.get()) != null) {
            stats.incrementTotalCount();
            if (rr.getStatus() == 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("TU " + ((XliffSegment) rr.getResultObject()).getXml());
                }
                XliffSegment p = (XliffSegment) rr.getResultObject();
                queue.fireResult(rr);
                return p;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error " + rr.getMessage());
                }
                stats.addErrorCause(rr.getMessage());
                queue.fireResult(rr);
            }
        }
        // Reached only when get yields null, so the consumer also marks itself done before
        // returning null.
        queue.consumerDone();
        return null;
    }

    /**
     * Configuration is ignored by this reader.
     */
    @Override
    public void setConfiguration(final Configuration config) {
    }

    public void setInvalidSegmentsHandler(final ITmInvalidSegmentsHandler invalidSegmentsHandler) {
        _invalidSegmentsHandler = invalidSegmentsHandler;
    }

    /**
     * Counts into a fresh ImportStatistics that shadows the field, so validation leaves an
     * import's statistics alone. A TU is importable only with exactly two TUVs, the first accepted
     * for the TM source locale and the second for the target; e.g. if the third TU has one TUV,
     * the cause "TU 3 does not have 2 TUVs." is recorded and only the total grows.
     */
    public ImportStatistics validateSegments(final ProcessStatusListener listener) {
        final ImportStatistics stats = new ImportStatistics();
        final XmxFileReader.XmxReaderCallback callback = new XmxFileReader.XmxReaderCallback() {
            int tuCount = 0;

            @Override
            public void handle(final XmxHeader header) {
                final boolean accept = isLocaleAccept(header.getSourceLang(), tmSourceLocaleString,
                        getSourceLal());

                // A header mismatch throws and so stops the whole file, instead of rejecting TUs
                // one at a time.
                if (!accept) {
                    throw new MismatchingLanguageException(fileName + ": incompatible XMX and TM source locales (" +
                            header.getSourceLang() + " vs " + tmSourceLocale + ")");
                }
            }

            @Override
            public boolean handle(final XmxTu tu) {
                tuCount++;
                stats.incrementTotalCount();

                if (tu.getTuvs().size() != 2) {
                    stats.addErrorCause("TU " + tuCount + " does not have 2 TUVs.");
                    return false;
                }
                if (!isLocaleAccept(tu.getTuvs().get(0).getLanguage(), tmSourceLocaleString,
                        getSourceLal())) {
                    stats.addErrorCause("TU " + tuCount + ": incompatible source locale (" +
                            tu.getTuvs().get(0).getLanguage() + " vs " + tmSourceLocale + "), ignoring");
                    return false;
                }
                if (!isLocaleAccept(tu.getTuvs().get(1).getLanguage(), tmTargetLocaleString,
                        getTargetLal())) {
                    stats.addErrorCause("TU " + tuCount + ": incompatible target locale (" +
                            tu.getTuvs().get(1).getLanguage() + " vs " + tmTargetLocale + "), ignoring");
                    return false;
                }
                stats.incrementItemsToImportCount();
                return true;
            }

            // Invalid segments are ignored here, unlike the import path, which passes them to the
            // handler.
            @Override
            public void invalidSegment(final String segment) {
            }
        };

        try {
            final XmxFileReader reader = new XmxFileReader(callback, listener);
            reader.readFile(fileName);
        } catch (DocumentException ex) {
            // getClass is compared with equals, so only that exact class matches, not a subclass;
            // in that case the parse exception is left null and no parse error is reported.
            if ((ex.getNestedException() != null) && (ex.getNestedException().getClass()
                    .equals(XmxFileReader.XmxImporterReaderListenerException.class))) {
                stats.setParseException(null);
            } else {
                stats.setParseException(ex.getMessage());
            }
        } catch (Throwable e) {
            // Any other throwable stores its message as the parse exception.
            stats.setParseException(e.getMessage());
        }
        return stats;
    }

    /**
     * Adds not null custom attributes
     */
    private void addAttributes(final XliffTmSegment xliffTu, final XmxTu tu) {

        // With no props, none of the setters below run, so the segment keeps whatever attribute
        // map, checksums and workgroup it already had.
        if (tu.getProps().isEmpty()) {
            return;
        }

        String previousMd5Checksum = null;
        String nextMd5Checksum = null;
        String workgroup = null;

        final HashMap<String, String> attributeMap = new HashMap<String, String>();
        for (final Element prop : tu.getProps()) {

            final String name = prop.attributeValue("type");
            final String value = prop.getTextTrim();
            // A prop with an empty type or an empty trimmed text is skipped.
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
                continue;
            }

            // Three reserved types go to their own setters instead of the map; the name is
            // compared before trimming, so a type of " workgroup" ends up in the map under
            // "workgroup". When a type repeats, the last non-empty value wins.
            if ("previousMd5Checksum".equals(name)) {
                previousMd5Checksum = value;
            } else if ("nextMd5Checksum".equals(name)) {
                nextMd5Checksum = value;
            } else if ("workgroup".equals(name)) {
                workgroup = value;
            } else {
                attributeMap.put(name.trim(), value);
            }
        }

        // A reserved value that never appeared is set as null.
        xliffTu.setAttributeMap(attributeMap);
        xliffTu.setPreviousMd5Checksum(previousMd5Checksum);
        xliffTu.setNextMd5Checksum(nextMd5Checksum);
        xliffTu.setWorkgroup(workgroup);
    }

    /**
     * Builds the producer, which applies the same checks as validateSegments but turns every
     * outcome into a ReaderResult on readerQueue; accepted TUs become XliffTmSegment objects
     * carrying creation and change metadata plus the custom props.
     */
    private void startReaderThread() {
        final ReaderResultQueue readerQueue = new ReaderResultQueue(100);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Holds the exception a callback is about to throw, so the catch blocks below
                // decide the outcome from it whatever type the caught throwable has.
                final MutableObject exception = new MutableObject();
                final XmxFileReader.XmxReaderCallback callback = new XmxFileReader.XmxReaderCallback() {
                    int tuCount = 0;

                    @Override
                    public void handle(final XmxHeader header) {
                        final boolean accept = isLocaleAccept(header.getSourceLang(), tmSourceLocaleString,
                                getSourceLal());

                        if (!accept) {
                            exception.setValue(new MismatchingLanguageException(fileName +
                                    ": incompatible XMX and TM source locales (" + header.getSourceLang() +
                                    " vs " + tmSourceLocale + ")"));
                            // The mismatch is recorded before it is thrown, so the catch block can
                            // tell it apart and report its message as the parse exception.
                            throw (RuntimeException) exception.getValue();
                        }
                    }

                    @Override
                    public boolean handle(final XmxTu tu) {
                        tuCount++;
                        final ReaderResult rr;
                        // A rejected TU is queued as an error result rather than a segment, so the
                        // consumer records its message and keeps reading.
                        if (tu.getTuvs().size() != 2) {
                            rr = readerQueue.hireResult();
                            rr.setError("TU " + tuCount + " does not have 2 TUVs, ignoring");
                            // A true result from put is taken to mean the consumer has stopped;
                            // the producer then aborts parsing with UserAbortException instead of
                            // going on to fill the queue.
                            if (readerQueue.put(rr)) {
                                exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            return false;
                        }
                        boolean accept = isLocaleAccept(tu.getTuvs().get(0).getLanguage(),
                                tmSourceLocaleString, getSourceLal());

                        if (!accept) {
                            rr = readerQueue.hireResult();
                            rr.setError("TU " + tuCount + ": incompatible source locale (" +
                                    tu.getTuvs().get(0).getLanguage() + " vs " + tmSourceLocale + "), ignoring");
                            if (readerQueue.put(rr)) {
                                exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            return false;
                        }
                        accept = isLocaleAccept(tu.getTuvs().get(1).getLanguage(), tmTargetLocaleString,
                                getTargetLal());
                        if (!accept) {
                            rr = readerQueue.hireResult();
                            rr.setError("TU " + tuCount + ": incompatible target locale (" +
                                    tu.getTuvs().get(1).getLanguage() + " vs " + tmTargetLocale + "), ignoring");
                            if (readerQueue.put(rr)) {
                                exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            return false;
                        }

                        // Source and target text are the inner XML of the segment elements of the
                        // first and second TUV.
                        final XliffTmSegment xliffTu = new XliffTmSegment(
                                XmlUtils.getInnerXml(tu.getTuvs().get(0).getSegment()),
                                null,
                                XmlUtils.getInnerXml(tu.getTuvs().get(1).getSegment()),
                                null);

                        xliffTu.setCreationUser(tu.getCreationId());
                        xliffTu.setCreationDate(tu.getCreationDateAsDate());
                        xliffTu.setModificationUser(tu.getChangeId());
                        xliffTu.setModificationDate(tu.getChangeDateAsDate());

                        addAttributes(xliffTu, tu);

                        rr = readerQueue.hireResult();
                        rr.setResultObject(xliffTu);
                        if (readerQueue.put(rr)) {
                            exception.setValue(new UserAbortException());
                            throw (RuntimeException) exception.getValue();
                        }
                        return true;
                    }

                    @Override
                    public void invalidSegment(final String segment) {
                        // Without a handler, invalid segments are dropped silently.
                        if (_invalidSegmentsHandler != null) {
                            _invalidSegmentsHandler.handleInvalidSegment(segment, null);
                        }
                    }
                };

                try {
                    final XmxFileReader reader = new XmxFileReader(callback);
                    reader.readFile(fileName);
                } catch (UserAbortException ex) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Consumer died.");
                    }
                    return;
                } catch (Throwable ex) {
                    // A recorded language mismatch stores its message and a recorded abort stores
                    // nothing; any other recorded exception stores its own message, and a
                    // throwable with nothing recorded is logged and treated as a parse failure.
                    final Throwable myException = (Throwable) exception.getValue();
                    if (myException != null) {
                        if (myException instanceof MismatchingLanguageException) {
                            stats.setParseException(myException.getMessage());
                            return;
                        } else if (myException instanceof UserAbortException) {
                            return;
                        } else {
                            stats.setParseException(myException.getMessage());
                            if (logger.isDebugEnabled()) {
                                logger.debug("Logic Exception: ", ex);
                            }
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Parse Exception: ", ex);
                        }
                        stats.setParseException(ex.getMessage());
                    }
                } finally {
                    // Runs on every exit path, including the early returns above, so the queue
                    // always learns that the producer has finished.
                    readerQueue.producerDone();
                }
            }
        };
        // Both must be assigned before start, because readSegment reads the queue field and run
        // reads the stats field.
        stats = new ImportStatistics();
        queue = readerQueue;

        final Thread t = new Thread(runnable);
        // As a daemon, the thread does not keep the JVM alive if the consumer neither drains nor
        // closes the queue.
        t.setDaemon(true);
        t.setName("XmxImporterReader");
        t.start();
    }
}
