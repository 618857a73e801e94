/*
 * Shared constant values for reading and writing XLIFF 1.2 files: markup bytes and characters, XML
 * character entities, namespace and schema URIs, id prefixes, resource types, file extensions and
 * a compiled pattern for skeleton placeholders. Every member is static, so the class holds no
 * instance state and callers read the values directly from the class.
 */
package org.brarimex.foundation3.xliff;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

public class XliffConstants {
	public static final String ID_DELIMITER = "-";

	public static final char NEW_LINE_STRING = '\n';

	public static final int DEFAULT_ID_BYTE_LENGTH = 19;

	public static final int DEFAULT_ARRAY_LENGTH = 1024;

	public static final int FIRST_INDEX = 0;

	public static final int NEGATIVE_INDEX = -1;

	public static final String ANNOTATES_SOURCE = "source";

	public static final String ANNOTATES_TARGET = "target";

	public static final byte CLOSE_TAG = '>';

	public static final String CURRENT_VERSION = "1.2";

	public static final String CUSTOM_ATTRIBUTE_PREFIX = "x-";

	public static final String DEFAULT_ID = "N/A";

	public static final String GS4TR_PREFIX = "gs4tr";

	public static final String GS4TR_URI = "http://www.brarimex.org/schema/xliff-ext";

	/**
	 * Builds a namespace declaration that binds the GS4TR_PREFIX prefix to GS4TR_URI, in the form
	 * xmlns:gs4tr="uri", so it can be written straight into an element's start tag.
	 */
	public static final String GS4TR_NAMESPACE = "xmlns:" + GS4TR_PREFIX + "=\"" + GS4TR_URI + "\"";
	
	public static final String GS4TR_SCHEMA_URI="http://www.brarimex.org/schema/xliff-ext";

	public static final byte NEW_LINE = '\n';

	public static final String NOT_SEGMENTED_INDEX = "0";

	public static final byte OPEN_TAG = '<';

	public static final String SEGMENT_DEFAULT_ID = "1";

	public static final String PARAGRAPH_RESOURCE_TYPE = "x-paragraph";

	public static final String PARAGRAPH_ID_PREFIX = "paragraph-";

	public static final String PAGE_ID_PREFIX = "page-";

	public static final String PAGE_RESOUCE_TYPE = "x-page";

	public static final String READ_MODE = "r";

	public static final String READ_WRITE_MODE = "rw";

	public static final String SEGMENT_MARKER = "seg";

	public static final String UTF_8_CHARSET = "UTF-8";

	public static final String WHITESPACE_CHARACTER = " ";

	public static final String WHITESPACE = "x-whitespace";

	public static final String WHITESPACE_DEFAULT = "default";

	public static final String WHITESPACE_PRESERVE = "preserve";

	public static final String XLIFF_SCHEMA_URI = "urn:oasis:names:tc:xliff:document:1.2";

	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public static final String XML_INSTANCE_VALUE = "http://www.w3.org/2001/XMLSchema-instance";

	public static final String DEFAULT_XLIFF_EXTENSION = ".txlf";

	public static final String DEFAULT_XLIFF_EXTENSION_NO_DOT = "txlf";

	public static final String SHEETNAME_EXTENDED_TYPE = "sheetname";

	/**
	 * These entity strings are the escaped forms of the five XML special characters and of line
	 * feed, carriage return and tab, for use in element text and attribute values.
	 */
	public static final String LESS_THEN_ENTITY = "&lt;";

	public static final String GREATER_THEN_ENTITY = "&gt;";

	public static final String AMPERSAND_ENTITY = "&amp;";

	public static final String SINGLE_QUOTE_ENTITY = "&apos;";

	public static final String DOUBLE_QUOTE_ENTITY = "&quot;";

	public static final String LINE_FEED_ENTITY = "&#10;";

	public static final String CARRIAGE_RETURN_ENTITY = "&#13;";

	public static final String TAB_ENTITY = "&#09;";

	/**
	 * Joined with ENTITY_END around a decimal code to form a character reference; for example, the
	 * code 10 gives the same text as LINE_FEED_ENTITY.
	 */
	public static final String NUMERIC_ENTITY_START = "&#";

	public static final char ENTITY_END = ';';

	/**
	 * The start and end markers wrap a paragraph id inside skeleton text, and the object
	 * replacement character on each side keeps them apart from ordinary braces.
	 */
	public static final String SKELETON_PID_MARKER_START = "\uFFFC{";

	public static final String SKELETON_PID_MARKER_END = "}\uFFFC";

	/**
	 * Group 1 captures the id between the markers and allows only letters, digits, hyphen and
	 * underscore. The reluctant quantifier makes two markers side by side match as two separate
	 * ids rather than one span; for example, marker-start, p-1, marker-end yields p-1.
	 */
	public static final Pattern re_skeletonPids = Pattern
			.compile(Pattern.quote(SKELETON_PID_MARKER_START) + "([-_A-Za-z0-9]+?)"
					+ Pattern.quote(SKELETON_PID_MARKER_END), Pattern.DOTALL);

	public static final String USERNAME_UNKNOWN = "unknown";

	public static final String HYPHEN = "-";

	public static final String UNDERSCORE = "_";

	public static final String DEFAULT_XLIFF_MODULE_VERSION = "<5.7.0";

	public static int DEFAULT_MAXLEN = -1;

	public static final char LESS_THAN_CHAR = '<';

	public static final char GREATER_THAN_CHAR = '>';

	public static final String LESS_THAN_SLASH = "</";

	public static final String SLASH_GREATER_THAN = "/>";

	public static final char DOUBLE_QUOTE = '"';

	public static final String EQUALS_DOUBLE_QUOTE = "=\"";

	/**
	 * When these features are applied to a Xerces-based parser, it rejects any document that
	 * contains a DOCTYPE declaration. The map has a single entry and cannot be modified.
	 */
	public static final Map<String, Boolean> XXE_PREVENTING_FEATURES_MAP = Collections
			.singletonMap("http://apache.org/xml/features/disallow-doctype-decl", true);
}
