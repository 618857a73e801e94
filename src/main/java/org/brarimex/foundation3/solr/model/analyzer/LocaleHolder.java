package org.brarimex.foundation3.solr.model.analyzer;

import com.ibm.icu.util.ULocale;

/**
 * Mutable locale shared by the streams of one cached analysis chain; it is set before each use.
 */
public class LocaleHolder {

	private ULocale _locale;

	public ULocale getLocale() {
		return _locale;
	}

	public void setLocale(ULocale locale) {
		_locale = locale;
	}
}
