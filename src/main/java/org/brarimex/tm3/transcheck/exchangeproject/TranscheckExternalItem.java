/*
 * Wraps a TransCheckConfig so it can be handled as an exchangeable item. configure registers on
 * the given XConfig a fixed name for the private field and for each configuration class. It also
 * drops the configuration and provider fields of TransCheckConfig from the output.
 */
package org.brarimex.tm3.transcheck.exchangeproject;

import org.brarimex.foundation3.exchangeproject.XConfig;
import org.brarimex.foundation3.exchangeproject.items.ExternalExchangeableItem;
import org.brarimex.tm3.api.transcheck.ValidationCheckType;
import org.brarimex.tm3.api.transcheck.ValidationResultType;
import org.brarimex.tm3.transcheck.MistranslationConfig;
import org.brarimex.tm3.transcheck.MistranslationRule;
import org.brarimex.tm3.transcheck.MistranslationRules;
import org.brarimex.tm3.transcheck.NumberCheckSeparatorsConfig;
import org.brarimex.tm3.transcheck.NumberFormat;
import org.brarimex.tm3.transcheck.TransCheckConfig;

public class TranscheckExternalItem extends ExternalExchangeableItem {

	private TransCheckConfig _transCheckConfig;

	public void configure(XConfig xconfig) {
		// The field is named by string, so this must match the declared field name
		// _transCheckConfig exactly.
		xconfig.aliasField("transcheck configuration", TranscheckExternalItem.class, "_transCheckConfig");
		// Each alias gives one class a fixed short name in place of its class name.
		xconfig.alias("TransCheckConfig", TransCheckConfig.class);
		xconfig.alias("CheckType", ValidationCheckType.class);
		xconfig.alias("Severity", ValidationResultType.class);
		xconfig.alias("MistranslationConfig", MistranslationConfig.class);
		xconfig.alias("MistranslationRules", MistranslationRules.class);
		xconfig.alias("MistranslationRule", MistranslationRule.class);
		xconfig.alias("NumberCheckSeparatorsConfig", NumberCheckSeparatorsConfig.class);

		xconfig.alias("NumberFormat", NumberFormat.class);

		// fields left out of the exported configuration
		xconfig.omitField(TransCheckConfig.class, "configuration");

		xconfig.omitField(TransCheckConfig.class, "blacklistProvider");
		xconfig.omitField(TransCheckConfig.class, "glossaryProvider");

		xconfig.omitField(TransCheckConfig.class, "spellcheckProvider");
	}

	public TransCheckConfig getTransCheckConfig() {
		return _transCheckConfig;
	}

	public void setTransCheckConfig(TransCheckConfig transCheckConfig) {
		this._transCheckConfig = transCheckConfig;
	}

}
