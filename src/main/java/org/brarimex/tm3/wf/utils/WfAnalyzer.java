/*
 * Checks WordFast TM text files from the command line and prints one summary line per file. For
 * each file, analyze validates the header and reads the source and target locales from it. It then
 * treats every later line as a TU, runs field, locale and tag checks on it, and tallies TUs, holes
 * and errors. The counters and the locale set are instance fields reset at the start of analyze,
 * so one instance serves all files in turn.
 */
package org.brarimex.tm3.wf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.tm3.util.wordfast.WordFastCodec;
import org.brarimex.tm3.wf.common.TU;

public class WfAnalyzer {

	private String m_encoding;
	private String m_sourceLocale;
	private String m_targetLocale;
	/**
	 * Distinct TU locales that differ, ignoring case, from the header's source or target locale.
	 */
	private HashSet<String> m_additionalLocales;
	private int m_tuCount;
	private int m_holeCount;
	private int m_errorCount;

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
	 * Returns 0 when all files were analyzed, -1 for any option or when no file is found, and 1
	 * after printing any Throwable that escapes. An IOException from one file stops the remaining
	 * ones.
	 */
	public static int main2(String[] argv) {
		try {
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {"Usage: WfAnalyzer file.txt [files...]", "",
					"Analyzes a WF .txt file for syntactical correctness.",
					"Prints out the number of TUs, TUVs and list of locales.", "", "\t-h: show this help.", "",});

			getopt.parseArgumentTokens(argv, new char[] {});
			int c;
			// Every option, -h included, prints the usage and returns -1; only -h skips the
			// unrecognized-option message.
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

			System.err.println("Analyzing " + fileNames.size() + " WF TM" + (fileNames.size() == 1 ? "" : "s") + ".");

			WfAnalyzer analyzer = new WfAnalyzer();
			for (String filename : fileNames) {
				analyzer.analyze(filename);
			}

			return 0;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return 1;
	}

	private void log(String message) {
		System.out.println(message);
	}

	public void analyze(String filename) throws IOException {
		m_tuCount = 0;
		m_holeCount = 0;
		m_errorCount = 0;

		m_encoding = ""; // unknown
		m_sourceLocale = "";
		m_targetLocale = "";
		m_additionalLocales = new HashSet<String>();

		File wf = new File(filename);
		if (!wf.exists()) {
			log(filename + ": does not exist.");
			return;
		}

		try {
			WfUtils.validateWfHeader(filename);
		} catch (Throwable ex) {
			log(filename + ": invalid header: " + ex.getMessage());
			return;
		}

		m_encoding = WfUtils.getEncoding(filename);
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(filename), m_encoding));
		try {
			// read header
			String line = reader.readLine();
			extractLanguagesFromHeader(line);

			// for each TU
			while ((line = reader.readLine()) != null) {
				// Empty lines count as errors here, while the splitter and fixer tools skip them.
				if (StringUtils.isEmpty(line)) {
					m_errorCount++;
					continue;
				}

				// ignore holes
				if (line.startsWith("xx")) {
					m_holeCount++;
					continue;
				}

				// Any Throwable from parsing or the checks logs the current line number and adds
				// one error, and the line is then not counted as a TU.
				try {
					// parse WF TU
					TU tu = new TU(line);

					// simple checks
					WfUtils.fieldCheck(line);
					WfUtils.fieldSanityCheck(tu);
					// Only records mismatching locales; a mismatch does not make the TU an error.
					localeConsistencyCheck(tu);
					WfUtils.localeCheck(tu);

					// code check
					HashMap<Integer, Integer> tags = new HashMap<Integer, Integer>();
					String tmxSource = WordFastCodec.decodeSource(tu.getSource(), tags); // source
					String tmxTarget = WordFastCodec.decodeTarget(tu.getTarget(), tags); // target

					// Wrapping in one <x> root lets text or several sibling elements parse as a
					// single document; malformed markup throws and counts as an error.
					XmlParser.parseXmlFragment("<x>" + tmxSource + "</x>");
					XmlParser.parseXmlFragment("<x>" + tmxTarget + "</x>");

					// increment count
					m_tuCount++;
				} catch (Throwable ex) {
					log("	error in TU " + reader.getLineNumber() + ": " + ex.getMessage());
					m_errorCount++;
				}
			}
		} finally {
			reader.close();
		}

		// The US locale fixes number formatting whatever the default locale is; plurals add "s"
		// unless the count is 1, e.g. "1 TU, 0 holes, 2 errors".
		log(String.format(Locale.US.getJdkLocale(), "%s: %s->%s, %d TU%s, %d hole%s, %d error%s", filename,
				m_sourceLocale, m_targetLocale, m_tuCount, (m_tuCount == 1) ? "" : "s", m_holeCount,
				(m_holeCount == 1) ? "" : "s", m_errorCount, (m_errorCount == 1) ? "" : "s"));
		if (m_additionalLocales.size() > 0) {
			log("	inconsistent locales: " + m_additionalLocales);
		}
	}

	/**
	 * TU locales are compared as given, ignoring case, against the header locales after
	 * normalizeHeaderLocale; the set keeps each mismatching value once.
	 */
	private void localeConsistencyCheck(TU tu) {
		// make sure source and target locales match header
		if (!m_sourceLocale.equalsIgnoreCase(tu.getSourceLocale())) {
			m_additionalLocales.add(tu.getSourceLocale());
		}
		if (!m_targetLocale.equalsIgnoreCase(tu.getTargetLocale())) {
			m_additionalLocales.add(tu.getTargetLocale());
		}
	}

	/**
	 * Extract languages from header.
	 */
	private void extractLanguagesFromHeader(String line) {
		// source locale is the 4th tab-separated field, target locale the 6th
		String[] parts = line.split("\t");
		// substring(1) drops the first character of each trimmed field; a header with fewer than
		// six tab-separated fields throws ArrayIndexOutOfBoundsException.
		m_sourceLocale = WfUtils.normalizeHeaderLocale(parts[3].trim().substring(1));
		m_targetLocale = WfUtils.normalizeHeaderLocale(parts[5].trim().substring(1));
	}
}
