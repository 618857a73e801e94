/*
 * Reads TBX glossary files in two independent ways: importing term entries and validating the
 * document. For import, executeParse runs a SAX handler over the input that wraps each finished
 * termEntry element and hands it on with offerItem; readTermEntries then pulls entries with
 * readItem until null and passes each to an ImportCallback, along with a progress percentage. For
 * validation, the input is wrapped in a FilteredInputStream that gives a namespace-less martif
 * root the default TBX namespace, and an XMLValidator runs a handler that tallies terms,
 * languages, descriptions and notes into an AbstractValidationCallback. The parse handler and
 * executeParse both write the shared _fatalError field, and a stop request makes the parse handler
 * abort at the next element start.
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

class DefaultTbxTermEntryReader extends AbstractBackgroundReader<TbxTermEntry> implements TbxTermEntryReader
{
    /**
     * Subclass of SAXParseException so it can be thrown from a SAX callback and then told apart
     * from genuine parse errors in TbxTermEntryHandler.fatalError.
     */
    protected static class StopException extends SAXParseException
    {
        private static final long serialVersionUID = 3495902795582459827L;

        public StopException(String message, Locator locator)
        {
            super(message, locator);
        }
    }

    /**
     * Inner parsing handler tied to this reader instance: it reads the outer stop flag, writes the
     * outer fatal error and offers finished entries to the outer reader.
     */
    protected class TbxTermEntryHandler extends AbstractTbxTermEntryHandler
    {

        protected TbxTermEntryHandler()
        {
            this(null);
        }

        protected TbxTermEntryHandler(List<String> allowedLanguages)
        {
            super(allowedLanguages);
        }

        protected TbxTermEntryHandler(List<String> allowedLanguages, boolean createEmptyEntry)
        {
            super(allowedLanguages, createEmptyEntry);
        }

        /**
         * @see org.brarimex.foundation3.tbx.io.AbstractTbxTermEntryHandler#fatalError(org.xml.sax.SAXParseException)
         */
        @Override
        public void fatalError(SAXParseException e) throws SAXException
        {
            // A user stop is only logged here at info level; it still goes through the same error
            // recording and super call below as any other fatal error.
            if (e instanceof StopException)
            {
                if (_logger.isInfoEnabled())
                {
                    _logger.info("Parsing stopped by user.");
                }
            }

            // The localized template receives the exception text, and the same message becomes
            // both the parse exception and the reader's fatal error, so getFatalError is non-blank
            // afterwards and executeParse will not replace it.
            String message = String.format(Messages.getString("DefaultTbxTermEntryReader.0"), e.getMessage());

            setParseException(message);
            setFatalError(message);

            super.fatalError(e);
        }

        /**
         * @see org.brarimex.foundation3.tbx.io.AbstractTbxTermEntryHandler#startElement(java.lang.String,
         *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String elementName, String elementQName, Attributes attributes)
                throws SAXException
        {
            // Checking the stop flag at every element start lets a stop request end parsing at the
            // next element instead of after the whole file; the StopException carries an empty
            // message and no locator.
            if (isStopped())
            {
                throw new StopException("", null);
            }

            super.startElement(uri, elementName, elementQName, attributes);
        }

        /**
         * @see org.brarimex.foundation3.tbx.io.AbstractTbxTermEntryHandler#sendTermEntry(org.dom4j.Element)
         */
        @Override
        protected void sendTermEntry(Element termEntry)
        {
            // Each completed termEntry element is wrapped and offered to the background reader,
            // from which readItem in readTermEntries later retrieves it.
            offerItem(new TbxTermEntry(termEntry));
        }
    }

    /**
     * Validation-only SAX handler: it builds no entries and keeps no totals of its own, it only
     * counts elements into the callback given at construction.
     */
    protected class DefaultTbxValidator extends DefaultHandler
    {

        private AbstractValidationCallback _info;

        /**
         * Language of the most recent langSet start; terms, term notes and term-level descriptions
         * are counted against it.
         */
        private String _lastLanguage;

        /**
         * True after a termEntry start and false after a tig or ntig start, deciding whether a
         * description counts at entry or term level; null until the first of those elements.
         */
        private Boolean _termEntryLevel;

        protected DefaultTbxValidator(AbstractValidationCallback info)
        {
            _info = info;
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement(String uri, String localName, String elementName) throws SAXException
        {
            // Matched against the qualified-name parameter, as in startElement.
            if (elementName.equals(TbxTag.TERM_ENTRY.tag()))
            {
                AbstractValidationCallback info = getInfo();

                info.incrementTotalTerms();

                // With notificationPerTerms above 1 the callback is told only at multiples, e.g.
                // 100 gives notifications at terms 100, 200, 300; a value of 1, 0 or a negative
                // value notifies after every term.
                int currentTerm = info.getTotalTerms();
                int notificationPerTerms = info.getNotificationPerTerms();
                if (notificationPerTerms > 1)
                {
                    if (currentTerm % notificationPerTerms == 0)
                    {
                        info.notifyTermsValidated(currentTerm);
                    }
                }
                else
                {
                    info.notifyTermsValidated(currentTerm);
                }
            }
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
         */
        @Override
        public void error(SAXParseException e) throws SAXException
        {
            // Errors, fatal errors and warnings are forwarded to the callback and not rethrown
            // here, so how validation reacts to them is left to the callback.
            getInfo().notifyError(e);
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
         */
        @Override
        public void fatalError(SAXParseException e) throws SAXException
        {
            getInfo().notifyFatalError(e);
        }

        public Boolean getTermEntryLevel()
        {
            return _termEntryLevel;
        }

        /**
         * @param termEntryLevel
         */
        public void setTermEntryLevel(Boolean termEntryLevel)
        {
            _termEntryLevel = termEntryLevel;
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
         *      org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String uri, String localeName, String qName, Attributes attributes) throws SAXException
        {
            AbstractValidationCallback info = getInfo();
            // The level is switched only by termEntry and tig/ntig starts, not by langSet, so a
            // description under a termEntry before its first tig counts at entry level, and one
            // after any tig counts at term level until the next termEntry.
            if (qName.equals(TbxTag.TERM_ENTRY.tag()))
            {
                setTermEntryLevel(true);
            }
            else if (qName.equals(TbxTag.TIG.tag()) || qName.equals(TbxTag.NTIG.tag()))
            {
                setTermEntryLevel(false);
            }

            if (qName.equals(TbxTag.LANGUAGE_SET.tag()))
            {
                // SAX returns null for a missing attribute, so a langSet without the language
                // attribute passes null as the language to the later counts.
                String language = attributes.getValue(TbxAttribute.LANGUAGE_NS.attribute());
                setLastLanguage(language);
            }
            if (qName.equals(TbxTag.TERM.tag()))
            {
                // Each term element adds one to the per-language term count of the current
                // langSet.
                info.incrementCountPerLanguage(info.getLanguageMap(), getLastLanguage());
            }
            if (qName.equals(TbxTag.DESCRIPTION.tag()))
            {
                String type = attributes.getValue(TbxAttribute.TYPE.attribute());
                // Entry-level descriptions record only their type; term-level ones also add to the
                // per-language attribute count, as every termNote does below.
                if (getTermEntryLevel())
                {
                    info.getTermEntryDescriptions().add(type);
                }
                else
                {
                    info.getTermDescriptions().add(type);
                    info.incrementCountPerLanguage(info.getLanguageAttributeMap(), getLastLanguage());
                }
            }
            if (qName.equals(TbxTag.TERM_NOTE.tag()))
            {
                String type = attributes.getValue(TbxAttribute.TYPE.attribute());
                info.getTermNotes().add(type);
                info.incrementCountPerLanguage(info.getLanguageAttributeMap(), getLastLanguage());
            }
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
         */
        @Override
        public void warning(SAXParseException e) throws SAXException
        {
            getInfo().notifyWarning(e);
        }

        private AbstractValidationCallback getInfo()
        {
            return _info;
        }

        private String getLastLanguage()
        {
            return _lastLanguage;
        }

        private void setLastLanguage(String lastLanguage)
        {
            _lastLanguage = lastLanguage;
        }
    }

    private static final Log _logger = LogFactory.getLog(DefaultTbxTermEntryReader.class);

    private static final String DEFAULT_DTD_LOCATION = "properties/tbx/TBXcoreStructV02.dtd";

    private static final String DEFAULT_NAMESPACE = "http://www.lisa.org/Term-Base-eXchange";

    /**
     * Replacement root used for namespace-less documents: a martif element of type TBX with
     * English as xml:lang and DEFAULT_NAMESPACE as its default namespace.
     */
    private static final String DEFAULT_ROOT_REPLACMENT = new StringBuilder().append("<martif")
                                                                              .append(" type=\"TBX\"")
                                                                              .append(" xml:lang=\"en\"")
                                                                              .append(" xmlns=\"")
                                                                              .append(DEFAULT_NAMESPACE)
                                                                              .append("\">")
                                                                              .toString();

    private static final String DEFAULT_SCHEMA_LOCATION = "properties/tbx/TBXcsV02.xsd";

    /**
     * Matches an opening martifHeader tag with or without attributes, e.g. <martifHeader> or
     * <martifHeader id="h">.
     */
    private static final String END_OD_HEADER_REGEXP = "<martifHeader[^>]*>";
    
    /**
     * Apache parser feature that executeParse sets to false so the external DTD is not loaded
     * while importing.
     */
    private static final String NONVALIDATING_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /**
     * Matches an opening martif tag followed by whitespace whose text nowhere contains xmlns=,
     * e.g. <martif type="TBX" xml:lang="de"> matches and is replaced, while <martif xmlns="...">
     * and a bare <martif> do not.
     */
    private static final String ROOT_WITH_NO_NAMESPACE_REGEXP = "<martif\\s((?!xmlns=)[^>])*>";

    private static final String UTF8 = "UTF-8";

    private List<String> _allowedLanguages = null;

    private boolean _createEmptyEntry;

    /**
     * Defaults to UTF-8 and is returned by getEncoding, which validateInternal passes to the
     * FilteredInputStream for decoding the input.
     */
    private String _encoding = UTF8;

    /**
     * Fatal error message; the handler's fatalError always overwrites it, executeParse sets it
     * only while it is still blank.
     */
    private String _fatalError;

    /**
     * All constructors chain into the four-argument one, where a null encoding becomes UTF-8; the
     * shorter forms pass no language list and false for createEmptyEntry.
     */
    public DefaultTbxTermEntryReader(InputStream input)
    {
        this(input, (List<String>) null);
    }

    public DefaultTbxTermEntryReader(InputStream input, List<String> allowedLanguages)
    {
        this(input, null, allowedLanguages, false);
    }

    public DefaultTbxTermEntryReader(InputStream input, String encoding, List<String> allowedLanguages)
    {
        this(input, encoding, allowedLanguages, false);
    }

    public DefaultTbxTermEntryReader(InputStream input, String encoding, List<String> allowedLanguages,
            boolean createEmptyEntry)
    {
        super(input);

        _encoding = encoding != null ? encoding : UTF8;

        setAllowedLanguages(allowedLanguages);
        setCreateEmptyEntry(createEmptyEntry);
    }

    /**
     * @see org.brarimex.foundation3.validation.ReaderValidator#getEncoding()
     */
    @Override
    public String getEncoding()
    {
        return _encoding;
    }

    /**
     * @see org.brarimex.foundation3.tbx.io.TbxTermEntryReader#readTermEntries(ImportCallback)
     */
    @Override
    public void readTermEntries(ImportCallback callback)
    {
        // A null callback returns at once, without reading entries and without calling stop().
        if (callback == null)
        {
            return;
        }

        int totalTerms = callback.getTotalTerms();
        // Starts at 1 because it numbers the entry just handled; e.g. totalTerms 3 gives 33, 66,
        // then 100, since the float result is truncated.
        int inserted = 1;
        int percentage = 0;

        try
        {
            TbxTermEntry termEntry = readItem();
            while (termEntry != null)
            {
                callback.handleTermEntry(termEntry);

                // With totalTerms 0 no percentage is reported until the final 100.
                if (totalTerms > 0)
                {
                    // If more entries arrive than totalTerms, the value passes 100, e.g. the fifth
                    // of 4 gives 125.
                    percentage = (int) ((float) inserted / totalTerms * 100f);
                    callback.handlePercentage(percentage);
                }

                termEntry = readItem();
                inserted++;
            }
        }
        finally
        {
            // Runs even when the callback throws, so the background parse is always stopped, and a
            // final 100 is sent unless the last reported value was exactly 100.
            stop();

            if (percentage != 100)
            {
                callback.handlePercentage(100);
            }
        }
    }

    /**
     * @see org.brarimex.foundation3.validation.ReaderValidator#validate(org.brarimex.foundation3.callback.AbstractValidationCallback)
     */
    @Override
    public void validate(AbstractValidationCallback info)
    {
        validateInternal(info, null, null);
    }

    /**
     * @see org.brarimex.foundation3.validation.ReaderValidator#validate(org.brarimex.foundation3.callback.AbstractValidationCallback,
     *      java.util.Map, java.io.InputStream)
     */
    @Override
    public void validate(AbstractValidationCallback info, Map<String, InputStream> additionalCatalog, InputStream dtd)
    {
        validateInternal(info, additionalCatalog, dtd);
    }

    private ValidationEntityResolver getResolver(Map<String, InputStream> additionalCatalog, InputStream dtd)
    {
        // Insertion order keeps the default schema as the first catalog entry, and additional
        // entries whose id is already present are skipped, so a caller cannot replace the schema
        // registered for the default namespace.
        Map<String, InputStream> catalog = new LinkedHashMap<String, InputStream>();

        InputStream schema = DefaultTbxTermEntryReader.class.getClassLoader()
                                                            .getResourceAsStream(DEFAULT_SCHEMA_LOCATION);

        catalog.put(DEFAULT_NAMESPACE, schema); // default schema

        if (additionalCatalog != null)
        {
            for (Map.Entry<String, InputStream> entry : additionalCatalog.entrySet())
            {
                String id = entry.getKey();
                if (!catalog.containsKey(id))
                {
                    catalog.put(id, entry.getValue());
                }
            }
        }

        ValidationEntityResolver entityResolver = new ValidationEntityResolver(catalog);

        // A caller-supplied DTD takes precedence; otherwise the bundled core-structure DTD is
        // loaded from the classpath.
        if (dtd != null)
        {
            entityResolver.setDTD(dtd);
        }
        else
        {
            entityResolver.setDTD(DefaultTbxTermEntryReader.class.getClassLoader()
                                                                 .getResourceAsStream(DEFAULT_DTD_LOCATION));
        }

        return entityResolver;
    }

    private void setFatalError(String fatalError)
    {
        _fatalError = fatalError;
    }

    private void validateInternal(AbstractValidationCallback info, Map<String, InputStream> additionalCatalog,
            InputStream dtd)
    {
        // replace a root element without namespace with the default TBX root
        Map<Pattern, String> filters = new LinkedHashMap<Pattern, String>();

        filters.put(Pattern.compile(ROOT_WITH_NO_NAMESPACE_REGEXP), DEFAULT_ROOT_REPLACMENT);

        // marks the end of the header for the filtered stream
        Pattern endOfHeader = Pattern.compile(END_OD_HEADER_REGEXP);

        FilteredInputStream fInput = new FilteredInputStream(getInputStream(), getEncoding(), filters, endOfHeader);

        DefaultHandler handler = new DefaultTbxValidator(info);

        XMLValidator validator = new XMLValidator(handler, handler, getResolver(additionalCatalog, dtd));

        try
        {
            validator.validate(fInput);
        }
        catch (Exception e)
        {
            // Reports the wrapped cause when it is an Exception and otherwise the caught exception
            // itself, so a cause that is an Error is not passed on; validation problems never
            // leave this method as exceptions.
            Throwable cause = e.getCause();

            if ((cause != null) && (cause instanceof Exception))
            {
                info.notifyFatalError((Exception) cause);
            }
            else
            {
                info.notifyFatalError(e);
            }
        }
    }

    /**
     * @see org.brarimex.foundation3.importer.AbstractBackgroundReader#executeParse(java.io.InputStream)
     */
    @Override
    protected void executeParse(InputStream input)
    {
        try
        {
            // Each parse uses a new handler built from the current allowed languages and
            // empty-entry flag.
            XmlSAXParser.getInstance().parse(input, new TbxTermEntryHandler(getAllowedLanguages(), isCreateEmptyEntry()),
                    Collections.singletonMap(NONVALIDATING_FEATURE, Boolean.FALSE));
        }
        catch (BackgroundReaderException e)
        {
            // A BackgroundReaderException is only logged at debug level and records no fatal
            // error.
            if (_logger.isDebugEnabled())
            {
                _logger.debug(e.getMessage());
            }
        }
        catch (Exception e)
        {
            // Falls back to toString() when the message is null or blank, so an exception with an
            // empty message still yields at least its class name.
            String message = e.getMessage();
            if (!StringUtils.isNotBlank(message))
            {
                message = e.toString();
            }

            // Keeps a message already set by the handler's fatalError instead of overwriting it
            // with the exception that ended the parse.
            if (StringUtils.isBlank(getFatalError())) // it may already be set
            {
                setParseException(message);
                setFatalError(message);
            }
        }
    }

    /**
     * @return Returns the allowedLanguages.
     */
    protected List<String> getAllowedLanguages()
    {
        return _allowedLanguages;
    }

    /**
     * @return Returns the fatalError.
     */
    protected String getFatalError()
    {
        return _fatalError;
    }

    /**
     * @return Returns the createEmptyEntry.
     */
    protected boolean isCreateEmptyEntry()
    {
        return _createEmptyEntry;
    }

    /**
     * @param allowedLanguages
     *            The allowedLanguages to set.
     */
    protected void setAllowedLanguages(List<String> allowedLanguages)
    {
        _allowedLanguages = allowedLanguages;
    }

    /**
     * @param createEmptyEntry
     *            The createEmptyEntry to set.
     */
    protected void setCreateEmptyEntry(boolean createEmptyEntry)
    {
        _createEmptyEntry = createEmptyEntry;
    }
}
