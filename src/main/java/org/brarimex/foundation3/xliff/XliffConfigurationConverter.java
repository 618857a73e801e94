package org.brarimex.foundation3.xliff;

import org.apache.commons.configuration.Configuration;

/**
 * Turns a filter configuration into the string kept in a TXLF file and back.
 */
public interface XliffConfigurationConverter {

    String createConfigurationString(Configuration configuration);

    Configuration createConfigurationObject(String configurationString);
}
