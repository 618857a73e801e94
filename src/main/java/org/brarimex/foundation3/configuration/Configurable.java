package org.brarimex.foundation3.configuration;

import org.apache.commons.configuration.Configuration;

/**
 * An object that takes its settings from a commons Configuration.
 */
public interface Configurable {

	void setConfiguration(Configuration config);
}
