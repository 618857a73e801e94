/*
 * Connects to the first-version translation library by checking the stored locales and referer,
 * turning the locales into library languages and recording them for the searcher it creates.
 * connectInternal must run before any search: it fills the language direction that getLanguages
 * returns and builds the server info. The SAX parser made at construction is handed to the matches
 * the searcher builds, and disconnecting does nothing.
 */
package org.brarimex.tm3.mt.googletranslate;

import com.google.api.translate.Language;
import com.google.api.translate.Translate;

import javax.xml.parsers.SAXParser;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffStringParser;
import org.brarimex.tm3.api.ITmSearcher;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmNonMatchingLocalesException;
import org.brarimex.tm3.commonlayer.impl.AbstractMtTmConnector;
import org.brarimex.tm3.mt.util.MtUtils;

/**
 * @see AbstractMtTmConnector
 * @see GoogleTranslateTmSearcher
 * 
 */
public class GoogleTranslateTmConnector extends AbstractMtTmConnector {
	/**
	 * Stays null until connectInternal succeeds; the searcher reads it for each translation call.
	 */
	private MtLanguageDirection _languages;

	/**
	 * The Xml parser to use.
	 */
	private final SAXParser _parser = XliffStringParser.createSAXParser();

	/**
	 * Constructor
	 * 
	 * @param connectionInfo
	 * @throws TmException 
	 */
	public GoogleTranslateTmConnector(GoogleTranslateTmConnectionInfo connectionInfo)
			throws TmException {
		super(connectionInfo);
	}

	/**
	 * @see AbstractMtTmConnector#getSearcher()
	 */
	@Override
	public ITmSearcher getSearcher() {
		return new GoogleTranslateTmSearcher(this);
	}

	// Provides for the simplified and traditional Chinese variations.
	private Language getLanguage(Locale locale)
			throws TmNonMatchingLocalesException {
		Language language = null;

		if (locale != null) {
			String strLocale = locale.getCode();
			// Chinese variants are matched by code prefix, and Hebrew by its own test, before the
			// generic lookup by language part. A locale that none of these resolve ends in
			// TmNonMatchingLocalesException naming its code.
			if (strLocale.startsWith(Language.CHINESE_SIMPLIFIED.toString())) {
				language = Language.CHINESE_SIMPLIFIED;
			} else if (strLocale.startsWith(Language.CHINESE_TRADITIONAL.toString())) {
				language = Language.CHINESE_TRADITIONAL;
			} else if (locale.isHebrew()) {
				language = Language.HEBREW;
			} else {
				language = Language.fromString(locale.getLanguage());
			}
		}

		if (language == null) {
			throw new TmNonMatchingLocalesException(String.format(
					Messages.getString("GoogleTranslateTmConnector.4"), locale.getCode())); //$NON-NLS-1$
		}

		return language;
	}

	private void setLanguages(Locale sourceLocale, Locale targetLocale,
			String httpReferrer) throws TmException {
		if (StringUtils.isEmpty(httpReferrer)) {
			throw new TmException(Messages.getString("GoogleTranslateTmConnector.5")); //$NON-NLS-1$
		}

		// The referrer goes to a static method of the library class, so it is not held per
		// connector instance. An empty or null referrer is rejected before this point.
		Translate.setHttpReferrer(httpReferrer);

		// Both locales are required, and a missing one fails with TmNonMatchingLocalesException.
		// An unsupported one fails inside getLanguage before _languages is replaced.
		if (sourceLocale != null && targetLocale != null) {
			_languages = new MtLanguageDirection(
					getLanguage(sourceLocale),
					getLanguage(targetLocale));
		} else {
			throw new TmNonMatchingLocalesException(
					Messages.getString("GoogleTranslateTmConnector.6")); //$NON-NLS-1$
		}
	}

	/**
	 * @see AbstractMtTmConnector#connectInternal()
	 */
	@Override
	protected ServerInfo connectInternal() throws TmException {
		GoogleTranslateTmConnectionInfo connectionInfo = (GoogleTranslateTmConnectionInfo) getConnectionInfo();
		Locale sourceLocale = connectionInfo.getSource();
		Locale targetLocale = connectionInfo.getTarget();
		String httpReferrer = connectionInfo.getHttpReferer();

		setLanguages(sourceLocale, targetLocale, httpReferrer);

		// The server info carries no name and reports the version read from the library jar that
		// holds Translate.
		return new GoogleTranslateServerInfo(null, // throw away name
				sourceLocale,
				targetLocale,
				MtUtils.getJarVersion(Translate.class), httpReferrer);
	}

	/**
	 * @see AbstractMtTmConnector#disconnectInternal()
	 */
	@Override
	protected void disconnectInternal() {
	}

	MtLanguageDirection getLanguages() {
		return _languages;
	}

	/**
	 * Returns the <code>SAXParser</code> class used by this
	 * <code>Connector</code>.
	 * 
	 * @return The <code>SAXParser</code> instance
	 */
	SAXParser getParser() {
		return _parser;
	}
}
