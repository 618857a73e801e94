package org.brarimex.tm3.importer;

import java.util.List;

import org.brarimex.tm3.importer.model.ImportResult;
import org.brarimex.tm3.importer.model.ImporterOptions;

/**
 * The Interface import connector.
 */
public interface ImportConnector<T> {

    /**
     * Adds the items.
     *
     * @param items the items
     * @param importerOptions the importerOptions
     * @return the import result
     */
    ImportResult addItems(List<T> items, ImporterOptions importerOptions);
}
