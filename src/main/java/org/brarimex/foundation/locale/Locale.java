/*
 * Immutable locale values parsed from language[-COUNTRY[-variant]] codes and normalized to a
 * lower-case language, an upper-case country and '-' separators, so "en_us" and "EN-US" give the
 * same code and compare equal. makeLocale parses with the CODE pattern and accepts the result only
 * if its language and country are ISO codes or names ICU knows, or if the whole code was
 * registered with enableLocale. It then returns one shared instance per code from CACHE.
 * getAvailableLocales builds a sorted list from the JDK's locales plus the enabled codes and keeps
 * it until enableLocale adds a new code. The is... methods classify by language code alone.
 */
package org.brarimex.foundation.locale;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import com.ibm.icu.util.ULocale;

/** A language[-COUNTRY[-variant]] locale ("en-US"); parsing also accepts '_' and any case. */
public final class Locale implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Group 1 is the 2 to 3 letter language, group 2 a two-letter or three-digit country, and
	 * group 3 every further '-' or '_' part; the whole trimmed code must match.
	 */
	private static final Pattern CODE = Pattern
			.compile("([A-Za-z]{2,3})(?:[-_]([A-Za-z]{2}|[0-9]{3}))?((?:[-_][A-Za-z0-9]{1,8})*)");

	private static final Set<String> ISO_LANGUAGES = Set.of(java.util.Locale.getISOLanguages());
	private static final Set<String> ISO_COUNTRIES = Set.of(java.util.Locale.getISOCountries());
	/**
	 * Codes registered by enableLocale, stored in normalized form; isKnown accepts them before any
	 * ISO or ICU check.
	 */
	private static final Set<String> ENABLED = ConcurrentHashMap.newKeySet();
	/**
	 * computeIfAbsent keeps the first instance made for a code, so repeated makeLocale calls with
	 * equivalent codes return the same object.
	 */
	private static final Map<String, Locale> CACHE = new ConcurrentHashMap<>();
	/**
	 * Sorted snapshot built by collectAvailableLocales; null means it must be rebuilt, and
	 * enableLocale forces that by clearing it.
	 */
	private static volatile Locale[] _available;

	private static final Set<String> FAR_EAST = Set.of("zh", "ja", "ko");
	private static final Set<String> RTL = Set.of("ar", "fa", "he", "iw", "ps", "ur", "yi", "ji", "dv", "sd", "ug");

	/**
	 * These constants are created through makeLocale while the class initializes, so they must
	 * stay below CODE, the ISO sets, ENABLED and CACHE; placed above them, those fields would
	 * still be null.
	 */
	public static final Locale US = makeLocale("en-US");
	public static final Locale ENGLISH = makeLocale("en");
	public static final Locale GERMAN = makeLocale("de");
	public static final Locale FRENCH = makeLocale("fr");
	public static final Locale FRANCE = makeLocale("fr-FR");
	public static final Locale JAPANESE = makeLocale("ja");
	public static final Locale CANADA_FRENCH = makeLocale("fr-CA");

	private final String _language;
	private final String _country;
	private final String _variant;
	private final String _code;

	private Locale(String language, String country, String variant) {
		_language = language;
		_country = country;
		_variant = variant;
		_code = language + (country.isEmpty() ? "" : "-" + country) + (variant.isEmpty() ? "" : "-" + variant);
	}

	/**
	 * Parses a code such as "en", "en-US", "en_us", "EN-US" or "en-US-x".
	 * 
	 * @throws LocaleException when the code is null, malformed, unknown and not enabled
	 */
	public static Locale makeLocale(String code) {
		Locale locale = parse(code);
		if (!isKnown(locale)) {
			throw new LocaleException("Locale is not supported or not enabled: " + code);
		}
		return CACHE.computeIfAbsent(locale.getCode(), c -> locale);
	}

	public static Locale makeLocale(String language, String country) {
		return makeLocale(language, country, null);
	}

	public static Locale makeLocale(String language, String country, String variant) {
		// A null language becomes "", which the pattern rejects, so makeLocale throws a
		// LocaleException rather than a NullPointerException.
		StringBuilder code = new StringBuilder(StringUtils.defaultString(language));
		if (StringUtils.isNotEmpty(country)) {
			code.append('-').append(country);
		}
		if (StringUtils.isNotEmpty(variant)) {
			if (StringUtils.isEmpty(country)) {
				throw new LocaleException("Variant without country: " + language + "-" + variant);
			}
			code.append('-').append(variant);
		}
		return makeLocale(code.toString());
	}

	/**
	 * True when makeLocale would accept the code; never throws.
	 */
	public static boolean checkLocale(String code) {
		try {
			return isKnown(parse(code));
		} catch (LocaleException e) {
			return false;
		}
	}

	/**
	 * Makes a well-formed code valid even when its language or country is no ISO code (e.g. "es-XL").
	 */
	public static synchronized void enableLocale(String code) {
		// parse throws for a malformed code, so only well-formed codes are registered; the cached
		// list is dropped only when the code is new.
		if (ENABLED.add(parse(code).getCode())) {
			_available = null;
		}
	}

	public static Locale toGs4trLocale(java.util.Locale locale) {
		// Goes through makeLocale, so a JDK locale whose language or country fails isKnown throws
		// LocaleException.
		return makeLocale(locale.getLanguage(), locale.getCountry(), locale.getVariant());
	}

	/**
	 * Every language and language-country locale the JDK has data for, plus the enabled codes,
	 * sorted by lower-cased code.
	 */
	public static synchronized Locale[] getAvailableLocales() {
		Locale[] available = _available;
		if (available == null) {
			_available = available = collectAvailableLocales();
		}
		return available.clone();
	}

	private static Locale[] collectAvailableLocales() {
		Map<String, Locale> result = new TreeMap<>();
		for (java.util.Locale jdk : java.util.Locale.getAvailableLocales()) {
			// Locales with a script, a variant or extensions are left out, so each entry is a
			// plain language or language-country code.
			if (jdk.getScript().isEmpty() && jdk.getVariant().isEmpty() && !jdk.hasExtensions()) {
				String code = jdk.getLanguage() + (jdk.getCountry().isEmpty() ? "" : "-" + jdk.getCountry());
				// checkLocale filters out JDK codes that isKnown rejects, instead of letting
				// makeLocale throw.
				if (checkLocale(code)) {
					// The TreeMap key is the lower-cased code, which sorts the result and lets an
					// enabled code below replace a JDK entry with the same code.
					result.put(code.toLowerCase(java.util.Locale.ROOT), makeLocale(code));
				}
			}
		}
		for (String code : ENABLED) {
			result.put(code.toLowerCase(java.util.Locale.ROOT), makeLocale(code));
		}
		return result.values().toArray(new Locale[0]);
	}

	private static Locale parse(String code) {
		Matcher m = CODE.matcher(StringUtils.trimToEmpty(code));
		if (!m.matches()) {
			throw new LocaleException("Invalid locale code: " + code);
		}
		String country = m.group(2) == null ? "" : m.group(2).toUpperCase(java.util.Locale.ROOT);
		// substring(1) drops the separator before the first variant part and '_' becomes '-':
		// "en_us_x_y" gives language "en", country "US", variant "x-y" and code "en-US-x-y"; the
		// variant keeps its case.
		String variant = m.group(3).isEmpty() ? "" : m.group(3).substring(1).replace('_', '-');
		// A code such as "en-abc" matches the pattern with "abc" as variant and no country, and is
		// refused here.
		if (country.isEmpty() && !variant.isEmpty()) {
			throw new LocaleException("Invalid locale code: " + code);
		}
		return new Locale(m.group(1).toLowerCase(java.util.Locale.ROOT), country, variant);
	}

	private static boolean isKnown(Locale locale) {
		if (ENABLED.contains(locale.getCode())) {
			return true;
		}
		String language = locale.getLanguage();
		// A two-letter language must be an ISO code; a three-letter one is accepted when ICU has
		// an English name for it.
		boolean languageOk = language.length() == 2 ? ISO_LANGUAGES.contains(language) : hasIcuName(language, "");
		String country = locale.getCountry();
		// A three-digit region is checked through ICU under the "und" language; an empty country
		// passes.
		boolean countryOk = country.length() == 2 ? ISO_COUNTRIES.contains(country)
				: country.isEmpty() || hasIcuName("und", country);
		return languageOk && countryOk;
	}

	private static boolean hasIcuName(String language, String country) {
		ULocale locale = new ULocale(language, country);
		// A display name that differs from the code itself is taken to mean ICU knows the code.
		return country.isEmpty() ? !locale.getDisplayLanguage(ULocale.ENGLISH).equals(language)
				: !locale.getDisplayCountry(ULocale.ENGLISH).equals(country);
	}

	public String getCode() {
		return _code;
	}

	public String getLanguage() {
		return _language;
	}

	/**
	 * The upper-case country, or "" for a language-only locale.
	 */
	public String getCountry() {
		return _country;
	}

	public java.util.Locale getJdkLocale() {
		return new java.util.Locale(_language, _country, _variant);
	}

	/**
	 * English name, e.g. "English (United States)".
	 */
	public String getDisplayName() {
		return getJdkLocale().getDisplayName(java.util.Locale.ENGLISH);
	}

	public String getDisplayLanguage(Locale inLocale) {
		return getJdkLocale().getDisplayLanguage(inLocale.getJdkLocale());
	}

	/**
	 * Upper case with '-', as written in TMX headers: "en-US" gives "EN-US".
	 */
	public String normalizeTmxLocale() {
		return _code.toUpperCase(java.util.Locale.ROOT);
	}

	/** Upper-case language and country only: "en-US" gives "EN-US". */
	public String toWordFastLocaleFormat() {
		return (_country.isEmpty() ? _language : _language + "-" + _country).toUpperCase(java.util.Locale.ROOT);
	}

	/**
	 * BCP 47 tag (IANA registry), e.g. "en-US"; legacy codes become current ones ("iw" gives "he").
	 */
	public String toIANALocaleCode() {
		return getJdkLocale().toLanguageTag();
	}

	public boolean isEnglish() {
		return "en".equals(_language);
	}

	public boolean isFrench() {
		return "fr".equals(_language);
	}

	public boolean isItalian() {
		return "it".equals(_language);
	}

	public boolean isSpanish() {
		return "es".equals(_language);
	}

	public boolean isJapanese() {
		return "ja".equals(_language);
	}

	public boolean isChinese() {
		return "zh".equals(_language);
	}

	public boolean isKorean() {
		return "ko".equals(_language);
	}

	public boolean isZHJP() {
		return isChinese() || isJapanese();
	}

	/**
	 * Chinese, Japanese and Korean.
	 */
	public boolean isFarEast() {
		return FAR_EAST.contains(_language);
	}

	public boolean isThai() {
		return "th".equals(_language);
	}

	public boolean isArabic() {
		return "ar".equals(_language);
	}

	public boolean isHebrew() {
		return "he".equals(_language) || "iw".equals(_language);
	}

	public boolean isFarsi() {
		return "fa".equals(_language);
	}

	public boolean isUrdu() {
		return "ur".equals(_language);
	}

	public boolean isPashto() {
		return "ps".equals(_language);
	}

	public boolean isHindi() {
		return "hi".equals(_language);
	}

	public boolean isRTL() {
		return RTL.contains(_language);
	}

	/**
	 * Neither Far East, Thai nor right-to-left.
	 */
	public boolean isWesternLocale() {
		return !isFarEast() && !isThai() && !isRTL();
	}

	@Override
	public boolean equals(Object obj) {
		// parse normalizes codes, so comparing codes compares language, country and variant.
		return obj instanceof Locale && _code.equals(((Locale) obj)._code);
	}

	@Override
	public int hashCode() {
		return _code.hashCode();
	}

	@Override
	public String toString() {
		return _code;
	}
}
