/*
 * Sorts the TUs of WordFast TM files into a -good and a -bad file, each starting with the input's
 * header. A TU line is good if the TU constructor, fieldCheck, localeCheck, both tag decodes and
 * the XML parses of source and target all succeed; any Throwable makes it bad. Both lists stay in
 * memory until the reader closes; then their sizes are logged and writeSplitTM writes them. Empty
 * lines and holes go to neither file, and init resets per-file state so one instance serves all
 * files.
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
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.wf.common.TU;

public class WfBadTuSplitter {
	private transient static String EOL = System.getProperty("line.separator");

	private String m_filename;
	private String m_header;
	private String m_encoding;
	private String m_sourceLocale;
	private String m_targetLocale;
	private int m_tuCount;
	/**
	 * Both counts are copied from the list sizes once reading ends.
	 */
	private int m_goodTUs;
	private int m_badTUs;
	private ArrayList<String> goodTus;
	private ArrayList<String> badTus;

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
			getopt.setUsage(new String[] {"Usage: WfBadTuSplitter FILE [FILE...]", "",
					"Writes the correct and incorrect TUs in a WF TM to separate files.", "", "	-h: show this help.", "",});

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
				System.err.println("No files found.\n");
				getopt.printUsage();
				return -1;
			}

			System.err.printf("Splitting %d WF TM%s.%n", fileNames.size(), (fileNames.size() == 1) ? "" : "s");

			// One instance serves every file; an IOException from one file stops the rest and
			// makes main2 return 1.
			WfBadTuSplitter analyzer = new WfBadTuSplitter();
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
		m_goodTUs = 0;
		m_badTUs = 0;
		m_encoding = ""; // unknown
		m_sourceLocale = "";
		m_targetLocale = "";
		goodTus = new ArrayList<String>();
		badTus = new ArrayList<String>();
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
			WfUtils.validateWfHeader(filename);
		} catch (Throwable ex) {
			// A header failure is logged and neither output file is written.
			log(filename + ": invalid WF: " + ex.getMessage());
			return;
		}

		m_encoding = WfUtils.getEncoding(filename);
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(filename), m_encoding));
		try {
			// read header
			String line = reader.readLine();
			m_header = line;
			// The locales only feed the summary line; no TU is compared with them.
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

				// Counted before the checks, so the total equals good plus bad TUs.
				m_tuCount++;

				TU tu = null;
				try {
					// parse WF TU
					tu = new TU(line);

					// checks (no field sanity check here)
					WfUtils.fieldCheck(line);
					WfUtils.localeCheck(tu);

					// code check
					HashMap<Integer, Integer> tags = new HashMap<Integer, Integer>();
					String tmxSource = WordFastCodec.decodeSource(tu.getSource(), tags); // source
					String tmxTarget = WordFastCodec.decodeTarget(tu.getTarget(), tags); // target

					// The <x> wrapper gives the fragment one root so that text or sibling elements
					// parse; malformed markup throws and sends the line to the bad list.
					XmlParser.parseXmlFragment("<x>" + tmxSource + "</x>");
					XmlParser.parseXmlFragment("<x>" + tmxTarget + "</x>");

					addGoodTu(line); // good TU
				} catch (Throwable ex) {
					// The raw line is kept verbatim, including lines the TU constructor rejects.
					addBadTu(line);
				}
			}
		} finally {
			reader.close();
		}

		// count affected TUs
		countGoodTUs();
		// countPrivateTUs fills m_badTUs from the size of the bad list.
		countPrivateTUs();

		// print statistics
		log(String.format("%s: %s->%s, %d TU%s", filename, m_sourceLocale, m_targetLocale, m_tuCount,
				(m_tuCount == 1) ? "" : "s"));
		log(String.format("	GOOD TUs: %d", m_goodTUs));
		log(String.format("	BAD TUs: %d", m_badTUs));

		// write good and bad TUs
		writeSplitTM();
	}

	private void countGoodTUs() {
		m_goodTUs = goodTus.size();
	}

	private void countPrivateTUs() {
		m_badTUs = badTus.size();
	}

	/**
	 * Writes the good file and then the bad one, both in the input's encoding, truncating any
	 * existing files. Each file is created even when its list is empty, and then holds just the
	 * header. An IOException on the good file leaves the bad one unwritten.
	 */
	private void writeSplitTM() throws IOException {
		int writtenTUs = 0;

		String newname = getGoodName(m_filename);
		log("Writing good TUs to " + newname);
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

		newname = getBadName(m_filename);
		log("Writing bad TUs to " + newname);
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newname), m_encoding));
		try {
			writer.write(m_header);
			writer.write(EOL);
			for (String line : badTus) {
				writer.write(line);
				writer.write(EOL);
				writtenTUs++;
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * For example, tm.txt gives tm.txt-good and tm.txt-bad.
	 */
	private String getGoodName(String filename) {
		return filename + "-good";
	}

	private String getBadName(String filename) {
		return filename + "-bad";
	}

	/**
	 * Caches the TU line for later processing.
	 */
	private void addBadTu(String line) {
		badTus.add(line);
	}

	private void addGoodTu(String line) {
		goodTus.add(line);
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
