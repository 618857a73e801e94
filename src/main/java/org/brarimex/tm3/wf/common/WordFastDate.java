package org.brarimex.tm3.wf.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WordFastDate {

	/**
	 * Produces 15 characters: eight date digits, a separator at index 8, then six time digits.
	 */
	public static final String FORMAT = "yyyyMMdd'~'HHmmss";

	private WordFastDate() {
		// empty
	}

	/**
	 * Strings shorter than 9 characters make charAt(8) throw StringIndexOutOfBoundsException.
	 */
	private static boolean isPrivateTuDateInternal(String date) {
		// A secret field on ValueID1 indicates a private Trans-Unit. Normally, a
		// public Trans-Unit uses a tilde (~) to separate the date and time but for
		// private Trans-Unit, an exclamation mark (!) is used. Remember, a ValueID1
		// attribute is in the form "yyyyMMdd~HHmmss".
		return (date.charAt(8) == '!');
	}

	public static Boolean isPrivateTuDate(String date) {
		return (isPrivateTuDateInternal(date) ? Boolean.TRUE : Boolean.FALSE);
	}

	public static String privateToPublicDate(String date) {
		// Every '!' in the string is replaced, not only the separator at index 8.
		return date.replace('!', '~');
	}

	public static String valueOf(Date date) {
		// SimpleDateFormat is not thread-safe, so each call builds its own instance.
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
		return formatter.format(date);
	}

	public static Date parse(String date) {
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);

		// Private Trans-Unit, replace exclamation mark (!) with tilde (~).
		if (date.length() > 8 && isPrivateTuDateInternal(date)) {
			date = privateToPublicDate(date);
		}

		// Parse the normalized date (w/ valid separator)
		ParsePosition pos = new ParsePosition(0);
		// This overload returns null on failure instead of throwing, and it ignores text after the
		// pattern.
		return formatter.parse(date, pos);
	}
}
