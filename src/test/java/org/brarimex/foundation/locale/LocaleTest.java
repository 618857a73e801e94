/*
 * Checks the project's Locale type. makeLocale turns codes in any case and with either separator
 * into one canonical form, or throws. checkLocale gives the same verdict as a boolean.
 * enableLocale widens the accepted set through a static call, so es-XL stays accepted once its
 * test has run. Other tests cover the TMX, Wordfast, IANA and JDK conversions, the sort order of
 * getAvailableLocales and the script-group checks.
 */
package org.brarimex.foundation.locale;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LocaleTest {

	@Test
	void parsesAnySeparatorAndCaseIntoCanonicalCode() {
		// Underscore and hyphen are both accepted, the language is lower-cased and the country
		// upper-cased, so en_us and " EN-us " both become en-US.
		assertEquals("en-US", Locale.makeLocale("en_us").getCode());
		assertEquals("en-US", Locale.makeLocale(" EN-us ").getCode());
		assertEquals("es-419", Locale.makeLocale("es-419").getCode());
		// A third part is kept as given after a second hyphen.
		assertEquals("en-US-x", Locale.makeLocale("en", "us", "x").getCode());
		Locale de = Locale.makeLocale("DE");
		assertEquals("de", de.getCode());
		// A language-only code has an empty country, not null.
		assertEquals("", de.getCountry());
		// Equality and hash code follow the canonical code, so EN_US matches the US constant.
		assertEquals(Locale.US, Locale.makeLocale("en", "US"));
		assertEquals(Locale.US.hashCode(), Locale.makeLocale("EN_US").hashCode());
	}

	@Test
	void rejectsMalformedUnknownAndMissingCodes() {
		// The inputs cover null and empty text, a one-letter language, a trailing or doubled
		// separator, a whole word, an unknown language, unknown countries, an unknown numeric
		// region and a one-letter second part.
		for (String bad : new String[] { null, "", "e", "en-", "en--US", "english", "xq-US", "en-QQ", "EN-ZZ", "es-999", "en-x" }) {
			assertThrows(LocaleException.class, () -> Locale.makeLocale(bad), String.valueOf(bad));
			assertFalse(Locale.checkLocale(bad), String.valueOf(bad));
		}
		assertTrue(Locale.checkLocale("fr_ca"));
	}

	@Test
	void enableLocaleAcceptsWellFormedNonIsoCodes() {
		// es-XL is well formed but not a known country, so it starts out rejected.
		assertFalse(Locale.checkLocale("es-XL"));
		Locale.enableLocale("ES_xl");
		assertTrue(Locale.checkLocale("es-XL"));
		assertEquals("es-XL", Locale.makeLocale("es-xl").getCode());
		// enableLocale still demands the two-part shape.
		assertThrows(LocaleException.class, () -> Locale.enableLocale("es-X-L"));
	}

	@Test
	void convertsToTmxWordfastIanaAndJdkForms() {
		Locale locale = Locale.makeLocale("pt-br");
		// The TMX and Wordfast forms upper-case the whole code, while the IANA form keeps the
		// canonical mixed case.
		assertEquals("PT-BR", locale.normalizeTmxLocale());
		assertEquals("PT-BR", locale.toWordFastLocaleFormat());
		assertEquals("pt-BR", locale.toIANALocaleCode());
		assertEquals("EN", Locale.ENGLISH.toWordFastLocaleFormat());
		// The IANA form maps the legacy Hebrew code iw to he.
		assertEquals("he-IL", Locale.makeLocale("iw-IL").toIANALocaleCode());
		assertEquals("English (United States)", Locale.US.getDisplayName());
		assertEquals(Locale.CANADA_FRENCH, Locale.toGs4trLocale(java.util.Locale.CANADA_FRENCH));
		assertEquals(Locale.US, Locale.makeLocale(Locale.US.normalizeTmxLocale()));
	}

	@Test
	void availableLocalesAreSortedByLowerCaseCode() {
		Locale[] all = Locale.getAvailableLocales();
		// Requiring a strictly smaller predecessor also proves that no two codes are equal when
		// case is ignored.
		for (int i = 1; i < all.length; i++) {
			assertTrue(all[i - 1].getCode().toLowerCase().compareTo(all[i].getCode().toLowerCase()) < 0);
		}
		assertTrue(java.util.Arrays.asList(all).contains(Locale.FRANCE));
	}

	@Test
	void classifiesScriptGroups() {
		Locale ko = Locale.makeLocale("ko-KR");
		assertTrue(ko.isFarEast() && ko.isKorean() && !ko.isWesternLocale());
		assertTrue(Locale.makeLocale("iw").isHebrew() && Locale.makeLocale("he").isRTL());
		assertTrue(Locale.makeLocale("fa-IR").isRTL());
		Locale th = Locale.makeLocale("th");
		// Thai counts as neither far-east nor western, while Russian counts as western.
		assertTrue(th.isThai() && !th.isFarEast() && !th.isWesternLocale());
		assertTrue(Locale.JAPANESE.isZHJP() && Locale.makeLocale("zh-TW").isZHJP());
		assertTrue(Locale.GERMAN.isWesternLocale() && Locale.makeLocale("ru").isWesternLocale());
	}
}
