/*
 * Blacklist recognition settings: the shared switches plus one locale.
 */
package org.brarimex.tm3.api.termrecognition;

import org.brarimex.foundation.locale.Locale;

public class BlacklistRecognitionConfiguration extends AbstractRecognitionConfiguration {

	private Locale _locale;

	public BlacklistRecognitionConfiguration(boolean acronymRecognition, boolean markCaseDiffFuzzy, boolean fuzzy,
			boolean substringEnable, Locale locale, RecognitionType type) {
		super(acronymRecognition, markCaseDiffFuzzy, fuzzy, substringEnable, type);
		_locale = locale;
	}

	/**
	 * Leaves the locale null until setLocale is called. acronymHighlight sets the same acronym
	 * recognition switch as the first constructor.
	 */
	public BlacklistRecognitionConfiguration(boolean acronymHighlight, boolean markCaseDiffFuzzy, boolean fuzzy,
			boolean substringEnable, RecognitionType type) {
		super(acronymHighlight, markCaseDiffFuzzy, fuzzy, substringEnable, type);
	}

	public Locale getLocale() {
		return _locale;
	}

	public void setLocale(final Locale locale) {
		_locale = locale;
	}
}
