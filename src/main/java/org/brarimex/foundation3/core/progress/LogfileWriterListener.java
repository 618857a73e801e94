/*
 * Writes each non-null progress message to a log file, opening and closing the file on every call.
 * The first write truncates or appends as the constructor asked, and every later write appends.
 */
package org.brarimex.foundation3.core.progress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Appends each message as one UTF-8 line "[timestamp ][name: ]message" to a log file. */
public class LogfileWriterListener implements ProcessStatusListener {

    private final String _fileName;
    private final String _name;
    private final boolean _timestamps;
    /**
     * Set to true after the first successful write, so passing append=false truncates the file
     * only once for each listener.
     */
    private boolean _append;

    public LogfileWriterListener(String fileName, String name, boolean append) {
        this(fileName, name, append, false);
    }

    public LogfileWriterListener(String fileName, String name, boolean append, boolean timestamps) {
        _fileName = fileName;
        _name = name;
        _append = append;
        _timestamps = timestamps;
    }

    @Override
    public synchronized void listen(int entryCount, int percentage, String message) throws IOException {
        if (message == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        if (_timestamps) {
            line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(' ');
        }
        if (_name != null) {
            line.append(_name).append(": ");
        }
        line.append(message).append(System.lineSeparator());
        // If opening or writing fails, the IOException reaches the caller, which the listener
        // contract treats as a stop request, and _append keeps its value.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(_fileName, _append), StandardCharsets.UTF_8)) {
            writer.write(line.toString());
        }
        _append = true;
    }
}
