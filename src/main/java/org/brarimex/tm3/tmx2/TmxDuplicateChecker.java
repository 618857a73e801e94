/*
 * Reads TMX files one at a time with a streaming dom4j parser and groups every TU that has exactly
 * two tuv children by its source segment, plus any requested property values, into one public map
 * or one map per workgroup. After parsing, each group is sorted by target so that equal
 * translations sit next to each other. Neighbouring pairs are then compared to count unique,
 * duplicate, ambiguous and non-indexable TUs. The counts are printed, and optional steps report
 * duplicates or write dups, sorted or unique TMX files. Each analyze call resets all state through
 * init, so comparison settings must be set before it runs.
 */
package org.brarimex.tm3.tmx2;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.io.utils.DirectoryUtils;
import org.brarimex.tm3.tmx.common.TmxDtdResolver;
import org.brarimex.tm3.tmx.common.TmxHeader;
import org.brarimex.tm3.tmx.common.Tu;
import org.brarimex.tm3.tmx.common.Tuv;

public class TmxDuplicateChecker {
	/**
	 * Line separator used between entries in the duplicate report on stdout.
	 */
	private static transient String EOL = System.getProperty("line.separator");

    /**
     * Whole-string pattern over repeated units, each either whitespace or a tag named bpt, ept,
     * it, ph or ut; DOTALL lets the "." inside paired tags span line breaks.
     */
    private static Pattern re_tags = Pattern.compile(
        "^(<(bpt|ept|it|ph|ut)[^>]*?>(.*?)</(\\1)>|<(bpt|ept|it|ph|ut)[^/>]*?/>|\\s)+$",
        Pattern.DOTALL);

	private String m_inputFilename;
	/**
	 * Path of the last file written by analyze; stays null when no write option is set.
	 */
	private String m_outputFilename;
	private String m_sourceLocale;
	private String m_targetLocale;

	/**
	 * Orders TUs by source or target segment XML, then by each named property in list order, so
	 * TreeMap keys and sorted lists group on the same fields.
	 */
	private class CompareTuByAttrs implements Comparator<Tu> {
		private boolean compareSource;
		private List<String> compareAttrs;

		public CompareTuByAttrs(boolean compareSource, List<String> compareAttrs) {
			this.compareSource = compareSource;
			this.compareAttrs = compareAttrs;
		}

		/**
		 * The first difference decides the order, and later keys are not looked at. For example,
		 * sources "a" and "b" give a negative result whatever their properties are.
		 */
		@Override
		public int compare(Tu tu1, Tu tu2) {
			int code;
			if (compareSource) {
				String src1 = getSource(tu1);
				String src2 = getSource(tu2);
				code = src1.compareTo(src2);
			} else {
				String trg1 = getTarget(tu1);
				String trg2 = getTarget(tu2);
				code = trg1.compareTo(trg2);
			}
			if (code != 0)
				return code;

			// A missing value sorts after a present one: null against "x" gives 1, so tu1 comes
			// after tu2; two missing values are equal.
			if (compareAttrs != null)
				for (String key : compareAttrs) {
					String val1 = getPropValue(tu1, key);
					String val2 = getPropValue(tu2, key);
					if (val1 == null)
						code = val2 == null ? 0 : 1;
					else
						code = val2 == null ? -1 : val1.compareTo(val2);
					if (code != 0)
						return code;
				}

			return 0;
		}

		/**
		 * Overload used for neighbour checks, not Object.equals; it tests the same fields as
		 * compare, so TUs it finds equal are adjacent after sorting.
		 */
		public boolean equals(Tu tu1, Tu tu2) {
			boolean code;
			if (compareSource) {
				String src1 = getSource(tu1);
				String src2 = getSource(tu2);
				code = src1.equals(src2);
			} else {
				String trg1 = getTarget(tu1);
				String trg2 = getTarget(tu2);
				code = trg1.equals(trg2);
			}
			if (!code)
				return false;

			if (compareAttrs != null)
				for (String key : compareAttrs) {
					String val1 = getPropValue(tu1, key);
					String val2 = getPropValue(tu2, key);
					// StringUtils.equals treats two nulls as equal and null against a value as
					// unequal, matching the ordering in compare.
					code = StringUtils.equals(val1, val2);
					if (!code)
						return false;
				}

			return true;
		}
	}

	/**
	 * Set from the tmx root's version attribute and written back into output files.
	 */
	private String m_version = "";
	private TmxHeader m_header = null;

	/**
	 * Counts every tu element, including those skipped for not having exactly two tuvs.
	 */
	private int m_tuCount;

	/**
	 * Per-file results; init zeroes them before each parse.
	 */
	private int m_publicUniques;
	private int m_publicDups;
	private int m_publicAmbiguous;
	private int m_publicErrors;
	private int m_privateUniques;
	private int m_privateDups;
	private int m_privateAmbiguous;
	private int m_privateErrors;

    private boolean reportDupTUs;
	private boolean writeSortedTUs;
	private boolean writeDupTUs;
	private boolean writeUniqueTUs;

	/**
	 * Keyed by the first TU seen with a given source and property values; the list holds that TU
	 * and every later match in input order until sorting.
	 */
	private TreeMap<Tu, ArrayList<Tu>> publicTus;
	/**
	 * Workgroup id to a per-workgroup map built the same way as publicTus; TreeMap keeps
	 * workgroups in name order for output.
	 */
	private TreeMap<String, TreeMap<Tu, ArrayList<Tu>>> privateTus;

	private CompareTuByAttrs tuBySourceComparator;
	private CompareTuByAttrs tuByTargetComparator;
	private List<String> compareAttrs;

	public static void main(String[] argv) {
		System.exit(main2(argv));
	}

	/**
	 * Returns -1 after printing usage, 1 if any file failed or an unexpected error occurred, else
	 * 0; main passes this to System.exit.
	 */
	public static int main2(String[] argv) {
		boolean reportDupTUs = false;
		boolean writeDupTUs = false;
		boolean writeUniqueTUs = false;
		boolean writeSortedTUs = false;
		List<String> compareAttrs = new ArrayList<String>();
		try {
			int c;
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {
				"Usage: TmxDuplicateChecker FILE.tmx [FILE...]",
				"",
				"Examines a TMX file for duplicates.",
				"Optionally writes unique or duplicate TUs to new files.",
				"",
				"\t-r: report duplicate TUs to stdout (ordered by PUBLIC and WORKGROUP).",
				"\t-s: write sorted TM.",
				"\t-u: write unique TUs to new TM (ordered by PUBLIC and WORKGROUP).",
				"\t-v: write duplicate + ambiguous TUs to new TM (ordered by PUBLIC and WORKGROUP).",
				"\t-a 'attr1,attr2,...': include attributes in equality comparisons.",
				"\t-A: include CRC attributes in equality comparisons.",
				"\t-h: show this help.",
				""
			});
			// The 'a' entry marks -a as taking a parameter, read below with getStringParameter.
			getopt.parseArgumentTokens(argv, new char[]{'a'});
			while ((c = getopt.getArguments()) != -1) {
				switch (c) {
            	case 'r':
            		reportDupTUs = true;
            		break;
            	case 'v':
            		writeDupTUs = true;
            		break;
				case 'u':
					writeUniqueTUs = true;
					break;
				case 's':
					writeSortedTUs = true;
					break;
				// Splits on commas and drops blank entries, so "-a ' x , ,y'" adds "x" and "y".
				case 'a':
					String temp = getopt.getStringParameter();
					String[] attrs = temp.split(",");
					for (String attr : attrs) {
						attr = attr.trim();
						if (StringUtils.isNotBlank(attr))
							compareAttrs.add(attr);
					}
					break;
				// Options are handled in order, so "-a foo -A" yields [previousMd5Checksum,
				// nextMd5Checksum, foo]; removing first keeps either name from appearing twice.
				case 'A':
					// Remove MD5 attributes if they are already used.
					compareAttrs.remove("previousMd5Checksum");
					compareAttrs.remove("nextMd5Checksum");
					// Put MD5 attributes first.
					compareAttrs.add(0, "previousMd5Checksum");
					compareAttrs.add(1, "nextMd5Checksum");
					break;
                // Any option not handled above prints usage and stops before any file is read.
                case 'h':
                default:
                    if (c != 'h')
                        System.err.println("Unrecognized option -" + (char)c + ".\n");
                    getopt.printUsage();
                    return -1;
				}
			}

			// Positional arguments are resolved through DirectoryUtils with the tmx extension; if
			// nothing is left, usage is printed.
			List<String> fileNames = getopt.getAllFiles();
			fileNames = DirectoryUtils.enumerateFiles(fileNames, new String[] {"tmx"});
			if (fileNames.size() == 0) {
				System.err.println("No files specified.\n");
				getopt.printUsage();
				return -1;
			}

			System.err.printf("Checking %d TMX TM%s.%n", fileNames.size(), fileNames.size() == 1 ? "" : "s");

			TmxDuplicateChecker analyzer = new TmxDuplicateChecker();

			analyzer.setReportDupTUs(reportDupTUs);
			analyzer.setWriteDupTUs(writeDupTUs);
			analyzer.setWriteUniqueTUs(writeUniqueTUs);
			analyzer.setWriteSortedTUs(writeSortedTUs);
			analyzer.setCompareAttrs(compareAttrs);

			// A file that fails to parse is reported and gives exit code 1; the other files are
			// still checked.
			int errCode = 0;
			// One analyzer is reused for all files; analyze resets its counters and maps, and the
			// flags set above stay in place.
			for (String filename : fileNames) {
				try {
					analyzer.analyze(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					errCode = 1;
				}
			}

			return errCode;
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			return 1;
		}
	}

	protected void log(String p_message) {
		System.out.println(p_message);
	}

	/**
	 * Private initialization of all counters and collections.
	 * Called before each analysis.
	 */
	private void init() {
		m_tuCount = 0;
		m_publicUniques = 0;
		m_publicDups = 0;
		m_publicAmbiguous = 0;
		m_publicErrors = 0;
		m_privateUniques = 0;
		m_privateDups = 0;
		m_privateAmbiguous = 0;
		m_privateErrors = 0;
		m_sourceLocale = null;
		m_targetLocale = null;
		// Comparators are rebuilt here so the maps use the current compareAttrs list.
		tuBySourceComparator = new CompareTuByAttrs(true, compareAttrs);
		tuByTargetComparator = new CompareTuByAttrs(false, compareAttrs);
		publicTus = new TreeMap<Tu, ArrayList<Tu>>(tuBySourceComparator);
		privateTus = new TreeMap<String, TreeMap<Tu, ArrayList<Tu>>>();
	}
	// --------------------------------------------------------------
	// Main function. Manage parsing process
	// --------------------------------------------------------------

	public String analyze(String p_input) throws IOException {
		// Returns the path of the last output file written (dups, then sorted, then unique, each
		// replacing the previous path), or null if none was written.
		init();
		m_inputFilename = p_input;
		m_outputFilename = null;

		File tmx = new File(p_input);
		// A missing file is logged and returns null without throwing, so it does not change
		// main2's exit code.
		if (!tmx.exists()) {
			log(p_input + ": does not exist.");
			return m_outputFilename;
		}

		// Parse the TMX...
		try {
			// Create document reader
	        SAXReader reader = new SAXReader();
	        reader.setXMLReaderClassName("org.apache.xerces.parsers.SAXParser");
	        reader.setEntityResolver(new TmxDtdResolver());
	        reader.setValidation(false);
	        // With external general entities off and validation disabled, the parser resolves the
	        // DTD only through TmxDtdResolver.
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);

	        reader.addHandler("/tmx", new ElementHandler() {
				public void onStart(ElementPath path) {
					Element element = path.getCurrent();

					// Read at element start, so the version is known before any header or TU is
					// handled.
					m_version = element.attributeValue("version");
				}

				public void onEnd(ElementPath path) {
				}
			});

	        reader.addHandler("/tmx/header", new ElementHandler() {
				// user code for handling the elements
				public void onStart(ElementPath path) {
				}

				public void onEnd(ElementPath path) {
					Element element = path.getCurrent();

					// Detaching each handled header and TU after use keeps the in-memory tree from
					// growing with file size.
					m_header = new TmxHeader(element);

	                // prune the tree
					element.detach();
					element = null;
				}
			});

	        reader.addHandler("/tmx/body/tu", new ElementHandler() {
				// user code for handling the elements
				public void onStart(ElementPath path) {
					m_tuCount++;
				}

				public void onEnd(ElementPath path) {
					Element element = path.getCurrent();

					// TUs whose tuv count is not exactly 2 are counted but never stored, so
					// getSource and getTarget can always index 0 and 1.
					if (element.elements("tuv").size() == 2) {
						Tu tu = new Tu(element);
						addTu(tu);
					}

	                // prune the tree
					element.detach();
					element = null;
				}
			});

	        reader.read(new File(m_inputFilename));

	    } catch (Throwable ex) {
			// Any parser or handler failure, including runtime errors, is wrapped as IOException
			// so main2 logs it and moves on to the next file.
			throw new IOException(ex);
		}

	    // Sorting must come before counting and output, because they compare each TU only with its
	    // neighbour.
	    sortPublicTus();
	    sortPrivateTus();

	    countPublicDups();
	    countPrivateDups();
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("%s: %s->%s, %d TU%s\n", p_input, m_sourceLocale, m_targetLocale, m_tuCount, m_tuCount == 1 ? "" : "s"));
		sb.append(String.format("\tPUBLIC unique=%d, dup=%d, amb=%d, non-indexable=%d\n", m_publicUniques, m_publicDups, m_publicAmbiguous, m_publicErrors));
		sb.append(String.format("\tPRIVATE unique=%d, dup=%d, amb=%d, non-indexable=%d\n", m_privateUniques, m_privateDups, m_privateAmbiguous, m_privateErrors));
		log(sb.toString());

		if (isReportDupTUs())
			reportDups();

		if (isWriteDupTUs())
			writeDupTM();

		if (isWriteSortedTUs())
			writeSortedTM();

		if (isWriteUniqueTUs())
			writeUniqueTM();

		return m_outputFilename;
	}


	/**
	 * Puts equal targets next to each other within each source group; the order of the groups
	 * comes from the map.
	 */
	private void sortPublicTus() {
		Collection<ArrayList<Tu>> sources = publicTus.values();
		for (ArrayList<Tu> tus : sources)
			Collections.sort(tus, tuByTargetComparator);
	}

	private void sortPrivateTus() {
		Collection<TreeMap<Tu, ArrayList<Tu>>> workgroups = privateTus.values();
		for (TreeMap<Tu, ArrayList<Tu>> workgroupTus : workgroups) {
			Collection<ArrayList<Tu>> sources = workgroupTus.values();
			for (ArrayList<Tu> tus : sources) {
				Collections.sort(tus, tuByTargetComparator);
			}
		}
	}

	/**
	 * Lists are never empty because a list is created only when a TU is added, so get(0) is always
	 * valid.
	 */
	private void countPublicDups() {
		Collection<ArrayList<Tu>> sources = publicTus.values();
		for (ArrayList<Tu> tus : sources) {
			Tu lastTu = tus.get(0);
			int tuDups = 0;

			// Every TU in a group shares the same source string, so testing the first one covers
			// the whole group.
			if (isNonIndexableSource(getSource(lastTu))) {
				m_publicErrors += tus.size();
				continue;
			}

			int max = tus.size();
			// Each adjacent pair with equal targets and properties adds one. For targets [A, A, A,
			// B], tuDups is 2.
			for (int i = 1; i < max; ++i) {
				Tu thisTu = tus.get(i);
				if (tuByTargetComparator.equals(lastTu, thisTu))
					tuDups++;
				lastTu = thisTu;
			}
			if (tuDups == 0)
				m_publicUniques++;
			else {
				// For [A, A, A, B] this adds 3 dups. A group with no equal neighbours counts once
				// as unique, however many TUs it holds.
				m_publicDups += tuDups + 1;
			}
            // TUs not covered by tuDups + 1: for [A, A, A, B] this adds 1 ambiguous, and for [A,
            // B] it adds 1 as well as the unique count.
            if (tus.size() - tuDups - 1 > 0)
				m_publicAmbiguous += tus.size()-tuDups-1;
		}
	}

	/**
	 * Same counting as countPublicDups, applied to every group of every workgroup into the private
	 * counters.
	 */
	private void countPrivateDups() {
		Collection<TreeMap<Tu, ArrayList<Tu>>> workgroups = privateTus.values();
		for (TreeMap<Tu, ArrayList<Tu>> workgroupTus : workgroups) {
			Collection<ArrayList<Tu>> sources = workgroupTus.values();
			for (ArrayList<Tu> tus : sources) {
				Tu lastTu = tus.get(0);
				int tuDups = 0;

				if (isNonIndexableSource(getSource(lastTu))) {
					m_privateErrors += tus.size();
					continue;
				}

				int max = tus.size();
				for (int i = 1; i < max; ++i) {
					Tu thisTu = tus.get(i);
					if (tuByTargetComparator.equals(lastTu, thisTu))
						tuDups++;
					lastTu = thisTu;
				}
				if (tuDups == 0)
					m_privateUniques++;
				else {
					m_privateDups += tuDups + 1;
				}
	            if (tus.size() - tuDups - 1 > 0)
	            	m_privateAmbiguous += tus.size() - tuDups - 1;
			}
		}
	}

	/**
	 * Blank sources and sources matching re_tags have no text to index; counters and the unique
	 * file leave them out.
	 */
	private boolean isNonIndexableSource(String source) {
		return StringUtils.isBlank(source) || re_tags.matcher(source).matches();
	}

	/**
	 * Prints each TU that equals its predecessor, so the first TU of each run is left out. The
	 * public section compares target strings only, while the private section also compares
	 * properties.
	 */
	private void reportDups() throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(System.out, "UTF-8"));

		writer.write("Public duplicates:");
		writer.write(EOL);
		writer.write(EOL);

		Collection<ArrayList<Tu>> sources = publicTus.values();
		for (ArrayList<Tu> tus : sources) {
			Tu lastTu = tus.get(0);
			int max = tus.size();
			for (int i = 1; i < max; ++i) {
				Tu thisTu = tus.get(i);
				if (getTarget(lastTu).equals(getTarget(thisTu))) {
					writer.write(thisTu.getXml(false));
					writer.write(EOL);
				}
				lastTu = thisTu;
			}
		}

		writer.write(EOL);
		writer.write("Private duplicates:");
		writer.write(EOL);
		writer.write(EOL);

		Collection<TreeMap<Tu, ArrayList<Tu>>> workgroups = privateTus.values();
		for (TreeMap<Tu, ArrayList<Tu>> workgroupTus : workgroups) {
			sources = workgroupTus.values();
			for (ArrayList<Tu> tus : sources) {
				Tu lastTu = tus.get(0);
				int max = tus.size();
				for (int i = 1; i < max; ++i) {
					Tu thisTu = tus.get(i);
					if (tuByTargetComparator.equals(lastTu, thisTu)) {
						writer.write(thisTu.getXml(false));
						writer.write(EOL);
					}
					lastTu = thisTu;
				}
			}
		}
		// Only flushed and not closed, because closing this writer would also close System.out.
		writer.flush();
	}

    /**
     * Writes every group with more than one TU to the input path plus "-dups", replacing any
     * existing file.
     */
    private void writeDupTM()
		    throws IOException {
		int writtenTUs = 0;

		m_outputFilename = getDupName(m_inputFilename);
		log("Writing duplicate + ambiguous TUs to " + m_outputFilename);

		PrintWriter writer = new PrintWriter(
				new OutputStreamWriter(
						new BufferedOutputStream(new FileOutputStream(m_outputFilename)),
						"UTF8"));

		try {
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			// The version must be set on the header before its declaration is taken, so the output
			// matches the input's tmx version.
			m_header.setTmxVersion(m_version);
			writer.println(m_header.getTmxDeclaration());
			writer.println("<tmx version=\"" + m_version + "\">");
			writer.println(m_header.getHeaderXml());
			writer.println("<body>");

			Collection<ArrayList<Tu>> sources = publicTus.values();
			for (ArrayList<Tu> tus : sources) {
				// Single-TU groups have no duplicates and are skipped. Multi-TU groups are written
				// in full, non-indexable ones included.
				if (tus.size() == 1)
					continue;

				// lastTu stays fixed at the first TU. The first loop writes TUs whose target
				// matches it and the second writes the rest, so sorted [A, A, B] comes out as A,
				// A, B.
				Tu lastTu = tus.get(0);
				for (Tu tu : tus) {
					if (getTarget(lastTu).equals(getTarget(tu))) {
						writer.println(tu.getXml(false));
						writtenTUs++;
					}
				}
				for (Tu tu : tus) {
					if (!getTarget(lastTu).equals(getTarget(tu))) {
						writer.println(tu.getXml(false));
						writtenTUs++;
					}
				}
			}

			Collection<TreeMap<Tu, ArrayList<Tu>>> workgroups = privateTus.values();
			for (TreeMap<Tu, ArrayList<Tu>> workgroupTus : workgroups) {
				sources = workgroupTus.values();
				for (ArrayList<Tu> tus : sources) {
					if (tus.size() == 1)
						continue;

					Tu lastTu = tus.get(0);
					for (Tu tu : tus) {
						if (tuByTargetComparator.equals(lastTu, tu)) {
							writer.println(tu.getXml(false));
							writtenTUs++;
						}
					}
					for (Tu tu : tus) {
						if (!tuByTargetComparator.equals(lastTu, tu)) {
							writer.println(tu.getXml(false));
							writtenTUs++;
						}
					}
				}
			}

			writer.println("</body>");
			writer.println("</tmx>");
		} finally {
			IOUtils.closeQuietly(writer);
		}

		log("Wrote " + writtenTUs + " TUs.");
	}

    /**
     * Writes all stored TUs: public groups in source order, then workgroups by name, each group in
     * target order.
     */
    private void writeSortedTM()
		    throws IOException {
		int writtenTUs = 0;

		m_outputFilename = getSortedName(m_inputFilename);
		log("Writing sorted TUs to " + m_outputFilename);

		PrintWriter writer = new PrintWriter(
				new OutputStreamWriter(
						new BufferedOutputStream(new FileOutputStream(m_outputFilename)),
						"UTF8"));

		try {
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			m_header.setTmxVersion(m_version);
			writer.println(m_header.getTmxDeclaration());
			writer.println("<tmx version=\"" + m_version + "\">");
			writer.println(m_header.getHeaderXml());
			writer.println("<body>");

			Collection<ArrayList<Tu>> sources = publicTus.values();
			for (ArrayList<Tu> tus : sources) {
				for (Tu tu : tus) {
					writer.println(tu.getXml(false));
					writtenTUs++;
               }
            }


            Collection<TreeMap<Tu, ArrayList<Tu>>> workgroups = privateTus.values();
            for (TreeMap<Tu, ArrayList<Tu>> workgroupTus : workgroups) {
               sources = workgroupTus.values();
               for (ArrayList<Tu> tus : sources) {
                  for (Tu tu : tus) {
                     writer.println(tu.getXml(false));
                     writtenTUs++;
                  }
               }
            }


			writer.println("</body>");
			writer.println("</tmx>");
		} finally {
			IOUtils.closeQuietly(writer);
		}

		log("Wrote " + writtenTUs + " TUs.");
	}

    /**
     * Writes one TU per run of equal neighbours and skips non-indexable groups, so a sorted group
     * [A, A, B] writes A and B.
     */
    private void writeUniqueTM()
		    throws IOException {
		int writtenTUs = 0;

		m_outputFilename = getUniqueName(m_inputFilename);
		log("Writing unique TUs to " + m_outputFilename);

		PrintWriter writer = new PrintWriter(
				new OutputStreamWriter(
						new BufferedOutputStream(new FileOutputStream(m_outputFilename)),
						"UTF8"));

		try {
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			m_header.setTmxVersion(m_version);
			writer.println(m_header.getTmxDeclaration());
			writer.println("<tmx version=\"" + m_version + "\">");
			writer.println(m_header.getHeaderXml());
			writer.println("<body>");

            Collection<ArrayList<Tu>> sources = publicTus.values();
            for (ArrayList<Tu> tus : sources) {
               Tu lastTu = tus.get(0);

            	if (isNonIndexableSource(getSource(lastTu)))
            		continue;

            	writer.println(lastTu.getXml(false));
               writtenTUs++;

               int max = tus.size();
               // The public loop uses the comparator's equals, so a TU whose target matches but
               // whose compared properties differ is also written.
               for (int i = 1; i < max; ++i) {
                  Tu thisTu = tus.get(i);
                  if (!tuByTargetComparator.equals(lastTu, thisTu)) {
                     writer.println(thisTu.getXml(false));
                     writtenTUs++;
                  }
                  lastTu = thisTu;
               }
	        }

            Collection<TreeMap<Tu, ArrayList<Tu>>> workgroups = privateTus.values();
            for (TreeMap<Tu, ArrayList<Tu>> workgroupTus : workgroups) {
               sources = workgroupTus.values();
               for (ArrayList<Tu> tus : sources) {
                  Tu lastTu = tus.get(0);

               	if (isNonIndexableSource(getSource(lastTu)))
               		continue;

               	writer.println(lastTu.getXml(false));
                  writtenTUs++;

                  int max = tus.size();
                  for (int i = 1; i < max; ++i) {
                     Tu thisTu = tus.get(i);
                     if (!tuByTargetComparator.equals(lastTu, thisTu)) {
                        writer.println(thisTu.getXml(false));
                        writtenTUs++;
                     }
                     lastTu = thisTu;
                  }

               }
	        }

			writer.println("</body>");
			writer.println("</tmx>");
		} finally {
			IOUtils.closeQuietly(writer);
		}

		log("Wrote " + writtenTUs + " TUs.");
	}

	/**
	 * A TU counts as private when it has a non-blank workgroup property anywhere getPropValue
	 * looks.
	 */
	private void addTu(Tu tu) {
		if (isPrivateTu(tu))
			addPrivateTu(tu);
		else
			addPublicTu(tu);
	}

	private String getDupName(String filename) {
		return filename + "-dups";
	}

	private String getSortedName(String filename) {
	    return filename + "-sorted";
	}

	private String getUniqueName(String filename) {
		return filename + "-unique";
	}

	/**
	 * Creates the workgroup map on first use. Later TUs that compare equal to an existing key join
	 * that key's list, and the key stays the first TU.
	 */
	private void addPrivateTu(Tu tu) {
		String workgroup = getWorkgroupId(tu);
		TreeMap<Tu, ArrayList<Tu>> tusByWorkgroup = privateTus.get(workgroup);
		if (tusByWorkgroup == null) {
			tusByWorkgroup = new TreeMap<Tu, ArrayList<Tu>>(tuBySourceComparator);
			privateTus.put(workgroup, tusByWorkgroup);
		}

		ArrayList<Tu> tus = tusByWorkgroup.get(tu);
		if (tus == null) {
			tus = new ArrayList<Tu>();
			tusByWorkgroup.put(tu, tus);
		}

		tus.add(tu);
	}

	/**
	 * TreeMap lookup uses tuBySourceComparator, so a new TU joins the list of any stored key with
	 * the same source and compared properties.
	 */
	private void addPublicTu(Tu tu) {
		ArrayList<Tu> tus = publicTus.get(tu);
		if (tus == null) {
			tus = new ArrayList<Tu>();
			publicTus.put(tu, tus);
		}

		tus.add(tu);
	}

	private boolean isPrivateTu(Tu tu) {
		return StringUtils.isNotBlank(getWorkgroupId(tu));
	}

	private String getWorkgroupId(Tu tu) {
		return getPropValue(tu, "workgroup");
	}

	/**
	 * Source and target are chosen only by tuv position; xml:lang is not checked. The serialized
	 * XML includes the markup, so differences in tags or attributes make segments unequal.
	 */
	private static String getSource(Tu tu) {
		// get the first tuv's segment (source) as XML
		return tu.getTuvs().get(0).getSegment().asXML();
	}

	private static String getTarget(Tu tu) {
		// get the second tuv's segment (target) as XML
		return tu.getTuvs().get(1).getSegment().asXML();
	}

	/**
	 * Searches TU props first, then source tuv props, then target tuv props, and returns the text
	 * of the first prop whose type equals key. Returns null when no prop matches.
	 */
	private static String getPropValue(Tu tu, String key) {
		// Check TU properties.
		List<Element> props = tu.getProps();
		if (props != null) {
			for (Element prop : props) {
				if (key.equals(prop.attributeValue("type")))
					return prop.getText();
			}
		}

		// Check source Tuv properties.
		Tuv srcTuv = tu.getTuvs().get(0);
		props = srcTuv.getProps();
		if (props != null)
			for (Element prop : props)
				if (key.equals(prop.attributeValue("type")))
					return prop.getText();

		// Check target Tuv properties.
		Tuv trgTuv = tu.getTuvs().get(1);
		props = trgTuv.getProps();
		if (props != null)
			for (Element prop : props)
				if (key.equals(prop.attributeValue("type")))
					return prop.getText();

		return null;
	}

	public boolean isReportDupTUs() {
		return reportDupTUs;
	}

	public void setReportDupTUs(boolean reportDupTUs) {
		this.reportDupTUs = reportDupTUs;
	}

    public boolean isWriteDupTUs() {
		return writeDupTUs;
	}

	public void setWriteDupTUs(boolean writeDupTUs) {
		this.writeDupTUs = writeDupTUs;
	}

	public boolean isWriteUniqueTUs() {
		return writeUniqueTUs;
	}

	public void setWriteUniqueTUs(boolean writeUniqueTUs) {
		this.writeUniqueTUs = writeUniqueTUs;
	}

	public boolean isWriteSortedTUs() {
		return writeSortedTUs;
	}


	public void setWriteSortedTUs(boolean writeSortedTUs) {
		this.writeSortedTUs = writeSortedTUs;
	}

	/**
	 * The list is held by reference and read when init builds the comparators, so changes apply
	 * from the next analyze call.
	 */
	public void setCompareAttrs(List<String> compareAttrs) {
		this.compareAttrs = compareAttrs;

	}
}
