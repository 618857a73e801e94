/*
 * Edits a WF classic glossary text file in place through one RandomAccessFile, with all text in
 * UTF-16LE. open derives the file path from an instance directory, and openInternal either creates
 * the file with a BOM and header line or reopens an existing non-empty file. Every method except
 * close and unlock uses the shared _wfRaf, so open has to succeed before them. add writes one term
 * line at a byte offset, and getCurrentPosition reports the file length. delete marks a line by
 * overwriting its sixth tab with a no-break space of the same byte length, so the offsets of other
 * lines never shift. lock and unlock manage an exclusive channel lock held in _lock.
 */
package org.brarimex.tm3.solr.glossary.bilingual.wf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.brarimex.foundation3.io.model.BOM;
import org.brarimex.foundation3.io.model.Encoding;
import org.brarimex.tm3.api.TmWfClassicBackupException;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.model.FileExtension;
import org.brarimex.tm3.solr.glossary.bilingual.termmanager.util.ConversionUtils;

/**
 * Random access file writer that manipulates a WF classic file directly, writing or deleting one single term at a
 * time.
 */
public class WfClassicWriter {

    /**
     * A single encoding is used for the term lines, the header and the no-break-space marker, so
     * all of them share one two-byte-per-unit layout that delete's byte scan relies on.
     */
    public static final String ENCODING = Encoding.UTF_16LE.getEncoding();

    private static final String READ_WRITE_ACCESS = "rw";

    /**
     * CR and LF as UTF-16LE code units: each is its low byte followed by a zero high byte.
     */
    private static final byte[] EOL_BYTE = { '\r', 0, '\n', 0 };

    private static final byte[] BOM_BYTE = BOM.UTF_16LE.getBytes();

    /**
     * The low byte of a UTF-16LE tab. delete counts a tab only when this byte is followed directly
     * by TAB_END.
     */
    private static final byte TAB_START = '\t';

    private static final byte TAB_END = 0;

    private static final int TAB_COUNT = 6;

    /**
     * Bytes per UTF-16 code unit. delete steps back this far from just past the sixth tab so that
     * it lands on the tab's first byte.
     */
    private static final int TAB_CHAR_SIZE = 2;

    /**
     * This is null until open or removeAll succeeds, and it becomes null again after close.
     */
    private RandomAccessFile _wfRaf = null;

    private FileLock _lock = null;

    private File _file = null;

    public WfClassicWriter() {
    }

    /**
     * pos is a byte offset. Writing inside existing data overwrites those bytes rather than
     * inserting new ones. force(false) pushes the file content, but not its metadata, to storage
     * before the method returns.
     */
    public void add(Term term, long pos) throws TmWfClassicBackupException {
        try {
            // Build WF line
            String line = ConversionUtils.buildWfLine(term);

            // Write term data
            _wfRaf.seek(pos);
            // Encoding with UTF-16LE adds no BOM, so only the BOM that openInternal wrote at the
            // start of the file carries one.
            _wfRaf.write(line.getBytes(ENCODING));

            _wfRaf.write(EOL_BYTE);
            _wfRaf.getChannel().force(false);
        } catch (IOException iex) {
            throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.8"), iex);
        }
    }

    public void close() throws TmWfClassicBackupException {
        try {
            if (_wfRaf != null) {
                _wfRaf.close();
                // Resetting the field to null lets close be called again without error.
                _wfRaf = null;
            }
        } catch (IOException iex) {
            throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.9"), iex);
        }
    }

    /**
     * Reads single bytes from pos until six tabs have been counted or the end of the file is
     * reached. If the end comes first, the file is left unchanged.
     */
    public void delete(long pos) throws TmWfClassicBackupException {
        try {
            // Scan for the sixth tab of the line at the specified pos
            _wfRaf.seek(pos);
            long tabCount = 0;
            int bData = 0;
            boolean foundTC = false;
            boolean prevTab = false;
            // A 0x09 byte sets prevTab, and the count rises only when the very next byte is 0. The
            // bytes 09 00 therefore count as one tab, while 09 41 count as none.
            while ((bData = _wfRaf.read()) != -1) {
                if (bData == TAB_START) {
                    prevTab = true;
                    continue;
                } else if (prevTab && bData == TAB_END) {
                    tabCount++;
                }
                prevTab = false;

                if (tabCount == TAB_COUNT) {
                    foundTC = true;
                    break;
                }
            }

            if (foundTC) {
                // Replace char
                _wfRaf.seek(_wfRaf.getFilePointer() - TAB_CHAR_SIZE);
                _wfRaf.write("\u00A0".getBytes(ENCODING));
                _wfRaf.getChannel().force(false);
            }
        } catch (IOException fex) {
            throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.10"), fex);
        }
    }

    public long getCurrentPosition() throws TmWfClassicBackupException {
        try {
            // The file length is the end-of-file offset, where a line passed to add would be
            // appended after all existing content.
            return _wfRaf.length();
        } catch (IOException iex) {
            throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.11"), iex);
        }
    }

    public void lock() throws TmWfClassicBackupException {
        try {
            // FileChannel.lock blocks until this process holds an exclusive lock on the whole
            // file.
            _lock = _wfRaf.getChannel().lock();
            if (_lock == null) {
                throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.0"));
            }
        } catch (IOException iex) {
            throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.0"));
        }
    }

    public void open(String instanceDir) throws TmWfClassicBackupException {
        File dir = new File(instanceDir);
        if (!dir.exists() || !dir.isDirectory()) {
            throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.6"));
        }

        // For a directory "/data/g1" the file is "g1" plus "." plus the TXT extension, placed
        // inside that directory.
        _file = new File(dir, dir.getName() + "." + FileExtension.TXT.getExtension());
        try {
            openInternal();
        } catch (IOException iex) {
            throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.12"), iex);
        }
    }

    /**
     * Remove all the content and build a new file
     */
    public void removeAll() throws TmWfClassicBackupException {
        try {
            // The handle is closed before the file is deleted. openInternal then finds no file and
            // writes a fresh BOM and header.
            close();
            _file.delete();
            openInternal();
        } catch (IOException iex) {
            throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.13"), iex);
        }
    }

    public void unlock() throws TmWfClassicBackupException {
        if (_lock != null) {
            try {
                _lock.release();
            } catch (IOException iex) {
                throw new TmWfClassicBackupException(Messages.getString("WfClassicWriter.14"), iex);
            } finally {
                _lock = null;
            }
        }
    }

    private void openInternal() throws IOException, TmWfClassicBackupException {
        if (_file == null) {
            throw new IOException(Messages.getString("WfClassicWriter.2"));
        }

        // A missing file is created and given its BOM, header and line break under the lock. It
        // stays open afterwards for later add and delete calls.
        if (!_file.exists()) {
            _file.createNewFile();

            // Write file
            StringBuilder fileHeader = new StringBuilder();
            fileHeader.append(Messages.getString("WfClassicWriter.3"));
            fileHeader.append("\t");
            fileHeader.append(Messages.getString("WfClassicWriter.4"));
            fileHeader.append("\t");
            // source-mantra
            fileHeader.append(" ");
            // target-mantra
            fileHeader.append(" ");
            // Exact
            fileHeader.append("\t");

            _wfRaf = new RandomAccessFile(_file, READ_WRITE_ACCESS);
            lock();
            // The BOM takes the first two bytes, so the header starts at offset 2.
            _wfRaf.write(BOM_BYTE);
            _wfRaf.write(fileHeader.toString().getBytes(ENCODING));
            _wfRaf.write(EOL_BYTE);
            unlock();
        } else if (_file.isFile() && _file.length() > 0) {
            _wfRaf = new RandomAccessFile(_file, READ_WRITE_ACCESS);
        } else {
            throw new IOException(Messages.getString("WfClassicWriter.5"));
        }
    }
}
