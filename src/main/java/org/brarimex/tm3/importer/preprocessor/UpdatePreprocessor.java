/*
 * Contract for a step that takes a batch of items and returns the list to use in its place.
 */
package org.brarimex.tm3.importer.preprocessor;

import java.util.List;

public interface UpdatePreprocessor<T> {

	List<T> preprocess(List<T> itemsBatch);
}
