package org.brarimex.foundation3.xliff.model;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes and reads one record of the temporary data file. A record is the paragraph id (UTF),
 * its start (long) and length (int) in the working copy, the segment count (int), a flag and, when
 * set, the id, start and length of the related paragraph, then the byte count (int) and the
 * paragraph bytes. A segment record has the same layout with the segment's id and range. Reading
 * leaves the file pointer right after the record.
 */
public class XliffTempParagraphHandler {

    /**
     * One record read back; a record made by getNoPreviousVersionInstance stands for the
     * original paragraph and has no bytes.
     */
    public static class TempParagraphData {

        private final ParagraphIdentifier _paragraphIdentifier;

        private final byte[] _paragraph;

        private final int _segmentCount;

        private final ParagraphIdentifier _relatedParagraphIdentifier;

        private final boolean _previousVersion;

        TempParagraphData(ParagraphIdentifier paragraphIdentifier, byte[] paragraph, int segmentCount,
                ParagraphIdentifier relatedParagraphIdentifier, boolean previousVersion) {
            _paragraphIdentifier = paragraphIdentifier;
            _paragraph = paragraph;
            _segmentCount = segmentCount;
            _relatedParagraphIdentifier = relatedParagraphIdentifier;
            _previousVersion = previousVersion;
        }

        public ParagraphIdentifier getParagraphIdentifier() {
            return _paragraphIdentifier;
        }

        public byte[] getParagraph() {
            return _paragraph;
        }

        public int getSegmentCount() {
            return _segmentCount;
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

    private static final TempParagraphData NO_PREVIOUS_VERSION = new TempParagraphData(null, null, 0, null, false);

    public TempParagraphData getNoPreviousVersionInstance() {
        return NO_PREVIOUS_VERSION;
    }

    public void writeParagraphData(RandomAccessFile file, ParagraphIdentifier paragraphIdentifier, byte[] paragraph,
            int segmentCount, ParagraphIdentifier relatedParagraphIdentifier) throws IOException {
        writeIdentifier(file, paragraphIdentifier.getParagraphId(), paragraphIdentifier.getParagraphStart(),
                paragraphIdentifier.getParagraphLength());
        file.writeInt(segmentCount);
        file.writeBoolean(relatedParagraphIdentifier != null);
        if (relatedParagraphIdentifier != null) {
            writeIdentifier(file, relatedParagraphIdentifier.getParagraphId(),
                    relatedParagraphIdentifier.getParagraphStart(), relatedParagraphIdentifier.getParagraphLength());
        }
        file.writeInt(paragraph.length);
        file.write(paragraph);
    }

    public void writeSegmentData(RandomAccessFile file, SegmentPosition segmentPosition, byte[] segment)
            throws IOException {
        writeIdentifier(file, segmentPosition.getSegmentId(), segmentPosition.getSegmentStart(),
                segmentPosition.getSegmentLength());
        file.writeInt(1);
        file.writeBoolean(false);
        file.writeInt(segment.length);
        file.write(segment);
    }

    public TempParagraphData readParagraphData(RandomAccessFile file) throws IOException {
        ParagraphIdentifier identifier = readIdentifier(file);
        int segmentCount = file.readInt();
        ParagraphIdentifier related = file.readBoolean() ? readIdentifier(file) : null;
        byte[] paragraph = new byte[file.readInt()];
        file.readFully(paragraph);
        return new TempParagraphData(identifier, paragraph, segmentCount, related, true);
    }

    private void writeIdentifier(RandomAccessFile file, String id, long start, int length) throws IOException {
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
