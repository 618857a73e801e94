/*
 * Imports a TMX file as translation-memory segments and feeds them to a shared queue.
 * prepareReader must run before startReading, because it sets the server info, source locale and
 * statistics that the callback reads. startReading runs TmxFileReader on a new thread and passes
 * it the callback, which receives the header and the translation units. Each unit becomes one or
 * more queued ItemHolders, each carrying either an XliffTmSegment or an error message. When the
 * file ends or the read fails, the thread queues a final holder whose status is FINISH or FAIL.
 */
package org.brarimex.tm3.solr.importer.reader.tm;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.AbstractImportReader;
import org.brarimex.tm3.solr.importer.reader.tm.errorhandler.ReaderErrorHandler;
import org.brarimex.tm3.solr.importer.reader.tm.exception.InvalidTuException;
import org.brarimex.tm3.solr.importer.reader.tm.util.TmxTuChecker;
import org.brarimex.tm3.solr.importer.reader.tm.util.XliffSegmentValidation;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;
import org.brarimex.tm3.tmx.common.TmxFileReader;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;
import org.brarimex.tm3.xliff.utils.TmxTuToXliffTu;

public class TmxReader extends AbstractImportReader<XliffSegment> {

    /**
     * Prop type names that addAttributes routes to dedicated segment fields, or, for the x-ALS
     * names found on tuvs, renames into attribute keys.
     */
    private static final String PREVIOUS     = "previousMd5Checksum"; //$NON-NLS-1$
    private static final String NEXT         = "nextMd5Checksum"; //$NON-NLS-1$
    private static final String WORKGROUP    = "workgroup"; //$NON-NLS-1$
    private static final String ALS_CONTEXT  = "x-ALS:Context";     //$NON-NLS-1$
    private static final String CONTEXT      = "Context";           //$NON-NLS-1$
    private static final String ALS_SOURCE_FILE = "x-ALS:Source File"; //$NON-NLS-1$

    private String _fileName;

    /**
     * Cached from getQueue in the constructor; the reading thread posts its end-of-file status
     * holder to this reference.
     */
    private ArrayBlockingQueue<ItemHolder<XliffSegment>> queue;

    private ImportStatistics stats;

    private Locale tmSourceLocale;

    private String tmSourceLocaleString;

    private ServerInfo info;

    @Override
    public ImportStatistics getStats() {
	return stats;
    }

    @Override
    public void prepareReader(ServerInfo serverInfo) {
	tmSourceLocale = serverInfo.getSourceLocale();
	// Normalized form that the callback compares with the TMX header's source language.
	tmSourceLocaleString = tmSourceLocale.normalizeTmxLocale();
	info = serverInfo;
	stats = new ImportStatistics();
    }

    /**
     * Returns null; this reader hands out segments as ItemHolders through put instead.
     */
    public XliffSegment readItem() {
	return null;
    }

    public TmxReader(String fileName) {
	_fileName = fileName;
	queue = getQueue();
    }

    /**
     * Shared by every unit of the file: the converter is reused, and count is the 1-based position
     * of the unit, which the error format strings receive.
     */
    TmxFileReader.TmxReaderCallback callback = new TmxFileReader.TmxReaderCallback() {

	TmxTuToXliffTu converter = new TmxTuToXliffTu();

	int count = 0;

	@Override
	public void handle(TmxHeader header) {
	    // An empty or missing source language throws MismatchingLanguageException; so does a
	    // language that isLocaleAccept rejects, with both locale codes in the message.
	    if (StringUtils.isEmpty(header.getSourceLang())) {
		throw new MismatchingLanguageException(Messages.getString("TmxReader.2")); //$NON-NLS-1$
	    }
	    if (!isLocaleAccept(header.getSourceLang(), tmSourceLocaleString, getSourceLal())) {
		throw new MismatchingLanguageException(String.format(Messages.getString("TmxReader.3"), header.getSourceLang(), tmSourceLocaleString)); //$NON-NLS-1$
	    }
	}

	@Override
	public boolean handle(Tu tu) {
	    stats.incrementTotalCount();
	    count++;
	    XliffTmSegment xliffTu;

	    // checkTu returns a format string for the unit number when the unit fails. The unit's raw
	    // XML is appended to the message, so unit 7 gives the formatted text followed by its tu
	    // markup, and false is returned without queueing a segment.
	    String error = TmxTuChecker.checkTu(tu, info.getSourceLocale(), info.getTargetLocale(), getSourceLal(),
		    getTargetLal());

	    if (StringUtils.isNotEmpty(error)) {
		ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
		holder.setErrorMessage(String.format(error, count).concat(tu.getXml()));
		put(holder);
		return false;
	    }

	    // a flipped tu carries the target language in its first tuv
	    boolean flip = TmxTuChecker.isTuvFlipped(tu, info.getSourceLocale(), info.getTargetLocale(),
		    getSourceLal());
	    // Index 0 or 1 is chosen by flip; both references are read again after tmxToXliff has run
	    // on the unit.
	    Tuv sourceTuv = tu.getTuvs().get(flip ? 1 : 0);
	    Tuv targetTuv = tu.getTuvs().get(flip ? 0 : 1);

	    {
		// Nested units are split out after hi elements are removed. Each becomes its own queued
		// segment, with users and dates taken from the sub's target tuv and falling back to the
		// parent unit. It gets no attributes or usage count and does not raise the items-to-import
		// count.
		converter.removeHiElements(tu);
		List<Tu> subs = converter.extractSubs(tu);
		for (Tu sub : subs) {
		    converter.tmxToXliff(sub);
		    xliffTu = new XliffTmSegment(
			    XmlUtils.getInnerXml(sub.getTuvs().get(flip ? 1 : 0).getSegment()), null,
			    XmlUtils.getInnerXml(sub.getTuvs().get(flip ? 0 : 1).getSegment()), null);
		    setCreationUsers(xliffTu, tu, sub.getTuvs().get(flip ? 0 : 1));
		    ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
		    holder.setItem(xliffTu);
		    put(holder);
		}
	    }

	    {
		// Any Throwable during conversion yields an error holder and returns false; subs already
		// queued above stay queued.
		try {
		    converter.tmxToXliff(tu);
		} catch (Throwable e) {
		    ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
		    holder.setErrorMessage(String.format(Messages.getString("TmxReader.4"), count)); //$NON-NLS-1$
		    put(holder);
		    return false;
		}
		try {
		    // validateTmx returns the text stored in the segment or throws InvalidTuException.
		    // That case queues the exception message and returns true, unlike the earlier
		    // failures, which return false.
		    String validateSource = XliffSegmentValidation.validateTmx(XmlUtils.getInnerXml(sourceTuv.getSegment()));
		    String validateTarget = XliffSegmentValidation.validateTmx(XmlUtils.getInnerXml(targetTuv.getSegment()));

		    xliffTu = new XliffTmSegment(validateSource, null, validateTarget, null);
		} catch (InvalidTuException exception) {
		    ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
		    holder.setErrorMessage(exception.getMessage());
		    put(holder);
		    return true;
		}
	    }

	    // The parent's target tuv supplies users and dates; props from the unit and from all its
	    // tuvs become attributes.
	    setCreationUsers(xliffTu, tu, targetTuv);
	    addAttributes(xliffTu, tu);
	    // A usage count that is not an integer queues an error and drops the segment, still
	    // returning true.
	    try {
		setUsageCount(xliffTu, tu, targetTuv);
	    } catch (NumberFormatException e) {
		ItemHolder<XliffSegment> errorHolder = new ItemHolder<XliffSegment>();
		errorHolder.setErrorMessage(e.getMessage());
		put(errorHolder);
		return true;
	    }
	    ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
	    holder.setItem(xliffTu);
	    put(holder);
	    // Counted only once a full segment is queued; error holders and subs do not increment it.
	    stats.incrementItemsToImportCount();
	    return true;
	}

	@Override
	public void invalidTu(String segment) {
	}

    };

    @SuppressWarnings("rawtypes")
    @Override
    public void startReading() {
	TmxFileReader reader = new TmxFileReader(callback);

	// Reading runs off the caller's thread. Consumers see the end through a holder with no item
	// and status FINISH, or FAIL after ReaderErrorHandler has recorded the cause in the
	// statistics.
	Thread readThread = new Thread(new Runnable() {
	    @Override
	    public void run() {
		ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
		try {
		    reader.readFile(_fileName);
		    holder.setStatus(ItemStatus.FINISH);
		    queue.put(holder);
		} catch (Throwable e) {
		    ReaderErrorHandler.handle(e, getStats());
		    holder.setStatus(ItemStatus.FAIL);
		    // If the wait for queue space is interrupted, the holder is marked INTERRUPT and
		    // offered; offer does not block and leaves it out when the queue is full.
		    try {
			queue.put(holder);
		    } catch (InterruptedException e1) {
			holder.setStatus(ItemStatus.INTERRUPT);
			queue.offer(holder);
		    }
		}

	    }
	}, Messages.getString("TmxReader.5")); //$NON-NLS-1$
	readThread.start();
    }

    /**
     * Copies the 'tu' and 'tuv' properties into the segment's attributes,
     * checksums and workgroup.
     * 
     * @param xliffTu
     *            segment that receives the values
     * @param tu
     *            'tu' tag, that is parsed
     */
    @SuppressWarnings("rawtypes")
    private void addAttributes(XliffTmSegment xliffTu, Tu tu) {
	String previousMd5Checksum = null;
	String nextMd5Checksum = null;
	String workgroup = null;

	HashMap<String, String> attributeMap = new HashMap<String, String>();

	List props = tu.getProps();
	// Both the name and the trimmed text must be non-empty. A later prop with the same trimmed
	// name replaces an earlier one, and the checksum and workgroup names never enter the map.
	for (Object prop : props) {
	    String name = ((Element) prop).attributeValue("type"); //$NON-NLS-1$
	    String value = ((Element) prop).getTextTrim();

	    if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(value)) {
		if (PREVIOUS.equals(name)) {
		    previousMd5Checksum = value;
		} else if (NEXT.equals(name)) {
		    nextMd5Checksum = value;
		} else if (WORKGROUP.equals(name)) {
		    workgroup = value;
		} else {
		    attributeMap.put(name.trim(), value);
		}
	    }
	}

	// Only context and source-file props of tuvs are used, and they are written after the unit
	// props. So a tuv x-ALS:Context value B overrides a unit prop Context=A, and with several tuvs
	// the last one wins.
	for (Object tuv : tu.getTuvs()) {
	    List tuvProps = ((Tuv) tuv).getProps();
	    for (Object prop : tuvProps) {
		String name = ((Element) prop).attributeValue("type"); //$NON-NLS-1$
		String value = ((Element) prop).getTextTrim();

		if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(value)) {
		    if (ALS_CONTEXT.equals(name)) {
			attributeMap.put(CONTEXT, value);
		    } else if (ALS_SOURCE_FILE.equals(name)) {
			attributeMap.put(SystemAttributeEnum.FILENAME.attribute(), value);
		    }
		}
	    }
	}

	// The map is set even when empty, and absent checksums or workgroup are set to null.
	xliffTu.setAttributeMap(attributeMap);
	xliffTu.setPreviousMd5Checksum(previousMd5Checksum);
	xliffTu.setNextMd5Checksum(nextMd5Checksum);
	xliffTu.setWorkgroup(workgroup);
    }

    /**
     * Each value prefers the target tuv and falls back to the unit. defaultIfBlank takes the
     * unit's id when the tuv's id is null, empty or whitespace, while dates fall back only on
     * null.
     */
    private void setCreationUsers(XliffTmSegment xliffTu, Tu tu, Tuv targetTuv) {
	xliffTu.setCreationUser(StringUtils.defaultIfBlank(targetTuv.getCreationId(), tu.getCreationId()));
	xliffTu.setCreationDate(
		(Date) ObjectUtils.defaultIfNull(targetTuv.getCreationDateAsDate(), tu.getCreationDateAsDate()));

	xliffTu.setModificationUser(StringUtils.defaultIfBlank(targetTuv.getChangeId(), tu.getChangeId()));
	// The creation value is copied only when isModificationAsCreation is set and the result is
	// null; a blank but non-null user is kept.
	if (xliffTu.getModificationUser() == null && isModificationAsCreation()) {
	    xliffTu.setModificationUser(xliffTu.getCreationUser());
	}

	xliffTu.setModificationDate(
		(Date) ObjectUtils.defaultIfNull(targetTuv.getChangeDateAsDate(), tu.getChangeDateAsDate()));
	if (xliffTu.getModificationDate() == null && isModificationAsCreation()) {
	    xliffTu.setModificationDate(xliffTu.getCreationDate());
	}
    }

    private void setUsageCount(XliffTmSegment xliffTu, Tu tu, Tuv targetTuv) {
	// A count of "12" becomes 12. A non-numeric value makes Integer.valueOf throw
	// NumberFormatException, which handle turns into an error holder; so does a blank unit value
	// reached after a blank tuv value. Nothing is set when both values are null.
	String cleanupCounter = StringUtils.defaultIfBlank(targetTuv.getUsageCount(), tu.getUsageCount());
	if (cleanupCounter != null) {
	    xliffTu.setCleanupCounter(Integer.valueOf(cleanupCounter));
	}
    }
}
