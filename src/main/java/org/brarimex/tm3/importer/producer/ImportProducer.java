/*
 * Contract for a command processor that fills each command with item holders, exposes import
 * statistics, and accepts a flag on input errors.
 */
package org.brarimex.tm3.importer.producer;

import org.brarimex.tm3.importer.commandprocesor.ICommandProcessor;
import org.brarimex.tm3.importer.executor.CommandHolder;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;

public interface ImportProducer<T> extends ICommandProcessor<ItemHolder<T>> {

	ImportStatistics getImportStatistics();

	@Override
	void process(CommandHolder<ItemHolder<T>> holder);

	/**
	 * In the abstract producer, this flag forces items carrying an error message to fail.
	 */
	void setFileErrorsOnInput(boolean fileErrorsOnImport);
}
