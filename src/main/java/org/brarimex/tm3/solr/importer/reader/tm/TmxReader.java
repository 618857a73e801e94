/*
 * Turns the translation units of a TMX file into XliffTmSegment items, each wrapped in an
 * ItemHolder and handed to put; a TU problem becomes a holder carrying an error message instead of
 * an item. prepareReader must run before startReading, since the callback reads the server info,
 * normalized source locale and statistics it sets. startReading runs TmxFileReader on a new thread
 * that drives the callback, then queues a last holder with status FINISH or FAIL.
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
import org.brarimex.tm3.solr.importer.model.ItemStatus;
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
     * Prop types read by addAttributes: the first three fill dedicated segment fields, and the two
     * x-ALS types are stored under other keys.
     */
    private static final String PREVIOUS   = "previousMd5Checksum";
    private static final String NEXT       = "nextMd5Checksum";
    private static final String WORKGROUP  = "workgroup";
    private static final String ALS_CONTEXT = "x-ALS:Context";
    private static final String CONTEXT    = "Context";
    private static final String ALS_SOURCE_FILE = "x-ALS:Source File";

    private ArrayBlockingQueue<ItemHolder<XliffSegment>> queue;
    private Locale        tmSourceLocale;
    private String                                       tmSourceLocaleString;
    private ServerInfo info;
    private String        _fileName;
    /**
     * Set by prepareReader; getStats returns null before that.
     */
    private ImportStatistics                             stats;

    TmxFileReader.TmxReaderCallback callback = new TmxFileReader.TmxReaderCallback() {

        TmxTuToXliffTu converter = new TmxTuToXliffTu();

        // One-based position of the current TU, raised for rejected TUs too and used in error
        // messages. It belongs to the single callback, so a second startReading call keeps
        // counting on.
        int count = 0;

        @Override
        public void invalidTu(String tuxml) {
        }

        @Override
        public void handle(TmxHeader header) {

            // A header without a source language makes the callback throw, as does one that
            // isLocaleAccept rejects below.
            if (StringUtils.isEmpty(header.getSourceLang())) {
                throw new MismatchingLanguageException(Messages.getString("TmxReader.2")); //$NON-NLS-1$
            }

            boolean accept = isLocaleAccept(header.getSourceLang(), tmSourceLocaleString, getSourceLal());
            if (!accept) {
                throw new MismatchingLanguageException(String.format(Messages.getString("TmxReader.3"), //$NON-NLS-1$
                        header.getSourceLang(), tmSourceLocaleString));
            }

        }

        @Override
        public boolean handle(Tu tu) {
            // Counted before any check, while itemsToImport rises only after success, so the gap
            // covers rejected and failed TUs.
            stats.incrementTotalCount();
            ++count;

            //check TU
            String error = TmxTuChecker.checkTu(tu, info.getSourceLocale(), info.getTargetLocale(), getSourceLal(), getTargetLal());
            if (StringUtils.isNotEmpty(error)) {
                ItemHolder<XliffSegment> holder = new ItemHolder<>();
                // The checker's message is a format string receiving count; the raw TU XML is
                // appended so the report shows the unit.
                holder.setErrorMessage(String.format(error, count).concat(tu.getXml()));
                put(holder);
                return false;
            }

            boolean flip = TmxTuChecker.isTuvFlipped(tu, info.getSourceLocale(), info.getTargetLocale(), getSourceLal());
            // When the TUVs are flipped, the source is read from index 1 and the target from index 0.
            Tuv sourceTuv = tu.getTuvs().get(flip ? 1 : 0);
            Tuv targetTuv = tu.getTuvs().get(flip ? 0 : 1);

            // SUB segment
            converter.removeHiElements(tu);
            // Each sub segment becomes its own item, put before the main one. Sub items get
            // creation data but no attributes or usage count, are not added to itemsToImport, and
            // stay queued even if the main TU fails below.
            List<Tu> subs = converter.extractSubs(tu);
            for (Tu sub : subs) {
                converter.tmxToXliff(sub);
                XliffTmSegment xliffTu = new XliffTmSegment(XmlUtils.getInnerXml(sub.getTuvs().get(flip ? 1 : 0).getSegment()), null,
                        XmlUtils.getInnerXml(sub.getTuvs().get(flip ? 0 : 1).getSegment()), null);

                // the main TU supplies the fallback creation data
                setCreationUsers(xliffTu, tu, sub.getTuvs().get(flip ? 0 : 1));

                ItemHolder<XliffSegment> holder = new ItemHolder<>();
                holder.setItem(xliffTu);
                put(holder);

            }

            // TM segment
            XliffTmSegment xliffTu = null;
            // A failed conversion of the main TU reports only its position.
            try {
                converter.tmxToXliff(tu);
            } catch (Throwable e) {
                ItemHolder<XliffSegment> holder = new ItemHolder<>();
                holder.setErrorMessage(String.format(Messages.getString("TmxReader.4"), count)); //$NON-NLS-1$
                put(holder);
                return false;
            }

            // Validates the converted inner XML of the TUVs chosen above; unlike the earlier
            // failures, an InvalidTuException still makes handle return true.
            try {
                String source = XliffSegmentValidation.validateTmx(XmlUtils.getInnerXml(sourceTuv.getSegment()));
                String target = XliffSegmentValidation.validateTmx(XmlUtils.getInnerXml(targetTuv.getSegment()));

                xliffTu = new XliffTmSegment(source, null, target, null);
            } catch (InvalidTuException e) {
                ItemHolder<XliffSegment> holder = new ItemHolder<>();
                holder.setErrorMessage(e.getMessage());
                put(holder);
                return true;
            }

            // A bad usage count drops the whole segment after creation data and attributes were
            // set, reporting the parse error instead.
            setCreationUsers(xliffTu, tu, targetTuv);
            addAttributes(xliffTu, tu);
            try {
                setUsageCount(xliffTu, tu, targetTuv);
            } catch (NumberFormatException e) {
                ItemHolder<XliffSegment> holder = new ItemHolder<>();
                holder.setErrorMessage(e.getMessage());
                put(holder);
                return true;
            }
            ItemHolder<XliffSegment> holder = new ItemHolder<>();
            holder.setItem(xliffTu);
            put(holder);

            stats.incrementItemsToImportCount();
            return true;

        }

    };

    /**
     * Sets only the file name and queue; prepareReader supplies the rest.
     */
    public TmxReader(String fileName) {
        _fileName = fileName;
        queue = getQueue();
    }

    @Override
    public ImportStatistics getStats() {
        return stats;
    }

    @Override
    public void prepareReader(ServerInfo serverInfo) {
        tmSourceLocale = serverInfo.getSourceLocale();
        tmSourceLocaleString = tmSourceLocale.normalizeTmxLocale();
        info = serverInfo;
        stats = new ImportStatistics();
    }

    @Override
    public XliffSegment readItem() {
        return null;
    }

    @Override
    public void startReading() {
        // Each call builds a new TmxFileReader and thread, but all share the one callback.
        final TmxFileReader reader = new TmxFileReader(callback);
        Thread readThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // One holder is the end marker. An interrupted put after a full read falls into
                // the Throwable branch, so the marker goes out as FAIL; if that put is interrupted
                // as well, the status becomes INTERRUPT and offer, which does not wait for space,
                // is used.
                ItemHolder<XliffSegment> holder = new ItemHolder<>();
                try {
                    reader.readFile(_fileName);
                    holder.setStatus(ItemStatus.FINISH);
                    queue.put(holder);
                } catch (Throwable e) {
                    ReaderErrorHandler.handle(e, getStats());
                    holder.setStatus(ItemStatus.FAIL);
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
     * Props with an empty type or empty trimmed text are skipped, and a repeated TU prop type
     * keeps its last value. The TUV pass runs last, so with a TU prop Context=a and a TUV prop
     * x-ALS:Context=b the map ends with Context=b; among TUVs the last one wins.
     */
    private void addAttributes(XliffTmSegment xliffTu, Tu tu) {
        String previousMd5Checksum = null;
        String nextMd5Checksum = null;
        String workgroup = null;

        HashMap<String, String> attributeMap = new HashMap<String, String>();
        // Loop through tu props: pick up previous, next and workgroup, keep the rest as attributes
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

        // Loop through tuv
        List<Tuv> tuvs = tu.getTuvs();
        for (Tuv tuv : tuvs) {
            for (Element prop : tuv.getProps()) {
                String name = prop.attributeValue("type");
                String value = prop.getTextTrim();

                if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
                    continue;
                }

                if (ALS_CONTEXT.equals(name)) {
                    attributeMap.put(CONTEXT, value);
                } else if(ALS_SOURCE_FILE.equals(name)){
                    attributeMap.put(SystemAttributeEnum.FILENAME.attribute(), value);
                }
            }
        }

        // The map is set even when empty, and the three fields may be set to null.
        xliffTu.setAttributeMap(attributeMap);
        xliffTu.setPreviousMd5Checksum(previousMd5Checksum);
        xliffTu.setNextMd5Checksum(nextMd5Checksum);
        xliffTu.setWorkgroup(workgroup);
    }

    /**
     * Target TUV values win over TU values. IDs fall back when blank, dates only when null: a
     * target changeid of a single space and no TU changeid leaves the modification user null, and
     * if isModificationAsCreation is true it is then replaced by the creation user.
     */
    private void setCreationUsers(XliffTmSegment xliffTu, Tu tu, Tuv targetTuv) {
        xliffTu.setCreationUser(StringUtils.defaultIfBlank(targetTuv.getCreationId(), tu.getCreationId()));
        xliffTu.setCreationDate((Date) ObjectUtils.defaultIfNull(targetTuv.getCreationDateAsDate(), tu.getCreationDateAsDate()));
        xliffTu.setModificationUser(StringUtils.defaultIfBlank(targetTuv.getChangeId(), tu.getChangeId()));
        if (xliffTu.getModificationUser() == null && isModificationAsCreation()) {
            xliffTu.setModificationUser(xliffTu.getCreationUser());
        }
        xliffTu.setModificationDate((Date) ObjectUtils.defaultIfNull(targetTuv.getChangeDateAsDate(), tu.getChangeDateAsDate()));
        if (xliffTu.getModificationDate() == null && isModificationAsCreation()) {
            xliffTu.setModificationDate(xliffTu.getCreationDate());
        }
    }

    private void setUsageCount(XliffTmSegment xliffTu, Tu tu, Tuv targetTuv) {
        // The target TUV's usage count is preferred. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException, which handle reports as an error for this TU only.
        String cleanupCounter = StringUtils.defaultIfBlank(targetTuv.getUsageCount(), tu.getUsageCount());
        // Only a null skips the counter. If both values are blank the TU one is returned as is, so
        // a single space reaches Integer.valueOf and throws; "12" becomes 12.
        if (cleanupCounter != null) {
            xliffTu.setCleanupCounter(Integer.valueOf(cleanupCounter));
        }
    }
}
