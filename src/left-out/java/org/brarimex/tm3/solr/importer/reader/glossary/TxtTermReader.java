/*
 * Reads bilingual terms from a text file on a background thread and feeds them to the import
 * pipeline. Each term is counted, checked against the configured locales and acceptance levels,
 * and put as an error holder or an item holder. A FINISH holder comes last. The file is checked
 * and opened in the constructor, so a bad path fails early with TmException.
 */
package org.brarimex.tm3.solr.importer.reader.glossary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.importer.model.ImportStatistics;
import org.brarimex.tm3.importer.model.ItemHolder;
import org.brarimex.tm3.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.AbstractImportReader;
import org.brarimex.tm3.solr.importer.reader.glossary.util.TbxTermChecker;

public class TxtTermReader extends AbstractImportReader<Term> {
	private ImportStatistics _statistics;

	private TxtReader _reader;

	public TxtTermReader(String fileName, String encoding) throws TmException {
		prepareReader(fileName, encoding);
		_statistics = new ImportStatistics();
	}

	@Override
	public ImportStatistics getStats() {
		return _statistics;
	}

	@Override
	public void startReading() {
		// Only the locales reach the text reader; the acceptance levels are used solely by the
		// checker on each term.
		_reader.setSourceLocale(getInfo().getSourceLocale());
		_reader.setTargetLocale(getInfo().getTargetLocale());
		Thread readerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Term term;
					while ((term = _reader.readItem()) != null) {
						_statistics.incrementTotalCount();
						String error = TbxTermChecker.checkTerm(term, getInfo().getSourceLocale(),
								getInfo().getTargetLocale(), getSourceLal(), getTargetLal());
						// A failed check still uses a holder, with the message but no item, so the
						// consumer sees every rejected term.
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
					_reader.stop();
				}
				ItemHolder<Term> holder = new ItemHolder<>();
				holder.setStatus(ItemStatus.FINISH);
				put(holder);
				_reader.stop();
			}
		}, "TXT Term Reader Thread"); //$NON-NLS-1$
		readerThread.start();
	}

	/**
	 * A missing path or a directory is rejected before opening. A FileNotFoundException raised
	 * anyway, for a file that cannot be opened for reading, is wrapped in TmException with its
	 * message.
	 */
	private void prepareReader(String fileName, String encoding) throws TmException {
		File file = new File(fileName);
		if (!file.exists() || file.isDirectory()) {
			throw new TmException(String.format("File don't exists or is directory %s", fileName)); //$NON-NLS-1$
		}
		try {
			_reader = new TxtReader(new FileInputStream(file), encoding);
		} catch (FileNotFoundException e) {
			throw new TmException(e.getMessage(), e);
		}
	}
}
