/*
 * Drives Importer end to end with an in-memory reader and a lambda connector, checking batching,
 * counts, progress and how errors end an import. config builds each configuration with batch size
 * 2, puts one holder per item plus a closing FINISH holder on the Reader, and makes the connector
 * record every batch in the batches list. For the batch holding failOn, the connector either
 * commits one item less and reports "disk full", or throws. The error handler, listener and reader
 * settings of each test then decide whether the import goes on.
 */
package org.brarimex.tm3.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.importer.impl.Importer;
import org.brarimex.tm3.importer.model.ImportResult;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ImporterConfiguration;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.importer.preprocessor.impl.DefaultUpdatePreprocessor;
import org.brarimex.tm3.importer.producer.AbstractImportProducer;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.junit.jupiter.api.Test;

/** Items go from a reader to the connector in batches; connector, listener and reader errors stop the import. */
class ImportEngineTest {

	/**
	 * Copies of the batches the connector received, in order; tests that import more than once
	 * clear it between runs.
	 */
	private final List<List<String>> batches = new ArrayList<>();

	@Test
	void itemsGoInBatchesAndANonFatalErrorIsKept() {
		List<String> progress = new ArrayList<>();
		// Five items in batches of 2 give [a, b], [c, d], [e]; the batch with "c" commits one of
		// two, so 2 + 1 + 1 = 4 committed of 5 processed.
		ImporterConfiguration conf = config("c", false, "a", "b", "c", "d", "e");
		// The handler returns a non-fatal result, so the import goes on after the "disk full"
		// batch and keeps its error.
		conf.setUpdateErrorHandler(error -> new ImportResult());
		// Progress after each batch: 2 of 5 items is 40, 4 of 5 is 80, and 5 of 5 is 100.
		conf.setListener((n, percent, message) -> progress.add(n + ":" + percent));
		ImportResult result = new Importer<String>(conf).importItems();
		assertEquals("[[a, b], [c, d], [e]]", batches.toString());
		assertEquals(4, result.getCommittedItems());
		assertEquals(5, result.getProcessedItems());
		assertEquals("disk full", result.getError().getMessage());
		assertEquals(List.of("2:40", "4:80", "5:100"), progress);
	}

	@Test
	void aFatalErrorAFailingConnectorOrACancelStopsTheImport() {
		ImporterConfiguration conf = config("c", false, "a", "b", "c", "d", "e");
		// A fatal result stops the import after [c, d], so 2 + 1 = 3 committed.
		conf.setUpdateErrorHandler(error -> {
			ImportResult fatal = new ImportResult();
			fatal.setFatalError(true);
			return fatal;
		});
		ImportResult result = new Importer<String>(conf).importItems();
		assertEquals("[[a, b], [c, d]]", batches.toString());
		assertEquals(3, result.getCommittedItems());
		assertEquals("disk full", result.getError().getMessage());

		batches.clear();
		// A thrown connector exception ends the import; its message comes back as the result
		// error, with the exception itself as cause.
		result = new Importer<String>(config("c", true, "a", "b", "c", "d", "e")).importItems();
		assertEquals("[[a, b], [c, d]]", batches.toString());
		assertEquals("boom", result.getError().getMessage());
		assertInstanceOf(IllegalStateException.class, result.getError().getCause());
		// With failOn "e" only the last batch [e] fails and commits 0, giving 2 + 2 + 0 = 4.
		result = new Importer<String>(config("e", false, "a", "b", "c", "d", "e")).importItems();
		assertEquals(4, result.getCommittedItems());
		assertEquals("disk full", result.getError().getMessage());

		batches.clear();
		conf = config("c", false, "a", "b", "c", "d", "e");
		// A listener that throws after the first batch stops the import, so only [a, b] is sent
		// and 2 are committed.
		conf.setListener((n, percent, message) -> {
			throw new IOException("cancelled");
		});
		assertEquals(2, new Importer<String>(conf).importItems().getCommittedItems());
		assertEquals("[[a, b]]", batches.toString());
	}

	@Test
	void aFailingReaderOrAnInvalidItemUnderFileErrorsStopsTheImport() {
		// A FAIL holder makes the import report the reader's parse exception, set on its stats
		// below.
		ImporterConfiguration conf = config(null, false, "FAIL", "a");
		((Reader) conf.getReader())._stats.setParseException("not a TMX file");
		assertEquals("not a TMX file", new Importer<String>(conf).importItems().getError().getMessage());
		conf = config(null, false, "!bad", "a");
		// "!bad" becomes a holder with only an error message; with file errors on import it ends
		// the import before any batch, so 0 committed and no batches.
		conf.setFileErrorOnImport(true);
		ImportResult result = new Importer<String>(conf).importItems();
		assertEquals(0, result.getCommittedItems());
		assertEquals("!bad", result.getError().getMessage());
		assertEquals("[]", batches.toString());
	}

	/** Batches of two; the connector reports an error for the batch holding failOn, or throws. */
	private ImporterConfiguration config(String failOn, boolean thrown, String... items) {
		ImporterConfiguration conf = new ImporterConfiguration();
		conf.setBatchSize(2);
		// Total from which the progress percentages are computed.
		conf.setItemsToImport(items.length);
		conf.setUpdatePreprocessor(new DefaultUpdatePreprocessor<String>(conf));
		conf.setConnector((ImportConnector<String>) (batch, options) -> {
			// Stores a copy, so later changes to the passed list do not alter the record.
			batches.add(new ArrayList<>(batch));
			ImportResult result = new ImportResult();
			result.setProcessedItems(batch.size());
			result.setCommittedItems(batch.size());
			if (batch.contains(failOn)) {
				if (thrown) {
					throw new IllegalStateException("boom");
				}
				result.setCommittedItems(batch.size() - 1);
				result.setError(new Exception("disk full"));
			}
			return result;
		});
		Reader reader = new Reader();
		for (String item : items) {
			ItemHolder<String> holder = new ItemHolder<>();
			// "FAIL" becomes a failure status, a leading "!" an error message, and anything else
			// an item.
			if (item.equals("FAIL")) {
				holder.setStatus(ItemStatus.FAIL);
			} else if (item.startsWith("!")) {
				holder.setErrorMessage(item);
			} else {
				holder.setItem(item);
			}
			reader._holders.add(holder);
		}
		// Closing holder that tells the importer the reader is done.
		ItemHolder<String> end = new ItemHolder<>();
		end.setStatus(ItemStatus.FINISH);
		reader._holders.add(end);
		conf.setReader(reader);
		return conf;
	}

	/** Puts its holders on the queue, as the file readers do from their own thread. */
	static class Reader extends AbstractImportProducer<String> {
		/**
		 * Holders in the order startReading puts them.
		 */
		final List<ItemHolder<String>> _holders = new ArrayList<>();
		final ImportStatistics _stats = new ImportStatistics();

		@Override
		public ImportStatistics getStats() {
			return _stats;
		}

		@Override
		public void prepareReader(ServerInfo serverInfo) {
		}

		@Override
		public void startReading() {
			// Puts every holder on the producer's queue in list order.
			_holders.forEach(this::put);
		}
	}
}
