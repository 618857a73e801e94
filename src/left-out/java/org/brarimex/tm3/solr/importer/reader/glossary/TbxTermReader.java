/*
 * Adapts TbxReader to the import pipeline. startReading copies the locales and acceptance levels
 * into the TBX reader and starts a background thread that reads term pairs and checks each one.
 * The thread puts one holder per term into the inherited queue. A term failing the check goes out
 * as a holder carrying only an error message and counts as ignored; any other term goes out with
 * the item and counts as to import. The consumer learns that reading ended from a FINISH holder,
 * preceded by a FAIL holder when reading threw.
 */
package org.brarimex.tm3.solr.importer.reader.glossary;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.AbstractImportReader;
import org.brarimex.tm3.solr.importer.reader.glossary.util.TbxTermChecker;

public class TbxTermReader extends AbstractImportReader<Term> {

	private final ImportStatistics _statistics;

	private final TbxReader _tbxReader;

	public TbxTermReader(String fileName) throws FileNotFoundException {
		// The file is opened here, so a missing file fails at construction rather than when
		// reading starts.
		_tbxReader = new TbxReader(new FileInputStream(fileName));
		_statistics = new ImportStatistics();
	}

	@Override
	public ImportStatistics getStats() {
		return _statistics;
	}

	@Override
	public void startReading() {
		// getInfo() is read here and again on the thread for every term check.
		_tbxReader.setSourceLocale(getInfo().getSourceLocale());
		_tbxReader.setTargetLocale(getInfo().getTargetLocale());
		_tbxReader.setSourceLocaleAcceptanceLevel(getSourceLal());
		_tbxReader.setTargetLocaleAcceptanceLevel(getTargetLal());
		Thread readerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Term term;
					while ((term = _tbxReader.readTerm()) != null) {
						_statistics.incrementTotalCount();
						String error = TbxTermChecker.checkTerm(term, getInfo().getSourceLocale(),
								getInfo().getTargetLocale(), getSourceLal(), getTargetLal());
						if (StringUtils.isNotEmpty(error)) {
							ItemHolder<Term> holder = new ItemHolder<>();
							holder.setErrorMessage(error);
							put(holder);
							_statistics.incrementIgnoredCount();
							continue;
						}

						ItemHolder<Term> holder = new ItemHolder<>();
						holder.setItem(term);
						put(holder);
						_statistics.incrementItemsToImportCount();
					}
				} catch (Throwable e) {
					ItemHolder<Term> holder = new ItemHolder<>();
					holder.setStatus(ItemStatus.FAIL);
					holder.setErrorMessage(e.toString());
					put(holder);
					_tbxReader.stop();
				}
				// Put on both normal end and failure, so FINISH is always the last holder.
				ItemHolder<Term> holder = new ItemHolder<>();
				holder.setStatus(ItemStatus.FINISH);
				put(holder);
				_tbxReader.stop();
			}
		}, "TBX Reader Thread"); //$NON-NLS-1$
		readerThread.start();
	}
}
