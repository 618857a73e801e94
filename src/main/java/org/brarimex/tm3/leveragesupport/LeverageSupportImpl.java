/*
 * Classifies segment text for leveraging. isLeveragable rejects blank text, and accepts text with
 * no letter or digit only when the target locale is Far East. For text that isNumber accepts, it
 * decides by the configured TokenHandlingEnum, where only NONE rejects. isNumber first tries time,
 * date and date-time shapes, then falls back to a general scan that allows digits, spaces and a
 * fixed set of sign, currency and separator characters. Null locales become US, and the token mode
 * stays TIME_DATE_MEASURE until setConfiguration replaces it.
 */
package org.brarimex.tm3.leveragesupport;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;

public class LeverageSupportImpl implements LeverageSupport, Configurable {

	/**
	 * Non-digit, non-space characters that isNumberInternal accepts; any other non-letter
	 * character makes the text not a number.
	 */
	private static final List<Character> ALLOWED_CHARACTERS;

	private static final char COMMA = ',';

	private static final List<Character> DATE_SEPARATORS;

	private static final char DOLLAR = '$';

	private static final char DOT = '.';

	private static final char EURO = '€';

	/**
	 * Matches any single Unicode letter or number character; find() needs only one match.
	 */
	private static final Pattern LETTER_NUMBER_REGEX = Pattern.compile("\\p{L}|\\p{N}");

	private static final Log LOGGER = LogFactory.getLog(LeverageSupportImpl.class);

	private static final char MINUS = '-';

	private static final char PERCENT = '%';

	private static final char PLUS = '+';

	private static final char POUND = '£';

	private static final char TWO_DOTS = ':';

	static {

		// "-", "/" and "." may be used to separate numbers and letters in a group of
		// characters representing a date; digits are mandatory in a group of this kind,
		// but not letters
		DATE_SEPARATORS = new ArrayList<Character>();
		DATE_SEPARATORS.add(MINUS);
		DATE_SEPARATORS.add('/');
		DATE_SEPARATORS.add(DOT);

		ALLOWED_CHARACTERS = new ArrayList<Character>();
		ALLOWED_CHARACTERS.add(MINUS); // 6-7
		ALLOWED_CHARACTERS.add('/'); // 12/3, 15/5/2002 (DATE_SEPARATORS)
		ALLOWED_CHARACTERS.add(DOT); // 1.2 or .2%
		ALLOWED_CHARACTERS.add(EURO); // € 12.3
		ALLOWED_CHARACTERS.add(PERCENT); // 4.5 %
		ALLOWED_CHARACTERS.add(DOLLAR); // $ 123, $ 12.5, $ -6
		ALLOWED_CHARACTERS.add(PLUS); // +123
		ALLOWED_CHARACTERS.add(POUND); // £ 123
		ALLOWED_CHARACTERS.add(COMMA);

		// other used characters:
		// TWO_DOTS: :

		// space is assumed to be used in times (11:50 pm), dates (01/12/2015) and
		// numbers
	}

	private TokenHandlingEnum leverageTokens;
	private Locale sourceLocale;
	private Locale targetLocale;

	public LeverageSupportImpl(Locale source, Locale target) {
		// Default mode, and also the fallback value setConfiguration reads when the key is absent.
		leverageTokens = TokenHandlingEnum.TIME_DATE_MEASURE;
		sourceLocale = Locale.US;
		targetLocale = Locale.US;
		setSourceLocale(source);
		setTargetLocale(target);
	}

	@Override
	public boolean isLeveragable(String segment) {
		if (StringUtils.isBlank(segment)) {
			return false;
		}
		if (!LETTER_NUMBER_REGEX.matcher(segment).find()) {
			// no letters or digits (e.g. punctuation or smiley face)
			// still leveragable in FE language pair
			return targetLocale.isFarEast();
		} else if (this.isNumber(segment)) {
			switch (leverageTokens) {
			case NONE:
				return false;
			case TIME_DATE_MEASURE:
				return true;
			case ALL:
				return true;
			}
		} else {
			return true;
		}
		return true;
	}

	@Override
	public boolean isNumber(String segmentText) {
		if (StringUtils.isEmpty(segmentText)) {
			return false;
		}
		return isNumberInternal(segmentText);
	}

	@Override
	public void setConfiguration(Configuration config) {
		// Default to time_date_measure if not set
		String tmp = config.getString(CONFIG_LEVERAGING_LEVERAGE_TOKENS, leverageTokens.getValue());
		try {
			// Upper-casing with the US locale maps "all" to ALL whatever the default locale is. An
			// unknown value only logs a warning and keeps the previous mode.
			leverageTokens = TokenHandlingEnum.valueOf(tmp.toUpperCase(Locale.US.getJdkLocale()));
		} catch (IllegalArgumentException ex)

		{
			LOGGER.warn("Invalid value for leveraging.tokens.leverage: `" + tmp + "', ignoring.");
		}
	}

	public void setSourceLocale(Locale locale) {
		sourceLocale = (locale == null ? Locale.US : locale);
	}

	public void setTargetLocale(Locale locale) {
		targetLocale = (locale == null ? Locale.US : locale);
	}

	/**
	 * Any separator or other non-digit, non-space character returns false, so in effect this
	 * accepts only spaces plus 1 to 8 digits, e.g. "2015 12" with 6 digits.
	 */
	private boolean isDate(char[] chars) {
		int digitCount = 0;
		for (int i = 0; i < chars.length; ++i) {
			char c = chars[i];
			if (isSpace(c)) {
				continue;
			} else if (DATE_SEPARATORS.contains(c) && digitCount == 0) {
				return false;
			} else if (!Character.isDigit(c)) {
				return false;
			} else {
				++digitCount;
			}
		}
		return digitCount > 0 && digitCount <= 8;
	}

	/**
	 * Each colon must come after some date separator, and no date separator may follow a colon. It
	 * needs 10 to 14 digits: "01/12/2015 11:50" has 12 and passes.
	 */
	private boolean isDateTime(char[] chars) {
		int digitCount = 0;
		boolean dateSepFounded = false;
		boolean timeSepFounded = false;
		for (int i = 0; i < chars.length; ++i) {
			char c = chars[i];
			if (isSpace(c)) {
				continue;
			} else if (c == ':') {
				timeSepFounded = true;
				if (!dateSepFounded) {
					return false;
				}
			} else if (DATE_SEPARATORS.contains(c)) {
				if (timeSepFounded) {
					return false;
				}
				dateSepFounded = true;
			} else if (!Character.isDigit(c)) {
				return false;
			} else {
				++digitCount;
			}
		}
		return digitCount > 9 && digitCount <= 14;
	}

	/**
	 * After the shape checks, a letter or any character outside ALLOWED_CHARACTERS rejects, and at
	 * least one digit is required. consecutiveSep counts currency, percent and '/' characters
	 * since the last digit, '-', '+', '.' or ','; spaces do not reset it. So "$ 12.5" passes,
	 * while "$%5" and "$ %" fail at '%'.
	 */
	private boolean isNumberInternal(String text) {
		char[] chars = text.toCharArray();
		if (isTime(chars) || isDate(chars) || isDateTime(chars)) {
			return true;
		}
		boolean digitFound = false;
		int consecutiveSep = 0;
		for (int i = 0; i < chars.length; ++i) {
			char c = chars[i];
			if (Character.isLetter(c)) {
				return false;
			} else if (Character.isDigit(c)) {
				consecutiveSep = 0;
				digitFound = true;
			} else if (isSpace(c)) {
				// white space, not a digit
			} else if (!ALLOWED_CHARACTERS.contains(c)) {
				return false;
			} else if (c != MINUS && c != PLUS && c != DOT && c != COMMA && consecutiveSep > 0) {
				// more than one non-digit character that is not "-", "+", "." or ",", and
				// not a digit (number)
				return false;
			} else if (c == MINUS || c == PLUS || c == DOT || c == COMMA) {
				consecutiveSep = 0;
			} else {
				consecutiveSep++;
			}
		}
		return digitFound;
	}

	private boolean isSpace(char c) {
		// Covers Unicode space separators, including the no-break space, and Java whitespace such
		// as tabs and line breaks.
		return Character.isSpaceChar(c) || Character.isWhitespace(c) || (c == 160);
	}

	/**
	 * A colon is allowed only after a nonzero even digit count, and the total must be 1 to 6
	 * digits. "11:50" passes, "1:50" fails at the colon, and a plain number such as "42" also
	 * counts as a time.
	 */
	private boolean isTime(char[] chars) {
		int digitCount = 0;
		for (int i = 0; i < chars.length; ++i) {
			char c = chars[i];
			if (isSpace(c)) {
				continue; // whitespace is allowed
			} else if (c == TWO_DOTS) {
				if (digitCount == 0 || digitCount % 2 != 0) {
					return false;
				}
			} else if (!Character.isDigit(c)) {
				return false; // any char other than digit or ' ' or ':' is not allowed
			} else {
				++digitCount;
			}
		}
		// we have 1 - 6 digits so it is looks like time
		return digitCount > 0 && digitCount <= 6;
	}
}
