/*
 * Writes and reads paragraph and segment records at a RandomAccessFile's current pointer, using
 * the DataOutput encoding for each field. Paragraph and segment records share one layout, so
 * readParagraphData reads either kind; a segment record carries a count of 1 and no related
 * paragraph. The caller must place the file pointer at the start of a record before reading, and
 * each read leaves it at the start of the next record. The shared no-previous-version instance
 * marks the case where the original paragraph is the previous version.
 */
package org.brarimex.foundation3.xliff.model;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Record: id, start, length, segment count, related paragraph (flag, id, start, length), byte count, bytes.
 */
public class XliffTempParagraphHandler {

    /**
     * One record read back; the no-previous-version marker has no bytes.
     */
    public static class TempParagraphData {

        private final ParagraphIdentifier _paragraphIdentifier;

        private final byte[] _paragraph;

        private final ParagraphIdentifier _relatedParagraphIdentifier;

        /**
         * True for every record read from the file; only the shared marker holds false.
         */
        private final boolean _previousVersion;

        TempParagraphData(ParagraphIdentifier paragraphIdentifier, byte[] paragraph,
                ParagraphIdentifier relatedParagraphIdentifier, boolean previousVersion) {
            _paragraphIdentifier = paragraphIdentifier;
            _paragraph = paragraph;
            _relatedParagraphIdentifier = relatedParagraphIdentifier;
            _previousVersion = previousVersion;
        }

        public ParagraphIdentifier getParagraphIdentifier() {
            return _paragraphIdentifier;
        }

        public byte[] getParagraph() {
            return _paragraph;
        }

        public ParagraphIdentifier getRelatedParagraphIdentifier() {
            return _relatedParagraphIdentifier;
        }

        /**
         * False only for the marker that the original paragraph is the previous version.
         */
        public boolean isPreviousVersion() {
            return _previousVersion;
        }
    }

    /**
     * One shared marker whose getters all return null, so code that receives it should check
     * isPreviousVersion before reading its fields.
     */
    private static final TempParagraphData NO_PREVIOUS_VERSION = new TempParagraphData(null, null, null, false);

    public TempParagraphData getNoPreviousVersionInstance() {
        return NO_PREVIOUS_VERSION;
    }

    public void writeParagraphData(RandomAccessFile file, ParagraphIdentifier paragraphIdentifier, byte[] paragraph,
            int segmentCount, ParagraphIdentifier relatedParagraphIdentifier) throws IOException {
        // Field order here must match readIdentifier exactly: UTF id, long start, int length.
        // Example: id "p1" takes 2 + 2 bytes, the start 8 and the length 4, so the identifier is
        // 16 bytes; with no related paragraph and 120 paragraph bytes, the record is 16 + 4 + 1 +
        // 4 + 120 = 145 bytes.
        writeIdentifier(file, paragraphIdentifier.getParagraphId(), paragraphIdentifier.getParagraphStart(),
                paragraphIdentifier.getParagraphLength());
        // The count is written but skipped when read back.
        file.writeInt(segmentCount);
        // This flag tells the reader whether a related identifier follows; without it, the reader
        // could not tell those bytes from the byte count.
        file.writeBoolean(relatedParagraphIdentifier != null);
        if (relatedParagraphIdentifier != null) {
            writeIdentifier(file, relatedParagraphIdentifier.getParagraphId(),
                    relatedParagraphIdentifier.getParagraphStart(), relatedParagraphIdentifier.getParagraphLength());
        }
        // The length prefix lets the reader size its buffer before reading the bytes.
        file.writeInt(paragraph.length);
        file.write(paragraph);
    }

    public void writeSegmentData(RandomAccessFile file, SegmentPosition segmentPosition, byte[] segment)
            throws IOException {
        writeIdentifier(file, segmentPosition.getSegmentId(), segmentPosition.getSegmentStart(),
                segmentPosition.getSegmentLength());
        // A count of 1 and no related paragraph let readParagraphData read this record; the
        // segment's id, start and length come back as a ParagraphIdentifier.
        file.writeInt(1);
        file.writeBoolean(false);
        file.writeInt(segment.length);
        file.write(segment);
    }

    public TempParagraphData readParagraphData(RandomAccessFile file) throws IOException {
        ParagraphIdentifier identifier = readIdentifier(file);
        file.readInt(); // segment count
        ParagraphIdentifier related = file.readBoolean() ? readIdentifier(file) : null;
        // A misaligned pointer yields a wrong length here, so the allocation fails or readFully
        // reaches end of file and throws EOFException.
        byte[] paragraph = new byte[file.readInt()];
        file.readFully(paragraph);
        return new TempParagraphData(identifier, paragraph, related, true);
    }

    private void writeIdentifier(RandomAccessFile file, String id, long start, int length) throws IOException {
        // writeUTF stores a two-byte length followed by modified UTF-8, so an id longer than 65535
        // encoded bytes throws UTFDataFormatException, and a null id throws NullPointerException.
        file.writeUTF(id);
        file.writeLong(start);
        file.writeInt(length);
    }

    private ParagraphIdentifier readIdentifier(RandomAccessFile file) throws IOException {
        String id = file.readUTF();
        long start = file.readLong();
        int length = file.readInt();
        return new ParagraphIdentifier(new ParagraphPosition(start, length), id);
    }
}
