/*
 * Subclass of the attribute penalizer configuration that adds no behavior of its own.
 */
package org.brarimex.tm3.api;

import java.util.List;

public class PenalizerGoldenAttributeConfiguration extends
		PenalizerAttributeConfiguration {

	public PenalizerGoldenAttributeConfiguration(
			List<PenalizerAttributeSpec> specs) {
		super(specs);
	}

}
