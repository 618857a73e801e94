/*
 * Copies an XML file while replacing characters that XML does not allow with U+FFFD. clean()
 * detects the encoding through XmlReader and streams the file through XMLCleaningReader. It writes
 * the result in the same encoding to the destination file, or to "<name>-cleaned.<ext>", and
 * reports whether anything was replaced. replaceInputFileWithOutputFile() relies on that output
 * already existing, so it must come after clean(). main2 runs clean() on each file named on the
 * command line.
 */
package org.brarimex.tm3.xml.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.tm3.xml.common.XmlReader;
import org.xml.sax.SAXException;

public class XmlInvalidCharFixer {

	/**
	 * Filters characters in place inside the caller's buffer. The constructor wraps readers
	 * without mark support in a BufferedReader, because peek() needs mark and reset.
	 */
	private static class XMLCleaningReader extends FilterReader {

		boolean hasMadeReplacements = false;

		/**
		 * Carries state across buffer reads. When a high surrogate ends one chunk and its low half
		 * starts the next, this flag lets that low half through unchanged.
		 */
		private boolean pairedHigh = false;

		public XMLCleaningReader(Reader reader) {
			super(reader.markSupported() ? reader : new BufferedReader(reader));
		}

		/**
		 * Reads the next character without consuming it. It is used only when a high surrogate is
		 * the last character of the current chunk.
		 */
		private int peek() throws IOException {
			in.mark(1);
			int next = in.read();
			in.reset();
			return next;
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			int intRet = super.read(cbuf, off, len);
			if (intRet > -1) {
				int limit = intRet + off;
				for (int i = off; i < limit; i++) {
					char c = cbuf[i];
					if (Character.isLowSurrogate(c) && pairedHigh) {
						pairedHigh = false;
						continue;
					}
					pairedHigh = false;
					if (Character.isHighSurrogate(c)) {
						int next = i + 1 < limit ? cbuf[i + 1] : peek();
						if (next > -1 && Character.isLowSurrogate((char) next)) {
							pairedHigh = true;
							continue;
						}
					}
					// Replaced: control characters below space other than tab, LF and CR, plus
					// every UTF-16 surrogate unit from U+D800 to U+DFFF that is not half of a valid pair.
					if (c > -1 && c != '\t' && c != '\n' && c != '\r' && (c < ' ' || (c > '\uD7FF' && c < '\uE000'))) {
						hasMadeReplacements = true;
						cbuf[i] = '\uFFFD';
					}
				}
			}
			return intRet;
		}

		public boolean hasMadeReplacements() {

			return hasMadeReplacements;
		}

		/**
		 * The single-character path replaces only control characters below space other than tab,
		 * LF and CR, and returns surrogates as they are.
		 */
		@Override
		public int read() throws IOException {

			int i = super.read();

			if ((i < ' ') && (i > -1) && (i != '\t') && (i != '\n') && (i != '\r')) {
				hasMadeReplacements = true;
				return '\uFFFD';
			}

			return i;

		}
	}

	/**
	 * Size of the char buffer that clean() fills on each read.
	 */
	public static final int READ_BUFFER_SIZE = 32 * 1024;

	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Returns -1 for an unknown option, for -h, or when no files are given, and 0 otherwise. A
	 * file that cannot be read is reported and skipped. An exception from one file is printed and
	 * the loop moves on to the next file.
	 */
	public static int main2(String[] argv) {

		Arguments getopt = new Arguments();

		getopt.setUsage(new String[] { "Usage: XmlInvalidCharFixer file [files]", "",
				"Converts illegal XML characters in any XML file to the replacement character \\uFFFD.", "" });

		getopt.parseArgumentTokens(argv, new char[] { 'c' });

		int c;
		while ((c = getopt.getArguments()) != -1) {
			switch (c) {
			case 'c':
				break;

			case 'h':
			default:
				if (c != 'h') {
					System.err.println("Unrecognized option -" + (char) c + ".\n");
				}
				getopt.printUsage();
				return -1;
			}
		}

		List<String> fileNames = getopt.getAllFiles();
		if (fileNames.size() == 0) {
			System.err.println("No files found.\n");
			getopt.printUsage();
			return -1;
		}

		for (String fileName : fileNames) {
			XmlInvalidCharFixer cleaner = getCleaner(fileName);
			if (cleaner != null) {
				try {
					cleaner.clean();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}

		return 0;
	}

	private File file;
	private File destFile;

	public XmlInvalidCharFixer(File file) {
		this.file = file;
	}

	public XmlInvalidCharFixer(File file, File destFile) {
		this.file = file;
		this.destFile = destFile;
	}

	/**
	 * All three streams are closed in finally, whether or not the copy succeeds. Returns true if
	 * at least one character was replaced.
	 */
	public boolean clean() throws ParserConfigurationException, SAXException, IOException {
		InputStream is = getInputStream();
		XMLCleaningReader xcr = null;
		Writer writer = null;
		try {
			XmlReader xmlReader = getXmlReader(is);

			xcr = new XMLCleaningReader(new InputStreamReader(xmlReader.getInputStream(),
					xmlReader.getEncoding()));

			writer = new OutputStreamWriter(new FileOutputStream(getOutputName()), xmlReader.getEncoding());

			char[] buffer = new char[READ_BUFFER_SIZE];
			int charsRead = 0;

			while ((charsRead = xcr.read(buffer)) > -1) {

				writer.write(buffer, 0, charsRead);
			}
		} finally {

			IOUtils.closeQuietly(xcr);
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(is);
		}

		return xcr.hasMadeReplacements();
	}

	/**
	 * With no destination file, /data/tm.xml gives /data/tm-cleaned.xml.
	 */
	public String getOutputName() {
		if (destFile != null) {
			return destFile.getAbsolutePath();
		}
		String base = FilenameUtils.removeExtension(file.getAbsolutePath());
		String ext = FilenameUtils.getExtension(file.getAbsolutePath());
		return base + "-cleaned." + ext;
	}

	private InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * The encoding is known only when createReader returns an XmlReader; any other reader type
	 * raises a RuntimeException.
	 */
	private XmlReader getXmlReader(InputStream is) throws IOException {
		Reader reader = XmlReader.createReader(is);
		if (reader instanceof XmlReader) {
			return (XmlReader) reader;
		} else {
			String message = "Expected XMLReader but got '" + reader.getClass().getName()
					+ ". Cannot determine the encoding of the XML file.";
			throw new RuntimeException(message);
		}
	}

	private static XmlInvalidCharFixer getCleaner(String filename) {
		File file = new File(filename);
		if (file.exists() && file.canRead()) {
			return new XmlInvalidCharFixer(file);
		} else {
			System.err.println("File '" + filename + "' does not exist or cannot be read.");
			return null;
		}
	}

	/**
	 * Deletes the input, then moves the output onto its path. A failure is only printed to stderr
	 * and is not thrown.
	 */
	public void replaceInputFileWithOutputFile() {

		try {
			file.delete();
			FileUtils.moveFile(new File(getOutputName()), file);
		} catch (Exception ex) {
			System.err.println("XmlInvalidCharFixer: Failed to replaceInputFileWithOutputFile()");
		}

	}
}
