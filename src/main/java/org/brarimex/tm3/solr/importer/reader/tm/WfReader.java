/*
 * Feeds the TUs of a Wordfast file to the import as XliffTmSegment items wrapped in ItemHolder
 * objects and handed to put. startReading runs the common WfFileReader on a new thread, which
 * first calls the header callback, where both header locales must be accepted against the server
 * locales, and then the TU callback for each line that passed its checks. The TU callback
 * validates, optionally skips private TUs, converts, and fills in modification data and mapped
 * attributes; a final FINISH or FAIL holder marks the end.
 */
package org.brarimex.tm3.solr.importer.reader.tm;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.tm3.api.SystemAttributeEnum;
import org.brarimex.tm3.api.XliffTmSegment;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.AbstractImportReader;
import org.brarimex.tm3.solr.importer.reader.tm.errorhandler.ReaderErrorHandler;
import org.brarimex.tm3.solr.importer.reader.tm.util.WfTuChecker;
import org.brarimex.tm3.tmimportexport.MismatchingLanguageException;
import org.brarimex.tm3.wf.common.CustomAttributeEnum;
import org.brarimex.tm3.wf.common.TU;
import org.brarimex.tm3.wf.common.WordFastHeader;
import org.brarimex.tm3.xliff.utils.WfTuToXliffTu;

public class WfReader extends AbstractImportReader<XliffSegment> {

    private String                                       _fileName;

    private ImportStatistics stats;

    /**
     * This is the callback type of the reader in org.brarimex.tm3.wf.common, not of WfFileReader in
     * this package.
     */
    org.brarimex.tm3.wf.common.WfFileReader.WfReaderCallback         callback = new org.brarimex.tm3.wf.common.WfFileReader.WfReaderCallback() {

        WfTuToXliffTu converter = new WfTuToXliffTu();

        // Counts only the TUs that reach handle, since WfFileReader skips lines failing its own
        // checks, so the number in an error message is not a file line number.
        int count = 0;

        @Override
        public boolean handle(TU tu) {

            ++count;
            stats.incrementTotalCount();
            String error = WfTuChecker.checkTu(tu, getInfo().getSourceLocale(), getInfo().getTargetLocale(), getSourceLal(),
                    getTargetLal());
            if (StringUtils.isNotEmpty(error)) {
                ItemHolder<XliffSegment> holder = new ItemHolder<>();
                holder.setErrorMessage(String.format(error, count).concat(tu.toString()));
                put(holder);
                return false;
            }

            // A TU with a non-blank workgroup counts as private; when private TUs are ignored it
            // is counted as ignored and returns true, so it is not reported as invalid.
            if (isIgnorePrivate() && StringUtils.isNotBlank(tu.getWorkgroup())) {
                stats.incrementIgnoredCount();
                return true;
            }

            // Conversion runs before the source and target are read from tu.
            converter.wfToXliff(tu);
            XliffTmSegment xliffTu = new XliffTmSegment(tu.getSource(), getInfo().getSourceLocale(), tu.getTarget(),
                    getInfo().getTargetLocale());
            xliffTu.setCreationUser(tu.getCreationUser());
            xliffTu.setCreationDate(tu.getCreationDate());
            // Modification data fall back to the creation values only when null and only when
            // isModificationAsCreation is set; otherwise they stay unset.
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
            ItemHolder<XliffSegment> holder = new ItemHolder<>();
            holder.setItem(xliffTu);
            put(holder);
            stats.incrementItemsToImportCount();
            return true;
        }

        @Override
        public void handle(WordFastHeader header) {

            // Source is checked before target, each against the normalized TMX form of the server
            // locale; a mismatch throws out of readFile, so the read thread queues FAIL.
            boolean accept = isLocaleAccept(header.getSourceLocale(), getInfo().getSourceLocale().normalizeTmxLocale(), getSourceLal());
            if (!accept) {
                throw new MismatchingLanguageException(String.format(Messages.getString("WfReader.0"), header.getSourceLocale(), getInfo().getSourceLocale().normalizeTmxLocale())); //$NON-NLS-1$
            }

            accept = isLocaleAccept(header.getTargetLocale(), getInfo().getTargetLocale().normalizeTmxLocale(), getTargetLal());

            if (!accept) {
                throw new MismatchingLanguageException(String.format(Messages.getString("WfReader.1"), header.getTargetLocale(), getInfo().getTargetLocale().normalizeTmxLocale())); //$NON-NLS-1$
            }
        }

        // WfFileReader calls this for lines failing its checks and for TUs whose handle returned
        // false; here it does nothing.
        @Override
        public void invalidSegment(String segment) {
        }
    };

    public WfReader(String fileName) {
        _fileName = fileName;
        // Created here, so getStats works before reading starts.
        stats = new ImportStatistics();
    }

    @Override
    public ImportStatistics getStats() {
        return stats;
    }

    @Override
    public org.brarimex.foundation3.xliff.model.XliffSegment readItem() {
        // Items go through the queue instead.
        return null;
    }

    @Override
    public void startReading() {
        final org.brarimex.tm3.wf.common.WfFileReader reader = new org.brarimex.tm3.wf.common.WfFileReader(callback);
        Thread readThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // End marker: FINISH after a full read, FAIL after an exception, INTERRUPT with a
                // non-waiting offer if the FAIL put is interrupted.
                ItemHolder<XliffSegment> holder = new ItemHolder<>();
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

    /**
     * Maps the four custom fields to system attribute keys; other keys and empty values are
     * dropped. The map is set only when non-empty, so a TU with no usable custom values leaves the
     * segment's attribute map as it was.
     */
    private void addAttributes(XliffTmSegment xliffTu, TU tu) {
        HashMap<String, String> attributeMap = new HashMap<String, String>();
        for (Map.Entry<CustomAttributeEnum, String> prop : tu.getAttributeMap().entrySet()) {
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
            default:
                break;
            }
        }
        if (!attributeMap.isEmpty()) {
            xliffTu.setAttributeMap(attributeMap);
        }
    }
}
