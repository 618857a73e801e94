/*
 * Parses tab-separated blacklist lines into BlacklistTerm objects through the line-reading
 * machinery of its base reader. The base class hands each line to parseLine, which calls buildTerm
 * with the locale captured by prepareReader, so prepareReader should run before reading; until
 * then, terms carry a null locale. readTerm, getStatistics and close delegate to the base reader's
 * readItem, statistics and stop. validateTerms bridges a ProcessStatusListener into the base
 * reader's listener mechanism for the length of one validation run.
 */
package org.brarimex.tm3.solr.blacklist.wf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.importer.AbstractBackgroundLineReader;
import org.brarimex.foundation3.importer.BackgroundReaderListener;
import org.brarimex.foundation3.importer.BackgroundReaderListenerEnum;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.ServerInfo;
import org.brarimex.tm3.api.TmException;
import org.brarimex.tm3.api.TmParseException;
import org.brarimex.tm3.api.blacklist.BlacklistTerm;
import org.brarimex.tm3.api.blacklist.IBlacklistReader;

/**
 * Reads blacklist information from a Wordfast file. The expected line
 * structure is:
 * <p>
 * <code>&lt;forbidden term&gt;&lt;TAB&gt;&lt;suggestion&gt;[&lt;TAB&gt;&lt;suggestion&gt;][&lt;TAB&gt;&lt;suggestion&gt;] ...
 * </code>
 */
@Deprecated
public class WfImportReader extends AbstractBackgroundLineReader<BlacklistTerm> implements IBlacklistReader {

	public static BlacklistTerm buildTerm(String wfline, Locale locale) throws TmParseException {
		// String.split drops trailing empty fields, so a line made only of tabs gives zero fields
		// and is rejected below, while an empty line gives one empty field.
		String[] termFields = wfline.split("\t");

		if (termFields.length < 1) {
			throw new TmParseException(String.format("Invalid Wordfast blacklist line '%s'.", wfline));
		}

		String quote = "\"";
		// A field longer than one character that is wrapped in double quotes loses its outer
		// quotes, and doubled quotes inside collapse, e.g. "a""b" becomes a"b; a lone quote is
		// left as is.
		for (int i = 0; i < termFields.length; i++) {
			if (termFields[i] != null && termFields[i].length() > 1 && termFields[i].startsWith(quote)
					&& termFields[i].endsWith(quote)) {
				termFields[i] = termFields[i].substring(1, termFields[i].length() - 1).replaceAll(quote + quote, quote);
			}
		}

		// The first field is the forbidden term; the remaining fields are copied as suggestions,
		// or the suggestions are null when the line has a single field.
		return new BlacklistTerm(termFields[0],
				termFields.length > 1 ? Arrays.copyOfRange(termFields, 1, termFields.length) : null, locale);
	}

	/**
	 * Set only by prepareReader, from the target locale of the server info.
	 */
	private Locale _locale;

	public WfImportReader(InputStream inputStream, String encoding) throws TmException {
		super(inputStream, encoding, false);
	}

	public WfImportReader(InputStream inputStream, String encoding, boolean hasFirstLineHeader) throws TmException {
		super(inputStream, encoding, hasFirstLineHeader);
	}

	@Override
	public void close() {
		stop();
	}

	@Override
	public ImportStatistics getStatistics() {
		return getImportStatistics();
	}

	@Override
	public void prepareReader(ServerInfo info) throws TmException {
		_locale = info.getTargetLocale();
	}

	@Override
	public BlacklistTerm readTerm() {
		return readItem();
	}

	@Override
	public ImportStatistics validateTerms(ProcessStatusListener listener) {

		if (listener != null) {
			try {
				// Announces the start with item 0; if the listener fails here, validation is
				// skipped and empty statistics are returned.
				listener.listen(0, -1, null);
			} catch (IOException e) {
				return new ImportStatistics();
			}
		}

		// Unregistering in finally keeps the bridge from outliving this run even when
		// validateImport throws. registerListener returns null for a null listener, hence the
		// check.
		BackgroundReaderListener bkgListener = registerListener(listener);
		try {
			return validateImport();
		} finally {
			if (bkgListener != null) {
				unregisterListener(bkgListener);
			}
		}
	}

	@Override
	protected BlacklistTerm parseLine(String line) throws Exception {
		try {
			return buildTerm(line, _locale);
		} catch (TmException e) {
			// Parse failures are rethrown unchecked with the same message.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	protected BlacklistTerm processItem(BlacklistTerm item) throws Exception {
		return item;
	}

	/**
	 * Wraps the listener in a BackgroundReaderListener that forwards the current item count,
	 * registers it with the base reader and returns it so the caller can unregister it later.
	 */
	protected BackgroundReaderListener registerListener(final ProcessStatusListener listener) {
		if (listener != null) {
			BackgroundReaderListener backListener = new BackgroundReaderListener() {
				@Override
				public boolean handleEvent(ImportStatistics statistics, BackgroundReaderListenerEnum status) {
					// handleEvent reports true to the base reader when forwarding fails with
					// IOException and false otherwise.
					try {
						listener.listen(statistics.getCurrentItem(), -1, null);
					} catch (IOException e) {
						return true;
					}
					return false;
				}
			};
			registerListener(backListener);

			return backListener;
		}
		return null;
	}
}
