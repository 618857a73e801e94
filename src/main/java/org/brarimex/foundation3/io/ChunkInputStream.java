/*
 * Presents a byte range of a random access file as a stream by keeping its own position and
 * seeking to it before every read, so moves of the file pointer between calls do not shift the
 * range.
 */
package org.brarimex.foundation3.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads the bytes from start (inclusive) to end (exclusive) of a random access file. Closing the
 * stream closes the file.
 */
public class ChunkInputStream extends InputStream {

	private final RandomAccessFile _file;

	private long _position;

	private final long _end;

	public ChunkInputStream(RandomAccessFile file, long start, long end) {
		_file = file;
		_position = start;
		_end = end;
	}

	@Override
	public int read() throws IOException {
		if (_position >= _end) {
			return -1;
		}
		_file.seek(_position);
		int result = _file.read();
		if (result >= 0) {
			_position++;
		}
		return result;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (_position >= _end) {
			return -1;
		}
		_file.seek(_position);
		// The request is capped at the bytes left, and the minimum is at most length, so the cast
		// cannot overflow: position 90, end 100, length 50 reads at most 10 bytes.
		int count = _file.read(buffer, offset, (int) Math.min(length, _end - _position));
		if (count > 0) {
			_position += count;
		}
		return count;
	}

	@Override
	public long skip(long n) {
		// A negative n, or a position at or past end, skips 0; n beyond end stops at end. No file
		// access is made.
		long skipped = Math.max(0, Math.min(n, _end - _position));
		_position += skipped;
		return skipped;
	}

	@Override
	public int available() {
		// Remaining bytes, capped at Integer.MAX_VALUE for longer ranges.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, _end - _position));
	}

	@Override
	public void close() throws IOException {
		_file.close();
	}
}
