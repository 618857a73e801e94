/*
 * Imports a file read by WfFileReader as translation-memory segments and feeds them to a shared
 * queue. startReading runs the file reader on a new thread with the callback. The callback checks
 * the header's source and target locales and turns each accepted unit into an XliffTmSegment with
 * users, dates, workgroup and mapped custom attributes. It queues that segment in an ItemHolder,
 * and checker failures become error holders. The thread ends by queueing a FINISH or FAIL status
 * holder, and server info comes from the inherited getInfo.
 */
package org.brarimex.tm3.solr.importer.reader.tm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.AbstractImportReader;
import org.brarimex.tm3.solr.importer.reader.tm.errorhandler.ReaderErrorHandler;
import org.brarimex.tm3.solr.importer.reader.tm.util.WfTuChecker;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;
import org.brarimex.tm3.wf.common.CustomAttributeEnum;
import org.brarimex.tm3.wf.common.TU;
import org.brarimex.tm3.wf.common.WfFileReader;
import org.brarimex.tm3.wf.common.WordFastHeader;
import org.brarimex.tm3.xliff.utils.WfTuToXliffTu;

public class WfReader extends AbstractImportReader<XliffSegment> {

    private String _fileName;

    private ImportStatistics stats;

    public WfReader(String fileName) {
	_fileName = fileName;
	// Created here rather than in a prepare step, so getStats returns a value right after
	// construction.
	stats = new ImportStatistics();
    }

    @Override
    public ImportStatistics getStats() {
	return stats;
    }

    public XliffSegment readItem() {
	return null;
    }

    @Override
    public void startReading() {
	WfFileReader reader = new WfFileReader(callback);
	// getQueue is looked up on each use. An Exception from the read is recorded by
	// ReaderErrorHandler before the FAIL holder is queued, and on interruption the INTERRUPT
	// holder is offered without blocking.
	Thread readThread = new Thread(new Runnable() {

	    @Override
	    public void run() {
		ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
		try {
		    reader.readFile(_fileName);
		    holder.setStatus(ItemStatus.FINISH);
		    getQueue().put(holder);
		} catch (Exception e) {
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
	}, Messages.getString("WfReader.2")); //$NON-NLS-1$
	readThread.start();
    }

    WfFileReader.WfReaderCallback callback = new WfFileReader.WfReaderCallback() {

	WfTuToXliffTu converter = new WfTuToXliffTu();

	// 1-based position of the unit in the file, substituted into the checker's error format
	// string.
	int count = 0;

	@Override
	public boolean handle(TU tu) {
	    count++;
	    stats.incrementTotalCount();
	    String error = WfTuChecker.checkTu(tu, getInfo().getSourceLocale(), getInfo().getTargetLocale(),
		    getSourceLal(), getTargetLal());
	    // The formatted error is followed by tu.toString(), and false is returned without a
	    // segment.
	    if (StringUtils.isNotEmpty(error)) {
		ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
		holder.setErrorMessage(String.format(error, count).concat(tu.toString()));
		put(holder);
		return false;
	    }
	    // With isIgnorePrivate on, a unit with a non-blank workgroup is counted as ignored and
	    // skipped, still returning true; units with blank workgroups are imported.
	    if (isIgnorePrivate() && StringUtils.isNotBlank(tu.getWorkgroup())) {
		stats.incrementIgnoredCount();
		return true;
	    }
	    converter.wfToXliff(tu);
	    // Unlike in TmxReader and XmxReader, the segment carries the server's source and target
	    // locales.
	    XliffTmSegment xliffTu = new XliffTmSegment(tu.getSource(), getInfo().getSourceLocale(), tu.getTarget(),
		    getInfo().getTargetLocale());
	    xliffTu.setCreationUser(tu.getCreationUser());
	    xliffTu.setCreationDate(tu.getCreationDate());

	    // A null modification user or date is replaced by the creation value only when
	    // isModificationAsCreation is set; otherwise it stays unset.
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
	    ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
	    holder.setItem(xliffTu);
	    put(holder);
	    stats.incrementItemsToImportCount();
	    return true;
	}

	@Override
	public void handle(WordFastHeader header) {
	    // Both header locales are checked, source first; either mismatch throws with the header's
	    // code and the normalized server code.
	    boolean accept = isLocaleAccept(header.getSourceLocale(), getInfo().getSourceLocale().normalizeTmxLocale(),
		    getSourceLal());
	    if (!accept) {
		throw new MismatchingLanguageException(String.format(Messages.getString("WfReader.0"), //$NON-NLS-1$
			header.getSourceLocale(), getInfo().getSourceLocale().normalizeTmxLocale()));
	    }
	    accept = isLocaleAccept(header.getTargetLocale(), getInfo().getTargetLocale().normalizeTmxLocale(),
		    getTargetLal());
	    if (!accept) {
		throw new MismatchingLanguageException(String.format(Messages.getString("WfReader.1"), //$NON-NLS-1$
			header.getTargetLocale(), getInfo().getTargetLocale().normalizeTmxLocale()));
	    }
	}

	@Override
	public void invalidSegment(String segment) {
	}
    };

    private void addAttributes(XliffTmSegment xliffTu, TU tu) {
	HashMap<String, String> attributeMap = new HashMap<String, String>();

	Set<Map.Entry<CustomAttributeEnum, String>> entrySet = tu.getAttributeMap().entrySet();

	for (Map.Entry<CustomAttributeEnum, String> prop : entrySet) {

	    CustomAttributeEnum name = prop.getKey();
	    String value = prop.getValue();
	    if (StringUtils.isEmpty(value)) {
		continue;
	    }
	    // Four custom slots map to system attributes, so CUSTOM2 with value "a.docx" becomes the
	    // FILENAME attribute. Keys without a case and empty values are skipped.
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
	// An empty result leaves the segment's attribute map untouched.
	if (!attributeMap.isEmpty()) {
	    xliffTu.setAttributeMap(attributeMap);
	}
    }
}
