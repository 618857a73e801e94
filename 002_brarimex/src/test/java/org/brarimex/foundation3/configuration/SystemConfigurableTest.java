package org.brarimex.foundation3.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.junit.jupiter.api.Test;

class SystemConfigurableTest {

	@Test
	void userKeysReplaceSystemKeysWithoutChangingThem() {
		BaseConfiguration system = new BaseConfiguration();
		system.setProperty("a", "1");
		system.setProperty("list", "x,y");
		system.setProperty("kept", "k");
		BaseConfiguration user = new BaseConfiguration();
		user.setProperty("a", "2");
		user.setProperty("list", "z");

		SystemConfigurable configurable = new SystemConfigurable(system);
		Configuration merged = configurable.mergeConfigs(user);
		assertEquals("2", merged.getString("a"));
		assertArrayEquals(new String[] { "z" }, merged.getStringArray("list"));
		assertEquals("k", merged.getString("kept"));
		assertEquals("1", system.getString("a"));
		assertArrayEquals(new String[] { "x", "y" }, configurable.mergeConfigs(null).getStringArray("list"));
	}
}
