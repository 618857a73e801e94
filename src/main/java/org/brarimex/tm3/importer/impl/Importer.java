package org.brarimex.tm3.importer.impl;

import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.importer.IImporter;
import org.brarimex.tm3.importer.consumer.impl.ImportConsumer;
import org.brarimex.tm3.importer.executor.ParallelExecutor;
import org.brarimex.tm3.importer.model.ImportResult;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ImporterConfiguration;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.importer.producer.AbstractImportProducer;

/**
 * Runs one import: the configured reader reads on its own thread into its queue, and the
 * executor hands the items from the reader to a consumer that writes them to the connector in
 * batches. The reader must be prepared before the import starts.
 */
public class Importer<T> implements IImporter {

	private final ImporterConfiguration _configuration;

	public Importer(ImporterConfiguration configuration) {
		_configuration = configuration;
	}

	@Override
	public ImportStatistics getImportStatistics() {
		return getReader().getImportStatistics();
	}

	@Override
	public ImportResult importItems() {
		AbstractImportProducer<T> reader = getReader();
		ImportConsumer<T> consumer = new ImportConsumer<T>(_configuration);
		reader.setFileErrorsOnInput(_configuration.isFileErrorOnImport());
		reader.startReading();
		ParallelExecutor<ItemHolder<T>> executor = new ParallelExecutor<ItemHolder<T>>(reader, consumer);
		executor.execute();
		// A failed reader leaves no error in the consumer's result; its statistics say why it failed.
		if (executor.failed() && consumer.getError() == null) {
			consumer.getResult().setError(new TmParseException(getImportStatistics().getParseException()));
		}
		return consumer.getResult();
	}

	@SuppressWarnings("unchecked")
	private AbstractImportProducer<T> getReader() {
		return (AbstractImportProducer<T>) _configuration.getReader();
	}
}
