/*
 * Checks whether a TMX file came from one tool by searching the header's creationtool attribute
 * for a marker, ignoring case. The three process overloads differ only in where the attribute
 * comes from: a string, a header-only parse of a file, or a parsed Document. main2 validates the
 * file only to report problems, then parses it without validation and speaks the verdict.
 */
package org.brarimex.tm3.tmx.recognizer;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.foundation3.core.commandline.Arguments;
import org.brarimex.foundation3.core.progress.CommandLineListener;
import org.brarimex.tm3.tmx.common.TmxHeader;

/**
 * LogoportTmxRecognizer is a java class that determines if a TMX file is a
 * Logoport Tmx file.
 */
public class LogoportTmxRecognizer extends AbstractTmxRecognizeProcessor {

	public static final String s_TOOLNAME = "TDC LogoportTmxRecognizer";
	public static final String s_TOOLVERSION = "1.0";

	/**
	 * default constructor
	 */
	public LogoportTmxRecognizer() {}

	@Override
	public boolean process(String creationtool) {
		// containsIgnoreCase returns false on null, so a header with no creationtool attribute
		// never matches; "LOGOPORT" matches.
		return StringUtils.containsIgnoreCase(creationtool, "Logoport");
	}

	@Override
	public boolean process(File tmxFile) {
		TmxHeader header = getTmxHeaderInfo(tmxFile);
		// With no header found, a placeholder string is tested that cannot contain the marker,
		// giving false.
		return process(header == null ? "headerNotFound" : header.getCreationTool());
	}

	@Override
	public boolean process(Document doc) {
		if (doc == null) {
			return false;
		}
		Element root = doc.getRootElement();
		// A root element without a header child, or a header without a creationtool attribute,
		// gives false.
		Element header = root.element("header");
		String creationtool = header == null ? null : header.attributeValue("creationtool");
		
		if (!process(creationtool)) {
    	return false;
    }

		return true;
	}

	public static void main(String argv[]) {
		// Exit codes come from main2: 0 verdict printed, 1 usage shown, -1 exception caught.
		System.exit(main2(argv));
	}

	public static int main2(String argv[]) {
		try {
			Arguments getopt = new Arguments();
			getopt.setUsage(new String[] {
					"Usage: java LogoportTmxRecognizer <File>",
					"",
					"Attempts to confirm that the TMX file is from Logoport",
					"\t-h: show this help.                                      ",
					"                                                           " });
			getopt.parseArgumentTokens(argv, new char[] { 'c' });

			int c;

			// 'c' is accepted and ignored; every other option prints usage and returns 1.
			while ((c = getopt.getArguments()) != -1) {
				switch (c) {
				case 'c':
					break;

				case 'h':
				default:
					getopt.printUsage();
					return 1;
				}
			}

			LogoportTmxRecognizer recognizer = new LogoportTmxRecognizer();
			// speak only prints when a listener is set, so this listener sends the messages to the
			// command line.
			recognizer.setListener(new CommandLineListener());

			// Only argv of length one, the path alone, reaches the check.
			if (argv.length == 1) {

				File f = new File(argv[0]);

				// Check if the file is valid
				recognizer.validateDocument(f.getPath());

				// Get document -- even if the file is not valid.
				Document doc = recognizer.getDocument(f.getPath());
				
				// If getDocument failed and returned null, process gives false and the negative
				// message is spoken.
				if (recognizer.process(doc)) {
					recognizer.speak("Content appears to be from Logoport.");
				}
				else {
					recognizer.speak("Content does NOT appear to be from Logoport.");
				}

				return 0;
			} else {
				getopt.printUsage();
				return 1;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();

			return -1;
		}
	}
}
