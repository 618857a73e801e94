/*
 * Streams an XMX translation-memory file into the import queue on a background thread.
 * prepareReader must run before startReading, because the callback reads the server info and
 * statistics it sets. startReading hands the callback to an XmxFileReader. The header handler
 * throws on a mismatched source language. The unit handler validates each unit, converts it to an
 * XliffTmSegment, sorts its props into checksums, workgroup and an attribute map, and queues it.
 * When reading ends, one more holder marked FINISH, FAIL or INTERRUPT is queued.
 */
package org.brarimex.tm3.solr.importer.reader.tm;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xml.XmlUtils;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.AbstractImportReader;
import org.brarimex.tm3.solr.importer.reader.tm.errorhandler.ReaderErrorHandler;
import org.brarimex.tm3.solr.importer.reader.tm.util.XmxTuChecker;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;
import org.brarimex.tm3.xmx.common.XmxFileReader;
import org.brarimex.tm3.xmx.common.XmxHeader;
import org.brarimex.tm3.xmx.common.XmxTu;

public class XmxReader extends AbstractImportReader<XliffSegment> {

	private static final String PREVIOUS = "previousMd5Checksum";

	private static final String NEXT = "nextMd5Checksum";

	private static final String WORKGROUP = "workgroup";

	private String _fileName;

	private ServerInfo info;

	private ImportStatistics stats;

	public XmxReader(String fileName) {
		_fileName = fileName;
	}

	public ImportStatistics getStats() {
		return stats;
	}

	@Override
	public void prepareReader(ServerInfo serverInfo) {
		info = serverInfo;
		stats = new ImportStatistics();
	}

	public void startReading() {
		final XmxFileReader reader = new XmxFileReader(callback);
		// Reading runs on its own thread so the queue can be consumed while units are still being
		// parsed; the thread name comes from the message bundle.
		Thread readThread = new Thread(new Runnable() {

			@Override
			public void run() {
				ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
				try {
					reader.readFile(_fileName);
					holder.setStatus(ItemStatus.FINISH);
					// This terminal holder carries no item; its status alone marks the normal end
					// of the file.
					getQueue().put(holder);
				} catch (Throwable e) {
					// Any throwable ends the read, including the MismatchingLanguageException
					// thrown from the header handler. It is recorded in the statistics before a
					// FAIL holder is queued.
					ReaderErrorHandler.handle(e, getStats());
					holder.setStatus(ItemStatus.FAIL);
					try {
						getQueue().put(holder);
					} catch (InterruptedException e1) {
						// If the blocking put is interrupted, the status becomes INTERRUPT and
						// offer is tried instead of put.
						holder.setStatus(ItemStatus.INTERRUPT);
						getQueue().offer(holder);
					}
				}
			}
		}, Messages.getString("XmxReader.4"));

		readThread.start();
	}

	XmxFileReader.XmxReaderCallback callback = new XmxFileReader.XmxReaderCallback() {

		// One-based position of the current unit, formatted into a checker's error message, so the
		// third unit in the file reports 3.
		int count = 0;

		@Override
		public void handle(XmxHeader header) {
			// Compares the header source language with the TM source locale at the configured
			// acceptance level; a mismatch throws, which aborts the whole read through the
			// thread's catch block.
			boolean accept = isLocaleAccept(header.getSourceLang(),
					info.getSourceLocale().normalizeTmxLocale(), getSourceLal());
			if (!accept) {
				throw new MismatchingLanguageException(String.format(Messages.getString("XmxReader.3"), _fileName,
						header.getSourceLang(), info.getSourceLocale().normalizeTmxLocale()));
			}
		}

		@Override
		public boolean handle(XmxTu tu) {
			// count and the total statistic rise for every unit, valid or not, while
			// items-to-import rises only on success, so their difference is the number of rejected
			// units.
			count += 1;
			stats.incrementTotalCount();
			String error = XmxTuChecker.checkTu(tu, info.getSourceLocale(), info.getTargetLocale(), getSourceLal(),
					getTargetLal());

			// A rejected unit is still queued, as a holder carrying only the error message, and
			// the handler returns false.
			if (StringUtils.isNotEmpty(error)) {
				ItemHolder<XliffSegment> holder = new ItemHolder<XliffSegment>();
				holder.setErrorMessage(String.format(error, count));
				put(holder);
				return false;
			}

			// checkTu has ensured exactly two variants, so index 0 is taken as source and index 1
			// as target; inner XML keeps each segment's inline markup.
			XliffTmSegment xliffTu = new XliffTmSegment(XmlUtils.getInnerXml(tu.getTuvs().get(0).getSegment()),
					null, XmlUtils.getInnerXml(tu.getTuvs().get(1).getSegment()), null);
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
		public void invalidSegment(String segment) {

		}

	};

	/**
	 * With no props the segment is left untouched. Otherwise props with an empty type or text are
	 * skipped. The three reserved types go to their own setters, other types go into the map under
	 * the trimmed type, and a repeated type keeps its last value in both cases.
	 */
	private void addAttributes(XliffTmSegment xliffTu, XmxTu tu) {
		if (tu.getProps().isEmpty()) {
			return;
		}
		String previousMd5Checksum = null;
		String nextMd5Checksum = null;
		String workgroup = null;

		HashMap<String, String> attributeMap = new HashMap<String, String>();

		for (Element prop : tu.getProps()) {
			String name = prop.attributeValue("type");
			String value = prop.getTextTrim();

			if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
				continue;
			}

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
		xliffTu.setAttributeMap(attributeMap);
		xliffTu.setPreviousMd5Checksum(previousMd5Checksum);
		xliffTu.setNextMd5Checksum(nextMd5Checksum);
		xliffTu.setWorkgroup(workgroup);
	}

}
