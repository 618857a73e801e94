/*
 * Checks that the leverage setting helpers read from a Commons Configuration and write back to
 * one. Most tests read settings, persist them into a fresh configuration and read them again to
 * compare: prioritization rules, fuzzy bands, original-filename rules, custom attributes and their
 * schema, and penalizer and auto-correction settings. Other tests cover which exception
 * `TmMultiException.throwRealException` picks and that every validation check has a description.
 * Each test builds its own configurations, so the tests share no state.
 */
package org.brarimex.tm3.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.tm3.api.configuration.penalizer.AutoCorrectorConfiguration;
import org.brarimex.tm3.api.configuration.attributes.LeverageAttributes;
import org.brarimex.tm3.api.configuration.attributes.priority.AttributePriority;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageDateAttribute;
import org.brarimex.tm3.api.configuration.attributes.priority.PriorityLeverageUserAttribute;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandDescriptor;
import org.brarimex.tm3.api.configuration.leverage.fuzzyBands.FuzzyBandsDescriptor;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.junit.jupiter.api.Test;

/** Leverage settings as the analyzer reads and writes them, and how errors of several TMs surface. */
class ConfigurationHelpersTest {

	/**
	 * In each key the trailing number ties a rule's name, priority and value together.
	 */
	private static final String PRIO = "tm.prioritization.";

	@Test
	void prioritizationRulesSurviveARoundTrip() {
		BaseConfiguration config = new BaseConfiguration();
		// The rule numbers have gaps and are set out of order (3, 5, 1, 4, 2); the helper must
		// group the keys by number.
		config.setProperty(PRIO + "leverageAttr.name.3", "client");
		config.setProperty(PRIO + "leverageAttr.priority.3", "HIGH");
		config.setProperty(PRIO + "leverageAttr.name.5", "domain");
		config.setProperty(PRIO + "leverageAttr.priority.5", "UNFAVORIZED_LOW");
		config.setProperty(PRIO + "modificationUser.name.1", "bob");
		config.setProperty(PRIO + "modificationUser.priority.1", "MEDIUM");
		config.setProperty(PRIO + "creationUser.name.4", "ann");
		config.setProperty(PRIO + "creationUser.priority.4", "LOW");
		config.setProperty(PRIO + "modificationDate.priority.2", "MEDIUM");
		config.setProperty(PRIO + "modificationDate.startValue.2", "20150102T101010Z");
		config.setProperty(PRIO + "modificationDate.endInclusive.2", "false");
		LeverageConfigurationHelper read = new LeverageConfigurationHelper(config);
		List<PriorityLeverageUserAttribute> users = read.getUserAttributes();
		// Creation user ann (rule 4) is expected first, ahead of modification user bob (rule 1),
		// even though her number is higher.
		assertEquals("ann", users.get(0).getValue());
		assertTrue(users.get(0).isCreationUser());
		assertFalse(users.get(1).isCreationUser());
		PriorityLeverageDateAttribute date = read.getDateAttributes().get(0);
		// The compact start value is parsed into the exact milliseconds asserted here. The missing
		// end value gives a null end date, and endInclusive "false" gives isIncludeEnd false.
		assertEquals(1420193410000L, date.getStartDate().getTime());
		assertNull(date.getEndDate());
		assertFalse(date.isCreationDate() || date.isIncludeEnd());

		LeverageAttributes attributes = new LeverageAttributes();
		attributes.setNewAttributesEnabled(true);
		attributes.setTxlfQueryAttributes(List.of("client"));
		attributes.setHardCodedQueryAttributes(Map.of("domain", "IT"));
		BaseConfiguration written = new BaseConfiguration();
		// The rules read above are persisted into an empty configuration, so the checks below see
		// only what `persist` writes.
		LeverageConfigurationHelper.persist(written, read.getLeverageAttributes(), users, read.getDateAttributes(), attributes);
		LeverageConfigurationHelper again = new LeverageConfigurationHelper(written);
		assertEquals(read.getLeverageAttributes(), again.getLeverageAttributes());
		assertEquals(users, again.getUserAttributes());
		assertEquals(read.getDateAttributes(), again.getDateAttributes());
		// Index 1 is "domain", which shows that leverage attributes keep the order of their
		// numbers, 3 before 5.
		assertEquals(AttributePriority.UNFAVORIZED_LOW, again.getLeverageAttributes().get(1).getPriority());
		// The written rules are renumbered from 1. "client", taken from the TXLF, gets the
		// placeholder value "%value%", while the hard-coded "domain" keeps its value IT at number
		// 2.
		assertEquals("%value%", written.getString(PRIO + "leverageAttr.value.1"));
		assertEquals("IT", written.getString(PRIO + "leverageAttr.value.2"));

		config.setProperty(PRIO + "creationUser.priority.4", "URGENT");
		// An unknown priority name makes the constructor throw instead of skipping the rule.
		assertThrows(IllegalArgumentException.class, () -> new LeverageConfigurationHelper(config));
	}

	@Test
	void fuzzyBandsComeFromTheFirstSettingThatGivesThem() {
		FuzzyBandsDescriptorFactory factory = new FuzzyBandsDescriptorFactory();
		BaseConfiguration config = new BaseConfiguration();
		config.setProperty("analyzer.tm.bands.label.1", "no bounds");
		// A band label without bounds is not enough, so the factory returns the shared default
		// instance.
		assertSame(FuzzyBandsDescriptorImpl.DEFAULT_FUZZYBANDS, factory.getFuzzyBandsDescriptor(config));
		// The three-argument band constructor gives an unlocked band, so it shows as false.
		FuzzyBandsDescriptorFactory.persistCustomBands(config, new FuzzyBandsDescriptorImpl(List.<FuzzyBandDescriptor>of(
				new FuzzyBandDescriptorImpl("high", 90, 99, true), new FuzzyBandDescriptorImpl("low", 50, 89))));
		assertEquals("high 90-99 true, low 50-89 false", bands(factory.getFuzzyBandsDescriptor(config)));
		// Persisting a preset overwrites the custom bands written just before it.
		FuzzyBandsDescriptorFactory.persistCustomBands(config, FuzzyBandsDescriptorImpl.FUZZYBANDS_WORLDSERVER);
		assertEquals("100-95% 95-99 false, 95-75% 75-94 false, 75-0% 0-74 false", bands(factory.getFuzzyBandsDescriptor(config)));
		// From here each setting added is checked ahead of all earlier ones, ending with the band
		// object key. The factory takes the first setting in that order that gives bands, even one
		// that maps back to the default.
		config.setProperty(FuzzyBandsDescriptorFactory.CONFIG_ANALYZER_SDLX_BANDS, "true");
		assertSame(FuzzyBandsDescriptorImpl.FUZZYBANDS_SDLX, factory.getFuzzyBandsDescriptor(config));
		config.setProperty(FuzzyBandsDescriptorFactory.CONFIG_ANALYZER_TRADOS_BANDS, "true");
		assertSame(FuzzyBandsDescriptorImpl.FUZZYBANDS_TRADOS, factory.getFuzzyBandsDescriptor(config));
		config.setProperty(FuzzyBandsDescriptorFactory.CONFIG_ANALYZER_WFP_BANDS, "true");
		assertSame(FuzzyBandsDescriptorImpl.DEFAULT_FUZZYBANDS, factory.getFuzzyBandsDescriptor(config));
		// This property holds a descriptor object, not text, and it overrides every flag.
		config.setProperty(FuzzyBandsDescriptorFactory.CONFIG_ANALYZER_FUZZYBAND_OBJECT, FuzzyBandsDescriptorImpl.FUZZYBANDS_WORDFAST);
		assertSame(FuzzyBandsDescriptorImpl.FUZZYBANDS_WORDFAST, factory.getFuzzyBandsDescriptor(config));
	}

	@Test
	void filenamesAndAttributesAreStoredAndReadBack() {
		BaseConfiguration config = new BaseConfiguration();
		config.setProperty("f.regexp.1", "(.*)\\.tmp");
		config.setProperty("f.replacement.1", "$1");
		config.setProperty("f.regexp.2", "draft_(.*)");
		// A blank replacement is expected to leave rule 2 unused, so "draft_b.doc" falls through
		// to rule 3 and becomes "other".
		config.setProperty("f.replacement.2", " ");
		config.setProperty("f.regexp.3", "draft_.*");
		config.setProperty("f.replacement.3", "other");
		OriginalFilenameHelper helper = new OriginalFilenameHelper(config, "f.regexp", "f.replacement");
		// Rule 1 turns "draft_a.doc.tmp" into "draft_a.doc". Only the first matching rule applies,
		// since rule 3 would otherwise give "other".
		assertEquals("draft_a.doc", helper.getOriginalFilename("draft_a.doc.tmp"));
		assertEquals("other", helper.getOriginalFilename("draft_b.doc"));
		BaseConfiguration written = new BaseConfiguration();
		OriginalFilenameHelper.persist(written, helper, "f.regexp", "f.replacement");
		assertEquals("a.doc", new OriginalFilenameHelper(written, "f.regexp", "f.replacement").getOriginalFilename("a.doc.tmp"));
		// a pattern that also matches the empty end of the name replaces once
		BaseConfiguration whole = new BaseConfiguration();
		// Java's String.replaceAll would give "orig_a.docorig_" here, because ".*" also matches
		// the empty end of the name.
		whole.setProperty("g.regexp.1", "(.*)");
		whole.setProperty("g.replacement.1", "orig_$1");
		assertEquals("orig_a.doc", new OriginalFilenameHelper(whole, "g.regexp", "g.replacement").getOriginalFilename("a.doc"));
		config.setProperty("f.regexp.1", "(");
		// Patterns are compiled when the helper is built, so an invalid one such as "(" fails
		// right away with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new OriginalFilenameHelper(config, "f.regexp", "f.replacement"));

		config.setProperty(AttributeConfigurationHelper.CONFIG_CUSTOM_ATTRIBUTE_ROOT + ".old", "x");
		// Storing is expected to drop the stale ".old" key under the attribute root and to trim
		// values, so " A " reads back as "A".
		AttributeConfigurationHelper.storeAttributes(config, Map.of("client", " A "));
		assertEquals(Map.of("client", "A"), AttributeConfigurationHelper.createAttributes(config));

		CustomAttribute[] schema = { new CustomAttribute("client", CustomAttributeType.SINGLE, new String[] { "A", "B" }, "Client", true),
				new CustomAttribute("note", CustomAttributeType.TEXT, new String[0], null, false) };
		CustomAttributeSchemaHelper.persistAttributeSchema(config, new CustomAttributeSchema("1", schema));
		assertArrayEquals(schema, CustomAttributeSchemaHelper.createAttributeSchema(config).getAttributes());
		// Entries are numbered from 0, and writing a one-entry schema over a two-entry one must
		// remove the old second entry.
		CustomAttributeSchemaHelper.persistAttributeSchema(config, new CustomAttributeSchema("2", new CustomAttribute[] { schema[1] }));
		assertArrayEquals(new CustomAttribute[] { schema[1] }, CustomAttributeSchemaHelper.createAttributeSchema(config).getAttributes());
		// An entry without a type cannot be read, so the whole schema read fails.
		config.clearProperty(CustomAttributeSchemaHelper.CONFIG_ATTRSCHEMA_ATTRIBUTE_TYPE + ".0");
		assertThrows(IllegalArgumentException.class, () -> CustomAttributeSchemaHelper.createAttributeSchema(config));
	}

	@Test
	void penalizerSettingsSurviveARoundTrip() {
		BaseConfiguration config = new BaseConfiguration();
		// The single-word value is stored as the string "7" and read back as the int 7.
		config.setProperty(PenalizerConfigurationHelper.CONFIG_PENALIZER_SINGLEWORD, "7");
		config.setProperty(PenalizerConfigurationHelper.CONFIG_PENALIZER_SINGLEWORD_LIST, List.of("OK", "Yes"));
		BaseConfiguration written = new BaseConfiguration();
		PenalizerConfigurationHelper.persistPenalizerConfiguration(written, PenalizerConfigurationHelper.createPenalizerConfiguration(config));
		PenalizerConfiguration again = PenalizerConfigurationHelper.createPenalizerConfiguration(written);
		assertEquals(7, again.getSingleWordValue());
		assertEquals(List.of("OK", "Yes"), again.getSingleWordList());

		// a shorter list of auto-correction patterns replaces a longer one
		AutoCorrectorConfiguration auto = new AutoCorrectorConfiguration();
		auto.addRegexp("\\d+");
		auto.addRegexp("[A-Z]+");
		AutoCorrectorConfigurationHelper.persistConfiguration(written, auto);
		auto.getRegexps().remove(1);
		// The second persist must remove the key of the pattern that was taken out, or two
		// patterns would be read back.
		AutoCorrectorConfigurationHelper.persistConfiguration(written, auto);
		assertEquals(1, AutoCorrectorConfigurationHelper.createAutoCorrectorConfiguration(written).getRegexps().size());
	}

	@Test
	void theErrorOfOneTmIsRethrownFromSeveral() {
		Map<String, TmException> errors = new LinkedHashMap<>();
		errors.put("tm1", new TmException("slow"));
		TmMultiException multi = new TmMultiException("Failed", errors, "See log");
		// The message joins the main text, one "tm: message" line per entry and the trailer with
		// newlines.
		assertEquals("Failed\ntm1: slow\nSee log", multi.getMessage());
		// With only plain TmException entries, the multi-exception throws itself.
		assertSame(multi, assertThrows(TmMultiException.class, multi::throwRealException));
		TmLockedException locked = new TmLockedException("locked");
		// tm2 is added after the exception was built and still counts, so the exception reads the
		// very map passed in. The locked cause is found inside the wrapper and thrown unwrapped.
		errors.put("tm2", new TmException("wrapped", locked));
		assertSame(locked, assertThrows(TmLockedException.class, multi::throwRealException));
		// a nested multi-exception ends the search
		errors.clear();
		TmIoException io = new TmIoException("down");
		// LinkedHashMap keeps tm3 ahead of tm4. So the nested entry is reached first and its
		// TmIoException is thrown, not tm4's TmUpdateException.
		errors.put("tm3", new TmMultiException("nested", Map.of("tm3", io)));
		errors.put("tm4", new TmUpdateException("read only"));
		assertSame(io, assertThrows(TmIoException.class, multi::throwRealException));
	}

	@Test
	void everyCheckHasADescription() {
		for (ValidationCheckType check : ValidationCheckType.values()) {
			// Fails for any check whose description starts with "!", and names the check by its
			// type.
			assertFalse(check.getDescription().startsWith("!"), check.type());
		}
	}

	/**
	 * Turns each band into "label min-max locked" and joins them with ", ", which keeps the
	 * assertions on one line.
	 */
	private static String bands(FuzzyBandsDescriptor descriptor) {
		List<String> result = new ArrayList<>();
		for (FuzzyBandDescriptor band : descriptor.getFuzzyBands()) {
			result.add(band.getLabel() + " " + band.getMin() + "-" + band.getMax() + " " + band.isLocked());
		}
		return String.join(", ", result);
	}
}
