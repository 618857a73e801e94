/*
 * Mutable holder of one import's settings, filled through setters and handed to the importer. The
 * batch size defaults to 1000. Equality compares the primitive settings by value and each
 * collaborator by identity, and it ignores the importer options.
 */
package org.brarimex.tm3.importer.model;

import org.brarimex.tm3.importer.ImportConnector;
import org.brarimex.tm3.importer.ImportListener;
import org.brarimex.tm3.importer.handler.UpdateErrorHandler;
import org.brarimex.tm3.importer.preprocessor.UpdatePreprocessor;
import org.brarimex.tm3.importer.producer.AbstractImportProducer;

/**
 * Settings of one import: the reader that produces the items, the connector they are written to
 * in batches, and how errors and progress are handled.
 */
public class ImporterConfiguration {

	private static final int DEFAULT_BATCH_SIZE = 1000;

	private AbstractImportProducer<?> _reader;

	private ImportConnector<?> _connector;

	private UpdatePreprocessor<?> _updatePreprocessor;

	private UpdateErrorHandler _updateErrorHandler;

	private ImportListener _listener;

	private ImporterOptions _importerOptions = new ImporterOptions();

	private int _batchSize = DEFAULT_BATCH_SIZE;

	private int _itemsToImport;

	private boolean _keepNewer;

	private boolean _fileErrorOnImport;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing exact classes means a subclass instance never equals a base instance, which
		// keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ImporterConfiguration other = (ImporterConfiguration) obj;
		// Collaborators are compared with ==, so two configurations holding distinct but
		// equivalent readers or connectors are unequal.
		return _batchSize == other._batchSize && _itemsToImport == other._itemsToImport
				&& _keepNewer == other._keepNewer && _fileErrorOnImport == other._fileErrorOnImport
				&& _reader == other._reader && _connector == other._connector
				&& _updatePreprocessor == other._updatePreprocessor && _updateErrorHandler == other._updateErrorHandler
				&& _listener == other._listener;
	}

	public int getBatchSize() {
		return _batchSize;
	}

	public ImportConnector<?> getConnector() {
		return _connector;
	}

	public ImporterOptions getImporterOptions() {
		return _importerOptions;
	}

	/**
	 * The number of items expected, used only as the progress maximum.
	 */
	public int getItemsToImport() {
		return _itemsToImport;
	}

	public ImportListener getListener() {
		return _listener;
	}

	public AbstractImportProducer<?> getReader() {
		return _reader;
	}

	public UpdateErrorHandler getUpdateErrorHandler() {
		return _updateErrorHandler;
	}

	public UpdatePreprocessor<?> getUpdatePreprocessor() {
		return _updatePreprocessor;
	}

	@Override
	public int hashCode() {
		// Only the four primitive fields are hashed; objects equal under equals share them, so
		// equal objects hash alike. Booleans add 1231 or 1237, as Boolean.hashCode does. With
		// batch size 1000, zero items and both flags false: 31 + 1000 = 1031, then 31961, then
		// 992028, then 30754105.
		int result = 31 + _batchSize;
		result = 31 * result + _itemsToImport;
		result = 31 * result + (_keepNewer ? 1231 : 1237);
		return 31 * result + (_fileErrorOnImport ? 1231 : 1237);
	}

	/**
	 * True makes every item the reader reports as invalid fail the import instead of being
	 * skipped.
	 */
	public boolean isFileErrorOnImport() {
		return _fileErrorOnImport;
	}

	public boolean isKeepNewer() {
		return _keepNewer;
	}

	public void setBatchSize(int batchSize) {
		_batchSize = batchSize;
	}

	public void setConnector(ImportConnector<?> connector) {
		_connector = connector;
	}

	public void setFileErrorOnImport(boolean fileErrorOnImport) {
		_fileErrorOnImport = fileErrorOnImport;
	}

	public void setItemsToImport(int itemsToImport) {
		_itemsToImport = itemsToImport;
	}

	public void setListener(ImportListener listener) {
		_listener = listener;
	}

	/**
	 * Importer casts this reader to its own item type without a check, so the items the reader
	 * produces must match that type.
	 */
	public void setReader(AbstractImportProducer<?> reader) {
		_reader = reader;
	}

	public void setUpdateErrorHandler(UpdateErrorHandler updateErrorHandler) {
		_updateErrorHandler = updateErrorHandler;
	}

	public void setUpdatePreprocessor(UpdatePreprocessor<?> updatePreprocessor) {
		_updatePreprocessor = updatePreprocessor;
	}
}
