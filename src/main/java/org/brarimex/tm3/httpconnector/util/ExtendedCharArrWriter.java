package org.brarimex.tm3.httpconnector.util;

import java.io.IOException;
import java.io.Writer;

import org.noggit.CharArr;

/**
 * A CharArr over a fixed buffer that passes its content on to a Writer whenever the buffer is full
 * and on flush. Text longer than the buffer goes straight to the writer. Write failures are thrown
 * as RuntimeException, as CharArr's methods declare none.
 */
public class ExtendedCharArrWriter extends CharArr {

    private final Writer _sink;

    public ExtendedCharArrWriter(char[] arr, int start, int end, Writer sink) {
        super(arr, start, end);
        _sink = sink;
    }

    @Override
    public void flush() {
        try {
            _sink.write(buf, start, end - start);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        start = end = 0;
    }

    @Override
    public void write(char b) {
        if (end >= buf.length) {
            flush();
        }
        unsafeWrite(b);
    }

    @Override
    public void write(char[] b, int off, int len) {
        if (len > buf.length - end) {
            flush();
            if (len > buf.length) {
                try {
                    _sink.write(b, off, len);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        unsafeWrite(b, off, len);
    }

    @Override
    public void write(String s, int stringOffset, int len) {
        if (len > buf.length - end) {
            flush();
            if (len > buf.length) {
                try {
                    _sink.write(s, stringOffset, len);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        s.getChars(stringOffset, stringOffset + len, buf, end);
        end += len;
    }

    @Override
    public void reserve(int num) {
        // JSONWriter reserves room before its unsafe writes: make the room by flushing first.
        if (end + num > buf.length) {
            flush();
            super.reserve(num);
        }
    }
}
