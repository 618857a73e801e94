/*
 * Holds the settings for a Hunspell spell-check connection: a URL naming the dictionary, a
 * suggestion cache size and the ignore-regex holders. The URL is validated whenever it is set and
 * parsed again on demand by assertUrl, which strips the protocol prefix and derives a locale from
 * the dictionary file's base name. equals and hashCode add only the URL to the superclass state,
 * so cache size and ignore holders do not affect equality.
 */
package org.brarimex.tm3.spellcheck.hunspell;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.io.FilenameUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.tm3.api.spellcheck.SpellCheckConnectionInfo;
import org.brarimex.tm3.api.spellcheck.SpellcheckIgnoreRegexHolder;
import org.brarimex.tm3.spellcheck.model.SpellCheckUrlProtocol;

public final class HunspellSpellCheckConnectionInfo extends SpellCheckConnectionInfo {

	/**
	 * Group 1 is a two-character language, group 3 an optional two-character country after "-" or
	 * "_", group 5 an optional variant of three or more characters after another separator;
	 * "en_US" gives en, US and no variant, "de-DE-frami" gives de, DE and frami.
	 */
	public static final Pattern RE_LOCALE = Pattern.compile("^(\\w\\w)([-_](\\w\\w))?([-_](.{3,}))?$");

	private static final long serialVersionUID = 1L;

	// Default cache size
	private static final int DEFAULT_CACHE_SIZE = 256;

	/**
	 * Passed to the spell checker's cache as given; no range is checked here.
	 */
	private int _spellCheckCacheSize;

	// Hunspell protocol prefix followed by the dictionary path; the file's base name gives the locale
	private String _url;

	private List<SpellcheckIgnoreRegexHolder> _spellcheckIgnoreRegexHolders;

	/**
	 * The shorter constructors chain down with a cache size of 256 and, where no holders are
	 * given, an empty list.
	 */
	public HunspellSpellCheckConnectionInfo(String url) {
		this(url, DEFAULT_CACHE_SIZE);
	}

	public HunspellSpellCheckConnectionInfo(String url,
			List<SpellcheckIgnoreRegexHolder> spellcheckIgnoreRegexHolders) {
		this(url, DEFAULT_CACHE_SIZE, spellcheckIgnoreRegexHolders);
	}

	/**
	 * setUrl validates first, so an invalid URL makes construction throw a RuntimeException.
	 */
	public HunspellSpellCheckConnectionInfo(String url, int cacheSize) {
		setUrl(url);
		setSpellCheckCacheSize(cacheSize);
		setSpellcheckIgnoreRegexHolders(new ArrayList<SpellcheckIgnoreRegexHolder>());
	}

	public HunspellSpellCheckConnectionInfo(String url, int cacheSize,
			List<SpellcheckIgnoreRegexHolder> spellcheckIgnoreRegexHolders) {
		setUrl(url);
		setSpellCheckCacheSize(cacheSize);
		setSpellcheckIgnoreRegexHolders(spellcheckIgnoreRegexHolders);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Superclass equality is checked first, so URL equality alone is not enough.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;

		HunspellSpellCheckConnectionInfo other = (HunspellSpellCheckConnectionInfo) obj;
		if (_url == null) {
			if (other._url != null)
				return false;
		} else if (!_url.equals(other._url))
			return false;
		return true;
	}

	public int getSpellCheckCacheSize() {
		return _spellCheckCacheSize;
	}

	/**
	 * Re-parses the stored URL each call and returns it without the protocol prefix, i.e. the
	 * dictionary path used as a File by the connector.
	 */
	public String getConnectionUrl() {
		return (String) assertUrl(getUrl()).getKey();
	}

	public String getUrl() {
		return _url;
	}

	public List<SpellcheckIgnoreRegexHolder> getSpellcheckIgnoreRegexHolders() {
		return _spellcheckIgnoreRegexHolders;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_url == null) ? 0 : _url.hashCode());
		return result;
	}

	public void setSpellCheckCacheSize(int cacheSize) {
		_spellCheckCacheSize = cacheSize;
	}

	/**
	 * Validation happens before assignment, so a rejected URL leaves the previous value in place.
	 */
	public void setUrl(String url) {
		assertUrl(url);
		this._url = url;
	}

	public void setSpellcheckIgnoreRegexHolders(List<SpellcheckIgnoreRegexHolder> spellcheckIgnoreRegexHolders) {
		_spellcheckIgnoreRegexHolders = spellcheckIgnoreRegexHolders;
	}

	@Override
	public String toString() {
		String result = super.toString();
		// Falls back to the URL when the superclass gives no text.
		if (result == null) {
			result = getUrl();
		}
		return result;
	}

	/**
	 * Rejects null, then a URL lacking the Hunspell protocol prefix, then a base name the locale
	 * pattern does not match, each with a RuntimeException. For a prefix followed by
	 * "/dicts/en_US.dic" the path is "/dicts/en_US.dic", the base name "en_US" and the locale
	 * en/US; the pair returned holds the path as key and the locale as value.
	 */
	private KeyValue assertUrl(String url) {
		if (url == null) {
			throw new RuntimeException(Messages.getString("HunspellSpellCheckConnectionInfo.0"));
		}
		// Validate protocol
		String protocol = SpellCheckUrlProtocol.HUNSPELL.getProtocol();
		if (!url.startsWith(protocol)) {
			throw new RuntimeException(Messages.getString("HunspellSpellCheckConnectionInfo.1"));
		}
		String connectionUrl = url.substring(protocol.length());

		String dictionaryName = FilenameUtils.getBaseName(connectionUrl);

		// Extract locale from URL
		Matcher matcher = RE_LOCALE.matcher(dictionaryName);
		if (!matcher.matches()) {
			throw new RuntimeException(String.format(Messages.getString("HunspellSpellCheckConnectionInfo.2"), //$NON-NLS-1$
					RE_LOCALE.pattern()));
		}
		String language = matcher.group(1);
		String country = matcher.group(3);
		String variant = matcher.group(5);
		Locale locale;
		// The locale constructor is chosen by which optional groups matched: language only,
		// language and country, or all three.
		if (country == null) {
			locale = Locale.makeLocale(language);
		} else if (variant == null) {
			locale = Locale.makeLocale(language, country);
		} else {
			locale = Locale.makeLocale(language, country, variant);
		}

		return new DefaultKeyValue(connectionUrl, locale);
	}

	/**
	 * Derives the locale by re-parsing the URL rather than storing it.
	 */
	Locale getLocaleFromUrl() {
		return (Locale) assertUrl(getUrl()).getValue();
	}

}
