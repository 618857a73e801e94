package org.brarimex.tm3.frequents.populator.writer;

import java.util.ArrayList;
import java.util.List;

public class XliffDocumentWriterHelper {

	final static char DOT = '.';
	/**
	 * Matching is exact and case-sensitive, so "DOCX" is not recognised. The list is immutable.
	 */
	final static List<String> SOURCE_EXTENSIONS = List.of("xls", "xlsx", "xlsb", "xlsm", "xlt", "xltx", "ppt",
			"pptx", "ppsx", "ppsm", "pptm", "pot", "potm", "potx", "doc", "docx", "rtf", "xml", "dot", "dotm", "dotx",
			"docm", "txlf", "html", "htm", "asp", "jsp", "properties", "idml", "txt", "inx", "mif", "ttx", "txml", "tag",
			"vsd", "vdx", "vsdx", "md", "pdf", "po", "srt", "resx", "json", "xhtml", "tmx");

	/**
	 * Parse a base name of the form "file.name.docx" as returned by
	 * <strong>FilenameUtils.getBaseName</strong>.
	 * 
	 * @param baseName
	 *            the base name to split at dots
	 * @return a list of names as in the original file name.
	 */
	static List<String> parseBaseName(String baseName) {
		// Splits at every dot and keeps empty parts: "a..b" gives ["a","","b"] and "a." gives
		// ["a",""]. An empty base name gives an empty list.
		StringBuilder builder = new StringBuilder();
		List<String> baseNameParsed = new ArrayList<>();
		char[] chars = baseName.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != DOT) {
				builder.append(chars[i]);
			} else {
				baseNameParsed.add(builder.toString());
				builder.setLength(0);
			}
			if (i == chars.length - 1) {
				baseNameParsed.add(builder.toString());
			}
		}
		return baseNameParsed;
	}

}
