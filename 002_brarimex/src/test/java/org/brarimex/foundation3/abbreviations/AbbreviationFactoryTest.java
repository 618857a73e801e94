package org.brarimex.foundation3.abbreviations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation.locale.Locale;
import org.junit.jupiter.api.Test;

class AbbreviationFactoryTest {

	@Test
	void listsAreLookedUpByLocaleThenLanguageThenDefault() {
		BaseConfiguration system = new BaseConfiguration();
		system.setProperty("abbreviations", "Mr.,e.g");
		system.setProperty("abbreviations.de", "z.B.");
		system.setProperty("followers.de-DE", "Januar");
		AbbreviationFactory factory = new AbbreviationFactory(system);

		Pattern en = factory.getAbbreviations(Locale.makeLocale("en-US"), null).getRegexp();
		assertTrue(en.matcher("Ask Mr. ").find());
		assertTrue(en.matcher("(e.g. ").find());
		assertFalse(en.matcher("Ask Smr. ").find());
		assertFalse(en.matcher("Mr. Smith went. ").find());

		assertTrue(factory.getAbbreviations(Locale.makeLocale("de-AT"), null).getRegexp().matcher("Obst, z.B. ").find());
		Pattern followers = factory.getFollowers(Locale.makeLocale("de-DE"), null).getRegexp();
		assertTrue(followers.matcher(" Januar 2020").find());
		assertFalse(followers.matcher("Januarloch").find());
		assertNull(factory.getBreakingFollowers(Locale.makeLocale("de-DE"), null).getRegexp());
	}
}
