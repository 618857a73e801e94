package org.brarimex.tm3.xliff.tools.merger;

import org.brarimex.foundation.locale.Locale;

/**
 * Holds the source and target locale shared by merge and split info. Both stay null until set, and
 * no check is made on the values given.
 */
public abstract class DocumentInfo {

	private Locale _sourceLocale;

	private Locale _targetLocale;

	/**
	 * @return Source locale of this {@link DocumentInfo}
	 */
	public Locale getSourceLocale() {
		return _sourceLocale;
	}

	/**
	 * @return Target locale of this {@link DocumentInfo}
	 */
	public Locale getTargetLocale() {
		return _targetLocale;
	}

	/**
	 * Set source locale of this {@link DocumentInfo}
	 * 
	 * @param sourceLocale
	 *            Source locale to set 
	 */
	public void setSourceLocale(Locale sourceLocale) {
		_sourceLocale = sourceLocale;
	}

	/**
	 * Set target locale of this {@link DocumentInfo}
	 * 
	 * @param targetLocale
	 *            Target locale to set
	 */
	public void setTargetLocale(Locale targetLocale) {
		_targetLocale = targetLocale;
	}
}
