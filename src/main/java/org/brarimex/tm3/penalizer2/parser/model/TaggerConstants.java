/*
 * Shared characters and strings for scanning tag markup; the taggers read TAG_OPEN, TAG_CLOSE,
 * TAG_SLASH, QUOTE and EMPTY from here.
 */
package org.brarimex.tm3.penalizer2.parser.model;

public class TaggerConstants {

	public static final String CTYPE = "ctype"; //$NON-NLS-1$

	public static final char DASH = '-'; //$NON-NLS-1$

	public static final String DEFAULT_NUMBER_VALUE = "0"; //$NON-NLS-1$

	/**
	 * TagTagger.parse returns this when no tag starts at the given index.
	 */
	public static final String EMPTY = ""; //$NON-NLS-1$

	public static final char EQUALITY = '='; //$NON-NLS-1$
	public static final char QUOTE = '"'; //$NON-NLS-1$

	public static final char SINGLE_QUOTE = '\''; //$NON-NLS-1$
	public static final char TAG_CLOSE = '>'; //$NON-NLS-1$

	public static final char TAG_OPEN = '<'; //$NON-NLS-1$

	public static final char TAG_SLASH = '/'; //$NON-NLS-1$

	public static final char UNDER_DASH = '_'; //$NON-NLS-1$
	public static final char WHITESPACE = ' '; //$NON-NLS-1$

}
