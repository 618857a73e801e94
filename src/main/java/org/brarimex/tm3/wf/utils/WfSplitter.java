/*
 * Splits WordFast TM files into a -public and a -private file, according to whether a TU's
 * ValueID1 attribute contains '!'. analyze streams rather than buffering lines: each TU is
 * re-serialized with toString and written as soon as it is read. A writer is opened on the first
 * TU of its kind, so an output file exists only for kinds that occur. init resets the counters and
 * sets both writers to null before each file, so one instance serves all files.
 */
package org.brarimex.tm3.wf.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.wf.common.TU;

public class WfSplitter {
	private transient static String EOL = System.getProperty("line.separator");

	private String m_filename;
	private String m_header;
	private String m_encoding;
	private String m_sourceLocale;
	private String m_targetLocale;
	/**
	 * Null means no output file has been created yet for the current input.
	 */
	private Writer m_publicWriter;
	private Writer m_privateWriter;
	private int m_tuCount;
	private int m_publicTUs;
	private int m_privateTUs;

	/**
	 * Command-line interface.
	 * 
	 * @param argv
	 *            Command-line arguments.
	 */
	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	public static int main2(String[] argv) {
		try {
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {"Usage: WfSplitter FILE [FILE...]", "",
					"Writes the public and private TUs in a WF TM to separate files.", "", "	-h: show this help.", "",});

			getopt.parseArgumentTokens(argv, new char[] {});
			int c;
			// Any option, -h included, prints the usage and returns -1.
			if ((c = getopt.getArguments()) != -1) {
				switch (c) {
					default:
						if (c != 'h') {
							System.err.println("Unrecognized option -" + (char) c + ".\n");
						}
						getopt.printUsage();
						return -1;
				}
			}

			List<String> fileNames = getopt.getAllFiles();
			fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] {"txt"});

			if (fileNames.size() == 0) {
				System.err.println("No files specified.\n");
				getopt.printUsage();
				return -1;
			}

			System.err.printf("Splitting %d WF TM%s.%n", fileNames.size(), (fileNames.size() == 1) ? "" : "s");

			WfSplitter analyzer = new WfSplitter();
			for (String filename : fileNames) {
				analyzer.analyze(filename);
			}

			return 0;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return 1;
	}

	/**
	 * Private helper method that logs the message to standard ouput.
	 * 
	 * @param message
	 */
	private void log(String message) {
		System.out.println(message);
	}

	/**
	 * Clearing the writers matters: otherwise the closed writer from the previous file would be
	 * reused and fail on write, instead of a new file being opened.
	 */
	private void init() {
		m_tuCount = 0;
		m_privateTUs = 0;
		m_publicTUs = 0;
		m_encoding = ""; // unknown
		m_header = "";
		m_sourceLocale = "";
		m_targetLocale = "";
		m_privateWriter = null;
		m_publicWriter = null;
	}

	public void analyze(String filename) throws IOException {
		init();
		m_filename = filename;

		File wf = new File(filename);
		if (!wf.exists()) {
			log(filename + ": does not exist.");
			return;
		}

		try {
			// A header failure is logged and no output file is created.
			WfUtils.validateWfHeader(filename);
		} catch (Throwable ex) {
			log(filename + ": invalid WF: " + ex.getMessage());
			return;
		}

		m_encoding = WfUtils.getEncoding(filename);
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(filename), m_encoding));
		try {
			// read header
			String line = reader.readLine();
			m_header = line;
			// The locales only feed the summary line.
			extractLanguagesFromHeader(line);

			// for each TU
			while ((line = reader.readLine()) != null) {
				// ignore empty lines
				if (StringUtils.isEmpty(line)) {
					continue;
				}

				// ignore holes
				if (line.startsWith("xx")) {
					continue;
				}

				// bind line to TU object
				TU tu = null;
				// Lines the TU constructor rejects are skipped and not counted, so m_tuCount
				// equals public plus private TUs.
				try {
					tu = new TU(line);
					m_tuCount++;
				} catch (Throwable ex) {
					continue; // skip bad TUs
				}

				// the writers are opened on their first TU
				if (isPrivateTu(tu)) {
					writePrivateTu(tu);
				} else {
					writePublicTu(tu);
				}
			}

			// Buffered TUs reach disk only when the writers are closed.
			if (m_privateWriter != null) {
				// Closing here, and not only in finally, lets an IOException from the final flush
				// propagate instead of being swallowed.
				m_privateWriter.close();
			}
			if (m_publicWriter != null) {
				m_publicWriter.close();
			}
		} finally {
			// closeQuietly ignores writers that were never opened
			IOUtils.closeQuietly(reader);
			// Writers left open by an earlier error are closed here.
			IOUtils.closeQuietly(m_privateWriter);
			// Closing an already closed BufferedWriter again has no effect.
			IOUtils.closeQuietly(m_publicWriter);
		}

		// print statistics
		log(String.format("%s: %s->%s, %d TU%s", filename, m_sourceLocale, m_targetLocale, m_tuCount,
				(m_tuCount == 1) ? "" : "s"));
		log(String.format("	PUBLIC TUs: %d", m_publicTUs));
		log(String.format("	PRIVATE TUs: %d", m_privateTUs));
	}

	/**
	 * The first call creates or truncates <input>-private in the input's encoding and writes the
	 * header. Each call then appends the TU as re-serialized by toString and bumps the private
	 * count.
	 */
	private void writePrivateTu(TU tu) throws IOException {
		// opens a file for writing if required
		if (m_privateWriter == null) {
			String newname = getPrivateName(m_filename);
			m_privateWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newname), m_encoding));
			m_privateWriter.write(m_header);
			m_privateWriter.write(EOL);
		}

		m_privateWriter.write(tu.toString());
		m_privateWriter.write(EOL);
		m_privateTUs++;
	}

	/**
	 * Same as writePrivateTu, but for <input>-public and the public count.
	 */
	private void writePublicTu(TU tu) throws IOException {
		// opens a file for writing if required
		if (m_publicWriter == null) {
			String newname = getPublicName(m_filename);
			m_publicWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newname), m_encoding));
			m_publicWriter.write(m_header);
			m_publicWriter.write(EOL);
		}

		m_publicWriter.write(tu.toString());
		m_publicWriter.write(EOL);
		m_publicTUs++;
	}

	private String getPublicName(String filename) {
		return filename + "-public";
	}

	private String getPrivateName(String filename) {
		return filename + "-private";
	}

	/**
	 * A '!' anywhere in ValueID1 makes the TU private, e.g. 12345678!123456 is private and
	 * 12345678~123456 is public.
	 */
	private boolean isPrivateTu(TU tu) {
		return tu.getAttributeValueId1().indexOf('!') != -1;
	}

	/**
	 * Extract languages from header.
	 */
	private void extractLanguagesFromHeader(String line) {
		// source locale is the 4th tab-separated field, target locale the 6th
		String[] parts = line.split("\t");
		// substring(1) drops the first character of each trimmed field; fewer than six
		// tab-separated fields throws ArrayIndexOutOfBoundsException.
		m_sourceLocale = WfUtils.normalizeHeaderLocale(parts[3].trim().substring(1));
		m_targetLocale = WfUtils.normalizeHeaderLocale(parts[5].trim().substring(1));
	}
}
