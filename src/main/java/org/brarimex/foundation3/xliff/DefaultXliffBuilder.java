/*
 * Builds an XLIFF file incrementally and writes it out once. Header-level settings are collected
 * as strings in an attribute map, and the header element holds any skeleton. Paragraphs are
 * grouped into page groups. Each finished page is serialized as text and appended to a temporary
 * random-access file, so only the current page stays in memory. save streams the XML declaration,
 * an opening element built from the attribute map, the header, the body opening, the temporary
 * pages plus the open page, and the document end to the target file. It then deletes the temporary
 * file; getXliffFile and getXliffDocument work only after that.
 */
package org.brarimex.foundation3.xliff;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.qamodel.QAModel;
import org.brarimex.foundation3.qamodel.QAModelHelper;
import org.brarimex.foundation3.xliff.model.EditorOptions;
import org.brarimex.foundation3.xliff.model.ParagraphIdentifier;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;
import org.brarimex.foundation3.xliff.model.XliffPage;
import org.brarimex.foundation3.xliff.model.XliffPageContent;
import org.brarimex.foundation3.xliff.model.XliffPageContentHolder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffSystemAttributeHelper;
import org.brarimex.foundation3.xliff.model.XliffUserAttributeHelper;
import org.brarimex.foundation3.xml.XmlUtils;

/**
 * Attribute-map writes made after save are never written, because save runs only once and later
 * calls do nothing.
 */
public class DefaultXliffBuilder implements XliffBuilder {
    private static final Log _logger = LogFactory.getLog(DefaultXliffBuilder.class);
    /**
     * Chunk size used both to copy a streamed internal skeleton and to copy the temporary page
     * data into the output.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * These three tag strings let saveHeaderContent splice a streamed skeleton into the header.
     * The self-closing form is the placeholder text searched for in the serialized header.
     */
    private static final String CLOSE_INTERNAL_FILE_TAG = "</internal-file>";
    private static final String INTERNAL_FILE_TAG = "<internal-file/>";
    private static final String OPEN_INTERNAL_FILE_TAG = "<internal-file>";
    private static final String XLIFF_API_PROPERTIES_FILE = "xliff-api.properties";
    private static final String XLIFF_MODULE_VERSION_PROPERTY_KEY = "xliffModuleVersion";

    /**
     * Set once the temporary file has been created lazily by getTemporaryData, so later calls
     * reuse the same handle instead of creating another file.
     */
    private boolean _createdTempData = false;
    private String[] _additionalNamespaces;
    /**
     * Header attributes keyed by XliffAttribute names. XliffUtils turns the map into the opening
     * element at save time, so values reflect the state at that moment.
     */
    private Map<String, String> _attributes;
    private XliffUserAttributeHelper _userAttributeHelper;
    private XliffSystemAttributeHelper _systemAttributeHelper;
    /**
     * Paragraphs attached to the open page. createNewPage compares it with _paragraphsPerPage, and
     * addPage resets it to zero.
     */
    private int _currentParagraphsPerPage;
    private EditorOptions _editorOptions;
    /**
     * The page currently receiving paragraphs. It is null until the first paragraph or addPage,
     * and setParagraphsPerPage is allowed only while it is null.
     */
    private XliffPageContentHolder _pageContentHolder;
    /**
     * Created lazily by getOrCreateHeader or addSkeletonInternal. If it is still null at save, no
     * header is written at all.
     */
    private Element _headerElement;
    /**
     * When set, its bytes are read to the end during save and written inside the internal-file
     * element, without ever entering the DOM.
     */
    private InputStream _internalSkeletonInputStream;
    private int _pageCount;
    /**
     * Paragraph number within the current page. It is reset by addPage and combined with
     * _pageCount to form paragraph ids.
     */
    private int _paragraphCount;
    /**
     * Maximum paragraphs per page; 0 means pages are never split automatically.
     */
    private int _paragraphsPerPage;
    private File _skeletonFile;
    private File _tempFile;
    /**
     * Receives each completed page's text in order; save copies it from the start into the XLIFF
     * body.
     */
    private RandomAccessFile _temporaryData;
    private int _totalSegmentCount;
    private int _translatedSegmentCount;
    /**
     * Non-null only after a successful save; saved() uses it as the saved flag.
     */
    private File _xliffFile;

    private QAModel _qaModel;

    /**
     * Delegates with no additional namespaces and a page limit of 0, which means no automatic page
     * splitting.
     */
    public DefaultXliffBuilder(final Locale sourceLanguage, final String originalFileName, final String datatype) {
        this(sourceLanguage, originalFileName, datatype, null);
    }

    /**
     * Delegates with a page limit of 0.
     */
    public DefaultXliffBuilder(final Locale sourceLanguage, final String originalFileName, final String datatype,
            final String[] additionalNamespaces) {
        this(sourceLanguage, originalFileName, datatype, additionalNamespaces, 0);
    }

    public DefaultXliffBuilder(final Locale sourceLanguage, final String originalFileName, final String datatype,
            final String[] additionalNamespaces, final int paragraphsPerPage) {
        _editorOptions = new EditorOptions();
        // The map must exist before checkArguments, setUuid and setXliffModuleVersion write into
        // it.
        _attributes = new HashMap<String, String>();
        _userAttributeHelper = new XliffUserAttributeHelper("");
        _systemAttributeHelper = new XliffSystemAttributeHelper("");

        // Rejects a null locale, file name or datatype with a RuntimeException. Otherwise it
        // stores the locale's IANA code, the file name and the normalized datatype as attributes.
        checkArguments(sourceLanguage, originalFileName, datatype);
        setUuid();
        // An IOException while reading the properties resource is only logged, and construction
        // continues without the module version attribute.
        setXliffModuleVersion();
        setPageCount(0);
        setParagraphCount(0);
        setTotalSegmentCount(0);
        setTranslatedSegmentCount(0);

        // The page holder is set to null here, before the next step, because setParagraphsPerPage
        // throws once a page holder exists.
        setPageContentHolder(null);
        setHeaderElement(null);
        _additionalNamespaces = additionalNamespaces;
        // Values of zero or below are stored as 0, turning off automatic page splitting.
        setParagraphsPerPage(paragraphsPerPage);
    }

    /**
     * Replaces any earlier filter configuration attribute. With a converter the stored string is
     * built by the converter. Without one it is read from the configuration under the same
     * attribute key.
     */
    @Override
    public void addFiltersConfiguration(final Configuration configuration,
            final XliffConfigurationConverter configConverter) {
        final Set<String> attributes = getAttributes().keySet();
        if (attributes.contains(XliffAttribute.FILTER_CONFIGURATION.attribute())) {
            getAttributes().remove(XliffAttribute.FILTER_CONFIGURATION.attribute());
        }
        if (configConverter != null) {
            getAttributes().put(XliffAttribute.FILTER_CONFIGURATION.attribute(),
                    configConverter.createConfigurationString(configuration));
        } else {
            final String configurationString = configuration
                    .getString(XliffAttribute.FILTER_CONFIGURATION.attribute());
            getAttributes().put(XliffAttribute.FILTER_CONFIGURATION.attribute(), configurationString);
        }
    }

    /**
     * Loads the properties resource through the class loader and stores its module version value.
     * A missing key yields a null value in the map.
     */
    private void setXliffModuleVersion() {
        final Properties properties = new Properties();
        try (InputStream propertiesStream = getClass().getClassLoader()
                .getResourceAsStream(XLIFF_API_PROPERTIES_FILE)) {
            properties.load(propertiesStream);
            getAttributes().put(XliffAttribute.XLIFF_MODULE_VERSION.attribute(),
                    properties.getProperty(XLIFF_MODULE_VERSION_PROPERTY_KEY));
        } catch (final IOException e) {
            _logger.error(String.format(Messages.getString("DefaultXliffBuilder.62"), XLIFF_API_PROPERTIES_FILE), e);
        }
    }

    @Override
    public void addFiltersVersion(final String filtersVersion) {
        getAttributes().put(XliffAttribute.FILTERS_VERSION.attribute(), filtersVersion);
    }

    /**
     * Closes the current page and opens the next one. The open page, if any, is written to the
     * temporary file before the holder is replaced. The page count is incremented before the new
     * id is made. Example: on the first call nothing is saved, the count goes from 0 to 1 and the
     * group gets createPageId(1).
     */
    @Override
    public void addPage() {
        // Resetting here makes paragraph numbers restart at 1 inside the new page.
        setParagraphCount(0);
        savePage();
        incrementPageCount();
        final Element pageElement = DocumentHelper.createElement(XliffTag.GROUP.tag());
        final String pageId = XliffUtils.createPageId(getPageCount());
        pageElement.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), pageId);
        pageElement.addAttribute(XliffAttribute.RESOURCE_TYPE.attribute(), "x-page");
        setPageContentHolder(new XliffPageContentHolder(new XliffPage(pageElement)));
        // Resets the per-page counter so createNewPage measures only the new page.
        _currentParagraphsPerPage = 0;
    }

    /**
     * Builds one paragraph from a list of translated contents: the first entry forms the
     * paragraph, and each later entry becomes an extra segment. Callers pass at least one content,
     * because the loop and attachParagraph both use the paragraph built from the first entry.
     */
    @Override
    public XliffParagraph addParagraph(final List<TranslatedContent> translatedContents) {
        XliffParagraph paragraph = null;
        XliffSegment segment = null;
        TranslatedContent translated = null;
        final Iterator<TranslatedContent> iterator = translatedContents.iterator();

        if (iterator.hasNext()) {
            // The first translated content creates the paragraph itself,
            // the following ones are appended to it as segments
            translated = iterator.next();
            paragraph = new XliffParagraph(translated.getSourceContent());

            // Only a non-empty target is written; otherwise the first segment keeps only its
            // source.
            if (!translated.isEmptyTargetContent()) {
                final Iterator<XliffSegment> segmentIterator = paragraph.getSegmentsIterator();
                if (segmentIterator.hasNext()) {
                    segment = segmentIterator.next();
                }
                updateSegmentTarget(segment, translated);
            }

            // Merges adjacent text nodes created while building the paragraph.
            paragraph.getXmlElement().normalize();
        }

        while (iterator.hasNext()) {
            translated = iterator.next();

            final Element segmentElement = DocumentHelper.createElement(XliffTag.SEGMENT.tag());
            // Every appended segment starts with id "1"; attachParagraph later calls
            // recalculateSegmentIDs on the whole paragraph.
            segmentElement.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), "1");
            paragraph.getXmlElement().add(segmentElement);

            final Element sourceElement = XliffUtils.createSourceElement(translated.getSourceContent().getContent());
            segmentElement.add(sourceElement);

            // Wraps the new element so the segment target can be set through the model classes.
            segment = new XliffSegment(new XliffSource(segmentElement, paragraph), paragraph);

            if (!translated.isEmptyTargetContent()) {
                updateSegmentTarget(segment, translated);
            }

            paragraph.getXmlElement().normalize();
        }

        attachParagraph(paragraph);
        // Both counters are running totals for the whole builder, and the total attribute is
        // rewritten after every paragraph. Example: paragraphs with 3 and 2 segments, with 1
        // translated in the second. The total attribute reads "3", then "5". The translated
        // attribute is absent after the first and reads "1" after the second.
        incrementTotalSegmentCount(paragraph.getSegmentCount());
        incrementTranslatedSegmentCount(paragraph.getTranslatedParagraphSegmentCount());
        addTotalSegmentCount(getTotalSegmentCount());

        // While no segment has been translated, the translated-count attribute is left out
        // entirely rather than stored as 0.
        if (getTranslatedSegmentCount() != 0) {
            addTranslatedSegmentCount(getTranslatedSegmentCount());
        }

        return paragraph;
    }

    /**
     * Builds a paragraph directly from translatable content. Empty content deletes the temporary
     * data and throws, so the builder cannot be used further.
     */
    @Override
    public XliffParagraph addParagraph(final TranslatableContentBuilder.TranslatableContent content) {
        if (StringUtils.isEmpty(content.getContent())) {
            removeTempData();
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.2"));
        }

        final XliffParagraph paragraph = new XliffParagraph(content);

        attachParagraph(paragraph);
        incrementTotalSegmentCount(paragraph.getSegmentCount());
        incrementTranslatedSegmentCount(paragraph.getTranslatedParagraphSegmentCount());
        addTotalSegmentCount(getTotalSegmentCount());

        if (getTranslatedSegmentCount() != 0) {
            addTranslatedSegmentCount(getTranslatedSegmentCount());
        }

        return paragraph;
    }

    /**
     * Attaches an already-built paragraph. A segment with alternative translations sets the
     * offline TM attribute to "true", and the flag is never cleared afterwards.
     */
    @Override
    public void addParagraph(final XliffParagraph paragraph) {
        attachParagraph(paragraph);

        if (paragraphContainsSegmentWithAltTrans(paragraph)) {
            setOfflineTm(true);
        }

        // Unsegmented paragraphs are attached but add nothing to either segment count.
        if (paragraph.isSegmented()) {
            incrementTotalSegmentCount(paragraph.getSegmentCount());
            incrementTranslatedSegmentCount(paragraph.getTranslatedParagraphSegmentCount());
            addTotalSegmentCount(getTotalSegmentCount());

            if (getTranslatedSegmentCount() != 0) {
                addTranslatedSegmentCount(getTranslatedSegmentCount());
            }
        }
    }

    /**
     * The skeleton file must exist when added. At save it is copied next to the target file if
     * needed, and referenced by a file URI in the header.
     */
    @Override
    public void addSkeleton(final File externalSkeletonFile) {
        if (!externalSkeletonFile.exists()) {
            removeTempData();
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.42"));
        }

        addSkeletonInternal(null, externalSkeletonFile);
    }

    @Override
    public void addSkeleton(final InputStream internalSkeletonInputStream) {
        // The empty-string content creates an empty internal-file element that serves as the
        // placeholder saveHeaderContent replaces. This call throws if a skeleton is already
        // present, before the stream is stored.
        addSkeletonInternal("", null);
        setInternalSkeletonInputStream(internalSkeletonInputStream);
    }

    /**
     * Blank content is rejected; otherwise the text is stored inside the internal-file element.
     */
    @Override
    public void addSkeleton(final String skeletonContent) {
        if (StringUtils.isBlank(skeletonContent)) {
            removeTempData();
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.1"));
        }

        addSkeletonInternal(skeletonContent, null);
    }

    /**
     * The helper accumulates every system attribute, and its whole serialized form replaces the
     * single system-attributes entry on each call.
     */
    public void addSystemAttribute(final String key, final String value) {
        final XliffSystemAttributeHelper systemAttributeHelper = getSystemAttributeHelper();
        systemAttributeHelper.addSystemAttribute(key, value);
        getAttributes().put(XliffAttribute.SYSTEM_ATTRIBUTES.attribute(), systemAttributeHelper.serialize());
    }

    /**
     * A null or empty map returns early and leaves the existing serialized value untouched.
     */
    public void addSystemAttributes(final Map<String, String> customAttributes) {
        if (MapUtils.isEmpty(customAttributes)) {
            return;
        }

        final XliffSystemAttributeHelper systemAttributeHelper = getSystemAttributeHelper();
        systemAttributeHelper.addSystemAttributes(customAttributes);
        getAttributes().put(XliffAttribute.SYSTEM_ATTRIBUTES.attribute(), systemAttributeHelper.serialize());
    }

    @Override
    public void addUserAttribute(final String key, final String value) {
        final XliffUserAttributeHelper userAttributeHelper = getUserAttributeHelper();
        userAttributeHelper.addUserAttribute(key, value);
        getAttributes().put(XliffAttribute.USER_ATTRIBUTES.attribute(), userAttributeHelper.serialize());
    }

    @Override
    public void addUserAttributes(final Map<String, String> customAttributes) {
        if (MapUtils.isEmpty(customAttributes)) {
            return;
        }

        final XliffUserAttributeHelper userAttributeHelper = getUserAttributeHelper();
        userAttributeHelper.addUserAttributes(customAttributes);
        getAttributes().put(XliffAttribute.USER_ATTRIBUTES.attribute(), userAttributeHelper.serialize());
    }

    /**
     * Returns the normalized datatype, for example "x-foo" for a constructor argument of "foo".
     */
    @Override
    public String getDatatype() {
        return getAttributes().get(XliffAttribute.DATATYPE.attribute());
    }

    /**
     * Creates an empty header on first use. Each call returns a new wrapper around the same shared
     * element, so edits made through it appear in the saved header.
     */
    public XliffHeader getOrCreateHeader() {
        Element headerElement = getHeaderElement();
        if (headerElement == null) {
            headerElement = DocumentHelper.createElement(XliffTag.HEADER.tag());
            setHeaderElement(headerElement);
        }
        return new XliffHeader(getHeaderElement());
    }

    @Override
    public String getOriginalFileName() {
        // The stored name is passed through XML entity decoding before being returned.
        return XmlUtils.decodeXmlEntities(getAttributes().get(XliffAttribute.ORIGINAL_FILE.attribute()));
    }

    @Override
    public int getPageCount() {
        return _pageCount;
    }

    @Override
    public int getParagraphCount() {
        return _paragraphCount;
    }

    public int getParagraphsPerPage() {
        return _paragraphsPerPage;
    }

    @Override
    public Locale getSourceLocale() {
        // Rebuilds a Locale from the IANA code stored by the constructor.
        return Locale.makeLocale(getAttributes().get(XliffAttribute.SOURCE_LOCALE.attribute()));
    }

    @Override
    public Locale getTargetLocale() {
        return Locale.makeLocale(getAttributes().get(XliffAttribute.TARGET_LOCALE.attribute()));
    }

    public int getTotalSegmentCount() {
        return _totalSegmentCount;
    }

    public int getTranslatedSegmentCount() {
        return _translatedSegmentCount;
    }

    /**
     * Requires a prior save because the document is read from the written file.
     */
    @Override
    public XliffDocument getXliffDocument() {
        if (!saved()) {
            throw new RuntimeException(
                    "Dear Programmer, you need to save the DefaultXliffBuilder before getting its XliffDocument.");
        }
        return new XliffDocument(getXliffFileInternal());
    }

    @Override
    public File getXliffFile() {
        if (!saved()) {
            throw new RuntimeException(
                    "Dear Programmer, you need to save the DefaultXliffBuilder before getting its XliffFile.");
        }
        return getXliffFileInternal();
    }

    /**
     * Closes the temporary handle and deletes the temporary file. A close failure is only logged
     * at debug level. getTemporaryData creates a temporary file first if none exists yet.
     */
    @Override
    public boolean removeTemporaryData() {
        try {
            getTemporaryData().close();
        } catch (final IOException e) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("DefaultXliffBuilder.49"));
            }
        }
        return removeTemporaryData(getTempFile());
    }

    /**
     * Returns true if forceDelete succeeds. An IOException is logged and reported as false instead
     * of being thrown.
     */
    public boolean removeTemporaryData(File temporaryFile) {
        try {
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("DefaultXliffBuilder.26"),
                        temporaryFile.getAbsoluteFile()));
            }

            FileUtils.forceDelete(temporaryFile);
            return true;
        } catch (final IOException e) {
            _logger.error(Messages.getString("DefaultXliffBuilder.58"));
            return false;
        }
    }

    /**
     * Writes the whole XLIFF file once; later calls do nothing. On any failure the stream is
     * closed, the temporary data and the partial target file are deleted, and the error is
     * rethrown wrapped.
     */
    @Override
    public void save(final File targetFile) {
        if (!saved()) {
            FileOutputStream outputStream;
            try {
                // If the target cannot be opened, the temporary data is deleted before rethrowing.
                outputStream = new FileOutputStream(targetFile);
            } catch (final FileNotFoundException e1) {
                removeTempData();
                throw new RuntimeException(e1);
            }

            try {
                // Must come before the header is written, because writeURLToSkeleton adds the
                // skeleton href attribute to the header element.
                saveSkeleton(targetFile);

                byte[] tempArray = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes(StandardCharsets.UTF_8);
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("DefaultXliffBuilder.28"));
                }

                outputStream.write(tempArray);

                // The opening element is built from the attribute map as it stands now, so counts
                // and settings up to this point are included.
                tempArray = getStartByteArray();
                outputStream.write(tempArray);

                if (getHeaderElement() != null) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("DefaultXliffBuilder.29"));
                    }
                    try {
                        saveHeaderContent(outputStream);
                    } catch (final Throwable e) {
                        e.printStackTrace();
                        throw e;
                    }
                }

                tempArray = XliffUtils.getBodyArray();
                outputStream.write(tempArray);

                // Also flushes the still-open page into the temporary file before copying, so the
                // last page is included.
                writeTempDataToXliff(outputStream);

                tempArray = XliffUtils.getEndOfDocumentArray();
                if (_logger.isInfoEnabled()) {
                    _logger.info(String.format(Messages.getString("DefaultXliffBuilder.30"),
                            targetFile.getAbsoluteFile()));
                }

                outputStream.write(tempArray);

                outputStream.flush();
                outputStream.close();
            } catch (final Exception e) {
                try {
                    // If closing fails, only the temporary data is removed and the close failure
                    // is thrown; the partial target is not deleted on that path.
                    outputStream.close();
                } catch (final IOException e1) {
                    removeTempData();
                    throw new RuntimeException(e1);
                }

                // Deletes both the temporary file and the partially written target.
                removeTempData(targetFile);
                throw new RuntimeException(Messages.getString("DefaultXliffBuilder.3"), e);
            }

            // On success the temporary file is deleted. Setting _xliffFile makes getXliffFile
            // available and turns later save calls into no-ops.
            removeTempData();
            _xliffFile = targetFile;
        }
    }

    /**
     * Each editor-option setter changes one flag and then reserializes all options into the single
     * editor-options attribute.
     */
    public void setCanAddFormatting(final boolean canAddFormatting) {
        _editorOptions.setCanAddFormatting(canAddFormatting);
        getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), _editorOptions.persistToAttribute());
    }

    @Override
    public void setCanEditSource(final boolean canEditSource) {
        _editorOptions.setCanEditSource(canEditSource);
        getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), _editorOptions.persistToAttribute());
    }

    @Override
    public void setCanMerge(final boolean canMerge) {
        _editorOptions.setCanMerge(canMerge);
        getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), _editorOptions.persistToAttribute());
    }

    @Override
    public void setCanSplitMerge(final boolean canSplitMergeInParagraph) {
        _editorOptions.setCanSplitMerge(canSplitMergeInParagraph);
        getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), _editorOptions.persistToAttribute());
    }

    @Override
    public void setCanUnlockExacts(final boolean canUnlockExacts) {
        _editorOptions.setCanUnlockExacts(canUnlockExacts);
        getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), _editorOptions.persistToAttribute());
    }

    /**
     * Replaces the options object itself, so later setter calls change the passed-in instance.
     */
    public void setEditorOptions(final EditorOptions options) {
        _editorOptions = options;
        getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), _editorOptions.persistToAttribute());
    }

    @Override
    public void setGrading(final EditorOptions.GradingEnum grading) {
        _editorOptions.setGrading(grading);
        getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), _editorOptions.persistToAttribute());
    }

    /**
     * False removes the attribute rather than storing "false".
     */
    @Override
    public void setOutForReview(final boolean outForReview) {
        if (!outForReview) {
            getAttributes().remove(XliffAttribute.OUT_FOR_REVIEW.attribute());
        } else {
            getAttributes().put(XliffAttribute.OUT_FOR_REVIEW.attribute(), "true");
        }
    }

    /**
     * Allowed only before the first page exists, because a page split depends on the limit from
     * the start; afterwards it throws.
     */
    @Override
    public void setParagraphsPerPage(final int paragraphsPerPage) {
        if (getPageContentHolder() == null) {
            _paragraphsPerPage = paragraphsPerPage > 0 ? paragraphsPerPage : 0;
        } else {
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.9"));
        }
    }

    /**
     * Stores the exported text of the model as an attribute and keeps the model in a field.
     */
    @Override
    public void setQaModel(QAModel qaModel) {
        _qaModel = qaModel;
        getAttributes().put(XliffAttribute.QA_MODEL.attribute(), QAModelHelper.export(_qaModel));
    }

    /**
     * Blank values remove the attribute, and so do the setters below.
     */
    @Override
    public void setSplitFile(final String splitFile) {
        if (StringUtils.isBlank(splitFile)) {
            getAttributes().remove(XliffAttribute.SPLIT_FILE.attribute());
        } else {
            getAttributes().put(XliffAttribute.SPLIT_FILE.attribute(), splitFile);
        }
    }

    @Override
    public void setSplitFileSequence(final String splitFileSequence) {
        if (StringUtils.isBlank(splitFileSequence)) {
            getAttributes().remove(XliffAttribute.SPLIT_FILE_SEQUENCE.attribute());
        } else {
            getAttributes().put(XliffAttribute.SPLIT_FILE_SEQUENCE.attribute(), splitFileSequence);
        }
    }

    @Override
    public void setTargetEncoding(final String encoding) {
        if (StringUtils.isBlank(encoding)) {
            getAttributes().remove(XliffAttribute.TARGETENCODING.attribute());
        } else {
            getAttributes().put(XliffAttribute.TARGETENCODING.attribute(), encoding);
        }
    }

    @Override
    public void setTargetEol(final String eol) {
        if (StringUtils.isBlank(eol)) {
            getAttributes().remove(XliffAttribute.TARGETEOL.attribute());
        } else {
            getAttributes().put(XliffAttribute.TARGETEOL.attribute(), eol);
        }
    }

    /**
     * A null locale removes the target attribute; otherwise its IANA code is stored.
     */
    @Override
    public void setTargetLocale(final Locale locale) {
        if (locale == null) {
            getAttributes().remove(XliffAttribute.TARGET_LOCALE.attribute());
        } else {
            getAttributes().put(XliffAttribute.TARGET_LOCALE.attribute(), locale.toIANALocaleCode());
        }
    }

    /**
     * Creates the header if needed and adds exactly one skeleton element. Non-null content makes
     * an internal-file element, which gets text only when the content is non-empty. A file makes
     * an external-file element whose href is added at save. Both null, or a second skeleton,
     * deletes the temporary data and throws.
     */
    private void addSkeletonInternal(final String skeletonContent, final File externalSkeletonFile) {
        if (getHeaderElement() == null) {
            final Element header = DocumentHelper.createElement(XliffTag.HEADER.tag());
            setHeaderElement(header);
        }

        Element skeletonElement = getHeaderElement().element(XliffTag.SKELETON.tag());
        if (skeletonElement == null) {
            skeletonElement = getHeaderElement().addElement(XliffTag.SKELETON.tag());

            if (skeletonContent != null) {
                final Element skeleton = skeletonElement.addElement(XliffTag.INTERNAL_FILE.tag());
                if (StringUtils.isNotEmpty(skeletonContent)) {
                    skeleton.addText(skeletonContent);
                }
                if (_logger.isInfoEnabled()) {
                    _logger.info(Messages.getString("DefaultXliffBuilder.45"));
                }
            } else if (externalSkeletonFile != null) {
                skeletonElement.addElement(XliffTag.EXTERNAL_FILE.tag());
                setSkeletonFile(externalSkeletonFile);
                if (_logger.isInfoEnabled()) {
                    _logger.info(String.format(Messages.getString("DefaultXliffBuilder.46"),
                            externalSkeletonFile.getAbsolutePath()));
                }
            } else {
                removeTempData();
                throw new RuntimeException(Messages.getString("DefaultXliffBuilder.44"));
            }

            return;
        }

        removeTempData();
        throw new RuntimeException(Messages.getString("DefaultXliffBuilder.19"));
    }

    /**
     * Stores the count as a decimal string, replacing any earlier value.
     */
    private void addTotalSegmentCount(final int totalSegmentCount) {
        final Set<String> attributes = getAttributes().keySet();
        if (attributes.contains(XliffAttribute.TOTAL_SEGMENT_COUNT.attribute())) {
            getAttributes().remove(XliffAttribute.TOTAL_SEGMENT_COUNT.attribute());
        }
        getAttributes().put(XliffAttribute.TOTAL_SEGMENT_COUNT.attribute(), String.valueOf(totalSegmentCount));
    }

    /**
     * Stores the translated-segment count as a decimal string, replacing any earlier value.
     */
    private void addTranslatedSegmentCount(final int totalSegmentCount) {
        final Set<String> attributes = getAttributes().keySet();
        if (attributes.contains(XliffAttribute.TRANSLATED_SEGMENT_COUNT.attribute())) {
            getAttributes().remove(XliffAttribute.TRANSLATED_SEGMENT_COUNT.attribute());
        }
        getAttributes().put(XliffAttribute.TRANSLATED_SEGMENT_COUNT.attribute(), String.valueOf(totalSegmentCount));
    }

    /**
     * Opens page 1 if no page exists, assigns the paragraph's id, then checks whether the page is
     * full. Example with a limit of 2: the third paragraph first gets id (1,3). Page 1 is then
     * full, so addPage saves it and opens page 2, and the id is reassigned as (2,1).
     */
    private void attachParagraph(final XliffParagraph paragraph) {
        if (getPageContentHolder() == null) {
            addPage();
        }

        // The id is assigned before the page check, so it must be set again if a new page opens.
        setParagraphId(paragraph);
        paragraph.setRestype("x-paragraph");
        XliffPageContent group = getPageContentHolder().getContent();

        if (createNewPage()) {
            group = getPageContentHolder().getContent();
            setParagraphId(paragraph);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("DefaultXliffBuilder.22"), paragraph.getId(), group.getId()));
        }
        group.addParagraph(paragraph);
        // Counts the paragraph against the page it actually landed in.
        _currentParagraphsPerPage++;
    }

    private void checkArguments(final Locale sourceLanguage, final String originalFileName, final String datatype) {
        if (sourceLanguage == null) {
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.4"));
        }

        if (originalFileName == null) {
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.5"));
        }

        if (datatype == null) {
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.6"));
        }

        // Values are stored only after all three null checks pass.
        getAttributes().put(XliffAttribute.SOURCE_LOCALE.attribute(), sourceLanguage.toIANALocaleCode());
        getAttributes().put(XliffAttribute.ORIGINAL_FILE.attribute(), originalFileName);

        final String normalizedDatatype = normalizeDatatype(datatype);
        getAttributes().put(XliffAttribute.DATATYPE.attribute(), normalizedDatatype);
    }

    /**
     * Opens a new page only when a positive limit is set and the open page already holds that many
     * paragraphs; with a limit of 0 it never splits.
     */
    private boolean createNewPage() {
        boolean created = false;

        if (_paragraphsPerPage > 0 && _currentParagraphsPerPage >= _paragraphsPerPage) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("DefaultXliffBuilder.51"));
            }
            addPage();
            created = true;
        }

        return created;
    }

    /**
     * Serializes a group into text for the temporary file by a recursive walk that starts each
     * piece on a new line.
     */
    private String createRepresentaiton(final Element groupElement) {
        final StringBuilder builder = new StringBuilder();
        createRepresentaiton(groupElement, builder);
        return builder.toString();
    }

    /**
     * Elements with restype "x-paragraph" are rendered whole through a paragraph wrapper. Other
     * elements with a non-blank restype are written as open and close tags around their children,
     * or self-closing when empty. Elements without a restype are skipped together with their
     * children. Example: a page holding two paragraphs yields newline-separated open tag,
     * paragraph, paragraph and close tag.
     */
    private void createRepresentaiton(final Element groupElement, final StringBuilder builder) {
        final String resType = groupElement.attributeValue(XliffAttribute.RESOURCE_TYPE.attribute());

        if ("x-paragraph".equals(resType)) {
            final XliffParagraph paragraph = new InnerXliffParagraph(groupElement, null, null);
            builder.append('\n');
            builder.append(paragraph.getStringRepresentation());
        } else if (StringUtils.isNotBlank(resType)) {

            if (!groupElement.hasContent()) {
                builder.append('\n');
                builder.append(XliffUtils.getSelfClosingStringRepresentation(groupElement));
            } else {

                builder.append('\n');
                builder.append(XliffUtils.getOpenStringRepresentation(groupElement));

                final List<Element> children = groupElement.elements();

                for (final Element child : children) {
                    createRepresentaiton(child, builder);
                }

                builder.append('\n');
                builder.append(XliffUtils.getCloseStringRepresentation(groupElement));
            }
        }
    }

    private String[] getAdditionalNamespaces() {
        return _additionalNamespaces;
    }

    private Map<String, String> getAttributes() {
        return _attributes;
    }

    /**
     * Serializes the whole header with dom4j and encodes it as UTF-8.
     */
    private byte[] getHeaderArray() {
        return getHeaderElement().asXML().getBytes(StandardCharsets.UTF_8);
    }

    private Element getHeaderElement() {
        return _headerElement;
    }

    private InputStream getInternalSkeletonInputStream() {
        return _internalSkeletonInputStream;
    }

    /**
     * Walks the iterator to its end and returns the last segment, or null when the paragraph has
     * none.
     */
    private XliffSegment getLastParagraphSegment(XliffParagraph paragraph) {

        final Iterator<XliffSegment> segmentIterator = paragraph.getSegmentsIterator();
        XliffSegment lastSegment = null;

        while (segmentIterator.hasNext()) {
            lastSegment = segmentIterator.next();
        }
        return lastSegment;

    }

    private XliffPageContentHolder getPageContentHolder() {
        return _pageContentHolder;
    }

    private File getSkeletonFile() {
        return _skeletonFile;
    }

    /**
     * Builds the opening XLIFF text from the current attributes and additional namespaces, then
     * encodes it as UTF-8.
     */
    private byte[] getStartByteArray() {

        final String xliffFileStartAsString = XliffUtils.getXliffFileStartAsString(getAttributes(),
                getAdditionalNamespaces());
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("DefaultXliffBuilder.34"), xliffFileStartAsString));
        }

        return xliffFileStartAsString.getBytes(StandardCharsets.UTF_8);

    }

    private XliffSystemAttributeHelper getSystemAttributeHelper() {
        return _systemAttributeHelper;
    }

    private File getTempFile() {
        return _tempFile;
    }

    /**
     * Creates the temporary file in the default temporary directory with a ".tmp" suffix on first
     * use and opens it for reading and writing. If creation fails, any partial file is deleted and
     * the error is wrapped. The flag is set only after success.
     */
    private RandomAccessFile getTemporaryData() {
        if (!isCreatedTempData()) {
            try {
                _tempFile = File.createTempFile("tempXliffBuilder", null);
                if (_logger.isInfoEnabled()) {
                    _logger.info(String.format(Messages.getString("DefaultXliffBuilder.20"),
                            _tempFile.getAbsoluteFile()));
                }
                _temporaryData = new RandomAccessFile(_tempFile, "rw");
            } catch (final IOException e) {
                FileUtils.deleteQuietly(_tempFile);
                throw new RuntimeException(Messages.getString("DefaultXliffBuilder.0"), e);
            }
            setCreatedTempData(true);
        }

        return _temporaryData;
    }

    private XliffUserAttributeHelper getUserAttributeHelper() {
        return _userAttributeHelper;
    }

    private File getXliffFileInternal() {
        return _xliffFile;
    }

    private void incrementPageCount() {
        _pageCount++;
    }

    private void incrementParagraphCount() {
        _paragraphCount++;
    }

    private void incrementTotalSegmentCount(final int increment) {
        _totalSegmentCount += increment;
    }

    private void incrementTranslatedSegmentCount(final int increment) {
        _translatedSegmentCount += increment;
    }

    private boolean isCreatedTempData() {
        return _createdTempData;
    }

    /**
     * Known datatypes map to the enum's value. Others get an "x-" prefix unless they already have
     * one, so "foo" becomes "x-foo" and "x-foo" is unchanged.
     */
    private String normalizeDatatype(String datatype) {
        final XliffDatatypeEnum datatypeEnum = XliffDatatypeEnum.get(datatype);
        if (datatypeEnum != null) {
            return datatypeEnum.dataType();
        } else {
            if (datatype.startsWith("x-")) {
                return datatype;
            } else {
                return "x-" + datatype;
            }
        }
    }

    /**
     * Returns true at the first segment holding alternative translations, without checking the
     * rest.
     */
    private boolean paragraphContainsSegmentWithAltTrans(final XliffParagraph paragraph) {

        final XliffParagraph.XliffSegmentIterator paragraphSegments = paragraph.getSegmentsIterator();
        while (paragraphSegments.hasNext()) {
            final XliffSegment segment = paragraphSegments.next();
            if (segment.containsAltTrans()) {
                return true;
            }
        }
        return false;
    }

    private void removeTempData() {
        removeTempData(null);
    }

    /**
     * Closes and deletes the temporary file, and optionally the destination file. IOExceptions are
     * only logged, so callers go on to throw their own exception.
     */
    private void removeTempData(File destinationXliffFile) {
        try {
            getTemporaryData().close();

            if (_logger.isInfoEnabled()) {
                _logger.info(
                        String.format(Messages.getString("DefaultXliffBuilder.35"), getTempFile().getAbsoluteFile()));
            }
            FileUtils.forceDelete(getTempFile());

            if (destinationXliffFile != null) {
                if (_logger.isInfoEnabled()) {
                    _logger.info(String.format(Messages.getString("DefaultXliffBuilder.50"),
                            destinationXliffFile.getAbsolutePath()));
                }
                destinationXliffFile = destinationXliffFile.getAbsoluteFile();
                FileUtils.forceDelete(destinationXliffFile);
            }

        } catch (final IOException e) {
            _logger.error(Messages.getString("DefaultXliffBuilder.7"), e);
        }
    }

    private boolean saved() {
        return _xliffFile != null;
    }

    /**
     * Without a stream, the serialized header is written as is. With a stream, the header text is
     * split at the placeholder. The builder writes the part before it, an opening tag, the stream
     * bytes in chunks until read returns -1, a closing tag, and the part after it. The closing
     * tags of the enclosing elements ensure a second part exists.
     */
    private void saveHeaderContent(final OutputStream outputStream) throws IOException {
        byte[] tempArray = new byte[BUFFER_SIZE];
        int readBytes = 0;
        final String temp = getHeaderElement().asXML();

        if (getInternalSkeletonInputStream() != null) {
            final String[] splitedHeader = temp.split(INTERNAL_FILE_TAG);
            tempArray = splitedHeader[0].getBytes(StandardCharsets.UTF_8);
            outputStream.write(tempArray);
            tempArray = OPEN_INTERNAL_FILE_TAG.getBytes(StandardCharsets.UTF_8);
            outputStream.write(tempArray);

            tempArray = new byte[BUFFER_SIZE];
            while ((readBytes = getInternalSkeletonInputStream().read(tempArray, 0, BUFFER_SIZE)) > -1) {
                outputStream.write(tempArray, 0, readBytes);
            }

            tempArray = CLOSE_INTERNAL_FILE_TAG.getBytes(StandardCharsets.UTF_8);
            outputStream.write(tempArray);

            tempArray = splitedHeader[1].getBytes(StandardCharsets.UTF_8);
            outputStream.write(tempArray);
        } else {
            outputStream.write(getHeaderArray());
        }
    }

    /**
     * Writes the open page's group to the temporary file. The holder itself is left in place for
     * addPage to replace, and any failure removes the temporary data before rethrowing.
     */
    private void savePage() {
        final XliffPageContentHolder pageContentHolder = getPageContentHolder();
        if (pageContentHolder != null) {
            final XliffPageContent group = pageContentHolder.getContent();
            try {
                writeGroupToTempData(group.getXmlElement(), group.getId());
            } catch (final Exception e) {
                removeTempData();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Only an external skeleton needs work. If it already sits in the target's directory, only the
     * href is set; otherwise it is copied there first. The absolute parent paths are compared as
     * pathnames.
     */
    private void saveSkeleton(final File destinationXliffFile) {
        final File skeletonFile = getSkeletonFile();
        if (skeletonFile == null) {
            return;
        }

        final File destinationDir = destinationXliffFile.getAbsoluteFile().getParentFile();
        final File skeletonDir = skeletonFile.getAbsoluteFile().getParentFile();
        if (destinationDir.compareTo(skeletonDir) == 0) {
            writeURLToSkeleton(destinationDir, skeletonFile);
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("DefaultXliffBuilder.47"));
            }
            return;
        }

        try {
            FileUtils.copyFileToDirectory(skeletonFile, destinationDir);
        } catch (final IOException e) {
            removeTempData();
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.43"), e);
        }

        writeURLToSkeleton(destinationDir, skeletonFile);
    }

    private void setCreatedTempData(final boolean createdTempData) {
        _createdTempData = createdTempData;
    }

    private void setHeaderElement(final Element headerElement) {
        _headerElement = headerElement;
    }

    private void setInternalSkeletonInputStream(final InputStream internalSkeletonInputStream) {
        _internalSkeletonInputStream = internalSkeletonInputStream;
    }

    /**
     * Stores the boolean as "true" or "false".
     */
    private void setOfflineTm(final boolean offlineTm) {
        final String offlineTmString = String.valueOf(offlineTm);
        if (!StringUtils.isNotBlank(offlineTmString)) {
            getAttributes().remove(XliffAttribute.OFFLINE_TM.attribute());
        } else {
            getAttributes().put(XliffAttribute.OFFLINE_TM.attribute(), offlineTmString);
        }
    }

    private XliffPageContentHolder setPageContentHolder(final XliffPageContentHolder page) {
        _pageContentHolder = page;
        return page;
    }

    private void setPageCount(final int pageCount) {
        _pageCount = pageCount;
    }

    private void setParagraphCount(final int paragraphCount) {
        _paragraphCount = paragraphCount;
    }

    /**
     * Advances the page-local paragraph number, builds the id from the page and paragraph numbers,
     * then asks the paragraph to recalculate its segment ids.
     */
    private void setParagraphId(final XliffParagraph paragraph) {
        incrementParagraphCount();

        paragraph.setId(XliffUtils.createParagraphId(getPageCount(), getParagraphCount()));

        paragraph.recalculateSegmentIDs();
    }

    private void setSkeletonFile(final File skeletonFile) {
        _skeletonFile = skeletonFile;
    }

    /**
     * Gives every builder a fresh random UUID attribute.
     */
    private void setUuid() {
        getAttributes().put(XliffAttribute.UUID.attribute(), UUID.randomUUID().toString());
    }

    /**
     * Sets the target content first, because the score is applied to the target object obtained
     * afterwards.
     */
    private void updateSegmentTarget(XliffSegment segment, TranslatedContent translated) {
        segment.updateTarget(translated.getTargetContent());
        segment.getTarget().updateScore(translated.getTmScore());
    }

    /**
     * Appends at the current file position. The position only advances through writes until
     * writeTempDataToXliff seeks to 0, so pages accumulate in the order they were closed. Write
     * failures are wrapped without cleanup here; callers handle it.
     */
    private void writeGroupToTempData(final Element groupElement, final String groupId) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("DefaultXliffBuilder.36"), groupId));
        }
        final String xml = createRepresentaiton(groupElement);
        final byte[] tempArray = xml.getBytes(StandardCharsets.UTF_8);
        try {
            getTemporaryData().write(tempArray);
        } catch (final IOException e) {
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.8"), e);
        }
    }

    /**
     * The open page has never been written by addPage, so it is appended first. The whole
     * temporary file is then copied from the start in BUFFER_SIZE chunks. Example: 2500 bytes are
     * copied as 1024, 1024 and 452. With no page ever opened, nothing is written and the body is
     * empty.
     */
    private void writeTempDataToXliff(final OutputStream outputStream) throws Exception {
        final XliffPageContentHolder pageContentHolder = getPageContentHolder();
        if (pageContentHolder != null) {
            final XliffPageContent group = pageContentHolder.getContent();
            writeGroupToTempData(group.getXmlElement(), group.getId());
            final RandomAccessFile tempData = getTemporaryData();
            final long tempLength = tempData.length();
            long bytesRead = 0;
            byte[] byteArray;
            int arrayLength = 0;

            tempData.seek(0);

            while (tempLength != bytesRead) {
                arrayLength = tempLength - bytesRead < BUFFER_SIZE ? (int) (tempLength - bytesRead) : BUFFER_SIZE;

                byteArray = new byte[arrayLength];

                tempData.read(byteArray);
                outputStream.write(byteArray);

                bytesRead += arrayLength;
            }
        }
    }

    /**
     * Sets the external-file element's href to the file URI of the skeleton's name inside the
     * destination directory. The element must already exist from addSkeletonInternal; otherwise
     * the temporary data is deleted and an exception thrown.
     */
    private void writeURLToSkeleton(final File destinationDir, final File skeletonFile) {
        final File destinationSkeleton = new File(destinationDir, skeletonFile.getName());
        final URI skeletonURI = destinationSkeleton.toURI();
        final Element externalSkeletonElement = XliffUtils.selectSingleNode(getHeaderElement(),
                XliffTag.SKELETON.tag(), XliffTag.EXTERNAL_FILE.tag());

        if (externalSkeletonElement == null) {
            removeTempData();
            throw new RuntimeException(Messages.getString("DefaultXliffBuilder.48"));
        }

        externalSkeletonElement.addAttribute(XliffAttribute.SKELETON_HREF_ATTRIBUTE.attribute(),
                skeletonURI.toString());
    }

    /**
     * Resets only the field; the count attribute keeps its last written value until the next
     * paragraph rewrites it.
     */
    protected void setTotalSegmentCount(final int totalSegmentCount) {
        _totalSegmentCount = totalSegmentCount;
    }

    protected void setTranslatedSegmentCount(final int translatedSegmentCount) {
        _translatedSegmentCount = translatedSegmentCount;
    }

    /**
     * Lets createRepresentaiton wrap an existing paragraph element, with no identifier or
     * document, just to obtain its string form.
     */
    private class InnerXliffParagraph extends XliffParagraph {
        public InnerXliffParagraph(Element xliffTranslatableElement, ParagraphIdentifier paragraphIdentifier,
                XliffDocument XliffDocument) {
            super(xliffTranslatableElement, paragraphIdentifier, XliffDocument);
        }
    }
}
