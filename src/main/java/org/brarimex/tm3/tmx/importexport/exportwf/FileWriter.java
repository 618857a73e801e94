/*
 * Writes text line by line to a file in a chosen charset, ending each line with the platform line
 * separator. Output is buffered, so close must be called before the data is sure to be in the
 * file.
 */
package org.brarimex.tm3.tmx.importexport.exportwf;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class FileWriter {
    private BufferedWriter writer;
    private static transient String eol = System.getProperty("line.separator");
	
    /**
     * Opening the stream truncates any existing file. A null encoding uses the platform default
     * charset, and an unknown charset name makes Charset.forName throw.
     */
    public FileWriter(String filePath, String encoding) throws IOException {
		FileOutputStream fos = new FileOutputStream(filePath);
		OutputStreamWriter osw;
		if (encoding == null) {
			osw = new OutputStreamWriter(fos);
		}
		else {
			osw = new OutputStreamWriter(fos, Charset.forName(encoding));
		}
		writer = new BufferedWriter(osw);
	}

	public void writeln(String line) throws IOException {
		writer.write(line);
		writer.write(eol);
	}

	/**
	 * Closing the buffered writer flushes it and closes the stream and file beneath it.
	 */
	public void close() throws IOException {
	    writer.close();
	}
    
}
