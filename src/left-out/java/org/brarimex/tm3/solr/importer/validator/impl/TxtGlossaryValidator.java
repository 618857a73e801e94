/*
 * Checks a plain-text glossary file term by term and counts the results in ImportStatistics.
 * TxtReader reads terms in the given encoding with the project locales set, and TbxTermChecker
 * checks each one. For an invalid term the handler's answer decides between skipping it and
 * stopping; valid terms are counted and reported to the optional progress listener, which can also
 * stop the loop by throwing IOException.
 */
package org.brarimex.tm3.solr.importer.validator.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.foundation3.importer.ImportStatistics;
import org.brarimex.tm3.api.glossary.Term;
import org.brarimex.tm3.solr.importer.handler.InvalidItemHandler;
import org.brarimex.tm3.solr.importer.handler.impl.DefaultInvalidItemHandler;
import org.brarimex.tm3.solr.importer.model.ItemStatus;
import org.brarimex.tm3.solr.importer.reader.glossary.TxtReader;
import org.brarimex.tm3.solr.importer.reader.glossary.util.TbxTermChecker;

public class TxtGlossaryValidator extends AbstractValidator {
	
	private static final Log LOG = LogFactory.getLog(TxtGlossaryValidator.class);
	
	/**
	 * The statistics live in a field, so calling validate again on the same instance adds to the
	 * earlier counts.
	 */
	private ImportStatistics _statistics = new ImportStatistics();
	
	private String _encoding;

	public TxtGlossaryValidator(String fileName, String encoding) {
		super(fileName);
		_encoding = encoding;
		
	}

	@Override
	public ImportStatistics validate() {
		
		final InvalidItemHandler errorReporter = _handler != null ? _handler : new DefaultInvalidItemHandler();
	
		FileInputStream is;
		try {
			is = new FileInputStream(new File(_fileName));
		} catch (Exception e) {

			// A file that cannot be opened gives null instead of statistics.
			return null;
		}

		try {
			TxtReader _tbxReader = new TxtReader(is, _encoding);
			_tbxReader.setSourceLocale(_sourceLocale);
			_tbxReader.setTargetLocale(_targetLocale);

			// Reading ends when readItem returns null.
			while (true) {
				Term term = _tbxReader.readItem();
				if (term == null) {
					break;
				}

				_statistics.incrementTotalCount();
				String error = TbxTermChecker.checkTerm(term, _sourceLocale, _targetLocale, _sourceLal, _targetLal);
				if (StringUtils.isNotEmpty(error)) {
					ItemStatus action = errorReporter.handleInvalidItem(error);
					// Only SKIP goes on to the next term; any other answer, including null, ends
					// validation with the bad term in the total but not counted as ignored.
					if (action == ItemStatus.SKIP) {
						_statistics.incrementIgnoredCount();
						continue;
					}
					break;
				} else {
					_statistics.incrementItemsToImportCount();
					try {
						if(_listener != null){			
							// An IOException from the listener is logged at info and ends the
							// loop, and the counts so far are still returned.
							_listener.listen(_statistics.getTotalCount(), -1, Messages.getString("TxtGlossaryValidator.0"));
						}
					} catch (IOException e) {
						LOG.info(Messages.getString("TxtGlossaryValidator.1"));
						break;
					}
				}
			}

			return _statistics;
		} finally {
			// The stream is closed on every exit from the try, including when the reader throws.
			IOUtils.closeQuietly(is);
		}
	}
}
