/*
 * Glossary recognition settings: the shared switches plus a locale and an on/off flag for each of
 * the source and target sides. A side's locale stays null and its flag stays false unless the
 * longer constructor or the matching setter supplies them.
 */
package org.brarimex.tm3.api.termrecognition;

import org.brarimex.foundation.locale.Locale;

public class GlossaryRecognitionConfiguration extends AbstractRecognitionConfiguration {
	private boolean _source;
	private Locale _srcLocale;
	private boolean _target;
	private Locale _tgtLocale;

	/**
	 * Leaves both locales null and both side flags false.
	 */
	public GlossaryRecognitionConfiguration(boolean acronymRecognition, boolean markCaseDiffFuzzy, boolean fuzzy,
			boolean substringEnable, RecognitionType type) {
		super(acronymRecognition, markCaseDiffFuzzy, fuzzy, substringEnable, type);
	}

	/**
	 * The locales come before the side flags. The parent switches keep the acronym,
	 * case-difference, fuzzy, substring order, so keep that order when passing positional
	 * booleans.
	 */
	public GlossaryRecognitionConfiguration(boolean acronymRecognition, boolean markCaseDiffFuzzy, boolean fuzzy,
			boolean substringEnable, RecognitionType type, Locale sourceLocale, Locale targetLocale, boolean source,
			boolean target) {
		super(acronymRecognition, markCaseDiffFuzzy, fuzzy, substringEnable, type);
		_srcLocale = sourceLocale;
		_tgtLocale = targetLocale;
		_source = source;
		_target = target;
	}

	public Locale getSourceLocale() {
		return _srcLocale;
	}

	public Locale getTargetLocale() {
		return _tgtLocale;
	}

	public boolean isSourceEnable() {
		return _source;
	}

	public boolean isTargetEnable() {
		return _target;
	}

	public void setSourceEnable(final boolean source) {
		_source = source;
	}

	public void setSourceLocale(final Locale sourceLocale) {
		_srcLocale = sourceLocale;
	}

	public void setTargetEnable(final boolean target) {
		_target = target;
	}

	public void setTargetLocale(final Locale targetLocale) {
		_tgtLocale = targetLocale;
	}
}
