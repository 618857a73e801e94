package org.brarimex.tm3.importer.consumer;

import org.brarimex.tm3.importer.commandprocesor.ICommandProcessor;
import org.brarimex.tm3.importer.model.ImportResult;
import org.brarimex.tm3.importer.model.ItemHolder;

/**
 * The Interface consumer.
 *
 * @param <T> the generic type
 */
public interface IImportConsumer<T> extends
    ICommandProcessor<ItemHolder<T>> {


    /**
     * Gets the commited items.
     *
     * @return the commited items
     */
    int getCommitedItems();

    /**
     * Gets the error.
     *
     * @return the error
     */
    Exception getError();

    /**
     * Gets the processed items.
     *
     * @return the processed items
     */
    int getProcessedItems();

    /**
     * Gets the result.
     *
     * @return the result
     */
    ImportResult getResult();
}
