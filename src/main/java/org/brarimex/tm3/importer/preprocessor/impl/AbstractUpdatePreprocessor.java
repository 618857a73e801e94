/*
 * Base for batch preprocessors that keeps the importer configuration for subclasses to use.
 */
package org.brarimex.tm3.importer.preprocessor.impl;

import java.util.List;

import org.brarimex.tm3.importer.model.ImporterConfiguration;
import org.brarimex.tm3.importer.preprocessor.UpdatePreprocessor;

public abstract class AbstractUpdatePreprocessor<T> implements UpdatePreprocessor<T> {

	/**
	 * Package-private, so subclasses in this package read it directly.
	 */
	ImporterConfiguration _configuration;

	public AbstractUpdatePreprocessor(ImporterConfiguration configuration) {
		_configuration = configuration;
	}

	/**
	 * Declared abstract here, so each concrete subclass must supply the batch step.
	 */
	@Override
	public abstract List<T> preprocess(List<T> itemsBatch);
}
