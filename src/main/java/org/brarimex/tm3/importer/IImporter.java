package org.brarimex.tm3.importer;

import org.brarimex.tm3.importer.model.ImportResult;
import org.brarimex.tm3.importer.model.ImportStatistics;

/**
 * The importer interface.
 */
public interface IImporter {

    /**
     * Gets import statistics.
     *
     * @return the import statistics
     */
    ImportStatistics getImportStatistics();

    /**
     * Import items.
     *
     * @return the import result
     */
    ImportResult importItems();

}
