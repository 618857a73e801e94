/*
 * Reads TBX term entries in the background and validates TBX input. executeParse runs a SAX parse
 * with TbxTermEntryHandler, which wraps each finished termEntry tree in a TbxTermEntry and queues
 * it with offerItem; readTermEntries pulls the queued items with readItem, passes them to the
 * callback with progress percentages, and then stops the reader. validate streams the input
 * through a filter that pairs a martif root lacking a default namespace with a replacement root
 * declaring the TBX namespace, and passes it to XMLValidator with an entity resolver built from a
 * schema catalog and a DTD. Meanwhile DefaultTbxValidator counts entries, terms, descriptions and
 * notes into the callback. Parse failures are recorded once as the fatal error, and a
 * StopException ends reading after the reader is stopped.
 */
package org.brarimex.foundation3.tbx.io;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.brarimex.foundation3.callback.AbstractValidationCallback;
import org.brarimex.foundation3.callback.ImportCallback;
import org.brarimex.foundation3.importer.AbstractBackgroundReader;
import org.brarimex.foundation3.importer.BackgroundReaderException;
import org.brarimex.foundation3.tbx.TbxAttribute;
import org.brarimex.foundation3.tbx.TbxTag;
import org.brarimex.foundation3.tbx.TbxTermEntry;
import org.brarimex.foundation3.validation.FilteredInputStream;
import org.brarimex.foundation3.validation.ValidationEntityResolver;
import org.brarimex.foundation3.validation.XMLValidator;
import org.brarimex.foundation3.xml.XmlSAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultTbxTermEntryReader extends AbstractBackgroundReader<TbxTermEntry> implements TbxTermEntryReader {

	/**
	 * Thrown from TbxTermEntryHandler.startElement once the reader is stopped; being a
	 * SAXParseException, fatalError can recognise it by type and log a user stop.
	 */
	protected static class StopException extends SAXParseException {

		private static final long serialVersionUID = 3495902795582459827L;

		@SuppressWarnings("nls")
		public StopException(final String message, final Locator locator) {
			super(message, locator);
		}
	}

	/**
	 * Gathers validation statistics into the callback and forwards parse warnings and errors to
	 * it; it remembers the latest langSet language so terms and attributes are counted per
	 * language.
	 */
	protected class DefaultTbxValidator extends DefaultHandler {

		private AbstractValidationCallback _info;

		private String _lastLanguage;

		/**
		 * TRUE after a termEntry opens and FALSE after a tig or ntig opens; it decides whether a
		 * description counts at entry or term level.
		 */
		private Boolean _termEntryLevel;

		protected DefaultTbxValidator(final AbstractValidationCallback info) {
			_info = info;
		}

		@SuppressWarnings("nls")
		@Override
		public void endElement(final String uri, final String localName, final String elementName) throws SAXException {
			if (elementName.equals(TbxTag.TERM_ENTRY.tag())) {
				final AbstractValidationCallback info = getInfo();

				info.incrementTotalTerms();

				final int currentTerm = info.getTotalTerms();
				final int notificationPerTerms = info.getNotificationPerTerms();

				// For example, with notificationPerTerms 50 the callback is notified at 50, 100
				// and so on; with 0 or 1 it is notified after each entry.
				if (notificationPerTerms > 1) {
					// notifications happen after every N Terms
					if (currentTerm % notificationPerTerms == 0) {
						info.notifyTermsValidated(currentTerm);
					}
				} else {
					// notification happens after every term
					info.notifyTermsValidated(currentTerm);
				}
			}
		}

		@Override
		public void error(final SAXParseException e) throws SAXException {
			getInfo().notifyError(e);
		}

		@Override
		public void fatalError(final SAXParseException e) throws SAXException {
			getInfo().notifyFatalError(e);
		}

		public Boolean getTermEntryLevel() {
			return _termEntryLevel;
		}

		public void setTermEntryLevel(final Boolean termEntryLevel) {
			_termEntryLevel = termEntryLevel;
		}

		@SuppressWarnings("nls")
		@Override
		public void startElement(final String uri, final String localeName, final String qName,
				final Attributes attributes) throws SAXException {
			final AbstractValidationCallback info = getInfo();

			if (qName.equals(TbxTag.TERM_ENTRY.tag())) {
				setTermEntryLevel(Boolean.TRUE);
			} else if (qName.equals(TbxTag.TIG.tag()) || qName.equals(TbxTag.NTIG.tag())) {
				setTermEntryLevel(Boolean.FALSE);
			}

			if (qName.equals(TbxTag.LANGUAGE_SET.tag())) {
				final String language = attributes.getValue(TbxAttribute.LANGUAGE_NS.attribute());
				setLastLanguage(language);
			}

			if (qName.equals(TbxTag.TERM.tag())) {
				// Counted under the raw xml:lang of the most recent langSet, not an IANA code.
				info.incrementCountPerLanguage(info.getLanguageMap(), getLastLanguage());
			}

			if (qName.equals(TbxTag.DESCRIPTION.tag())) {
				final String descriptionType = attributes.getValue(TbxAttribute.TYPE.attribute());

				// the UUID description type is not counted
				if (!descriptionType.equals(ID)) {
					// The level is changed only by the next termEntry, tig or ntig start, so a
					// description is classified by whichever of those opened last.
					if (getTermEntryLevel()) {
						info.getTermEntryDescriptions().add(descriptionType);
					} else {
						info.getTermDescriptions().add(descriptionType);

						info.incrementCountPerLanguage(info.getLanguageAttributeMap(), getLastLanguage());
					}
				}
			}

			if (qName.equals(TbxTag.TERM_NOTE.tag())) {
				final String noteType = attributes.getValue(TbxAttribute.TYPE.attribute());

				// Notes have no level split: each termNote is recorded as a term note and counted
				// for the current language.
				info.getTermNotes().add(noteType);

				info.incrementCountPerLanguage(info.getLanguageAttributeMap(), getLastLanguage());
			}
		}

		@Override
		public void warning(final SAXParseException e) throws SAXException {
			getInfo().notifyWarning(e);
		}

		private AbstractValidationCallback getInfo() {
			return _info;
		}

		private String getLastLanguage() {
			return _lastLanguage;
		}

		private void setLastLanguage(final String lastLanguage) {
			_lastLanguage = lastLanguage;
		}
	}

	/**
	 * Ties the abstract handler to this reader: entries go into the reader's queue and a stop
	 * request ends the parse at the next element.
	 */
	protected class TbxTermEntryHandler extends AbstractTbxTermEntryHandler {

		protected TbxTermEntryHandler() {
			this(null);
		}

		protected TbxTermEntryHandler(final List<String> allowedLanguages) {
			super(allowedLanguages);
		}

		protected TbxTermEntryHandler(final List<String> allowedLanguages, final boolean createEmptyEntry) {
			super(allowedLanguages, createEmptyEntry);
		}

		@Override
		public void fatalError(final SAXParseException e) throws SAXException {
			if ((e instanceof StopException) && _logger.isInfoEnabled()) {
				_logger.info("Parsing stopped by user."); //$NON-NLS-1$
			}

			final String fatalError = String.format(Messages.getString("DefaultTbxTermEntryReader.0"), //$NON-NLS-1$
					e.getMessage());

			// Recording the message in both places keeps executeParse from replacing it with the
			// message of the exception the parser then throws.
			setParseException(fatalError);
			setFatalError(fatalError);
			// DefaultHandler.fatalError rethrows the exception, which ends the parse.
			super.fatalError(e);
		}

		@Override
		public void startElement(final String uri, final String elementName, final String elementQName,
				final Attributes attributes) throws SAXException {
			// Checked on each start tag, so a stop takes effect at the next element rather than
			// immediately.
			if (isStopped()) {
				throw new StopException("", null); //$NON-NLS-1$
			}

			super.startElement(uri, elementName, elementQName, attributes);
		}

		@Override
		protected void sendTermEntry(final Element termEntry) {
			offerItem(new TbxTermEntry(termEntry));
		}
	}

	/**
	 * Description type that validation leaves out of the description counts.
	 */
	public static final String ID = "UUID"; //$NON-NLS-1$

	// =========================================================================
	// CONSTANTS
	// =========================================================================
	private static final String DEFAULT_DTD_LOCATION =
			"properties/tbx/TBXcoreStructV02.dtd"; //$NON-NLS-1$

	private static final String DEFAULT_NAMESPACE = "http://www.lisa.org/Term-Base-eXchange"; //$NON-NLS-1$

	/**
	 * Replacement root that declares the TBX namespace as default, with type TBX and xml:lang en.
	 */
	private static final String DEFAULT_ROOT_REPLACMENT = "<martif type=\"TBX\" xml:lang=\"en\" xmlns=\"" + DEFAULT_NAMESPACE + "\">"; //$NON-NLS-1$ //$NON-NLS-2$

	private static final String DEFAULT_SCHEMA_LOCATION =
			"properties/tbx/TBXcsV02.xsd"; //$NON-NLS-1$

	/**
	 * Matches the opening martifHeader tag with any attributes.
	 */
	private static final String END_OD_HEADER_REGEXP = "<martifHeader[^>]*>"; //$NON-NLS-1$

	/**
	 * Set to false in executeParse so the external DTD is not loaded while reading entries.
	 */
	private static final String NONVALIDATING_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd"; //$NON-NLS-1$

	/**
	 * For example, <martif type="TBX" xml:lang="de"> matches, while <martif xmlns="..."> does not
	 * because the lookahead rejects any position where xmlns= begins; <martif> with no attributes
	 * does not match because a whitespace character is required after the name.
	 */
	private static final String ROOT_WITH_NO_NAMESPACE_REGEXP = "<martif\\s((?!xmlns=)[^>])*>"; //$NON-NLS-1$

	private static final String UTF8 = "UTF-8"; //$NON-NLS-1$

	private static final Log _logger = LogFactory.getLog(DefaultTbxTermEntryReader.class);

	// =========================================================================
	// INSTANCE FIELDS
	// =========================================================================

	private List<String> _allowedLanguages = null;

	private boolean _createEmptyEntry;

	/**
	 * Used to decode the input for the filtered stream during validation.
	 */
	private String _encoding = UTF8;

	/**
	 * First fatal error message of a parse; later failures do not overwrite it.
	 */
	private String _fatalError;

	// =========================================================================
	// BEAN CONSTRUCTORS
	// =========================================================================

	public DefaultTbxTermEntryReader(final InputStream input) {
		this(input, null);
	}

	public DefaultTbxTermEntryReader(final InputStream input, final List<String> allowedLanguages) {
		// Passing null here makes the main constructor fall back to UTF-8, and empty entries are
		// not created.
		this(input, null, allowedLanguages, false);
	}

	public DefaultTbxTermEntryReader(final InputStream input, final String encoding,
			final List<String> allowedLanguages) {
		this(input, encoding, allowedLanguages, false);
	}

	public DefaultTbxTermEntryReader(final InputStream input, final String encoding,
			final List<String> allowedLanguages, final boolean createEmptyEntry) {
		super(input);
		// A null encoding falls back to UTF-8.
		_encoding = (encoding == null) ? UTF8 : encoding;
		setAllowedLanguages(allowedLanguages);
		setCreateEmptyEntry(createEmptyEntry);
	}

	// =========================================================================
	// PUBLIC METHODS
	// =========================================================================

	public String getEncoding() {
		return _encoding;
	}

	@Override
	public void readTermEntries(final ImportCallback callback) {
		int currentTermCount = 1;

		// With no callback the method returns at once, without reading or stopping the reader.
		if (callback == null) {
			return;
		}

		final int totalTerms = callback.getTotalTerms();
		int percentage = 0;

		try {
			TbxTermEntry termEntry = readItem();

			// A null from readItem ends the loop once no entries are left; a cancel on the
			// callback also ends it.
			while ((termEntry != null) && !callback.isImportCanceled()) {
				callback.handleTermEntry(termEntry);

				// The count starts at 1 because the percentage is computed after each entry is
				// handled. For example, entry 25 of 200 gives (int)(0.125 * 100) = 12.
				// With totalTerms 0 no percentage is reported until the final 100.
				if (totalTerms > 0) {
					percentage = (int) ((currentTermCount / (float) totalTerms) * 100);

					callback.handlePercentage(percentage);
				}

				termEntry = readItem();
				currentTermCount++;
			}
		} finally {
			// stop runs even if a callback throws, and the final 100 is sent only when the last
			// computed value was not 100, so a run of 3 of 3 entries reports 100 once.
			stop();

			if (percentage != 100) {
				callback.handlePercentage(100);
			}
		}
	}

	@Override
	public void validate(final AbstractValidationCallback info) {
		validateInternal(info, null, null);
	}

	@Override
	public void validate(final AbstractValidationCallback info, final Map<String, InputStream> additionalCatalog,
			final InputStream dtd) {
		validateInternal(info, additionalCatalog, dtd);
	}

	// =========================================================================
	// PRIVATE METHODS
	// =========================================================================

	@SuppressWarnings("resource")
	private ValidationEntityResolver getResolver(final Map<String, InputStream> additionalCatalog,
			final InputStream dtd) {
		final Map<String, InputStream> catalog = new LinkedHashMap<>();

		// The bundled schema for the TBX namespace is entered first, so it takes precedence over
		// the additional catalog.
		catalog.put(DEFAULT_NAMESPACE, DefaultTbxTermEntryReader.class.getClassLoader().getResourceAsStream(
				DEFAULT_SCHEMA_LOCATION));

		if (additionalCatalog != null) {
			for (final Map.Entry<String, InputStream> entry : additionalCatalog.entrySet()) {
				// original value wins
				final String newKey = entry.getKey();

				// Duplicate keys are skipped, so a caller cannot replace the bundled schema for
				// the TBX namespace.
				if (!catalog.containsKey(newKey)) {
					catalog.put(newKey, entry.getValue());
				}
			}
		}

		final ValidationEntityResolver entityResolver = new ValidationEntityResolver(catalog);

		// A caller's DTD replaces the bundled one; otherwise the bundled DTD is loaded from the
		// classpath.
		if (dtd != null) {
			entityResolver.setDTD(dtd);
		} else {
			entityResolver.setDTD(DefaultTbxTermEntryReader.class.getClassLoader().getResourceAsStream(
					DEFAULT_DTD_LOCATION));
		}

		return entityResolver;
	}

	private void setFatalError(final String fatalError) {
		_fatalError = fatalError;
	}

	private void validateInternal(final AbstractValidationCallback info, final Map<String, InputStream> additionalCatalog,
			final InputStream dtd) {
		final Map<Pattern, String> filters = new LinkedHashMap<>();
		// for tbx that has "martif" w/o namespace, inject namespace
		filters.put(Pattern.compile(ROOT_WITH_NO_NAMESPACE_REGEXP), DEFAULT_ROOT_REPLACMENT);

		// for tbx continue to validate upto martifHeader for schema
		// validator to
		// complain
		final Pattern endOfHeader = Pattern.compile(END_OD_HEADER_REGEXP);

		// Wraps the reader's input with the namespace filter and the header pattern before any
		// parsing.
		final FilteredInputStream fInput = new FilteredInputStream(getInputStream(), getEncoding(), filters, endOfHeader);

		final DefaultHandler handler = new DefaultTbxValidator(info);
		// One validator instance serves as both handler arguments, so counting and error
		// forwarding report to the same callback.
		final XMLValidator validator = new XMLValidator(handler, handler, getResolver(additionalCatalog, dtd));

		try {
			validator.validate(fInput);
		} catch (final Exception e) {
			// Unwraps one level so the callback gets the underlying cause when it is an Exception;
			// with no cause, or a cause that is an Error, the outer exception is reported.
			final Throwable cause = e.getCause();
			if ((cause != null) && (cause instanceof Exception)) {
				info.notifyFatalError((Exception) cause);
			} else {
				info.notifyFatalError(e);
			}
		}
	}
	// =========================================================================
	// INHERITED METHODS
	// =========================================================================

	@Override
	protected void executeParse(final InputStream input) {
		try {
			// Loading of external DTDs is switched off for reading; language filtering happens in
			// the handler instead.
			XmlSAXParser.getInstance().parse(input,
					new TbxTermEntryHandler(getAllowedLanguages(), isCreateEmptyEntry()),
					Collections.singletonMap(NONVALIDATING_FEATURE, Boolean.FALSE));
		} catch (final BackgroundReaderException e) {
			// A BackgroundReaderException is only logged at debug level and is not stored as the
			// fatal error.
			if (_logger.isDebugEnabled()) {
				_logger.debug(e.getMessage());
			}
		} catch (final Exception e) {
			String message = e.getMessage();

			// A blank message falls back to toString, which at least contains the exception class
			// name.
			if (!StringUtils.isNotBlank(message)) {
				message = e.toString();
			}

			// Keeps an error already recorded, for example by the handler's fatalError, so the
			// first cause is reported.
			if (StringUtils.isBlank(getFatalError())) {
				setParseException(message);
				setFatalError(message);
			}
		}
	}

	protected List<String> getAllowedLanguages() {
		return _allowedLanguages;
	}

	protected String getFatalError() {
		return _fatalError;
	}

	protected boolean isCreateEmptyEntry() {
		return _createEmptyEntry;
	}

	protected void setAllowedLanguages(final List<String> allowedLanguages) {
		_allowedLanguages = allowedLanguages;
	}

	protected void setCreateEmptyEntry(final boolean createEmptyEntry) {
		_createEmptyEntry = createEmptyEntry;
	}
}
