/*
 * Collects string names of XLIFF elements and attributes, a few fixed attribute values, and the
 * prefix and URI of an extension namespace, for code that reads or writes XLIFF.
 */
package org.brarimex.tm3.api;

/**
 * Defines constants for XLIFF-XML elements.
 *
 */

public interface XliffConstants {

	String ASSOC = "assoc";

	String ASSOC_BOTH = "both";

	String ASSOC_FOLLOWING = "following";
	String ASSOC_PRECEDING = "preceding";
	String BODY = "body";

	String BPT = "bpt";

	String BX = "bx";

	String CRC = "crc";

	String CTYPE = "ctype";
	String EPT = "ept";
	String EQUIVTEXT = "equiv-text";
	String EX = "ex";
	String FAKE = "fake";

	String FILE = "file";

	String G = "g";

	String GROUP = "group";

	String GS4TR_PREFIX = "gs4tr";

	String GS4TR_URI = "http://www.brarimex.org/schema/xliff-ext";

	/**
	 * Built by concatenation into a complete namespace declaration attribute of the form
	 * xmlns:prefix="uri", ready to insert into an element start tag.
	 */
	String GS4TR_NAMESPACE = "xmlns:" + GS4TR_PREFIX + "=\"" + GS4TR_URI + "\"";

	String HEADER = "header";

	String ID = "id";
	String IT = "it";

	String MRK = "mrk";

	String PH = "ph";
	String POS = "pos";

	String POS_CLOSE = "close";

	String POS_OPEN = "open";

	String[] predefinedXliffCtypes = { "image", "pb", "lb", "bold", "italic", "underlined", "link" };

	String RID = "rid";
	String ROOT = "xliff";

	String SPLITFILE = "splitfile";

	String SPLITFILESEQUENCE = "splitfilesequence";

	String TRANSUNIT = "trans-unit";
	String TS = "ts";

	String X = "x";
	String XID = "xid";
}
