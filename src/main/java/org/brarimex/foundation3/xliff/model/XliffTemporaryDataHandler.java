/*
 * Keeps edits to an XLIFF document in a side binary file, the diff file, and rebuilds the full
 * XLIFF from it on save. Edited paragraphs and segments are appended to that file as records after
 * an optional signature, and each paragraph record is followed by the document counters. In-memory
 * maps hold the file offset of each stored paragraph and segment; checkTemporaryData fills them
 * lazily by scanning the file, and each save adds to them. Readers seek to a stored offset and
 * decode the record through XliffTempParagraphHandler, while save streams the header and then
 * pages, paragraphs or segments, splicing stored records into byte ranges copied from the working
 * copy. A static count per diff-file name lets several handlers share one file: only the handler
 * that raised the count to 1 may append paragraphs or segments, and dispose deletes the file when
 * the count drops to 0.
 */
package org.brarimex.foundation3.xliff.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.io.ChunkInputStream;
import org.brarimex.foundation3.xliff.TemporaryDataException;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.handler.XliffSegmentIdsHandler;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.randomaccess.RandomAccessInputStream;
import org.brarimex.foundation3.xliff.randomaccess.RandomAccessInputStreamType;
import org.brarimex.foundation3.xml.XmlSAXParser;

public class XliffTemporaryDataHandler {

    private static final Log _logger = LogFactory.getLog(XliffTemporaryDataHandler.class);

    /**
     * Byte sizes of the int counters written after each paragraph record. Only version-one files
     * carry the three hidden-segment counters, so skipNonParagraphData steps over either 4 or 16
     * bytes.
     */
    private static final long TOTAL_TRANSLATED_HIDDEN_SEGMENT_COUNT_LENGTH = 4;

    private static final long TOTAL_HIDDEN_SEGMENT_WORDCOUNT_LENGTH = 4;

    private static final long TOTAL_HIDDEN_SEGMENT_COUNT_LENGTH = 4;

    private static final long TRANSLATED_SEGMENT_COUNT_LENGTH = 4;

    /**
     * Matches an opening or self-closing temp-attributes tag up to its first '>' with no '<' in
     * between, for example <temp-attributes id="7"/>. A closing tag starts with "</" and is not
     * matched.
     */
    private static final Pattern TEMP_ATTRIBUTES_REGEX = Pattern
            .compile("<temp-attributes[^<]*>");

    // Size of signature in bytes
    // @formatter:off
    private static final long SIGNATURE_LENGTH = 
            // size of 6 long values at the beginning
            6 * Long.BYTES + 
            // size of 10 long values with signature 
            10 * Long.BYTES +
            // size of diff version
            "diffVersionOne".getBytes(StandardCharsets.UTF_8).length;
    // @formatter:on
    // These 10 long values is the signature.
    private static final long[] SIGNATURE_RANDOM_LONG_VALUES = { -4703783989239413010L, 7982616610609518760L,
            2426461327239932086L, -3431809319026926714L, 5927934576108761983L, -1720139007145875486L,
            8643072262483254662L, -4083089075392121897L, -1556046092734208458L, 4831805334287542687L };

    /**
     * Version text written right after the 16 signature longs. Its 14 UTF-8 bytes complete
     * SIGNATURE_LENGTH: 6*8 + 10*8 + 14 = 142, so the records of a version-one file start at
     * offset 142.
     */
    private static final String SIGNATURE_VERSION = "diffVersionOne";

    /**
     * Live handler count per diff file name, shared by all instances. The key is the name only, so
     * handlers for same-named files in different directories share one count.
     */
    private static Map<String, Integer> _numberOfInstance = new ConcurrentHashMap<>();

    /**
     * True when the diff file was absent at construction, so it will get a signature, or when it
     * starts with a matching signature. This decides where records start and whether three extra
     * hidden-segment counters follow each record.
     */
    private boolean _diffVersionOne;

    /**
     * Page layout from the caller. fillTemporaryDataMaps falls back to these pages when the
     * paragraph identifier collection or the segment position map is null.
     */
    private Map<String, PagePosition> _pagePositions;

    /**
     * File offsets of stored paragraph records, per identifier. A rescan replaces the entry for
     * each identifier it meets, so after scanning only the last record found for an identifier is
     * kept.
     */
    private Map<ParagraphIdentifier, TempParagraphPositions> _temporaryDataMap = new HashMap<>();

    /**
     * Segment positions of the document. When null, segment records are matched through the
     * segment maps of the page paragraphs instead.
     */
    private Map<String, SegmentPosition> _segmentPositions;

    /**
     * Offset of the latest stored record for each segment position, read by getSegmentAsArray and
     * writeSegments.
     */
    private Map<SegmentPosition, Long> _segmentTemporaryDataMap = new HashMap<>();

    private XliffDocument _xliffDocument;

    private File _diffFile;

    /**
     * True only for the handler whose construction raised the shared count to exactly 1. Only that
     * handler may append paragraph or segment records.
     */
    private boolean _creator;

    /**
     * Offset of the internal glossary record. It is set only by saveInternalGlossaryToTempData in
     * this instance and never read back from the file, so null means this handler stored no
     * glossary.
     */
    private Long _glossaryPosition;

    private XliffTempParagraphHandler _tempParagraphHandler;

    /**
     * Set once checkTemporaryData has built the offset maps, so the scan of the file runs at most
     * once per handler.
     */
    private boolean _paragraphMapInit = false;

    private Collection<ParagraphIdentifier> _paragraphIdentifiers;

    /**
     * A single SAX handler reused for every stored record parsed during the scan.
     * extractSegmentDataFromTempParagraphData clears it before each parse.
     */
    private XliffSegmentIdsHandler _segmentIdsHandler;

    /**
     * True when the diff file was missing at construction. The first write then emits the
     * signature and clears this flag.
     */
    private boolean _firstWrite;

    public XliffTemporaryDataHandler(File diffFile, Map<String, PagePosition> pagePositions,
            Collection<ParagraphIdentifier> paragraphIdentifiers, Map<String, SegmentPosition> segmentPositions,
            XliffDocument xliffDocument) {

        _diffFile = diffFile;
        // The count must go up before setCreator reads it: the first handler for a file name then
        // sees 1 and becomes the creator, and every later one sees 2 or more.
        incrementInstance();
        setCreator();

        _pagePositions = pagePositions;
        _paragraphIdentifiers = paragraphIdentifiers;
        _segmentPositions = segmentPositions;
        _xliffDocument = xliffDocument;
        _tempParagraphHandler = new XliffTempParagraphHandler();
        _segmentIdsHandler = new XliffSegmentIdsHandler();

        checkXliffModuleVersion();

        // Both checks look at the file as it exists now. A file absent here gets a signature on
        // its first write and is treated as version one from the start.
        setFirstWrite();
        setDiffFileVersion();
    }

    /**
     * Returns true when the file is already missing or was deleted. It returns false only when
     * deletion fails, and that failure is logged, not thrown.
     */
    public static boolean removeTemporaryData(File temporaryFile) {

        if (temporaryFile.exists()) {
            try {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(
                            String.format(Messages.getString("XliffTemporaryDataHandler.11"),
                                    temporaryFile.getAbsoluteFile()));
                }
                FileUtils.forceDelete(temporaryFile);
            } catch (IOException e) {
                _logger.error(Messages.getString("XliffTemporaryDataHandler.13"));
                return false;
            }
        }

        return true;
    }

    private static Map<String, Integer> getNumberOfInstance() {
        return _numberOfInstance;
    }

    @Deprecated
    public boolean isTemporaryFileCreator() {
        return _creator;
    }

    /**
     * True only for a glossary saved by this instance, because the glossary offset is held in
     * memory only.
     */
    protected boolean containsInternalGlossary() {
        return getGlossaryPosition() != null;
    }

    /**
     * Runs the lazy scan first, so a lookup made right after construction also sees records
     * written by earlier sessions into an existing diff file.
     */
    protected boolean containsParagraph(ParagraphIdentifier paragraphIdentifier) throws TemporaryDataException {

        checkTemporaryData();

        return getTemporaryDataMap().containsKey(paragraphIdentifier);
    }

    /**
     * This needs no throws clause because TemporaryDataException is unchecked: closeAccessFile
     * throws it without declaring it.
     */
    protected boolean containsSegment(SegmentPosition segmentPosition) {

        checkTemporaryData();

        return getSegmentTemporaryDataMap().containsKey(segmentPosition);
    }

    protected void decrementInstance() {
        decrementInstanceInMap(getDiffFile().getName());
    }

    /**
     * Decrements number of instances of the diff file objects. If no instances
     * remain the diff file is removed and method returns true.
     */
    protected boolean dispose() {

        // When the count reaches 0 the file deletion is attempted; the return value reports only
        // the count, not whether the deletion worked.
        decrementInstance();
        if (instanceCount() < 1) {
            removeTemporaryData(getDiffFile());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Precondition: this instance saved a glossary, since unboxing a null offset fails. The record
     * preamble written by saveInternalGlossaryToTempData is skipped: an 8-byte long, a 4-byte int
     * and 19 placeholder bytes, followed by the 4-byte chunk length. Example: a record at offset
     * 1000 gives a chunk that starts at 1035.
     */
    protected InputStream getInternalGlossary() throws TemporaryDataException {

        RandomAccessFile tempData = null;
        try {
            tempData = openTemporaryDataForRead();
            long positionInTempFile = getGlossaryPosition();
            tempData.seek(positionInTempFile);
            // End position, symbols number, compression information and
            // chunk length
            tempData.readLong();
            tempData.readInt();
            tempData.read(new byte[19]);
            long length = tempData.readInt();
            // On success the file is not closed here, because it is handed to the returned stream.
            // Only the failure paths close it.
            return new ChunkInputStream(tempData, tempData.getFilePointer(),
                    tempData.getFilePointer() + length);
        } catch (EOFException e) {
            closeAccessFile(tempData);
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.EOF);
            exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw exception;
        } catch (IOException e) {
            closeAccessFile(tempData);
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw exception;
        } catch (TemporaryDataException e) {
            closeAccessFile(tempData);
            e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw e;
        }
    }

    /**
     * Returns null when the identifier has no stored records or its next position is null or
     * negative. Otherwise it decodes the record at that offset.
     */
    protected XliffTempParagraphHandler.TempParagraphData getNextParagraphAsArray(
            ParagraphIdentifier paragraphIdentifier) throws TemporaryDataException {

        Map<ParagraphIdentifier, TempParagraphPositions> tempMap = getTemporaryDataMap();
        XliffTempParagraphHandler.TempParagraphData paragraphData = null;
        if (tempMap.containsKey(paragraphIdentifier)) {
            RandomAccessFile tempData = null;
            try {
                tempData = openTemporaryDataForRead();
                Long positionInTempData = tempMap.get(paragraphIdentifier).getNextPosition();
                if (positionInTempData != null && positionInTempData >= 0) {

                    tempData.seek(positionInTempData);
                    paragraphData = getTempParagraphHandler().readParagraphData(tempData);
                }
            } catch (IOException e) {
                TemporaryDataException exception = new TemporaryDataException(e,
                        TemporaryDataException.CauseTypeEnum.IO);
                exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

                throw exception;
            } catch (TemporaryDataException e) {
                e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

                throw e;
            } finally {
                closeAccessFile(tempData);
            }
        }

        return paragraphData;
    }

    /**
     * Unlike the next and previous variants, this does not check the map first, so the identifier
     * must already have stored records. A null or negative current position gives null.
     */
    protected XliffTempParagraphHandler.TempParagraphData getParagraphAsArray(ParagraphIdentifier paragraphIdentifier)
            throws TemporaryDataException {

        XliffTempParagraphHandler.TempParagraphData paragraphData = null;
        RandomAccessFile tempData = null;
        try {
            tempData = openTemporaryDataForRead();
            Long positionInTempData = getTemporaryDataMap()
                    .get(paragraphIdentifier).getCurrentPosition();
            if (positionInTempData != null && positionInTempData >= 0) {

                tempData.seek(positionInTempData);
                paragraphData = getTempParagraphHandler().readParagraphData(tempData);
            }
        } catch (IOException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw exception;
        } catch (TemporaryDataException e) {
            e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw e;
        } finally {
            closeAccessFile(tempData);
        }

        return paragraphData;
    }

    /**
     * A negative previous position means there is no earlier stored version, and the handler's
     * marker instance is returned. A null position or an unknown identifier gives null.
     */
    protected XliffTempParagraphHandler.TempParagraphData getPreviousParagraphAsArray(
            ParagraphIdentifier paragraphIdentifier) throws TemporaryDataException {

        Map<ParagraphIdentifier, TempParagraphPositions> tempMap = getTemporaryDataMap();
        XliffTempParagraphHandler.TempParagraphData paragraphData = null;
        if (tempMap.containsKey(paragraphIdentifier)) {
            RandomAccessFile tempData = null;
            try {
                tempData = openTemporaryDataForRead();
                Long positionInTempData = tempMap.get(paragraphIdentifier).getPreviousPosition();
                if (positionInTempData != null && positionInTempData >= 0) {

                    tempData.seek(positionInTempData);
                    paragraphData = getTempParagraphHandler().readParagraphData(tempData);
                } else if (positionInTempData != null && positionInTempData < 0) {
                    paragraphData = getTempParagraphHandler().getNoPreviousVersionInstance();
                }
            } catch (IOException e) {
                TemporaryDataException exception = new TemporaryDataException(e,
                        TemporaryDataException.CauseTypeEnum.IO);
                exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

                throw exception;
            } catch (TemporaryDataException e) {
                e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

                throw e;
            } finally {
                closeAccessFile(tempData);
            }
        }

        return paragraphData;
    }

    /**
     * Requires a recorded offset for the segment (containsSegment true). The record is decoded as
     * paragraph data and only its bytes are returned.
     */
    protected byte[] getSegmentAsArray(SegmentPosition segmentPosition) throws TemporaryDataException {

        RandomAccessFile tempData = null;
        try {
            tempData = openTemporaryDataForRead();
            long positionInTempData = (long) getSegmentTemporaryDataMap().get(segmentPosition);
            tempData.seek(positionInTempData);
            XliffTempParagraphHandler.TempParagraphData paragraphData = getTempParagraphHandler()
                    .readParagraphData(tempData);
            return paragraphData.getParagraph();
        } catch (IOException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw exception;
        } catch (TemporaryDataException e) {
            e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw e;
        } finally {
            closeAccessFile(tempData);
        }
    }

    /**
     * Builds the bytes of one page with stored paragraphs spliced in. Returns null when no
     * paragraph on the page has a stored record with a non-negative current offset; writePages
     * then copies the original page.
     */
    protected byte[] mergePageWithTempData(PagePosition pagePosition, RandomAccessInputStream inputStream,
            boolean changed) throws TemporaryDataException {

        ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
        byte[] tempArray = null;
        RandomAccessFile tempData = null;
        try {
            // If trg not modified page will not be changed by the temp data.
            if (!changed) {
                tempArray = inputStream.getByteArrayFromCoordinates(pagePosition.getPageStart(),
                        pagePosition.getPageLength());
                tempOutputStream.write(tempArray);

                return tempOutputStream.toByteArray();
            }
            tempData = openTemporaryDataForRead();
            long pageStart = pagePosition.getPageStart();
            int pageLength = pagePosition.getPageLength();
            Map<ParagraphIdentifier, TempParagraphPositions> tempMap = getTemporaryDataMap();
            Set<ParagraphIdentifier> savedParagraphsSet = tempMap.keySet();
            // True if we have at least one paragraph that has been changed in
            // the page.
            boolean started = false;
            // Stays -1 until the first stored paragraph is written. After that it holds the end
            // offset in the working copy of the last paragraph emitted.
            long lastParagraphEnd = -1;
            /*
             * Here temporary file will be updated by the paragraph from
             * temporary file and segments from output file between paragraphs.
             */
            Collection<ParagraphIdentifier> paragraphIdentifiers = pagePosition.getParagraphIdentifiers();
            // Example: page 100..600 with paragraph A at 150 (length 50, stored), B at 260 (length
            // 40, not stored) and C at 320 (length 30, stored). The output is bytes 100..150,
            // stored A, bytes 200..320 (which include B), stored C, then bytes 350..600.
            for (ParagraphIdentifier paragraphIdentifier : paragraphIdentifiers) {
                if (savedParagraphsSet.contains(paragraphIdentifier)) {
                    long startInTempData = tempMap.get(paragraphIdentifier).getCurrentPosition();
                    if (startInTempData >= 0) {
                        if (!started) {
                            // The prefix copy runs from the page start to the first stored
                            // paragraph, so it also carries any earlier paragraphs in their
                            // original form.
                            tempArray = inputStream.getByteArrayFromCoordinates(pageStart,
                                    paragraphIdentifier.getParagraphStart() - pageStart);
                            tempOutputStream.write(tempArray);
                            started = true;
                        }
                        long newParagraphStart = paragraphIdentifier.getParagraphStart();
                        if (lastParagraphEnd != -1) {
                            writeDifferenceToTempData(lastParagraphEnd, newParagraphStart, inputStream, tempOutputStream);
                        }
                        tempData.seek(startInTempData);
                        XliffTempParagraphHandler.TempParagraphData paragraphData = getTempParagraphHandler()
                                .readParagraphData(tempData);
                        tempOutputStream.write(paragraphData.getParagraph());
                        lastParagraphEnd = newParagraphStart + paragraphIdentifier.getParagraphLength();
                    } else if (startInTempData < 0 && started) {
                        long newParagraphStart = paragraphIdentifier.getParagraphStart();
                        if (lastParagraphEnd != -1) {
                            writeDifferenceToTempData(lastParagraphEnd, newParagraphStart, inputStream, tempOutputStream);
                        }
                        tempArray = inputStream.getByteArrayFromCoordinates(paragraphIdentifier.getParagraphStart(),
                                paragraphIdentifier.getParagraphLength());
                        tempOutputStream.write(tempArray);
                        lastParagraphEnd = newParagraphStart + paragraphIdentifier.getParagraphLength();
                    }
                }
            }
            if (!started) {
                return null;
            } else {
                // Appends the tail from the end of the last emitted paragraph to the page end, for
                // example bytes 350..600 in the example above.
                tempArray = inputStream.getByteArrayFromCoordinates(lastParagraphEnd,
                        pageStart + pageLength - lastParagraphEnd);
                tempOutputStream.write(tempArray);
            }
        } catch (IOException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw exception;
        } catch (TemporaryDataException e) {
            e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw e;
        } finally {
            closeAccessFile(tempData);
        }

        return tempOutputStream.toByteArray();
    }

    protected RandomAccessFile openTemporaryDataForRead() throws TemporaryDataException {

        File diffFile = getDiffFile();
        try {
            // Read-only opening fails when the file is absent, which is reported as
            // FILE_NOT_FOUND.
            return new RandomAccessFile(diffFile, "r");
        } catch (FileNotFoundException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.FILE_NOT_FOUND);
        }
    }

    protected RandomAccessFile openTemporaryDataForReadWrite() throws TemporaryDataException {

        File diffFile = getDiffFile();
        try {
            // Opening with "rw" creates the file when it is absent; this is how the first save
            // brings the diff file into being.
            return new RandomAccessFile(diffFile, "rw");
        } catch (FileNotFoundException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.FILE_NOT_FOUND);
        }
    }

    /**
     * Writes the whole document to a sibling "saving-" file in the diff file's directory, then
     * copies it over targetFile and deletes it. The target is therefore written only after the
     * full document has been built.
     */
    protected void save(XliffDocument xliffDocument, File targetFile, XliffNotificationSupport notificationSupport)
            throws IOException, XliffNotificationException, TemporaryDataException {

        File xliffWorkingCopy = xliffDocument.getXliffWorkingCopyFile();
        String[] additionalNamespaces = xliffDocument.getAdditionalNamespaces();
        Map<String, String> attributes = xliffDocument.getAttributes();
        XliffHeader header = xliffDocument.getHeader();
        Map<String, PagePosition> pagePositions = xliffDocument.getPagePositions();
        Map<String, SegmentPosition> segmentPositions = new HashMap<>();
        Collection<ParagraphIdentifier> paragraphIdentifiers = xliffDocument.getParagraphIdentifiers();
        // Stays an empty map when the document has no segment positions, so writeSegments can
        // iterate it without a null check.
        if (xliffDocument.getSegmentPositions() != null) {
            segmentPositions = xliffDocument.getSegmentPositions();
        }
        // Create temporary file for saving data.
        String tempXliffFileName = XliffUtils.createLimitedFileName(getDiffFile().getName(), "saving-", "");
        File tempXliff = new File(getDiffFile().getParentFile(), tempXliffFileName);
        if (_logger.isInfoEnabled()) {
            _logger.info(String.format(Messages.getString("XliffTemporaryDataHandler.15"),
                    tempXliff.getAbsoluteFile()));
        }
        RandomAccessFile temporaryXliffFile = null;
        RandomAccessInputStream oldXliffFileInputStream = null;
        try {
            temporaryXliffFile = new RandomAccessFile(tempXliff, "rw");
            // Truncating the file drops any bytes left over from an earlier save under the same
            // name.
            temporaryXliffFile.setLength(0);
            oldXliffFileInputStream = new RandomAccessInputStream(xliffWorkingCopy, RandomAccessInputStreamType.PARSE);
            temporaryXliffFile.seek(0);
            writeAttributes(temporaryXliffFile, attributes, additionalNamespaces);
            writeHeader(temporaryXliffFile, header, xliffDocument);
            // Write file body tag to new xliff file.
            temporaryXliffFile.write(XliffUtils.getBodyArray());

            // Copy data for every paragraph/segment to new xliff file.
            /*
             * If there is no data in diff file then we take it from the
             * XliffDocument object.
             */
            if (!temporaryDataExists()) {
                if (paragraphIdentifiers != null) {
                    writeParagraphs(paragraphIdentifiers, temporaryXliffFile, xliffWorkingCopy, false);
                } else if (pagePositions != null) {
                    writePages(pagePositions, oldXliffFileInputStream, notificationSupport, temporaryXliffFile, false);
                } else {
                    writeSegments(segmentPositions, temporaryXliffFile, xliffWorkingCopy, false);
                }
            } else {
                if (paragraphIdentifiers != null) {
                    writeParagraphs(paragraphIdentifiers, temporaryXliffFile, xliffWorkingCopy, true);
                } else if (pagePositions != null) {
                    writePages(pagePositions, oldXliffFileInputStream, notificationSupport, temporaryXliffFile, true);
                } else {
                    writeSegments(segmentPositions, temporaryXliffFile, xliffWorkingCopy, true);
                }
            }
            // The closing tags come after all content, and before the file is closed in the
            // finally block.
            temporaryXliffFile.write(XliffUtils.getEndOfDocumentArray());
        } catch (FileNotFoundException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.FILE_NOT_FOUND);
        } catch (IOException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
        } finally {
            closeInputStream(oldXliffFileInputStream);
            closeAccessFile(temporaryXliffFile);
        }
        if (_logger.isInfoEnabled()) {
            _logger.info(String.format(Messages.getString("XliffTemporaryDataHandler.19"),
                    targetFile.getAbsoluteFile()));
        }

        // Copy new xliff file to target file.
        FileUtils.copyFile(tempXliff, targetFile);
        // Delete temporary file.
        try {
            if (_logger.isDebugEnabled()) {
                _logger.debug(
                        String.format(Messages.getString("XliffTemporaryDataHandler.20"), tempXliff.getAbsoluteFile()));
            }
            FileUtils.forceDelete(tempXliff);
        } catch (IOException e) {
            _logger.error(String.format(Messages.getString("XliffTemporaryDataHandler.21"), tempXliff.getAbsoluteFile()));
        }
    }

    /**
     * Appends the glossary as a record: an end-position long (written as 0), a symbol count of 1,
     * 19 zero bytes, a chunk-length placeholder and then the raw stream. Unlike paragraph saves,
     * this does not check creator status and writes no document counters after the record.
     */
    protected void saveInternalGlossaryToTempData(InputStream glossaryStream) throws TemporaryDataException {

        RandomAccessFile tempData = null;
        checkTemporaryData();
        try {
            tempData = openTemporaryDataForReadWrite();
            // The signature must go in before length() is read, so the glossary lands after it.
            writeSignature(tempData);
            int glossaryLength = 0;
            long tempDataLength = tempData.length();
            tempData.seek(tempDataLength);
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffTemporaryDataHandler.25"));
            }
            setGlossaryPosition(tempDataLength);
            // End position
            tempData.writeLong(glossaryLength);
            // Symbols number
            tempData.writeInt(1);
            // placeholder for compression information
            tempData.write(new byte[19]);
            // Remembers where the length field sits, so it can be patched once the stream has been
            // drained.
            long glossaryLengthPosition = tempData.getFilePointer();
            // placeholder for chunk length
            tempData.writeInt(Integer.MAX_VALUE);
            byte[] bytes = new byte[1024];
            int len = 0;
            while ((len = glossaryStream.read(bytes)) != -1) {
                tempData.write(bytes, 0, len);
                glossaryLength += len;
            }

            // Patches the placeholder with the real length. Example: 2500 bytes read leave 2500 in
            // the 4-byte field that getInternalGlossary reads back.
            tempData.seek(glossaryLengthPosition);
            tempData.writeInt(glossaryLength);
        } catch (IOException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw exception;
        } catch (TemporaryDataException e) {
            e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw e;
        } finally {
            closeAccessFile(tempData);
        }
    }

    /**
     * Synchronized, so two saves through one handler do not interleave their appends. Only the
     * creator may write. checkTemporaryData runs first, so existing records are indexed before new
     * ones are added.
     */
    protected synchronized void saveParagraphToTempData(ParagraphIdentifier paragraphIdentifier,
            byte[] paragraphAsArray, int countSegments, ParagraphIdentifier relatedParagraphIdentifier)
            throws TemporaryDataException {

        if (isCreator()) {
            RandomAccessFile tempData = null;
            checkTemporaryData();
            long tempDataLength;
            try {
                tempData = openTemporaryDataForReadWrite();
                // The signature is written before length() is read, so on a new file the first
                // record starts at 142 rather than at 0.
                writeSignature(tempData);
                tempDataLength = tempData.length();
                tempData.seek(tempDataLength);
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffTemporaryDataHandler.22"));
                }
                getTempParagraphHandler().writeParagraphData(tempData, paragraphIdentifier, paragraphAsArray,
                        countSegments, relatedParagraphIdentifier);
                // Every paragraph record is followed by the current document counters. A later
                // scan reads the counters that follow the last record.
                writeDocumentCounters(tempData);
            } catch (IOException e) {
                TemporaryDataException exception = new TemporaryDataException(e,
                        TemporaryDataException.CauseTypeEnum.IO);
                exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

                throw exception;
            } catch (TemporaryDataException e) {
                e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

                throw e;
            } finally {
                closeAccessFile(tempData);
            }
            // The offset is registered only after the file closed without error, so a failed write
            // leaves the maps unchanged.
            addNewParagraphIdentifier(paragraphIdentifier, tempDataLength);
        } else {
            // Any handler other than the creator is refused with an unchecked exception.
            throw new RuntimeException(Messages.getString("XliffTemporaryDataHandler.30"));
        }
    }

    /**
     * Uses the same append scheme as paragraph saves, but the offset goes into the segment map
     * before the write, no document counters follow the record, and the method is not
     * synchronized.
     */
    protected void saveSegmentToTempData(SegmentPosition segmentPosition, byte[] segmentAsArray)
            throws TemporaryDataException {

        if (isCreator()) {
            RandomAccessFile tempData = null;
            checkTemporaryData();
            try {
                tempData = openTemporaryDataForReadWrite();
                writeSignature(tempData);
                long tempDataLength = tempData.length();
                tempData.seek(tempDataLength);
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffTemporaryDataHandler.17"));
                }
                getSegmentTemporaryDataMap().put(segmentPosition, tempDataLength);
                getTempParagraphHandler().writeSegmentData(tempData, segmentPosition, segmentAsArray);
            } catch (IOException e) {
                TemporaryDataException exception = new TemporaryDataException(e,
                        TemporaryDataException.CauseTypeEnum.IO);
                exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

                throw exception;
            } catch (TemporaryDataException e) {
                e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

                throw e;
            } finally {
                closeAccessFile(tempData);
            }
        } else {
            throw new RuntimeException(Messages.getString("XliffTemporaryDataHandler.30"));
        }
    }

    protected boolean temporaryDataExists() throws IOException {
        return getDiffFile().exists();
    }

    /**
     * Builds the offset maps once. If the scan fails, the diff file is deleted and the error is
     * rethrown while the init flag stays false; the next call then finds no file and just marks
     * the empty maps as initialised.
     */
    void checkTemporaryData() throws TemporaryDataException {

        if (!isParagraphMapInit()) {

            if (getDiffFile().exists()) {
                try {
                    fillTemporaryDataMaps(getPagePositions(), getParagraphIdentifiers(), getSegmentPositions());
                } catch (TemporaryDataException e) {
                    _logger.error(e, e);
                    removeTemporaryData(getDiffFile());

                    throw e;
                }
            }

            setParagraphMapInit(true);
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffTemporaryDataHandler.4"));
            }
        }
    }

    /**
     * An identifier that already has stored versions gets the new offset added to its list;
     * otherwise a list holding only that offset is created.
     */
    private void addNewParagraphIdentifier(ParagraphIdentifier paragraphIdentifier, long tempDataLength) {

        Map<ParagraphIdentifier, TempParagraphPositions> tempMap = getTemporaryDataMap();
        if (tempMap.containsKey(paragraphIdentifier)) {
            tempMap.get(paragraphIdentifier).addPosition(tempDataLength);
        } else {
            TempParagraphPositions tempParagraphPositionsList = new TempParagraphPositions();
            tempParagraphPositionsList.addPosition(tempDataLength);
            tempMap.put(paragraphIdentifier, tempParagraphPositionsList);
        }

    }

    /**
     * Fills in the document's module version only when it is blank.
     */
    private void checkXliffModuleVersion() {

        XliffDocument xliffDocument = getXliffDocument();
        if (StringUtils.isBlank(xliffDocument.getXliffModuleVersion())) {
            xliffDocument.setPopulateXliffModuleVersion();
        }
    }

    /**
     * This method deletes all temp attributes tags.
     *
     * @throws UnsupportedEncodingException
     */
    private byte[] clearTempAttributes(byte[] tempArray) throws UnsupportedEncodingException {

        // The bytes are decoded as UTF-8, matching tags are stripped and the text is re-encoded.
        // Invalid UTF-8 sequences come back as replacement characters after the round trip.
        String xml = new String(tempArray, StandardCharsets.UTF_8);
        Matcher matcher = TEMP_ATTRIBUTES_REGEX.matcher(xml);
        xml = matcher.replaceAll(StringUtils.EMPTY);

        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A close failure becomes an unchecked TemporaryDataException. When this is called from a
     * finally block, that exception replaces any exception already in flight.
     */
    private void closeAccessFile(RandomAccessFile accessFile) {

        if (accessFile != null) {
            try {
                accessFile.close();
            } catch (IOException e) {
                throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            }
        }
    }

    /**
     * A close failure is printed, not rethrown, so it cannot hide the outcome of the save.
     */
    private void closeInputStream(InputStream stream) {

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The count never drops below 0, so an extra dispose leaves it at 0. The key must already be
     * in the map, which the constructor's incrementInstance ensures.
     */
    private void decrementInstanceInMap(String key) {

        int value = (int) getNumberOfInstance().get(key);
        if (value > 0) {
            value--;
        }
        getNumberOfInstance().put(key, value);
    }

    /**
     * Returns null for a record with no paragraph bytes. Otherwise it parses the bytes with the
     * XXE-preventing feature map and collects the segment ids and hidden attributes.
     */
    private SegmentData extractSegmentDataFromTempParagraphData(
            XliffTempParagraphHandler.TempParagraphData paragraphData) {

        byte[] paragraphAsArray = paragraphData.getParagraph();
        if (paragraphAsArray == null) {
            return null;
        }
        XliffSegmentIdsHandler handler = getSegmentIdsHandler();
        // clear segment data before parsing
        handler.clearSegmentData();
        try (InputStream streamFromArray = new ByteArrayInputStream(paragraphAsArray)) {
            XmlSAXParser.getInstance().parse(streamFromArray, handler, XliffConstants.XXE_PREVENTING_FEATURES_MAP);
        } catch (IOException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw exception;
        }

        return new SegmentData(handler.getSegmentIds(), handler.getSegmentHiddenAttributes());
    }

    /**
     * Walks the records from the end of the signature, or from 0 in older files, until the offset
     * equals the file length. Each record is registered when its identifier belongs to the
     * document. Example (version one): a record at 142 whose paragraph data ends at 400 puts the
     * next record at 416.
     */
    private void fillTemporaryDataMaps(Map<String, PagePosition> pagePositions,
            Collection<ParagraphIdentifier> paragraphPositions, Map<String, SegmentPosition> segmentPositons)
            throws TemporaryDataException {

        RandomAccessFile diffData = null;
        try {
            diffData = openTemporaryDataForRead();
            long tempDataLength = diffData.length(); // it's better to cache the
                                                     // length if it's not
                                                     // changed
            // file signature is saved at the beginning of the temp data.
            // We should skip it
            long binPosition = findBinPosition();
            while (binPosition != tempDataLength) {
                diffData.seek(binPosition);
                XliffTempParagraphHandler.TempParagraphData paragraphData = getTempParagraphHandler()
                        .readParagraphData(diffData);
                ParagraphIdentifier paragraphIdentifierFromTempData = paragraphData.getParagraphIdentifier();

                // The paragraph's start, length and id are also tried as a segment position, so
                // documents indexed by segments find their records.
                SegmentPosition segmentPositionFromTempData = new SegmentPosition(
                        paragraphIdentifierFromTempData.getParagraphStart(),
                        paragraphIdentifierFromTempData.getParagraphLength(),
                        paragraphIdentifierFromTempData.getParagraphId());
                if (paragraphPositions == null) {

                    // With no paragraph collection, the pages are searched instead, stopping at
                    // the first page that holds the identifier.
                    for (PagePosition pagePosition : pagePositions.values()) {
                        Collection<ParagraphIdentifier> pageParagraphIdentifiers = pagePosition
                                .getParagraphIdentifiers();
                        if (pageParagraphIdentifiers.contains(paragraphIdentifierFromTempData)) {
                            TempParagraphPositions tempParagraphPositionsList = new TempParagraphPositions();
                            tempParagraphPositionsList.addPosition(binPosition);
                            getTemporaryDataMap().put(paragraphIdentifierFromTempData, tempParagraphPositionsList);
                            // Passes the segment ids and hidden attributes parsed from the stored
                            // bytes to the document for this paragraph.
                            getXliffDocument().updateOrderSegPosition(paragraphIdentifierFromTempData,
                                    extractSegmentDataFromTempParagraphData(paragraphData));
                            break;
                        }
                    }
                } else {
                    if (paragraphPositions.contains(paragraphIdentifierFromTempData)) {
                        TempParagraphPositions tempParagraphPositionsList = new TempParagraphPositions();
                        tempParagraphPositionsList.addPosition(binPosition);
                        getTemporaryDataMap().put(paragraphIdentifierFromTempData, tempParagraphPositionsList);
                        getXliffDocument().updateOrderSegPosition(paragraphIdentifierFromTempData,
                                extractSegmentDataFromTempParagraphData(paragraphData));
                    }
                }
                // With no segment map, every paragraph of every page is searched. The break leaves
                // only the inner loop, so the remaining pages are still checked.
                if (segmentPositons == null) {
                    for (PagePosition pagePosition : pagePositions.values()) {
                        Map<String, ParagraphIdentifier> pageParagraphIdentifiers = pagePosition
                                .getParagraphIdentifiersMap();
                        for (ParagraphIdentifier paragraphIdentifier : pageParagraphIdentifiers.values()) {
                            Map<String, SegmentPosition> paragraphSegmentPositions = paragraphIdentifier
                                    .getSegmentPositions();
                            if (paragraphSegmentPositions.containsValue(segmentPositionFromTempData)) {
                                getSegmentTemporaryDataMap().put(segmentPositionFromTempData, binPosition);
                                break;
                            }
                        }
                    }
                } else {
                    if (segmentPositons.containsValue(segmentPositionFromTempData)) {
                        getSegmentTemporaryDataMap().put(segmentPositionFromTempData, binPosition);
                    }
                }
                // Only computes the next offset; the loop's seek moves the pointer.
                binPosition = skipNonParagraphData(diffData);
            }
            // skipNonParagraphData does not move the pointer, so it still sits at the end of the
            // last record and this reads that record's counters.
            setDocumentCounters(diffData);
        } catch (IOException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw exception;
        } catch (TemporaryDataException e) {
            e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw e;
        } finally {
            closeAccessFile(diffData);
        }
    }

    /**
     * Version-one files start their records after the 142-byte signature; older files start at 0.
     */
    private long findBinPosition() {

        if (isDiffVersionOne()) {
            return SIGNATURE_LENGTH;
        } else {
            return 0;
        }
    }

    private File getDiffFile() {
        return _diffFile;
    }

    private Long getGlossaryPosition() {
        return _glossaryPosition;
    }

    private Map<String, PagePosition> getPagePositions() {
        return _pagePositions;
    }

    private Collection<ParagraphIdentifier> getParagraphIdentifiers() {
        return _paragraphIdentifiers;
    }

    private XliffSegmentIdsHandler getSegmentIdsHandler() {
        return _segmentIdsHandler;
    }

    private Map<String, SegmentPosition> getSegmentPositions() {
        return _segmentPositions;
    }

    private Map<SegmentPosition, Long> getSegmentTemporaryDataMap() {
        return _segmentTemporaryDataMap;
    }

    private XliffTempParagraphHandler getTempParagraphHandler() {
        return _tempParagraphHandler;
    }

    private Map<ParagraphIdentifier, TempParagraphPositions> getTemporaryDataMap() {
        return _temporaryDataMap;
    }

    private XliffDocument getXliffDocument() {
        return _xliffDocument;
    }

    private void incrementInstance() {
        incrementInstanceInMap(getDiffFile().getName());
    }

    private void incrementInstanceInMap(String key) {
        if (getNumberOfInstance().containsKey(key)) {
            int value = (int) getNumberOfInstance().get(key);
            value++;
            getNumberOfInstance().put(key, value);
        } else {
            getNumberOfInstance().put(key, 1);
        }
    }

    private int instanceCount() {
        // Unboxes the shared count for this file name, which exists once the constructor has run.
        return (int) getNumberOfInstance().get(getDiffFile().getName());
    }

    private boolean isCreator() {
        return _creator;
    }

    private boolean isDiffVersionOne() {
        return _diffVersionOne;
    }

    private boolean isFirstWrite() {
        return _firstWrite;
    }

    private boolean isParagraphMapInit() {
        return _paragraphMapInit;
    }

    /**
     * Compares against the exact pattern writeSignature emits: six fixed extreme values, the ten
     * constants in order, then the version text.
     */
    private boolean matchSignature(long[] signature, String signatureVersion) {

        return signature[0] == Long.MAX_VALUE && signature[1] == Long.MIN_VALUE && signature[2] == Long.MAX_VALUE
                && signature[3] == Long.MAX_VALUE && signature[4] == Long.MIN_VALUE && signature[5] == Long.MIN_VALUE
                && signature[6] == SIGNATURE_RANDOM_LONG_VALUES[0]
                && signature[7] == SIGNATURE_RANDOM_LONG_VALUES[1]
                && signature[8] == SIGNATURE_RANDOM_LONG_VALUES[2]
                && signature[9] == SIGNATURE_RANDOM_LONG_VALUES[3]
                && signature[10] == SIGNATURE_RANDOM_LONG_VALUES[4]
                && signature[11] == SIGNATURE_RANDOM_LONG_VALUES[5]
                && signature[12] == SIGNATURE_RANDOM_LONG_VALUES[6]
                && signature[13] == SIGNATURE_RANDOM_LONG_VALUES[7]
                && signature[14] == SIGNATURE_RANDOM_LONG_VALUES[8]
                && signature[15] == SIGNATURE_RANDOM_LONG_VALUES[9] && SIGNATURE_VERSION.equals(signatureVersion);
    }

    private void notifyPercentage(XliffNotificationSupport notificationSupport, int index, int pagesNumber) {

        try {
            // The progress index is 1-based. Exceptions from the notification are logged so they
            // never stop a save.
            XliffNotificationUtils.notifyPercentageSave(notificationSupport, index + 1, pagesNumber);
        } catch (Exception e) {
            _logger.error(e);
        }
    }

    private void resetFirstWrite() {
        _firstWrite = false;
    }

    private void setCreator() {

        // Relies on incrementInstance having run: the count equals 1 only for the first live
        // handler of this file name.
        if (instanceCount() == 1) {
            _creator = true;
        } else {
            _creator = false;
        }
    }

    private void setDiffFileVersion() {

        // The assignment inside the condition marks a missing file as version one and returns. An
        // existing file leaves the flag false until its signature matches.
        if (_diffVersionOne = !getDiffFile().exists()) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffTemporaryDataHandler.32"));
            }

            return;
        }

        long[] signature = new long[16];
        String signatureVersion;

        // Reads 16 longs and the 14-byte version text from offset 0. A file shorter than 142 bytes
        // hits EOF, so the flag stays false and records are read from offset 0.
        try (RandomAccessFile tempData = openTemporaryDataForRead()) {
            tempData.seek(0);
            for (int i = 0; i < 16; i++) {
                signature[i] = tempData.readLong();
            }
            byte[] signatureVersionBytes = new byte[SIGNATURE_VERSION.getBytes(StandardCharsets.UTF_8).length];
            tempData.readFully(signatureVersionBytes);
            signatureVersion = new String(signatureVersionBytes, StandardCharsets.UTF_8);
        } catch (EOFException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffTemporaryDataHandler.31"));
            }

            return;
        } catch (IOException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            exception.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw exception;
        }

        if (_diffVersionOne = matchSignature(signature, signatureVersion)) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffTemporaryDataHandler.32"));
            }
        } else {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffTemporaryDataHandler.33"));
            }
        }
    }

    /**
     * Reads the counters in the order writeDocumentCounters writes them: translated segments,
     * then, in version-one files only, hidden segments, translated hidden segments and hidden word
     * count.
     */
    private void setDocumentCounters(RandomAccessFile diffData) throws IOException {

        XliffDocument xliffDocument = getXliffDocument();
        xliffDocument.setTranslatedSegmentCount(diffData.readInt());
        if (isDiffVersionOne()) {
            xliffDocument.setTotalHiddenSegmentCount(diffData.readInt());
            xliffDocument.setTotalTranslatedlHiddenSegmentCount(diffData.readInt());
            xliffDocument.setTotalHiddenSegmentWordCount(diffData.readInt());
        }
    }

    private void setFirstWrite() {
        // True only when no diff file exists yet, so the signature is written only into a file
        // this handler creates.
        _firstWrite = !getDiffFile().exists();
    }

    private void setGlossaryPosition(Long glossaryPosition) {
        _glossaryPosition = glossaryPosition;
    }

    private void setParagraphMapInit(boolean paragraphMapInit) {
        _paragraphMapInit = paragraphMapInit;
    }

    /**
     * Example: pointer at 400 gives 404 in older files and 416 in version-one files, because 16
     * bytes of counters follow each record.
     */
    private long skipNonParagraphData(RandomAccessFile diffData) throws IOException {

        long result = diffData.getFilePointer();
        // skip document counters
        result += TRANSLATED_SEGMENT_COUNT_LENGTH;
        if (isDiffVersionOne()) {
            result += TOTAL_HIDDEN_SEGMENT_COUNT_LENGTH;
            result += TOTAL_TRANSLATED_HIDDEN_SEGMENT_COUNT_LENGTH;
            result += TOTAL_HIDDEN_SEGMENT_WORDCOUNT_LENGTH;
        }

        return result;
    }

    /**
     * Writes the UTF-8 XML declaration, then the file start built by XliffUtils from the document
     * attributes and extra namespaces.
     */
    private void writeAttributes(RandomAccessFile tempXliffFile, Map<String, String> attributes,
            String[] additionalNamespaces) throws IOException {

        byte[] xmlHeaderArray = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes(StandardCharsets.UTF_8);
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffTemporaryDataHandler.6"),
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        }
        tempXliffFile.write(xmlHeaderArray);

        String xliffFileStartAsString = XliffUtils.getXliffFileStartAsString(attributes, additionalNamespaces);
        byte[] newFileTagAsArray = xliffFileStartAsString.getBytes(StandardCharsets.UTF_8);
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffTemporaryDataHandler.7"), xliffFileStartAsString));
        }
        tempXliffFile.write(newFileTagAsArray);
    }

    /**
     * Copies the bytes between two paragraphs; equal offsets copy nothing. Example: a last end of
     * 200 and a new start of 320 copy 120 bytes from 200. A new start before the last end
     * (overlapping or unordered paragraphs) raises an unchecked exception.
     */
    private void writeDifferenceToTempData(long lastParagraphEnd, long newParagraphStart,
            RandomAccessInputStream inputStream, ByteArrayOutputStream tempOutputStream) throws IOException {

        if (lastParagraphEnd < newParagraphStart) {
            long difference = newParagraphStart - lastParagraphEnd;
            byte[] tempArray = inputStream.getByteArrayFromCoordinates(lastParagraphEnd, difference);
            tempOutputStream.write(tempArray);
        } else if (lastParagraphEnd > newParagraphStart) {
            throw new RuntimeException(Messages.getString("XliffTemporaryDataHandler.23"));
        }
    }

    /**
     * The write order must match setDocumentCounters and the sizes summed in skipNonParagraphData.
     */
    private void writeDocumentCounters(RandomAccessFile tempData) throws IOException {

        XliffDocument xliffDocument = getXliffDocument();
        tempData.writeInt(xliffDocument.getTranslatedSegmentCount());
        if (isDiffVersionOne()) {
            tempData.writeInt(xliffDocument.getTotalHiddenSegmentCount());
            tempData.writeInt(xliffDocument.getTotalTranslatedlHiddenSegmentCount());
            tempData.writeInt(xliffDocument.getTotalHiddenSegmentWordCount());
        }
    }

    /**
     * A glossary stored by this handler is registered on the header before headerExists is
     * checked. Nothing is written when the header does not exist. Inside the header come the
     * internal skeleton, then the header text, then the internal glossary.
     */
    private void writeHeader(RandomAccessFile tempXliffFile, XliffHeader header, XliffDocument xliffDocument)
            throws IOException {

        // Write header tag.
        if (containsInternalGlossary()) {
            header.addInternalGlossary();
        }
        if (header.headerExists()) {
            byte[] openHeader = "<header>".getBytes(StandardCharsets.UTF_8);
            boolean isDebugEnabled = _logger.isDebugEnabled();
            if (isDebugEnabled) {
                _logger.debug(String.format(Messages.getString("XliffTemporaryDataHandler.8"),
                        "<header>"));
            }
            tempXliffFile.write(openHeader);
            // Write skeleton.
            if (header.containsInternalSkeleton()) {
                byte[] openInternalSkeleton = "<skl><internal-file>".getBytes(StandardCharsets.UTF_8);
                if (isDebugEnabled) {
                    _logger.debug(String.format(Messages.getString("XliffTemporaryDataHandler.8"),
                            "<skl><internal-file>"));
                }
                tempXliffFile.write(openInternalSkeleton);
                if (isDebugEnabled) {
                    _logger.debug(Messages.getString("XliffTemporaryDataHandler.26"));
                }
                InputStream internalSkeleton = null;
                try {
                    // The skeleton is streamed in 1 KiB blocks, and closeQuietly releases the
                    // stream even when copying fails.
                    internalSkeleton = xliffDocument.getSkeleton().getValue();
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = internalSkeleton.read(bytes)) != -1) {
                        tempXliffFile.write(bytes, 0, len);
                    }
                } catch (IOException e) {
                    throw e;
                } finally {
                    IOUtils.closeQuietly(internalSkeleton);
                }
                byte[] closeInternalSkeleton = "</internal-file></skl>".getBytes(StandardCharsets.UTF_8);
                if (isDebugEnabled) {
                    _logger.debug(String.format(Messages.getString("XliffTemporaryDataHandler.8"),
                            "</internal-file></skl>"));
                }
                tempXliffFile.write(closeInternalSkeleton);
            }
            String headerString = header.getHeaderAsString();
            if (headerString != null) {
                byte[] headerBytes = headerString.getBytes(StandardCharsets.UTF_8);
                if (isDebugEnabled) {
                    _logger.debug(String.format(Messages.getString("XliffTemporaryDataHandler.8"), headerString));
                }
                tempXliffFile.write(headerBytes);
            }
            // Write internal glossary.
            if (header.containsInternalGlossary()) {
                byte[] openInternalGlossary = "<glossary><internal-file>".getBytes(StandardCharsets.UTF_8);
                if (isDebugEnabled) {
                    _logger.debug(String.format(Messages.getString("XliffTemporaryDataHandler.8"),
                            "<glossary><internal-file>"));
                }
                tempXliffFile.write(openInternalGlossary);
                InputStream input = null;
                try {
                    // The glossary is taken from the document and streamed in 1 KiB blocks; the
                    // stream is closed even when copying fails.
                    input = xliffDocument.getInternalGlossary();
                    if (isDebugEnabled) {
                        _logger.debug(Messages.getString("XliffTemporaryDataHandler.18"));
                    }
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    while ((len = input.read(bytes)) != -1) {
                        tempXliffFile.write(bytes, 0, len);
                    }
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
                byte[] closeInternalGlossary = "</internal-file></glossary>".getBytes(StandardCharsets.UTF_8);
                if (isDebugEnabled) {
                    _logger.debug(String.format(Messages.getString("XliffTemporaryDataHandler.8"),
                            "</internal-file></glossary>"));
                }
                tempXliffFile.write(closeInternalGlossary);
            }
            byte[] closeHeader = "</header>".getBytes(StandardCharsets.UTF_8);
            if (isDebugEnabled) {
                _logger.debug(String.format(Messages.getString("XliffTemporaryDataHandler.8"),
                        "</header>"));
            }
            tempXliffFile.write(closeHeader);
        }
    }

    /**
     * Pages are written in the map's iteration order, and progress is reported once per page
     * before it is merged.
     */
    private void writePages(Map<String, PagePosition> pagePositions,
            RandomAccessInputStream oldXliffFileInputStream, XliffNotificationSupport notificationSupport,
            RandomAccessFile temporaryXliffFile, boolean changed) {

        if (_logger.isDebugEnabled()) {
            _logger.debug(Messages.getString("XliffTemporaryDataHandler.9"));
        }
        int pagesNumber = pagePositions.size();
        int index = 0;
        byte[] tempArray;
        try {
            for (PagePosition pagePosition : pagePositions.values()) {
                notifyPercentage(notificationSupport, index, pagesNumber);
                tempArray = mergePageWithTempData(pagePosition, oldXliffFileInputStream, changed);
                // A null result means no stored paragraph touched this page, so the original page
                // bytes are copied unchanged.
                if (tempArray == null) {
                    tempArray = oldXliffFileInputStream.getByteArrayFromCoordinates(pagePosition.getPageStart(),
                            pagePosition.getPageLength());
                }
                // temp-attributes tags are stripped from every page, whether merged or not.
                temporaryXliffFile.write(clearTempAttributes(tempArray));
                index++;
            }
        } catch (IOException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
        }
    }

    /**
     * Without stored data, each paragraph is copied from the working copy with its temp-attributes
     * tags stripped. With stored data, each paragraph is written either as its stored record or as
     * its original bytes, with no stripping.
     */
    private void writeParagraphs(Collection<ParagraphIdentifier> paragraphIdentifiers,
            RandomAccessFile temporaryXliffFile, File xliffFile, boolean changed) throws TemporaryDataException {

        if (_logger.isDebugEnabled()) {
            _logger.debug(Messages.getString("XliffTemporaryDataHandler.10"));
        }
        RandomAccessInputStream inputStream = null;
        RandomAccessFile tempData = null;
        try {
            inputStream = new RandomAccessInputStream(xliffFile, RandomAccessInputStreamType.PARSE);
            byte[] tempArray = null;
            // If there is nothing to insert in the original data then we take
            // data from initial xliff.
            if (!changed) {
                for (ParagraphIdentifier paragraphIdentifier : paragraphIdentifiers) {
                    tempArray = inputStream.getByteArrayFromCoordinates(paragraphIdentifier.getParagraphStart(),
                            paragraphIdentifier.getParagraphLength());
                    temporaryXliffFile.write(clearTempAttributes(tempArray));
                }

                return;
            }
            tempData = openTemporaryDataForRead();
            Map<ParagraphIdentifier, TempParagraphPositions> tempMap = getTemporaryDataMap();
            Set<ParagraphIdentifier> savedParagraphsSet = tempMap.keySet();
            for (ParagraphIdentifier paragraphIdentifier : paragraphIdentifiers) {
                if (savedParagraphsSet.contains(paragraphIdentifier)) {
                    long startInTempData = tempMap.get(paragraphIdentifier).getCurrentPosition();
                    // Stored paragraphs are read from their current offset in the diff file.
                    tempData.seek(startInTempData);
                    XliffTempParagraphHandler.TempParagraphData paragraphData = getTempParagraphHandler()
                            .readParagraphData(tempData);
                    temporaryXliffFile.write(paragraphData.getParagraph());
                } else {
                    tempArray = inputStream.getByteArrayFromCoordinates(paragraphIdentifier.getParagraphStart(),
                            paragraphIdentifier.getParagraphLength());
                    temporaryXliffFile.write(tempArray);
                }
            }
        } catch (FileNotFoundException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.FILE_NOT_FOUND);
            exception.setCorruptedFilePath(xliffFile.getAbsolutePath());

            throw exception;
        } catch (IOException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
        } catch (TemporaryDataException e) {
            e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw e;
        } finally {
            closeInputStream(inputStream);
            closeAccessFile(tempData);
        }
    }

    /**
     * Follows the same scheme as writeParagraphs, but is keyed by segment position and uses the
     * segment offset map.
     */
    private void writeSegments(Map<String, SegmentPosition> segmentPositions, RandomAccessFile temporaryXliffFile,
            File xliffFile, boolean changed) throws TemporaryDataException {

        if (_logger.isDebugEnabled()) {
            _logger.debug(Messages.getString("XliffTemporaryDataHandler.16"));
        }
        RandomAccessInputStream inputStream = null;
        RandomAccessFile tempData = null;
        try {
            inputStream = new RandomAccessInputStream(xliffFile, RandomAccessInputStreamType.PARSE);
            byte[] tempArray = null;
            // If there is nothing to insert in the original data then we take
            // data from initial xliff.
            if (!changed) {
                for (SegmentPosition segmentPosition : segmentPositions.values()) {
                    tempArray = inputStream.getByteArrayFromCoordinates(segmentPosition.getSegmentStart(),
                            segmentPosition.getSegmentLength());
                    temporaryXliffFile.write(clearTempAttributes(tempArray));
                }

                return;
            }
            tempData = openTemporaryDataForRead();
            Map<SegmentPosition, Long> tempMap = getSegmentTemporaryDataMap();
            Set<SegmentPosition> savedSegmentsSet = tempMap.keySet();
            for (SegmentPosition paragraphPosition : segmentPositions.values()) {
                if (savedSegmentsSet.contains(paragraphPosition)) {
                    long startInTempData = tempMap.get(paragraphPosition);
                    tempData.seek(startInTempData);
                    XliffTempParagraphHandler.TempParagraphData paragraphData = getTempParagraphHandler()
                            .readParagraphData(tempData);
                    temporaryXliffFile.write(paragraphData.getParagraph());
                } else {
                    tempArray = inputStream.getByteArrayFromCoordinates(paragraphPosition.getSegmentStart(),
                            paragraphPosition.getSegmentLength());
                    temporaryXliffFile.write(tempArray);
                }
            }
        } catch (FileNotFoundException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.FILE_NOT_FOUND);
            exception.setCorruptedFilePath(xliffFile.getAbsolutePath());

            throw exception;
        } catch (IOException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
        } catch (TemporaryDataException e) {
            e.setCorruptedFilePath(getDiffFile().getAbsolutePath());

            throw e;
        } finally {
            closeInputStream(inputStream);
            closeAccessFile(tempData);
        }
    }

    /**
     * The body runs at most once per handler and only when the file was absent at construction. It
     * writes at the current pointer, which is 0 right after opening, so callers must call it
     * before seeking to the end. The result is 16 longs plus 14 bytes, 142 in all.
     */
    private void writeSignature(RandomAccessFile tempData) throws IOException {

        if (isFirstWrite()) {
            resetFirstWrite();
            // we hard code the signature here
            tempData.writeLong(Long.MAX_VALUE);
            tempData.writeLong(Long.MIN_VALUE);
            tempData.writeLong(Long.MAX_VALUE);
            tempData.writeLong(Long.MAX_VALUE);
            tempData.writeLong(Long.MIN_VALUE);
            tempData.writeLong(Long.MIN_VALUE);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[0]);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[1]);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[2]);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[3]);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[4]);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[5]);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[6]);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[7]);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[8]);
            tempData.writeLong(SIGNATURE_RANDOM_LONG_VALUES[9]);
            tempData.write(SIGNATURE_VERSION.getBytes(StandardCharsets.UTF_8));
        }
    }
}
