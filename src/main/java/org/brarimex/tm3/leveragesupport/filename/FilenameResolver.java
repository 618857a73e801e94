/*
 * Turns a FilenameValue choice into a name or path string for an AnalysisDocument. resolve
 * dispatches on the choice, and the path-based cases share resolvePath. resolvePath prefers the
 * cleanup leverage path to the TXLF file and falls back to the document name. Each branch checks
 * its value with validate, so an empty value ends in an IllegalArgumentException carrying the
 * matching message instead of returning an empty string.
 */
package org.brarimex.tm3.leveragesupport.filename;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.brarimex.tm3.analyzer.AnalysisDocument;
import org.brarimex.tm3.api.configuration.attributes.FilenameValue;

public class FilenameResolver {

	private static final String WRONG_FILENAME_MESSAGE = "Can't extract filename from document.";

	private static final String WRONG_ORIGINAL_FILENAME_MESSAGE = "Can't extract original filename from document.";

	private static final String WRONG_PATH_MESSAGE = "Can't extract path from document.";

	/**
	 * Example with '/' as separator, path "jobs/a.txlf" and original name "a.docx": FILENAME gives
	 * "a.txlf" unless a TXLF name is stored, ORIGINAL gives "a.docx", PATH_FILENAME gives
	 * "jobs/a.txlf" and PATH_ORIGINAL gives "jobs/a.docx".
	 */
	public static String resolve(FilenameValue value, AnalysisDocument document) {
		switch (value) {
		case FILENAME:
			return createTxlfFileName(document);
		case ORIGINAL:
			validate(document.getOriginalFileName(), WRONG_ORIGINAL_FILENAME_MESSAGE);
			return document.getOriginalFileName();
		case PATH_FILENAME:
			return resolvePath(document, WRONG_PATH_MESSAGE);
		case PATH_ORIGINAL:
			return createPath(document);
		default:
			throw new IllegalStateException("Unexpected value: " + value);
		}
	}

	private static String createPath(AnalysisDocument document) {
		String path = resolvePath(document, WRONG_PATH_MESSAGE);
		String originalName = document.getOriginalFileName();
		validate(originalName, WRONG_ORIGINAL_FILENAME_MESSAGE);
		char fileSeparator = File.separatorChar;
		// The separator must sit past index 0, so for "/a.txlf" the directory part is dropped and
		// only the original name is returned.
		if (path.lastIndexOf(fileSeparator) > 0) {
			path = path.substring(0, path.lastIndexOf(fileSeparator) + 1);
			return path.concat(originalName);
		}
		return originalName;
	}

	private static String createTxlfFileName(AnalysisDocument document) {
		// A stored TXLF file name wins; only when it is null or empty is the name cut from the
		// resolved path, and a path with no separator is returned whole.
		if (StringUtils.isNotEmpty(document.getTxlfFileName())) {
			return document.getTxlfFileName();
		}
		String path = resolvePath(document, WRONG_FILENAME_MESSAGE);
		char fileSeparator = File.separatorChar;
		if (path.lastIndexOf(fileSeparator) > -1) {
			return path.substring(path.lastIndexOf(fileSeparator) + 1);
		}
		return path;
	}

	private static String resolvePath(AnalysisDocument document, String errorMessage) {
		String path = StringUtils.defaultIfEmpty(document.getCleanupLeveragePathToTxlfFile(), document.getName());
		validate(path, errorMessage);
		return path;
	}

	private static void validate(String value, String message) {
		Validate.isTrue(StringUtils.isNotEmpty(value), message);
	}
}
