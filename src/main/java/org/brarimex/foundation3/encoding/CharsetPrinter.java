package org.brarimex.foundation3.encoding;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

/**
 * Guesses the encoding of a text file (ICU's detector: byte order mark first, then statistics).
 */
public class CharsetPrinter {

	/**
	 * The charset name of the best match, e.g. "UTF-16LE" or "windows-1252"; UTF-8 when nothing
	 * matches (an empty file).
	 */
	public String guessEncoding(File file) throws IOException {
		try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
			CharsetDetector detector = new CharsetDetector();
			detector.setText(input);
			CharsetMatch match = detector.detect();
			return match == null ? "UTF-8" : match.getName();
		}
	}
}
