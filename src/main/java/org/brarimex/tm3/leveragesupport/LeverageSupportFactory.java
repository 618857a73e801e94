/*
 * Creates a new LeverageSupportImpl for each locale pair. The system configuration, read from a
 * properties path or given directly, is merged with the caller's user configuration and applied to
 * the new object.
 */
package org.brarimex.tm3.leveragesupport;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.SystemConfigurable;

public class LeverageSupportFactory extends SystemConfigurable {

	public LeverageSupportFactory() {
		super("properties/leveraging/leveraging.properties");
	}

	public LeverageSupportFactory(Configuration systemConfig) {
		super(systemConfig);
	}

	public LeverageSupport getLeverageSupport(Locale sourceLocale, Locale targetLocale, Configuration userConfig) {
		Configuration config = mergeConfigs(userConfig);
		LeverageSupportImpl result = new LeverageSupportImpl(sourceLocale, targetLocale);
		result.setConfiguration(config);
		return result;
	}
}
