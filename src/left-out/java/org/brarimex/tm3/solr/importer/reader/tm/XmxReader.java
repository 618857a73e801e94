/*
 * Imports a file read by XmxFileReader as translation-memory segments and feeds them to a shared
 * queue. prepareReader must run before startReading, since it sets the server info and statistics
 * the callback uses. The callback checks the header's source language, then validates each unit
 * and builds an XliffTmSegment from its first and second tuv with the unit's users, dates and
 * props. It queues the segment in an ItemHolder, and failed checks become error holders. The
 * reading thread ends by queueing a FINISH or FAIL status holder.
 */
package org.brarimex.tm3.solr.importer.reader.tm;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.AbstractImportReader;
import org.brarimex.tm3.solr.importer.reader.tm.errorhandler.ReaderErrorHandler;
import org.brarimex.tm3.solr.importer.reader.tm.util.XmxTuChecker;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;
import org.brarimex.tm3.xmx.common.XmxFileReader;
import org.brarimex.tm3.xmx.common.XmxHeader;
import org.brarimex.tm3.xmx.common.XmxTu;
import org.brarimex.tm3.xmx.common.XmxTuv;

public class XmxReader extends AbstractImportReader<XliffSegment> {

    /**
     * Prop type names that addAttributes moves to the checksum and workgroup fields instead of the
     * attribute map.
     */
    private static final String PREVIOUS = "previousMd5Checksum";//$NON-NLS-1$ 
    private static final String NEXT = "nextMd5Checksum";//$NON-NLS-1$
    private static final String WORKGROUP = "workgroup";//$NON-NLS-1$

    private ServerInfo info;

    private String _fileName;

    private ImportStatistics stats;

    public XmxReader(String fileName) {
	_fileName = fileName;
    }

    @Override
    public ImportStatistics getStats() {
	return stats;
    }

    @Override
    public void prepareReader(ServerInfo serverInfo) {
	info = serverInfo;
	stats = new ImportStatistics();
    }

    XmxFileReader.XmxReaderCallback callback = new XmxFileReader.XmxReaderCallback() {

	// 1-based unit position passed into the checker's error format.
	int count = 0;

	@Override
	public boolean handle(XmxTu tu) {
	    count++;
	    stats.incrementTotalCount();
	    String error = XmxTuChecker.checkTu(tu, info.getSourceLocale(), info.getTargetLocale(), getSourceLal(),
		    getTargetLal());
	    // The error holder holds only the formatted message, without the unit's XML, and false is
	    // returned.
	    if (StringUtils.isNotEmpty(error)) {
		ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
		holder.setErrorMessage(String.format(error, count));
		put(holder);
		return false;
	    }
	    // Tuv 0 is taken as source and tuv 1 as target, with no flip detection as in TmxReader;
	    // the segment carries no locales.
	    XliffTmSegment xliffTu = new XliffTmSegment(
		    XmlUtils.getInnerXml(tu.getTuvs().get(0).getSegment()), null,
		    XmlUtils.getInnerXml(tu.getTuvs().get(1).getSegment()), null);

	    // Users and dates come from the unit alone, with no tuv fallback and no
	    // isModificationAsCreation copy, so missing change data stays as the unit returns it.
	    xliffTu.setCreationUser(tu.getCreationId());
	    xliffTu.setCreationDate(tu.getCreationDateAsDate());

	    xliffTu.setModificationUser(tu.getChangeId());
	    xliffTu.setModificationDate(tu.getChangeDateAsDate());

	    addAttributes(xliffTu, tu);
	    ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
	    holder.setItem(xliffTu);
	    put(holder);
	    stats.incrementItemsToImportCount();
	    return true;
	}

	@Override
	public void handle(XmxHeader header) {
	    // Only the source language is checked; a mismatch message includes the file name, the
	    // header language and the normalized server code.
	    boolean accept = isLocaleAccept(header.getSourceLang(), info.getSourceLocale().normalizeTmxLocale(),
		    getSourceLal());
	    if (!accept) {
		throw new MismatchingLanguageException(
			String.format(Messages.getString("XmxReader.3"), _fileName, header.getSourceLang(), //$NON-NLS-1$
				info.getSourceLocale().normalizeTmxLocale()));
	    }
	}

	@Override
	public void invalidSegment(String segment) {
	}
    };

    @SuppressWarnings("rawtypes")
    @Override
    public void startReading() {
	XmxFileReader reader = new XmxFileReader(callback);
	// A Throwable from readFile is recorded in the statistics before the FAIL holder is queued. If
	// queueing is interrupted, the INTERRUPT holder is offered without blocking.
	Thread readThread = new Thread(new Runnable() {

	    @Override
	    public void run() {
		ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
		try {
		    reader.readFile(_fileName);
		    holder.setStatus(ItemStatus.FINISH);
		    getQueue().put(holder);
		} catch (Throwable e) {
		    ReaderErrorHandler.handle(e, getStats());
		    holder.setStatus(ItemStatus.FAIL);
		    try {
			getQueue().put(holder);
		    } catch (InterruptedException e1) {
			holder.setStatus(ItemStatus.INTERRUPT);
			getQueue().offer(holder);
		    }
		}
	    }
	}, Messages.getString("XmxReader.4")); //$NON-NLS-1$
	readThread.start();
    }

    /**
     * Copies the 'tu' properties into the segment's attributes, checksums and
     * workgroup.
     * 
     * @param xliffTu
     *            segment that receives the values
     * @param tu
     *            'tu' tag, that is parsed
     */
    @SuppressWarnings("rawtypes")
    private void addAttributes(XliffTmSegment xliffTu, XmxTu tu) {

	// A unit without props returns early, leaving the segment's attribute map, checksums and
	// workgroup untouched instead of setting an empty map and nulls.
	if (tu.getProps().isEmpty()) {
	    return;
	}

	String previousMd5Checksum = null;
	String nextMd5Checksum = null;
	String workgroup = null;

	HashMap<String, String> attributeMap = new HashMap<String, String>();

	List props = tu.getProps();
	for (Object prop : props) {
	    String name = ((Element) prop).attributeValue("type"); //$NON-NLS-1$
	    String value = ((Element) prop).getTextTrim();

	    // Name and trimmed text must both be non-empty. A repeated name keeps the last value, so
	    // two props of type "client" with A then B store client=B.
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

	xliffTu.setAttributeMap(attributeMap);
	xliffTu.setPreviousMd5Checksum(previousMd5Checksum);
	xliffTu.setNextMd5Checksum(nextMd5Checksum);
	xliffTu.setWorkgroup(workgroup);
    }
}
