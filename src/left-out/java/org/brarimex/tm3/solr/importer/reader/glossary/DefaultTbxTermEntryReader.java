/*
 * Reads a TBX stream in one of two ways. validate runs it through a FilteredInputStream that gives
 * a namespace-less martif root the default TBX namespace, then checks it against a schema and DTD
 * resolved from a catalog while DefaultTbxValidator fills the callback with counts. executeParse
 * instead runs a non-validating SAX parse whose TbxTermEntryHandler offers each finished term
 * entry to the background reader; readTermEntries pulls those items with readItem, hands them to
 * the callback and reports progress. A stop request makes the handler throw StopException at the
 * next element. The first fatal error message is kept in _fatalError, and later failures do not
 * replace it.
 */
package org.brarimex.tm3.solr.importer.reader.glossary;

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
import org.brarimex.foundation3.tbx.io.AbstractTbxTermEntryHandler;
import org.brarimex.foundation3.tbx.io.TbxTermEntryReader;
import org.brarimex.foundation3.validation.FilteredInputStream;
import org.brarimex.foundation3.validation.ValidationEntityResolver;
import org.brarimex.foundation3.validation.XMLValidator;
import org.brarimex.foundation3.xml.XmlSAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Default implementation for reader that can read and parses TBX into
 * {@link TbxTermEntry}-es.
 */
class DefaultTbxTermEntryReader extends AbstractBackgroundReader<TbxTermEntry> implements TbxTermEntryReader {
    /**
     * SAX handler for validation that writes statistics into the callback: term counts per
     * language, description and note types, and attribute counts per language, while forwarding
     * parser warnings and errors to it.
     */
    protected class DefaultTbxValidator extends DefaultHandler {

        private AbstractValidationCallback _info;

        /**
         * Set at each langSet start and used for every later term, descrip and termNote until the
         * next langSet.
         */
        private String _lastLanguage;

        /**
         * Null until the first termEntry, tig or ntig start; true inside termEntry, false once a
         * tig or ntig opens. Only start tags change it, so after a tig closes, later descrip
         * elements of the same entry still count as term-level.
         */
        private Boolean _termEntryLevel;

        protected DefaultTbxValidator(final AbstractValidationCallback info) {
            _info = info;
        }

        @Override
        public void endElement(final String arg0, final String arg1, final String elementName) throws SAXException {

            if (elementName.equals(TbxTag.TERM_ENTRY.tag())) {
                final AbstractValidationCallback info = getInfo();
                info.incrementTotalTerms();
                final int currentTerm = info.getTotalTerms();
                final int notificationPerTerms = info.getNotificationPerTerms();
                // With notificationPerTerms above 1, notification happens on multiples only, e.g.
                // 50 gives calls at 50, 100 and so on; with 0 or 1 every entry is reported.
                if (notificationPerTerms > 1) {
                    if ((currentTerm % notificationPerTerms) == 0) {
                        info.notifyTermsValidated(currentTerm);
                    }
                }
                else {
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

        @Override
        public void startElement(final String uri, final String localeName, final String qName, final Attributes attributes) throws SAXException {
            final AbstractValidationCallback info = getInfo();
            if (qName.equals(TbxTag.TERM_ENTRY.tag())) {
                setTermEntryLevel(true);
            }
            else if (qName.equals(TbxTag.TIG.tag()) || qName.equals(TbxTag.NTIG.tag())) {
                setTermEntryLevel(false);
            }

            if (qName.equals(TbxTag.LANGUAGE_SET.tag())) {
                final String language = attributes.getValue(TbxAttribute.LANGUAGE_NS.attribute());
                setLastLanguage(language);
            }

            if (qName.equals(TbxTag.TERM.tag())) {
                info.incrementCountPerLanguage(info.getLanguageMap(), getLastLanguage());
            }

            if (qName.equals(TbxTag.DESCRIPTION.tag())) {
                final String descriptionType = attributes.getValue(TbxAttribute.TYPE.attribute());

                // Splits descriptions by level: directly under termEntry they are entry
                // descriptions, inside tig or ntig they are term descriptions and also count
                // toward the language's attributes.
                if (getTermEntryLevel()) {
                    info.getTermEntryDescriptions().add(descriptionType);
                }
                else {
                    info.getTermDescriptions().add(descriptionType);
                    info.incrementCountPerLanguage(info.getLanguageAttributeMap(), getLastLanguage());
                }
            }

            if (qName.equals(TbxTag.TERM_NOTE.tag())) {
                final String noteType = attributes.getValue(TbxAttribute.TYPE.attribute());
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
     * Thrown with an empty message and no locator to end parsing once the reader is stopped;
     * fatalError recognises it to log an info line.
     */
    protected static class StopException extends SAXParseException {

        private static final long serialVersionUID = 3495902795582459827L;

        public StopException(final String message, final Locator locator) {
            super(message, locator);
        }
    }

    /**
     * Connects AbstractTbxTermEntryHandler to this reader: each completed termEntry element is
     * wrapped in a TbxTermEntry and offered to the reader queue.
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
            // Stored both as the parse exception and as _fatalError, so the catch in executeParse
            // does not overwrite it afterwards.
            final String fatalError = String.format(Messages.getString("DefaultTbxTermEntryReader.0"), e.getMessage());
            setParseException(fatalError);
            setFatalError(fatalError);
            super.fatalError(e);
        }

        @Override
        public void startElement(final String uri, final String elementName, final String elementQName, final Attributes attributes) throws SAXException {
            // The stop flag is checked at each element start, so parsing ends at the next element
            // after stop.
            if (isStopped()) {
                throw new StopException(StringUtils.EMPTY, null);
            }
            super.startElement(uri, elementName, elementQName, attributes);
        }

        @Override
        protected void sendTermEntry(final Element termEntry) {
            offerItem(new TbxTermEntry(termEntry));
        }
    }

    private static final Log _logger = LogFactory.getLog(DefaultTbxTermEntryReader.class);

    private static final String DEFAULT_DTD_LOCATION = "properties/tbx/TBXcoreStructV02.dtd";

    private static final String DEFAULT_NAMESPACE = "http://www.lisa.org/Term-Base-eXchange";

    /**
     * Replaces the whole matched root tag, so its original attributes are dropped and xml:lang
     * becomes en.
     */
    private static final String DEFAULT_ROOT_REPLACMENT = "<martif type=\"TBX\" xml:lang=\"en\" xmlns=\"http://www.lisa.org/Term-Base-eXchange\">";

    private static final String DEFAULT_SCHEMA_LOCATION = "properties/tbx/TBXcsV02.xsd";

    /**
     * Given to FilteredInputStream together with the root filter when validating.
     */
    private static final String END_OD_HEADER_REGEXP = "<martifHeader[^>]*>";

    /**
     * Xerces feature that is set to false for plain parsing, so the external DTD is not loaded.
     */
    private static final String NONVALIDATING_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /**
     * Matches a martif start tag in which no position begins with xmlns=, e.g. <martif type="TBX">
     * matches, <martif xmlns="..."> does not, and <martif xmlns:x="..."> still matches.
     */
    private static final String ROOT_WITH_NO_NAMESPACE_REGEXP = "<martif\\s((?!xmlns=)[^>])*>";

    private static final String UTF8 = "UTF-8";

    private List<String> _allowedLanguages = null;

    private boolean _createEmptyEntry;

    private String _encoding = UTF8;

    private String _fatalError;

    /**
     * Constructor
     *
     * @param input
     *            {@link InputStream} to read.
     */
    public DefaultTbxTermEntryReader(final InputStream input) {
        this(input, null);
    }

    /**
     * Constructor
     *
     * @param input
     *            {@link InputStream} to read.
     * @param allowedLanguages
     *            {@link List<String>} of languages that tbx entries can contain.
     *            Others should be ignored.
     */
    public DefaultTbxTermEntryReader(final InputStream input, final List<String> allowedLanguages) {
        this(input, null, allowedLanguages, false);
    }

    /**
     * Constructor
     *
     * @param input
     *            {@link InputStream} to read.
     * @param allowedLanguages
     *            {@link List<String>} of languages that tbx entries can contain.
     *            Others should be ignored.
     * @param encoding
     */
    public DefaultTbxTermEntryReader(final InputStream input, final String encoding, final List<String> allowedLanguages) {
        this(input, encoding, allowedLanguages, false);
    }

    /**
     * Constructor
     *
     * @param input
     *            {@link java.io.InputStream} to read.
     * @param encoding
     *            {@link String} encoding of the {@link InputStream}, defaults
     *            to {@link #UTF8} when null.
     * @param allowedLanguages
     *            {@link List<String>} of languages that tbx entries can contain.
     *            Others should be ignored.
     */
    public DefaultTbxTermEntryReader(final InputStream input, final String encoding, final List<String> allowedLanguages, final boolean createEmptyEntry) {
        super(input);
        // A null encoding falls back to UTF-8.
        _encoding = (encoding != null) ? encoding : UTF8;
        setAllowedLanguages(allowedLanguages);
        setCreateEmptyEntry(createEmptyEntry);
    }

    public String getEncoding() {
        return _encoding;
    }

    @Override
    public void readTermEntries(final ImportCallback callback) {
        // Ordinal of the entry just handled, hence starting at 1.
        int currentTermCount = 1;
        // A null callback returns without reading or calling stop.
        if (callback == null) {
            return;
        }
        final int totalTerms = callback.getTotalTerms();
        int percentage = 0;
        try {
            TbxTermEntry termEntry = readItem();
            while (termEntry != null) {
                callback.handleTermEntry(termEntry);
                // Float division avoids integer truncation to 0: entry 3 of 8 gives 37. With
                // totalTerms 0 no percentage is reported until the final 100.
                if (totalTerms > 0) {
                    // Float division avoids integer truncation to 0: entry 3 of 8 gives 37. With
                    // totalTerms 0 nothing is reported until the final 100.
                    percentage = (int) (((float) currentTermCount / totalTerms) * 100);
                    callback.handlePercentage(percentage);
                }
                termEntry = readItem();
                currentTermCount++;
            }
        }
        finally {
            // Runs even if the callback throws, stopping the reader and sending 100 unless the
            // last computed value was exactly 100; with totalTerms 0, percentage stays 0 and 100
            // is sent once.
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
    public void validate(final AbstractValidationCallback info, final Map<String, InputStream> additionalCatalog, final InputStream dtd) {
        validateInternal(info, additionalCatalog, dtd);
    }

    /**
     * Builds a namespace-to-schema catalog: the default TBX namespace maps to the bundled XSD and
     * is inserted first, so an additional entry with the same key cannot replace it. A caller's
     * DTD takes precedence over the bundled one.
     */
    private ValidationEntityResolver getResolver(final Map<String, InputStream> additionalCatalog, final InputStream dtd) {
        final Map<String, InputStream> catalog = new LinkedHashMap<String, InputStream>();
        catalog.put(DEFAULT_NAMESPACE, DefaultTbxTermEntryReader.class.getClassLoader().getResourceAsStream(DEFAULT_SCHEMA_LOCATION));
        if (additionalCatalog != null) {
            for (final Map.Entry<String, InputStream> entry : additionalCatalog.entrySet()) {
                final String newKey = entry.getKey();
                if (!catalog.containsKey(newKey)) {
                    catalog.put(newKey, entry.getValue());
                }
            }
        }

        final ValidationEntityResolver entityResolver = new ValidationEntityResolver(catalog);

        if (dtd != null) {
            entityResolver.setDTD(dtd);
        }
        else {
            entityResolver.setDTD(DefaultTbxTermEntryReader.class.getClassLoader().getResourceAsStream(DEFAULT_DTD_LOCATION));
        }

        return entityResolver;
    }

    private void setFatalError(final String fatalError) {
        _fatalError = fatalError;
    }

    /**
     * Builds the filtered stream, uses one DefaultTbxValidator as both content and error handler,
     * and reports any validation exception to the callback as a fatal error.
     */
    private void validateInternal(final AbstractValidationCallback info, final Map<String, InputStream> additionalCatalog, final InputStream dtd) {
        final Map<Pattern, String> filters = new LinkedHashMap<Pattern, String>();
        filters.put(Pattern.compile(ROOT_WITH_NO_NAMESPACE_REGEXP), DEFAULT_ROOT_REPLACMENT);
        final Pattern endOfHeader = Pattern.compile(END_OD_HEADER_REGEXP);

        final FilteredInputStream fInput = new FilteredInputStream(getInputStream(), getEncoding(), filters, endOfHeader);

        final DefaultHandler handler = new DefaultTbxValidator(info);

        final XMLValidator validator = new XMLValidator(handler, handler, getResolver(additionalCatalog, dtd));

        try {
            validator.validate(fInput);
        }
        catch (final Exception e) {
            final Throwable cause = e.getCause();
            // Prefers the wrapped cause when it is an Exception, so a wrapped IOException reaches
            // notifyFatalError as the IOException itself.
            if ((cause != null) && (cause instanceof Exception)) {
                info.notifyFatalError((Exception) cause);
            }
            else {
                info.notifyFatalError(e);
            }
        }
    }

    /**
     * Parses tbx into {@link TbxTermEntry}-es and offers each one of them to
     * the reader.
     */
    @Override
    protected void executeParse(final InputStream input) {
        try {
            // Runs on the background reader's input; the handler offers entries as they complete,
            // so readItem can return them while parsing is still in progress.
            XmlSAXParser.getInstance().parse(input, new TbxTermEntryHandler(getAllowedLanguages(), isCreateEmptyEntry()), Collections.singletonMap(NONVALIDATING_FEATURE, Boolean.FALSE));
        }
        catch (final BackgroundReaderException e) {
            // A BackgroundReaderException is only logged at debug level and sets no error.
            if (_logger.isDebugEnabled()) {
                _logger.debug(e.getMessage());
            }
        }
        catch (final Exception e) {
            String message = e.getMessage();
            // A blank message falls back to toString, e.g. a NullPointerException without a
            // message is reported by its class name.
            if (!StringUtils.isNotBlank(message)) {
                message = e.toString();
            }
            // Only the first fatal error is kept; one already recorded by the handler's fatalError
            // is not replaced.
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
