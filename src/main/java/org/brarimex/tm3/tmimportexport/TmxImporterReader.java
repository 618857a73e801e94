/*
 * Reads a TMX file and turns each usable translation unit into an XliffTmSegment for the TM
 * importer. prepareReader must run first, because both reading paths compare TUV languages against
 * the locale strings it stores. readSegment starts a daemon producer thread on its first call.
 * That thread parses the file and puts segments and error results into a bounded
 * ReaderResultQueue, while the caller takes them one at a time and counts them in the shared stats
 * object. validateSegments instead runs a separate, synchronous parse with its own statistics and
 * builds no segments.
 */
package org.brarimex.tm3.tmimportexport;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ObjectUtils;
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
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.commonlayer.util.LocaleAcceptanceHelper;
import org.brarimex.tm3.tmx.common.TmxFileReader;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.tmx.importexport.util.ReaderResult;
import org.brarimex.tm3.tmx.importexport.util.ReaderResultQueue;
import org.brarimex.tm3.xliff.utils.TmxTuToXliffTu;

/**
 * The TMX Importer reader class. This class reads from TMX files (using TmxFileReader) and sends the XLIFF
 * TUs to TM importer's import method. This reader runs in a separate thread.
 */

@Deprecated
public class TmxImporterReader extends AbstractTmReader
{
    /** The logger. */
    private static final Log logger = LogFactory.getLog(TmxImporterReader.class);

    /** The global statistics of a nonsecure import. */
    private ImportStatistics stats;

    /** The read result queue. */
    private ReaderResultQueue queue;

    /** The input file name. */
    private String fileName;

    /** Target TM source locale. */
    private Locale tmSourceLocale;

    /** Target TM target locale. */
    private Locale tmTargetLocale;

    /** Stringified locale of the TM source locale */
    private String tmSourceLocaleString;

    /** Stringified locale of the TM target locale */
    private String tmTargetLocaleString;

    /**
     * Creates a TMX reader.
     * @param fileName the file name
     */
    public TmxImporterReader(String fileName)
    {
        // Only stores the path. The file is opened later, once per validateSegments call and once
        // by each reader thread that readSegment starts.
        this.fileName = fileName;
    }

    /**
     * Empty. We do all the preparation at prepareReader() time.
     * @param config configuration
     */
    @Override
    public void setConfiguration(org.apache.commons.configuration.Configuration config)
    {
    }

    /**
     * Returns the global statistics of this TMX nonsecure reading
     * process.
     * @return item statistics
     */
    public ImportStatistics getStatistics()
    {
        // Null until the first readSegment call, which creates a fresh object in
        // startReaderThread. Both the caller's readSegment and the reader thread's parse-error
        // handling write to it. It is not the object that validateSegments returns.
        return stats;
    }

    /**
     * Cleans up after the reader.
     */
    @Override
    public void close()
    {
        // Calling close before any readSegment does nothing, because no queue exists yet.
        if (logger.isDebugEnabled()) {
            logger.debug("Closing.");
        }

        // wake up a producer who might be stuck putting something
        // into the queue
        if (queue != null) {
            // Clearing the field means a later readSegment call starts a new thread, which reads
            // the file again from the start.
            queue.consumerDone();
            queue = null;
        }
    }

    /**
     * Prepares the reader for reading the input file given the TM connection info.
     * @throws TmException on errors
     */
    public void prepareReader(ServerInfo info) throws TmException
    {
        // Throws NullPointerException if info or either locale is null. The normalized strings are
        // what the callbacks compare against TMX language codes.
        tmSourceLocale = info.getSourceLocale();
        tmTargetLocale = info.getTargetLocale();
        tmSourceLocaleString = tmSourceLocale.normalizeTmxLocale();
        tmTargetLocaleString = tmTargetLocale.normalizeTmxLocale();
    }

    /**
     * Returns the next XLIFF TU produced by the reader thread,
     * or null when there are no more TUs. Error results are
     * recorded in the statistics and skipped.
     */
    public XliffSegment readSegment()
    {
        // The thread starts lazily on the first call, so prepareReader and
        // setInvalidSegmentsHandler must be called before then.
        if (queue == null) {
            // Create the reader thread and start it
            startReaderThread();
        }

        // Read the result and return it to the caller
        ReaderResult rr;
        // Every result taken from the queue adds one to the total count, whether it holds a
        // segment or an error. For example, the results error, error, segment add 3 to the total
        // and 2 error causes, and then the segment is returned.
        while ((rr = queue.get()) != null) {
            stats.incrementTotalCount();
            if (rr.getStatus() == 0) {
                if (logger.isDebugEnabled()) logger.debug("TU " + ((XliffSegment) rr.getResultObject()).getXml());
                XliffSegment xliffTu = (XliffSegment) rr.getResultObject();
                // The segment is taken out of the result before fireResult hands the result back
                // for reuse through hireResult.
                queue.fireResult(rr); // return the ReaderResult to the queue
                return xliffTu;
            } else {
                if (logger.isDebugEnabled()) logger.debug("Error " + rr.getMessage());
                stats.addErrorCause(rr.getMessage());
                // skip XML errors
                queue.fireResult(rr);
            }

        }

        // there is no more
        queue.consumerDone();
        // Reached only when get returns null. The queue field stays set here, so a later call does
        // not start a new thread.
        return null;
    }

    /**
     * Receives raw invalid segments that the TMX parser reports to the reader thread's callback.
     * If null, those segments are dropped.
     */
    private ITmInvalidSegmentsHandler _invalidSegmentsHandler;

    /**
     * Only a reader thread started after this call uses the new handler, because the callback
     * reads the field when invalidTu fires.
     */
    public void setInvalidSegmentsHandler(ITmInvalidSegmentsHandler invalidSegmentsHandler)
    {
        _invalidSegmentsHandler = invalidSegmentsHandler;
    }

    /**
     * Validate TUs from the TMX file without importing them.
     * @param listener status speaker
     * @return item statistics
     */
    public ImportStatistics validateSegments(ProcessStatusListener listener)
    {
        // This local shadows the stats field, so validation results never show up in
        // getStatistics.
        ImportStatistics stats = new ImportStatistics();
        TmxFileReader.TmxReaderCallback callback = new TmxFileReader.TmxReaderCallback() {

            // Each validateSegments call gets its own converter and its own TU counter, starting
            // at zero.
            TmxTuToXliffTu converter = new TmxTuToXliffTu();

            int tuCount = 0;

            @Override
            public void handle(TmxHeader header)
            {
                // check consistency between TMX and TM languages
                boolean accept = isLocaleAccept(header.getSourceLang(), tmSourceLocaleString, getSourceLal());
                // Throwing here aborts the parse. The catch blocks below then set the parse
                // exception from the caught exception's message.
                if (!accept) {
                    throw new MismatchingLanguageException("Incompatible TMX and TM source locales (" + header.getSourceLang() + " vs " + tmSourceLocale + ")");
                }
            }

            @Override
            public boolean handle(Tu tu)
            {
                // Becomes true when the second TUV matches the TM source locale and the first does
                // not. The two roles are then swapped.
                boolean isTuvFlipped = false;
                // extract 1 or more XLIFF TU from the TMX TU
                tuCount++;
                // Counted before any check, so rejected TUs are still included in the total.
                stats.incrementTotalCount();

                // we only accept TUs with exactly 2 TUVs
                if (tu.getTuvs().size() != 2) {
                    // The error text numbers the TU counting from 1, in file order.
                    stats.addErrorCause("TU " + tuCount + " does not have 2 TUVs.");
                    return false;
                }

                org.brarimex.tm3.tmx.common.Tuv sourceTuv = tu.getTuvs().get(0);
                org.brarimex.tm3.tmx.common.Tuv targetTuv = tu.getTuvs().get(1);

                // A blank source text rejects the TU without recording an error cause, even though
                // it was already counted in the total.
                if ((StringUtils.isBlank(sourceTuv.getText()))) {
                    return false;
                }

                // Example of the flip: with a TM of en-US to de-DE, a TU whose TUVs are [de-DE,
                // en-US] fails this check. The second TUV then passes, the TU is marked flipped,
                // and TUV 0 (de-DE) is checked against the target locale.
                boolean accept = isLocaleAccept(sourceTuv.getLanguage(), tmSourceLocaleString, getSourceLal());

                if (!accept) {
                    // allow the tuv flip, by checking the language of the other tuv
                    sourceTuv = tu.getTuvs().get(1);
                    // Unlike the other checks, the flip test calls LocaleAcceptanceHelper
                    // directly, using locales built from the TUV language and the TM source
                    // string.
                    accept = LocaleAcceptanceHelper.check(Locale.makeLocale(sourceTuv.getLanguage()),
                                                Locale.makeLocale(tmSourceLocaleString), getSourceLal());

                    if (!accept) {
                        stats.addErrorCause("TU " + tuCount + ": incompatible source locale (" + sourceTuv.getLanguage() + " vs " + tmSourceLocale + "), ignoring");
                        return false;
                    }
                    isTuvFlipped = true;
                }

                if (isTuvFlipped) {
                    targetTuv = tu.getTuvs().get(0);
                }

                // When the TU is flipped, this checks TUV 0. Otherwise it checks TUV 1.
                accept = isLocaleAccept(targetTuv.getLanguage(), tmTargetLocaleString, getTargetLal());
                if (!accept) {
                    stats.addErrorCause("TU " + tuCount + ": incompatible target locale (" + targetTuv.getLanguage() + " vs " + tmTargetLocale + "), ignoring");
                    return false;
                }

                String creationId = tu.getCreationId();
                // Only validation applies this length limit. The reader thread does not check the
                // creation id.
                if (StringUtils.isNotBlank(creationId) && creationId.length() > 255) {
                    stats.addErrorCause("TU " + tuCount + ": creation user too long (> 255), ignoring");
                    return false;
                }

                // remove hi tags so they are not counted as subs
                converter.removeHiElements(tu);

                // sub elements become separate TUs
                List<Tu> subs = converter.extractSubs(tu);

                // Each sub element becomes an extra importable item, on top of the TU itself. For
                // example, a TU with two sub elements adds 3.
                stats.incrementItemsToImportCount(subs.size());
                stats.incrementItemsToImportCount();

                return true;
            }

            // Validation ignores invalid segments that the parser reports, so they reach neither
            // the statistics nor the handler.
            @Override
            public void invalidTu(String segment)
            {

            }
        };
        // This reader gets the status listener, so progress can be reported during validation.
        try {
            TmxFileReader reader = new TmxFileReader(callback, listener);
            reader.readFile(fileName);
        } catch (DocumentException ex) {
            // A DocumentException that wraps the parser's listener exception clears the parse
            // exception. Any other DocumentException or Throwable stores its message. The
            // statistics are returned in every case.
            if (ex.getNestedException() != null &&
                    ex.getNestedException().getClass().equals(TmxFileReader.TmxImporterReaderListenerException.class)) {
                stats.setParseException(null);
            } else {
                stats.setParseException(ex.getMessage());
            }
        } catch (Throwable e) {
            stats.setParseException(e.getMessage());
        }
        return stats;
    }

    /**
     * Creates the TMX reader thread, the expandable queue and the
     * statistics data.
     */
    private void startReaderThread()
    {
        // the queue holds at most 100 results
        final ReaderResultQueue queue = new ReaderResultQueue(100);

        // define a thread that reads TMX and writes XLIFF TUVs to the queue
        Runnable runnable = new Runnable() {
            // Runs on the reader thread. It is the only producer for the queue, and it calls
            // producerDone whenever it finishes.
            @Override
            public void run()
            {
                // Keeps the exception the callback threw, so the outer catch can tell its own
                // aborts and locale mismatches apart from parser failures, even if the parser
                // wraps them.
                final MutableObject exception = new MutableObject();
                TmxFileReader.TmxReaderCallback callback = new TmxFileReader.TmxReaderCallback() {

                    TmxTuToXliffTu converter = new TmxTuToXliffTu();

                    int tuCount = 0;

                    @Override
                    public void handle(TmxHeader header)
                    {
                        // A header mismatch stops the whole file, and no TU results are queued.
                        boolean accept = isLocaleAccept(header.getSourceLang(), tmSourceLocaleString, getSourceLal());
                        if (!accept) {
                            // Unlike validation, the exception is stored first so that the catch
                            // below can recognize it.
                            exception.setValue(new MismatchingLanguageException("Incompatible TMX and TM source locales (" + header.getSourceLang() + " vs " + tmSourceLocale + ")"));
                            throw (RuntimeException) exception.getValue();
                        }
                    }

                    @Override
                    public boolean handle(Tu tu)
                    {
                        // extract 1 or more XLIFF TU from the TMX TU
                        tuCount++;
                        // we only accept TUs with exactly 2 TUVs
                        if (tu.getTuvs().size() != 2) {
                            // Rejected TUs become error results, which readSegment records as
                            // error causes.
                            ReaderResult rr = queue.hireResult();
                            rr.setError("TU " + tuCount + " does not have 2 TUVs, ignoring");
                            // A true return from put is treated as the consumer having gone away.
                            // The UserAbortException stops the parse.
                            if (queue.put(rr)) {
                                exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            return false;
                        }

                        org.brarimex.tm3.tmx.common.Tuv sourceTuv = tu.getTuvs().get(0);
                        org.brarimex.tm3.tmx.common.Tuv targetTuv = tu.getTuvs().get(1);
                        boolean isTuvFlipped = false;

                        // Here a blank source is reported as an error, unlike in validation.
                        if ((StringUtils.isBlank(sourceTuv.getText()))) {
                            ReaderResult rr = queue.hireResult();
                            rr.setError("TU has empty source TUV, ignoring.");
                            if (queue.put(rr)) {
                                exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            return false;
                        }

                        boolean accept = isLocaleAccept(sourceTuv.getLanguage(), tmSourceLocaleString, getSourceLal());

                        if (!accept) {
                            // allow the tuv flip, by checking the language of the other tuv
                            sourceTuv = tu.getTuvs().get(1);
                            accept = LocaleAcceptanceHelper.check(Locale.makeLocale(sourceTuv.getLanguage()),
                                    Locale.makeLocale(tmSourceLocaleString), getSourceLal());

                            if (!accept) {
                                ReaderResult rr = queue.hireResult();
                                rr.setError("TU " + tuCount + ": incompatible source locale (" + sourceTuv.getLanguage() + " vs " + tmSourceLocale + "), ignoring");
                                if (queue.put(rr)) {
                                    exception.setValue(new UserAbortException());
                                    throw (RuntimeException) exception.getValue();
                                }

                                return false;
                            }
                            isTuvFlipped = true;
                        }

                        if (isTuvFlipped) {
                            targetTuv = tu.getTuvs().get(0);
                        }
                        accept = isLocaleAccept(targetTuv.getLanguage(), tmTargetLocaleString, getTargetLal());

                        if (!accept) {
                            ReaderResult rr = queue.hireResult();
                            rr.setError("TU " + tuCount + ": incompatible target locale (" + targetTuv.getLanguage() + " vs " + tmTargetLocale + "), ignoring");
                            if (queue.put(rr)) {
                                exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            return false;
                        }
                        // remove hi tags so they are not counted as subs
                        converter.removeHiElements(tu);

                        // sub elements become separate TUs
                        List<Tu> subs = converter.extractSubs(tu);
                        // Sub elements are queued as their own segments before the parent TU. They
                        // get creation and modification data from the parent TU and the sub's
                        // target-side TUV, but no attributes or usage count.
                        for (Tu sub : subs) {
                            converter.tmxToXliff(sub);
                            XliffTmSegment xliffTu;
                            // The flip picks which sub TUV supplies the source text and which
                            // supplies the target, the same way it does for the parent TUV pair.
                            if (isTuvFlipped) {
                                xliffTu = new XliffTmSegment(XmlUtils.getInnerXml(sub.getTuvs().get(1).getSegment()),
                                                               null,
                                                               XmlUtils.getInnerXml(sub.getTuvs().get(0).getSegment()),
                                                               null);
                            } else {
                                xliffTu = new XliffTmSegment(XmlUtils.getInnerXml(sub.getTuvs().get(0).getSegment()),
                                                               null,
                                                               XmlUtils.getInnerXml(sub.getTuvs().get(1).getSegment()),
                                                               null);
                            }
                            // Index 0 is the target side when flipped, and index 1 when not.
                            setCreationUsers(xliffTu, tu, sub.getTuvs().get(isTuvFlipped ? 0 : 1));

                            ReaderResult rr = queue.hireResult();
                            rr.setResultObject(xliffTu);

                            if (queue.put(rr)) {
                                exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                        }

                        // from here on be careful with exceptions, if any of the
                        // following entries steps into exception all remaining entries
                        // of this tu are lost (worst case all tu's of the file)
                        try {
                            // If conversion of the parent fails, only the parent is dropped. Sub
                            // segments already queued stay in the queue.
                            converter.tmxToXliff(tu);
                        } catch (Throwable e) {
                            ReaderResult rr = queue.hireResult();
                            rr.setError("TU " + tuCount + ": TMX TU cannot be converted into XLIFF format.");
                            if (queue.put(rr)) {
                                exception.setValue(new UserAbortException());
                                throw (RuntimeException) exception.getValue();
                            }
                            System.out.println("exception in tmxToXliff " + e.getMessage());
                            return false;
                        }

                        // sourceTuv and targetTuv already reflect any flip. The factory method
                        // lets subclasses build a different segment for the parent TU.
                        XliffTmSegment xliffTu = createXliffTMSegment(XmlUtils.getInnerXml(sourceTuv.getSegment()),
                                                                              XmlUtils.getInnerXml(targetTuv.getSegment()));
                        setCreationUsers(xliffTu, tu, targetTuv);
                        // Attributes are set only on the parent segment. The last-usage and
                        // usage-count hooks run after creation data has been set.
                        addAttributes(xliffTu, tu);
                        setLastUsageDate(xliffTu, tu, targetTuv);
                        setUsageCount(xliffTu, tu, targetTuv);

                        ReaderResult rr = queue.hireResult();
                        rr.setResultObject(xliffTu);

                        if (queue.put(rr)) {
                            exception.setValue(new UserAbortException());
                            throw (RuntimeException) exception.getValue();
                        }

                        return true;
                    }

                    @Override
                    public void invalidTu(String segment)
                    {
                        // Passes the raw segment text with a null second argument.
                        if (_invalidSegmentsHandler != null) {
                            _invalidSegmentsHandler.handleInvalidSegment(segment, null);
                        }
                    }
                };


                try {
                    // Unlike validation, this reader gets no status listener.
                    TmxFileReader reader = new TmxFileReader(callback);
                    reader.readFile(fileName);
                } catch (UserAbortException ex) {
                    // the consumer is gone, stop reading
                    if (logger.isDebugEnabled()) {
                        logger.debug("Consumer died.");
                    }
                    return;
                } catch (Throwable ex) {
                    // A non-null value means the callback threw this exception, even if it arrives
                    // wrapped in something else.
                    Throwable myException = (Throwable) exception.getValue();
                    if (myException != null) {
                        if (myException instanceof MismatchingLanguageException) {
                            stats.setParseException(myException.getMessage());
                        } else if (myException instanceof UserAbortException) {
                            // A wrapped consumer abort ends the run without recording a parse
                            // error.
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
                        // No stored exception means the parser itself failed, so its message
                        // becomes the parse exception.
                        stats.setParseException(ex.getMessage());
                    }
                } finally {
                    // let the consumer know we're done parsing
                    queue.producerDone();
                }
            }
        };

        // Created before the thread starts, so the thread and readSegment share the same object.
        stats = new ImportStatistics();

        // the reader thread keeps its own reference to the queue
        this.queue = queue;

        Thread t = new Thread(runnable);
        // As a daemon, a thread still blocked on a full queue does not keep the JVM alive.
        t.setDaemon(true);
        t.setName(TmxImporterReader.class.getSimpleName());
        t.start();
    }

    /**
     * Copies TU-level properties into the segment. Three property types go to dedicated fields and
     * every other type goes into the attribute map. The only TUV-level properties used are context
     * and source file.
     */
    protected void addAttributes(XliffTmSegment xliffTu, Tu tu)
    {
        String previousMd5Checksum = null;
        String nextMd5Checksum = null;
        String workgroup = null;
        HashMap<String, String> attributeMap = new HashMap<String, String>();

        for (Element prop : tu.getProps()) {
            String name = prop.attributeValue("type");
            // getTextTrim makes a whitespace-only value empty, so such properties are skipped.
            String value = prop.getTextTrim();
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
                continue;
            }

            if ("previousMd5Checksum".equals(name)) {
                previousMd5Checksum = value;
            } else if ("nextMd5Checksum".equals(name)) {
                nextMd5Checksum = value;
            } else if ("workgroup".equals(name)) {
                workgroup = value;
            } else {
                // Keys are trimmed types. When the same type appears twice, the later property
                // wins.
                attributeMap.put(name.trim(), value);
            }
        }

        List<Tuv> tuvs = tu.getTuvs();
        // Both TUVs are scanned in list order, so a context or file name on the later TUV
        // overwrites one on the earlier TUV.
        for (Tuv tuv : tuvs) {
            for (Element prop : tuv.getProps()) {
                String name = prop.attributeValue("type");
                String value = prop.getTextTrim();
                if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
                    continue;
                }

                if ("x-ALS:Context".equals(name)) {
                    attributeMap.put("Context", value);
                } else if ("x-ALS:Source File".equals(name)) {
                    attributeMap.put(SystemAttributeEnum.FILENAME.attribute(), value);
                }
            }
        }

        // The map is always set, and is empty when no properties qualify. Fields with no matching
        // property are set to null.
        xliffTu.setAttributeMap(attributeMap);
        xliffTu.setPreviousMd5Checksum(previousMd5Checksum);
        xliffTu.setNextMd5Checksum(nextMd5Checksum);
        xliffTu.setWorkgroup(workgroup);
    }

    /**
     * The reader thread builds only parent segments here. Sub segments are constructed directly.
     */
    protected XliffTmSegment createXliffTMSegment(String source, String target)
    {
        return new XliffTmSegment(source, null, target, null);
    }

    /**
     * Each value prefers the given TUV and falls back to the TU. A blank TUV creation id, for
     * example, uses the TU's creation id.
     */
    protected void setCreationUsers(XliffTmSegment xliffTu, Tu tu, Tuv targetTuv)
    {
        xliffTu.setCreationUser(StringUtils.defaultIfBlank(targetTuv.getCreationId(), tu.getCreationId()));
        xliffTu.setCreationDate((Date) ObjectUtils.defaultIfNull(targetTuv.getCreationDateAsDate(), tu.getCreationDateAsDate()));

        xliffTu.setModificationUser(StringUtils.defaultIfBlank(targetTuv.getChangeId(), tu.getChangeId()));
        // With the modificationAsCreation option on, a missing change id takes the creation user.
        // For example, a blank TUV change id and a null TU change id give the creation user.
        if (xliffTu.getModificationUser() == null && isModificationAsCreation()) {
            xliffTu.setModificationUser(xliffTu.getCreationUser());
        }
        xliffTu.setModificationDate((Date) ObjectUtils.defaultIfNull(targetTuv.getChangeDateAsDate(), tu.getChangeDateAsDate()));
        // A missing change date likewise takes the creation date when that option is on.
        if (xliffTu.getModificationDate() == null && isModificationAsCreation()) {
            xliffTu.setModificationDate(xliffTu.getCreationDate());
        }
    }

    /**
     * Does nothing in this class. It is a protected hook called for each parent segment.
     */
    protected void setLastUsageDate(XliffTmSegment xliffTu, Tu tu, Tuv targetTuv)
    {
    }

    protected void setUsageCount(XliffTmSegment xliffTu, Tu tu, Tuv targetTuv)
    {
        // The TUV count takes priority over the TU count. A value that is not an integer leaves
        // the counter unset.
        String cleanupCounter = StringUtils.defaultIfBlank(targetTuv.getUsageCount(), tu.getUsageCount());
        // Integer.valueOf does not trim its input. For example, "12" sets 12, but " 12" and "12x"
        // throw, and both are only logged.
        if (cleanupCounter != null) {
            try {
                xliffTu.setCleanupCounter(Integer.valueOf(cleanupCounter));
            } catch (NumberFormatException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Usage count is not an integer: " + cleanupCounter);
                }
            }
        }
    }

}
