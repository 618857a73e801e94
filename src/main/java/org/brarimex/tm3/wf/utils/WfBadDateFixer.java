/*
 * Rewrites WordFast TM files so that the character at index 8 of every TU line is '~', unless it
 * is already '~' or '!'. analyze reads the header and the TU lines into memory, skipping empty
 * lines and holes. writeFixedTM then writes the header and the kept lines to a new file named
 * after the input. init resets per-file state, so one instance processes all files in turn.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;

public class WfBadDateFixer {
	/**
	 * Output uses the platform line separator, whatever the input used.
	 */
	private transient static String EOL = System.getProperty("line.separator");

	private String m_filename;
	private String m_header;
	private String m_encoding;
	private int m_tuCount;
	private ArrayList<String> goodTus;

	/**
	 * Command-line interface.
	 * 
	 * @param argv
	 *            Command-line arguments.
	 */
	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Returns 0 after all files, -1 for any option or when no file is found, and 1 after printing
	 * a Throwable that escapes, such as an IOException from one file.
	 */
	public static int main2(String[] argv) {
		try {
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {"Usage: WfBadDateFixer FILE [FILE...]", "",
					"Corrects bad date separators in WF TMs. Legal date separators are '~' and '!'",
					"for public and private TUs, respectively. This tool converts other characters", "to the '~' character.", "",
					"	-h: show this help.", "",});

			getopt.parseArgumentTokens(argv, new char[] {});
			int c;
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
				System.err.println("No files found.\n");
				getopt.printUsage();
				return -1;
			}

			System.err.printf("Fixing dates in %d WF TM%s.%n", fileNames.size(), (fileNames.size() == 1) ? "" : "s");

			WfBadDateFixer analyzer = new WfBadDateFixer();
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

	private void init() {
		m_tuCount = 0;
		m_encoding = ""; // unknown
		goodTus = new ArrayList<String>();
	}

	public void analyze(String filename) throws IOException {
		// init must run first so that lines from the previous file don't reach this file's output.
		init();
		m_filename = filename;

		File wf = new File(filename);
		if (!wf.exists()) {
			log(filename + ": does not exist.");
			return;
		}

		try {
			// A header failure is logged and no -fixed file is written.
			WfUtils.validateWfHeader(filename);
		} catch (Throwable ex) {
			log(filename + ": invalid WF header: " + ex.getMessage());
			return;
		}

		m_encoding = WfUtils.getEncoding(filename);
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(filename), m_encoding));
		try {
			// read header
			String line = reader.readLine();
			m_header = line;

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

				// Counted before the fix, so lines that then throw are still counted.
				m_tuCount++;

				// Index 8 follows the eight-digit yyyyMMdd date at the start of the line, e.g.
				// 12345678x123456 becomes 12345678~123456. A line shorter than nine characters
				// throws at charAt(8); its line number is printed and the line is dropped.
				try {
					// fix date
					if (line.charAt(8) == '~' || line.charAt(8) == '!') {
						// date already good, use as is
					} else {
						// replace it with tilde
						line = line.substring(0, 8) + "~" + line.substring(9);
					}

					addGoodTu(line);
				} catch (Throwable ex) {
					System.err.println("Line " + reader.getLineNumber() + ": " + ex.getMessage());
				}
			}
		} finally {
			reader.close();
		}

		// write fixed TUs
		writeFixedTM();
	}

	/**
	 * Creates or truncates the output file in the input's encoding, then writes the header
	 * unchanged followed by the kept lines in input order. With no kept lines, the file holds only
	 * the header.
	 */
	private void writeFixedTM() throws IOException {
		int writtenTUs = 0;

		// For example, tm.txt becomes tm.txt-fixed beside the input.
		String newname = getGoodName(m_filename);
		log("Writing fixed TUs to " + newname);
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newname), m_encoding));
		try {
			writer.write(m_header);
			writer.write(EOL);
			for (String line : goodTus) {
				writer.write(line);
				writer.write(EOL);
				writtenTUs++;
			}
		} finally {
			writer.close();
		}
	}

	private String getGoodName(String filename) {
		return filename + "-fixed";
	}

	private void addGoodTu(String line) {
		goodTus.add(line);
	}
}
