package org.brarimex.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.configuration.cleanup.CleanupConfigurationParser;
import org.brarimex.configuration.leverage.TuCompareConfigurationHelper;
import org.brarimex.configuration.util.TokenizationUtil;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.tm3.api.UpdateOption;
import org.brarimex.tm3.api.configuration.cleanup.CleanupConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuCompareConfiguration;
import org.brarimex.tm3.api.configuration.leverage.compare.TuDateCompareConfiguration;
import org.junit.jupiter.api.Test;

class ConfigurationParsersTest {

	@Test
	void tuComparePreferencesSurviveARoundTrip() {
		BaseConfiguration config = new BaseConfiguration();
		config.setProperty("penalizer.common.prefer.leverageAttr.name.7", "client");
		config.setProperty("penalizer.common.prefer.leverageAttr.value.7", "A,B");
		config.setProperty("penalizer.common.prefer.modificationUser.name.3", "ann,bob");
		config.setProperty("penalizer.common.prefer.creationDate.startValue.2", "20150102T101010Z");
		config.setProperty("penalizer.common.prefer.creationDate.endInclusive.2", "false");
		TuCompareConfiguration compare = TuCompareConfigurationHelper.createTuCompareConfiguration(config);

		BaseConfiguration written = new BaseConfiguration();
		TuCompareConfigurationHelper.persist(compare, written);
		TuCompareConfiguration read = TuCompareConfigurationHelper.createTuCompareConfiguration(written);
		assertEquals(List.of("A", "B"), read.getAttributesConfiguration().get(0).getAttributeValues());
		assertEquals(List.of("ann", "bob"), read.getUsersConfiguration().get(0).getUserNames());
		TuDateCompareConfiguration date = read.getDatesConfiguration().get(0);
		assertEquals(1420193410000L, date.getStartDate());
		assertEquals(Long.MAX_VALUE, date.getEndDate());
		assertEquals(false, date.isIncludeEndDate());
	}

	@Test
	void cleanupReadsAddModeStatesAndTokens() {
		BaseConfiguration config = new BaseConfiguration();
		config.setProperty("cleaner.addmode", "overwriteAttribute");
		config.setProperty("cleaner.writeUneditedMtMatchesWithState", "signed-off");
		CleanupConfiguration cleanup = CleanupConfigurationParser.getConfiguration(config);
		assertEquals(UpdateOption.OVERWRITE_WHEN_IDENTICAL_ATTRIBUTES, cleanup.getUpdateOption());
		assertEquals(List.of(XliffTargetStateEnum.SIGNED_OFF), cleanup.getUneditedMtMatchesStates());
		assertNull(cleanup.getCleanupTokens());

		config.setProperty("cleaner.addmode", "sometimes");
		assertThrows(RuntimeException.class, () -> CleanupConfigurationParser.getConfiguration(config));
	}

	@Test
	void countableTokensAreMatchedToReportedNames() {
		BaseConfiguration config = new BaseConfiguration();
		config.setProperty("token.default.DATETIME", "false");
		config.setProperty("token.custom.regexp.SKU", "[A-Z]{3}\\d+");
		assertEquals(List.of("NUMBER", "SKU"),
				TokenizationUtil.populateTokens(config, List.of("number", "datetime", "sku", "unknown")));
	}
}
