/*
 * Pass-through preprocessor that stores the configuration but does not use it.
 */
package org.brarimex.tm3.importer.preprocessor.impl;

import java.util.List;

import org.brarimex.tm3.importer.model.ImporterConfiguration;

public class DefaultUpdatePreprocessor<T> extends AbstractUpdatePreprocessor<T> {

	public DefaultUpdatePreprocessor(ImporterConfiguration configuration) {
		super(configuration);
	}

	@Override
	public List<T> preprocess(List<T> itemsBatch) {
		// Returns the same list instance, not a copy.
		return itemsBatch;
	}
}
