/*
 * Gives page-, paragraph- and segment-level read, edit and save access to one XLIFF file, reading
 * each element from its byte range on demand. Cheap getters go through a quick initialization that
 * regex-scans the opening file tag of the source file. Structural access goes through a full
 * initialization that copies the source into a working copy, SAX pre-parses it to record the byte
 * offsets of pages, paragraphs and segments, and creates a temporary data handler that holds
 * edits. An element is built by parsing either its edited version from the temporary data or its
 * byte range in the working copy. Attribute setters write into one shared attribute map that save
 * passes on to the temporary data handler, and one hidden-segments flag filters the iterators,
 * counts and position lookups.
 */
package org.brarimex.foundation3.xliff.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.crypt.Md5Checksum;
import org.brarimex.foundation3.io.ChunkInputStream;
import org.brarimex.foundation3.placeables.PlaceableManager;
import org.brarimex.foundation3.placeables.PlaceableTypeHandler;
import org.brarimex.foundation3.qamodel.QAModel;
import org.brarimex.foundation3.qamodel.QAModelHelper;
import org.brarimex.foundation3.xliff.TemporaryDataException;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffListIteratorImpl;
import org.brarimex.foundation3.xliff.XliffSegtypeEnum;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.handler.XliffElementHandler;
import org.brarimex.foundation3.xliff.handler.XliffPreParseHandler;
import org.brarimex.foundation3.xliff.notification.XliffNotification;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.randomaccess.RandomAccessInputStream;
import org.brarimex.foundation3.xliff.randomaccess.RandomAccessInputStreamType;
import org.brarimex.foundation3.xliff.validator.TranslatableError;
import org.brarimex.foundation3.xliff.validator.Validator;
import org.brarimex.foundation3.xml.XmlSAXParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Notification registration is delegated to the XliffNotificationSupport created in the
 * constructor, and the same support object is handed to the pre-parse stream and to the save
 * routine so listeners hear start, end and save events. Most public methods lazily trigger either
 * the quick or the full initialization themselves, so callers never need to call initialize first.
 * Instances hold a working copy on disk and are not guarded against concurrent use.
 */
public class XliffDocument implements XliffNotification {
    /**
     * Read-only list iterator over pages whose list of page positions is fixed when it is
     * constructed, so later changes to the hidden-segments flag do not affect an iterator already
     * handed out. Each call to next or previous parses the page again through getPage, so it may
     * throw TemporaryDataException wrapped as declared there. The add, remove and set operations
     * always throw UnsupportedOperationException.
     */
    public class XliffPageIterator implements ListIterator<XliffPage>, Iterable<XliffPage> {
        private ListIterator<PagePosition> _pageIterator;
        private List<PagePosition> _pagePositionList;

        public XliffPageIterator() {
            initIterator();
        }

        @Override
        public void add(XliffPage o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return getPageIterator().hasNext();
        }

        @Override
        public boolean hasPrevious() {
            return getPageIterator().hasPrevious();
        }

        @Override
        public ListIterator<XliffPage> iterator() {
            return this;
        }

        @Override
        public XliffPage next() {
            // Every step re-reads and re-parses the page bytes, so holding the returned XliffPage
            // is cheaper than stepping back and forth over the same page.
            return getPage(getPageIterator().next());
        }

        @Override
        public int nextIndex() {
            return getPageIterator().nextIndex();
        }

        @Override
        public XliffPage previous() {
            return getPage(getPageIterator().previous());
        }

        @Override
        public int previousIndex() {
            return getPageIterator().previousIndex();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(XliffPage o) {
            throw new UnsupportedOperationException();
        }

        private ListIterator<PagePosition> getPageIterator() {
            return _pageIterator;
        }

        /**
         * Page order is the iteration order of the page-position map produced by the pre-parse.
         * When hidden segments are excluded, a page is skipped only if every one of its paragraphs
         * is hidden; a page with at least one visible paragraph is still returned whole.
         */
        private void initIterator() {
            _pagePositionList = new ArrayList<PagePosition>();
            if (useHiddenSegments()) {
                _pagePositionList.addAll(getPagePositions().values());
            } else {
                _pagePositionList.addAll(getPagePositions().values().stream()
                        .filter(pagePosition -> !pagePosition.areAllParagraphsHidden()).collect(Collectors.toList()));
            }
            _pageIterator = new XliffListIteratorImpl<PagePosition>(_pagePositionList);
        }
    }

    /**
     * Read-only paragraph iterator built over the ordered paragraph list that
     * initParagraphPositionList creates during full initialization. It can start at the beginning
     * or at a named paragraph id, and like the page iterator it parses each paragraph anew on
     * every step and rejects add, remove and set.
     */
    public class XliffParagraphIterator implements ListIterator<XliffParagraph>, Iterable<XliffParagraph> {
        private ListIterator<ParagraphIdentifier> _paragraphIdentifiersIterator;

        public XliffParagraphIterator() {
            this(null);
        }

        public XliffParagraphIterator(String startParagraph) {
            initIterator(startParagraph);
        }

        @Override
        public void add(XliffParagraph o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return getParagraphIdentifiersIterator().hasNext();
        }

        @Override
        public boolean hasPrevious() {
            return getParagraphIdentifiersIterator().hasPrevious();
        }

        @Override
        public ListIterator<XliffParagraph> iterator() {
            return this;
        }

        @Override
        public XliffParagraph next() {
            return getParagraph(getParagraphIdentifiersIterator().next());
        }

        @Override
        public int nextIndex() {
            return getParagraphIdentifiersIterator().nextIndex();
        }

        @Override
        public XliffParagraph previous() {
            return getParagraph(getParagraphIdentifiersIterator().previous());
        }

        @Override
        public int previousIndex() {
            return getParagraphIdentifiersIterator().previousIndex();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(XliffParagraph o) {
            throw new UnsupportedOperationException();
        }

        private ListIterator<ParagraphIdentifier> getParagraphIdentifiersIterator() {
            return _paragraphIdentifiersIterator;
        }

        /**
         * With no start id the iterator runs over the full list, or over the visible paragraphs
         * only when hidden segments are excluded, a paragraph counting as hidden when all its
         * segments are hidden. With a start id, the stored list index of that id is looked up and,
         * when hidden paragraphs are filtered out, reduced by the number of hidden paragraphs
         * before it, so the index matches the filtered list.
         */
        private void initIterator(String startParagraph) {
            List<ParagraphIdentifier> paragraphIdentifiersList = getParagraphIdentifiersList();
            if (startParagraph == null) {
                List<ParagraphIdentifier> paragraphIdentifiers = useHiddenSegments() ? paragraphIdentifiersList
                        : paragraphIdentifiersList.stream()
                                .filter(x -> !x.getParagraphPosition().areAllSegmentsHidden())
                                .collect(Collectors.toList());
                _paragraphIdentifiersIterator = new XliffListIteratorImpl<ParagraphIdentifier>(paragraphIdentifiers);
            } else {
                // The index comes from the paragraph-position map filled either by the pre-parse
                // stream or by initParagraphPositionList; an id not present there makes the
                // iterator constructor throw a RuntimeException.
                Integer startPosition = getParagraphPositionInList().get(startParagraph);
                if (startPosition == null) {
                    throw new RuntimeException(String.format(
                            Messages.getString("XliffDocument.55"), startParagraph)); //$NON-NLS-1$
                }

                if (useHiddenSegments()) {
                    _paragraphIdentifiersIterator = new XliffListIteratorImpl<ParagraphIdentifier>(
                            paragraphIdentifiersList, startPosition);
                } else {
                    // Worked example: list A, B, C, D with B hidden and start id C, stored index
                    // 2. One hidden paragraph lies before index 2, so the start becomes 1, which
                    // in the filtered list A, C, D is C again. If the start paragraph itself is
                    // hidden, the adjusted index lands on the next visible paragraph, or the end
                    // of the list.
                    startPosition -= paragraphIdentifiersList.subList(0, startPosition).stream()
                            .filter(x -> x.getParagraphPosition().areAllSegmentsHidden()).collect(Collectors.toList())
                            .size();
                    List<ParagraphIdentifier> paragraphIdentifiers = paragraphIdentifiersList.stream()
                            .filter(x -> !x.getParagraphPosition().areAllSegmentsHidden()).collect(Collectors.toList());
                    _paragraphIdentifiersIterator = new XliffListIteratorImpl<ParagraphIdentifier>(
                            paragraphIdentifiers, startPosition);
                }
            }
        }
    }

    /**
     * Read-only segment iterator that flattens every segment position of the document into one
     * list at construction time and can begin from the last element when fromLast is true.
     * Segments are built one by one through getSegment(SegmentPosition), from temporary data when
     * edited and otherwise from the working copy bytes.
     */
    public class XliffSegmentIterator implements ListIterator<XliffSegment>, Iterable<XliffSegment> {
        private ListIterator<SegmentPosition> _segmentPositionsIterator;
        private List<SegmentPosition> _segmentPositonList;

        public XliffSegmentIterator() {
            this(false);
        }

        public XliffSegmentIterator(boolean fromLast) {
            initIterator(fromLast);
        }

        @Override
        public void add(XliffSegment o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return getSegmentPositionsIterator().hasNext();
        }

        @Override
        public boolean hasPrevious() {
            return getSegmentPositionsIterator().hasPrevious();
        }

        @Override
        public ListIterator<XliffSegment> iterator() {
            return this;
        }

        @Override
        public XliffSegment next() {
            return getSegment(getSegmentPositionsIterator().next());
        }

        @Override
        public int nextIndex() {
            return getSegmentPositionsIterator().nextIndex();
        }

        @Override
        public XliffSegment previous() {
            return getSegment(getSegmentPositionsIterator().previous());
        }

        @Override
        public int previousIndex() {
            return getSegmentPositionsIterator().previousIndex();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(XliffSegment o) {
            throw new UnsupportedOperationException();
        }

        private ListIterator<SegmentPosition> getSegmentPositionsIterator() {
            return _segmentPositionsIterator;
        }

        /**
         * Segment positions are gathered from the flat segment map, which full initialization
         * fills only when no paragraph structure exists, and then from the page tree or, without
         * pages, from the paragraph-identifier map. Either source is walked in its map order, and
         * hidden segments are dropped whenever hidden-segment use is off.
         */
        private void initIterator(boolean fromLast) {
            _segmentPositonList = new ArrayList<>();
            Map<String, SegmentPosition> segmentPositions = getSegmentPositions();
            if (segmentPositions != null) {
                for (SegmentPosition segmentPosition : segmentPositions.values()) {
                    if (!useHiddenSegments() && segmentPosition.isSegmentHidden()) {
                        continue;
                    }
                    _segmentPositonList.add(segmentPosition);
                }
            }

            Map<String, PagePosition> pagePositions = getPagePositions();
            Collection<ParagraphIdentifier> paragraphIdentifiers = getParagraphIdentifiers();
            // A non-empty page map takes priority over the paragraph-identifier map; the two are
            // not combined, so documents with pages are always walked page by page, then paragraph
            // by paragraph.
            if (pagePositions != null && !pagePositions.isEmpty()) {
                for (PagePosition pagePosition : pagePositions.values()) {
                    for (ParagraphIdentifier paragraphIdentifier : pagePosition.getParagraphIdentifiers()) {
                        for (SegmentPosition segmentPosition : paragraphIdentifier.getSegmentPositions().values()) {
                            if (!useHiddenSegments() && segmentPosition.isSegmentHidden()) {
                                continue;
                            }
                            _segmentPositonList.add(segmentPosition);
                        }
                    }
                }
            } else if (paragraphIdentifiers != null) {
                for (ParagraphIdentifier paragraphIdentifier : paragraphIdentifiers) {
                    for (SegmentPosition segmentPosition : paragraphIdentifier.getSegmentPositions().values()) {
                        if (!useHiddenSegments() && segmentPosition.isSegmentHidden()) {
                            continue;
                        }
                        _segmentPositonList.add(segmentPosition);
                    }
                }
            }
            _segmentPositionsIterator = new XliffListIteratorImpl<SegmentPosition>(_segmentPositonList, fromLast);
        }
    }

    /**
     * The Log component.
     */
    protected static final Log _logger = LogFactory.getLog(XliffDocument.class);

    /**
     * Each of these patterns captures the double-quoted value of one file-tag attribute in group
     * 1, so a value is everything up to the next double quote. They are applied by quickInitialize
     * to the raw text of the opening file tag, unanchored, and the first occurrence in that text
     * wins.
     */
    private static final Pattern CONFIGURATION = Pattern.compile("gs4tr:filter-configuration=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern DATA_TYPE = Pattern.compile("datatype=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern UUID = Pattern.compile("gs4tr:uuid=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern EDITOR_OPTIONS = Pattern.compile("gs4tr:editor-options=\"([^\"]+)\""); //$NON-NLS-1$

    /**
     * Used by getSegmentByPosition to cut a trans-unit out of a paragraph string at the first
     * closing tag after its start.
     */
    private static final Pattern END_SEGMENT_REGEX = Pattern.compile("</trans-unit>"); //$NON-NLS-1$

    /**
     * Matches from the opening of the file element up to the first greater-than character, which
     * getFileTagAsString uses to decide it has read enough of the source to hold the whole opening
     * tag.
     */
    private static final Pattern FILE_TAG_PATTERN = Pattern.compile("<file([^>]+)>"); //$NON-NLS-1$

    private static final Pattern FILTERS_VERSION = Pattern.compile("gs4tr:filters-version=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern XLIFF_MODULE_VERSION = Pattern.compile("gs4tr:xliff-module-version=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern MD5CHECKSUM = Pattern.compile("gs4tr:md5checksum=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern OFFLINE_TM = Pattern.compile("gs4tr:offline-tm=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern ORIGINAL_FILE_NAME = Pattern.compile("original=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern OUT_FOR_REVIEW = Pattern.compile("gs4tr:out-for-review=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern QA_MODEL = Pattern.compile("gs4tr:qa-model=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern SEGTYPE = Pattern.compile("gs4tr:segtype=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern SIMPLIFIER = Pattern.compile("gs4tr:simplifier=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern SOURCE_LANGUAGE = Pattern.compile("source-language=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern SPLIT_FILE = Pattern.compile("gs4tr:split-file=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern SPLIT_FILE_SEQUENCE = Pattern.compile("gs4tr:split-file-sequence=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern SYSTEM_ATTRIBUTES = Pattern.compile("gs4tr:system-attributes=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern TARGETENCODING = Pattern.compile("gs4tr:target-encoding=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern TARGETEOL = Pattern.compile("gs4tr:target-eol=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern TARGET_LANGUAGE = Pattern.compile("target-language=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern TOTAL_SEGMENT_COUNT = Pattern.compile("gs4tr:total-segment-count=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern TRANSLATED_SEGMENT_COUNT = Pattern
            .compile("gs4tr:translated-segment-count=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern TRANSLATED_HIDDEN_SEGMENT_COUNT = Pattern
            .compile("gs4tr:total-translated-hidden-segment-count=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern HIDDEN_SEGMENT_WORD_COUNT = Pattern
            .compile("gs4tr:total-hidden-segment-wordcount=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern HIDDEN_SEGMENT_COUNT = Pattern
            .compile("gs4tr:total-hidden-segment-count=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern USER_ATTRIBUTES = Pattern.compile("gs4tr:user-attributes=\"([^\"]+)\""); //$NON-NLS-1$

    private static final Pattern WORDCOUNT = Pattern.compile("gs4tr:wordcount=\"([^\"]+)\""); //$NON-NLS-1$

    /**
     * Extra namespaces supplied by the caller and exposed to subclasses through
     * getAdditionalNamespaces.
     */
    private String[] _additionalNamespaces;
    /**
     * Attribute name to value map of the file element, taken from the pre-parse handler; it is
     * null until full initialization, and every attribute setter and helper-backed add or remove
     * writes into it.
     */
    private Map<String, String> _attributes;
    private String _datatype;
    /**
     * Set to false after a completed save; nothing in this class sets it to true.
     */
    private boolean _dirty;
    private EditorOptions _editorOptions;
    /**
     * Byte offset recorded by the pre-parse stream where the opening file tag ends in the working
     * copy, readable by subclasses through getEndOfOpenFileTag.
     */
    private long _endOfOpenFileTag;
    private String _filterConfigurationString;
    private String _filtersVersion;
    private XliffHeader _header;
    /**
     * Full and quick initialization are tracked separately; the full one parses the whole working
     * copy, the quick one only regex-reads the opening file tag, and neither flag implies the
     * other.
     */
    private boolean _initialized;
    private String _md5checksum;
    private XliffNotificationSupport _notificationSupport;
    private boolean _offlineTm;
    /**
     * Ordinal lookup table from segment number to its position record, seeded from the pre-parse
     * and rebuilt per paragraph by updateOrderSegPosition when an alternate paragraph version with
     * a different segment list is loaded.
     */
    private SegmentOrderPositionMap _segmentOrderPositionMap;
    private String _originalFile;
    private boolean _outForReview;
    /**
     * Exactly one of the three structures normally carries the document layout after full
     * initialization: page positions, a paragraph-identifier map when there are no pages, or flat
     * segment positions when there are neither pages nor paragraphs.
     */
    private Map<String, PagePosition> _pagePositions;
    /**
     * Paragraphs in document order, built by initParagraphPositionList so that the paragraph
     * iterator can start at an index looked up in _paragraphPositionInList.
     */
    private List<ParagraphIdentifier> _paragraphIdentifiersList;
    private Map<String, ParagraphIdentifier> _paragraphIdentifiersMap;
    private Map<String, Integer> _paragraphPositionInList;
    private PlaceableManager _placeableManager;
    private String _qaModel;
    private boolean _quickInitialized;
    private Map<String, SegmentPosition> _segmentPositions;
    private XliffSegtypeEnum _segtype;
    private String _simplifier;
    private XliffSkeleton _skeleton;
    private Locale _sourceLocale;
    private File _sourceXliffFile;
    private String _splitFile;
    private String _splitFileSequence;
    private XliffSystemAttributeHelper _systemAttributeHelper;
    private String _targetEncoding;
    private String _targetEol;
    private Locale _targetLocale;
    /**
     * Left null until first use, when getTempDirectory falls back to the library default temporary
     * XLIFF directory.
     */
    private File _tempDirectory = null;
    private XliffTemporaryDataHandler _temporaryDataHandler;
    private int _totalSegmentCount;
    private int _translatedSegmentCount;
    private XliffUserAttributeHelper _userAttributeHelper;
    private int _wordCount;
    private File _xliffWorkingCopyFile;
    private String _uuid;
    private int _totalHiddenSegmentCount;
    private int _totalHiddenSegmentWordCount;
    private int _totalTranslatedHiddenSegmentCount;
    private boolean _populateXliffModuleVersion;
    /**
     * One-level save slot for the hidden-segments flag: push stores the current value in the
     * replica and forces true, pop restores it, and the pushed flag prevents nesting.
     */
    private boolean _pushedUseHiddenSegments;
    private boolean _useHiddenSegmentsReplica;
    /**
     * Defaults to true, so until a caller turns it off, hidden segments are included in all
     * counts, iterators and position lookups.
     */
    private boolean _useHiddenSegments = true;

    private String _xliffModuleVersion;

    /**
     * Delegates with no additional namespaces and the default temporary directory; no file is read
     * until a getter triggers quick or full initialization.
     */
    public XliffDocument(File xliffFile) {
        this(xliffFile, null, null);
    }

    public XliffDocument(File xliffFile, File tempDirectory) {
        this(xliffFile, null, tempDirectory);
    }

    /**
     * Only stores references and creates the default placeable manager and notification support;
     * the source file is not opened here, so a missing file surfaces later at initialization.
     */
    public XliffDocument(File xliffFile, String[] additionalNamespaces) {
        _sourceXliffFile = xliffFile;
        _additionalNamespaces = additionalNamespaces;
        _placeableManager = XliffUtils.createDefaultPlaceableManager();
        setNotificationSupport(new XliffNotificationSupport());
    }

    /**
     * A null temporary directory keeps the lazy default resolved by getTempDirectory.
     */
    public XliffDocument(File xliffFile, String[] additionalNamespaces, File tempDirectory) {
        this(xliffFile, additionalNamespaces);
        setTempDirectory(tempDirectory);
    }

    /**
     * Add a PlaceableTypeHandler to the PlaceableManager for this XliffDocument.
     * 
     * @param placeableTypeHandler the new PlaceableTypeHandler addition
     */
    public void addPlaceableTypeHandler(PlaceableTypeHandler placeableTypeHandler) {
        getPlaceableManager().addPlaceableTypeHandler(placeableTypeHandler);
    }

    /**
     * Adds a system attribute.
     * 
     * @param key the system attribute key
     * 
     * @param value the system attribute value
     */
    public void addSystemAttribute(String key, String value) {
        // Getting the helper forces full initialization so the attribute map exists. After the
        // change the whole set is serialized back into one file attribute, and the attribute is
        // removed rather than written empty once no system attributes remain.
        XliffSystemAttributeHelper helper = getSystemAttributeHelper();
        helper.addSystemAttribute(key, value);
        if (helper.getSystemAttributes().isEmpty()) {
            getAttributes().remove(XliffAttribute.SYSTEM_ATTRIBUTES.attribute());
        } else {
            getAttributes().put(XliffAttribute.SYSTEM_ATTRIBUTES.attribute(), helper.serialize());
        }
    }

    /**
     * Adds system attributes to this document.
     * 
     * @param attributesMap the key/value attributes
     */
    public void addSystemAttributes(Map<String, String> attributesMap) {
        // A null or empty map returns before any initialization; otherwise the serialized set is
        // always written, since the helper cannot be empty after a non-empty add.
        if (MapUtils.isEmpty(attributesMap))
            return;
        XliffSystemAttributeHelper helper = getSystemAttributeHelper();
        helper.addSystemAttributes(attributesMap);
        getAttributes().put(XliffAttribute.SYSTEM_ATTRIBUTES.attribute(), helper.serialize());
    }

    /**
     * Adds a user attribute.
     * 
     * @param key the user attribute key
     * 
     * @param value the user attribute value
     */
    public void addUserAttribute(String key, String value) {
        XliffUserAttributeHelper helper = getUserAttributeHelper();
        helper.addUserAttribute(key, value);
        if (helper.getUserAttributes().isEmpty()) {
            getAttributes().remove(XliffAttribute.USER_ATTRIBUTES.attribute());
        } else {
            getAttributes().put(XliffAttribute.USER_ATTRIBUTES.attribute(), helper.serialize());
        }
    }

    /**
     * Adds attributes.
     * 
     * @param customAttributes the attributes to add
     */
    public void addUserAttributes(Map<String, String> customAttributes) {
        // Same write-back rule as addUserAttribute, applied once after the whole map is merged
        // into the helper.
        XliffUserAttributeHelper helper = getUserAttributeHelper();
        getUserAttributeHelper().addUserAttributes(customAttributes);
        if (helper.getUserAttributes().isEmpty()) {
            getAttributes().remove(XliffAttribute.USER_ATTRIBUTES.attribute());
        } else {
            getAttributes().put(XliffAttribute.USER_ATTRIBUTES.attribute(), helper.serialize());
        }
    }

    /**
     * Returns if the translator can add formatting in the Visual Component text box.
     * 
     * @return the flag
     */
    public boolean canAddFormatting() {
        // Reads the editor options parsed from the file tag by quick initialization; the first
        // such call reads the beginning of the source file from disk.
        quickInitializeInternal();
        return _editorOptions.isCanAddFormatting();
    }

    /**
     * Returns if the source text can be modified.
     * 
     * @return the flag
     */
    public boolean canEditSource() {
        quickInitializeInternal();
        return _editorOptions.isCanEditSource();
    }

    /**
     * Returns if the translator can merge segments.
     * 
     * @return the flag
     */
    public boolean canMerge() {
        quickInitializeInternal();
        return _editorOptions.isCanMerge();
    }

    /**
     * Returns if the translator is allowed to split or merge segments inside the paragraph.
     * 
     * @return the flag
     */
    public boolean canSplitMergeInParagraph() {
        quickInitializeInternal();
        return _editorOptions.isCanSplitMerge();
    }

    /**
     * Returns if translators can unlock segments which are marked as exact and translate them.
     * 
     * @return the flag
     */
    public boolean canUnlockExacts() {
        quickInitializeInternal();
        return _editorOptions.isCanUnlockExacts();
    }

    /**
     * Changes the UUID of this document to a randomly produced UUID.
     */
    public void changeUUID() {
        // The old UUID is read through quick initialization before the change, solely for the
        // debug message. Full initialization is then forced so the attribute map exists, and the
        // new random value is stored both in that map, for saving, and in the field returned by
        // getUUID.
        String orgUUID = getUUID();
        String newUUID = java.util.UUID.randomUUID().toString();
        initializeInternal();
        getAttributes().put(XliffAttribute.UUID.attribute(), newUUID);
        _uuid = newUUID;
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.67"), orgUUID, newUUID)); //$NON-NLS-1$
        }
    }

    /**
     * Deletes the temporary data file.
     */
    public void deleteTemporaryData() {
        // Only allowed before full initialization; once initialized this instance has a temporary
        // data handler using that data, and the call throws a RuntimeException instead.
        // IOExceptions from the delete are rethrown unchecked.
        if (isInitialized()) {
            throw new RuntimeException(Messages.getString("XliffDocument.42")); //$NON-NLS-1$
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(Messages.getString("XliffDocument.43")); //$NON-NLS-1$
        }

        try {
            XliffUtils.deleteTemporaryData(getTempDirectory(), getSourceXliffFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Disposes the XliffDocument and all resources allocated for it. This method must be called atleast once if the XliffDocument is not used anymore. This method deletes the
     * internal working copy of the XliffDocument as well as the differential data file.
     * 
     * @return the flag
     */
    public boolean dispose() {
        // Returns true only when the working copy was deleted and, for an initialized document,
        // the temporary data handler also reported a successful dispose. A document that never
        // created a working copy returns false.
        boolean success = deleteWorkingCopy();
        if (isInitialized()) {
            boolean removedTemporaryData = getTemporaryDataHandler().dispose();
            success = success && removedTemporaryData;
        }
        return success;
    }

    /**
     * Disposes the XliffDocument. This method deletes the internal working copy of the XliffDocument and releases this document's use of the temporary data.
     * 
     * @param keepDiffFile - not used
     * 
     * @return the flag
     */
    public boolean dispose(boolean keepDiffFile) {
        // Deletes the working copy like dispose(), but for an initialized document only decrements
        // the temporary data handler's instance count instead of disposing the handler.
        boolean success = deleteWorkingCopy();
        if (isInitialized()) {
            getTemporaryDataHandler().decrementInstance();
        }
        return success;
    }

    /**
     * Returns the allowed Machine Translation providers that the user is allowed to use in the online editor.
     * 
     * @return the MT providers
     */
    public EditorOptions.MTProviderEnum getAllowedMTProvider() {
        quickInitializeInternal();
        return _editorOptions.getAllowedMTProvider();
    }

    /**
     * Returns the configuration attached to the XliffDocument.
     * 
     * @param configurationConverter - the XliffConfigurationConverter
     * 
     * @return the configuration
     */
    public Configuration getConfiguration(XliffConfigurationConverter configurationConverter) {
        // Returns null when the file tag carries no configuration. With a converter, the stored
        // string is turned into a configuration object by it; without one, a BaseConfiguration
        // holding the raw string under the filter-configuration attribute name is returned, with
        // delimiter parsing disabled so commas in the string do not split it into a list.
        quickInitializeInternal();
        Configuration configuration = null;
        String filterConfigurationString = getFilterConfigurationString();
        if (StringUtils.isNotBlank(filterConfigurationString)) {
            if (configurationConverter != null) {
                configuration = configurationConverter.createConfigurationObject(filterConfigurationString);
            } else {
                configuration = new BaseConfiguration();
                ((BaseConfiguration) configuration).setDelimiterParsingDisabled(true);
                configuration.addProperty(XliffAttribute.FILTER_CONFIGURATION.attribute(), filterConfigurationString);
            }
        }
        return configuration;
    }

    /**
     * Returns the datatype of the document.
     * 
     * @return the data type
     */
    public String getDatatype() {
        quickInitializeInternal();
        return _datatype;
    }

    /**
     * Returns the editor options in EditorOptions object.
     * 
     * @return the editor options
     */
    public EditorOptions getEditorOptions() {
        quickInitializeInternal();
        return _editorOptions;
    }

    /**
     * Returns the filters version used to parse this document.
     * 
     * @return the filter version
     */
    public String getFiltersVersion() {
        quickInitializeInternal();
        return _filtersVersion;
    }

    /**
     * Returns the grading mode that is used while segment is being submitted.
     * 
     * @return the grading mode
     */
    public EditorOptions.GradingEnum getGrading() {
        quickInitializeInternal();
        return _editorOptions.getGrading();
    }

    /**
     * Returns the XliffHeader.
     * 
     * @return the XliffHeader
     */
    public XliffHeader getHeader() {
        initializeInternal();
        return _header;
    }

    /**
     * Returns the input stream which contains the internal glossary contents or null if the XliffDocument doesn't contain the internal glossary.
     * 
     * @return the InputStream
     * 
     * @throws TemporaryDataException
     */
    public InputStream getInternalGlossary() throws TemporaryDataException {
        // Edited glossary content in the temporary data takes precedence over the glossary
        // embedded in the working copy. A TemporaryDataException disposes the whole document
        // before it is rethrown with this document attached, so the instance cannot be used
        // afterwards.
        initializeInternal();
        InputStream input = null;
        XliffTemporaryDataHandler tempData = getTemporaryDataHandler();
        if (tempData.containsInternalGlossary()) {
            try {
                input = tempData.getInternalGlossary();
            } catch (TemporaryDataException e) {
                _logger.error(e, e);
                dispose();
                e.setXliffDocumentInError(this);
                throw e;
            }
        } else {
            XliffHeader header = getHeader();
            long internalGlossaryStarts = header.getInternalGlossaryStarts();
            long internalGlossaryEnds = header.getInternalGlossaryEnds();
            // Offsets of zero mean the pre-parse found no glossary, and a start not below the end
            // is an empty or invalid range; in either case null is returned. For example offsets
            // 100 and 500 yield a stream over that byte range of the working copy.
            if (internalGlossaryStarts == 0 || internalGlossaryEnds == 0 || internalGlossaryStarts >= internalGlossaryEnds) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffDocument.6")); //$NON-NLS-1$
                }
            } else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffDocument.1")); //$NON-NLS-1$
                }
                try {
                    // The random access file is handed to the ChunkInputStream and not closed
                    // here, so the caller must close the returned stream to release the file
                    // handle. A missing working copy disposes the document before the unchecked
                    // rethrow.
                    RandomAccessFile randomAccessFile = new RandomAccessFile(getXliffWorkingCopyFile(), "rw"); //$NON-NLS-1$
                    input = new ChunkInputStream(randomAccessFile, internalGlossaryStarts, internalGlossaryEnds);
                } catch (FileNotFoundException e) {
                    dispose();
                    throw new RuntimeException(e);
                }
            }
        }
        return input;
    }

    /**
     * Returns the md5checksum attribute of the document.
     * 
     * @return the md5 checksum
     */
    public String getMd5checksum() {
        quickInitializeInternal();
        return _md5checksum;
    }

    /**
     * Returns the offline-tm attribute for element.
     * 
     * @return the flag
     */
    public boolean getOfflineTm() {
        quickInitializeInternal();
        return _offlineTm;
    }

    /**
     * Returns the original file of the XliffDocument.
     * 
     * @return the original file
     */
    public String getOriginalFile() {
        quickInitializeInternal();
        return _originalFile;
    }

    /**
     * Returns the XliffPage with the specified page id.
     * 
     * @param pageId - the id of the page to be returned
     * 
     * @return the XliffPage
     * 
     * @throws TemporaryDataException
     */
    public XliffPage getPageById(String pageId) throws TemporaryDataException {
        // Unknown ids are logged at info level and yield null rather than an exception. Hidden
        // pages are not filtered here, unlike getPageByPosition.
        initializeInternal();
        PagePosition pagePosition = getPagePositions().get(pageId);
        if (pagePosition == null) {
            if (_logger.isInfoEnabled()) {
                _logger.info(String.format(Messages.getString("XliffDocument.31"), pageId)); //$NON-NLS-1$
            }
            return null;
        }
        return getPage(getPagePositions().get(pageId));
    }

    /**
     * Returns the XliffPage with the specified page position.
     * 
     * @param pagePosition - the position of the page to be returned
     * 
     * @return the XliffPage
     * 
     * @throws TemporaryDataException
     */
    public XliffPage getPageByPosition(int pagePosition) throws TemporaryDataException {
        // Positions are 1-based and, with hidden segments excluded, count only pages that have at
        // least one visible paragraph. Example: pages P1, P2 (all hidden), P3 with hidden use off
        // gives position 2 as P3. Positions outside 1 to getPageCount return null after an info
        // log.
        initializeInternal();
        if (!isValidPagePosition(pagePosition)) {
            return null;
        }
        Map<String, PagePosition> pagePositions = getPagePositions();
        int position = 1;
        for (PagePosition currentPagePosition : pagePositions.values()) {
            if (useHiddenSegments() || !currentPagePosition.areAllParagraphsHidden()) {
                if (position == pagePosition) {
                    return getPage(currentPagePosition);
                }
                position++;
            }
        }

        if (_logger.isInfoEnabled()) {
            _logger.info(String.format(Messages.getString("XliffDocument.36"), pagePosition)); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Returns the number of the pages inside the document.
     * 
     * @return the page count
     */
    public int getPageCount() {
        // With hidden segments excluded, pages whose paragraphs are all hidden are left out of the
        // count, which keeps this consistent with the page iterator and getPageByPosition.
        initializeInternal();
        if (useHiddenSegments()) {
            return getPagePositions().size();
        }
        return getPagePositions().values().stream().filter(pagePosition -> !pagePosition.areAllParagraphsHidden())
                .collect(Collectors.toList()).size();
    }

    /**
     * Returns the page id of the XliffPage.
     * 
     * @param pagePosition - the position of the page
     * 
     * @return the page id
     */
    public String getPageIdByPosition(int pagePosition) {
        initializeInternal();
        if (!isValidPagePosition(pagePosition)) {
            return null;
        }
        Map<String, PagePosition> pagePositions = getPagePositions();
        int position = 1;
        for (PagePosition currentPagePosition : pagePositions.values()) {
            if (useHiddenSegments() || !currentPagePosition.areAllParagraphsHidden()) {
                if (position == pagePosition) {
                    return currentPagePosition.getPageId();
                }
                position++;
            }
        }

        if (_logger.isInfoEnabled()) {
            _logger.info(String.format(Messages.getString("XliffDocument.36"), pagePosition)); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Returns the XliffPageIterator, which iterates over the pages inside the XliffDocument.
     * 
     * @return the XliffPageIterator
     */
    public XliffPageIterator getPageIterator() {
        initializeInternal();
        return new XliffPageIterator();
    }

    /**
     * Returns the XliffParagraph with the specified paragraph id.
     * 
     * @param paragraphId - the id of the paragraph to be returned
     * 
     * @return the XliffParagraph
     * 
     * @throws TemporaryDataException
     */
    public XliffParagraph getParagraphById(String paragraphId) throws TemporaryDataException {
        // When the pre-parse produced a flat paragraph map, the id is looked up there directly;
        // otherwise each page's own paragraph map is searched in page order until the id is found.
        // Either way, an unknown id, or a paragraph whose segments are all hidden while hidden use
        // is off, returns null.
        initializeInternal();
        ParagraphIdentifier paragraphIdentifier = null;
        Map<String, ParagraphIdentifier> paragraphIdentifiersMap = getParagraphIdentifiersMap();
        if (paragraphIdentifiersMap != null) {
            paragraphIdentifier = paragraphIdentifiersMap.get(paragraphId);
            if (paragraphIdentifier == null || (!useHiddenSegments() && paragraphIdentifier.getParagraphPosition().areAllSegmentsHidden())) {
                if (_logger.isInfoEnabled()) {
                    _logger.info(String.format(Messages.getString("XliffDocument.32"), paragraphId)); //$NON-NLS-1$
                }

                return null;
            }
            return getParagraph(paragraphIdentifier);
        }
        for (PagePosition pagePosition : getPagePositions().values()) {
            paragraphIdentifier = pagePosition.getParagraphIdentifiersMap().get(paragraphId);
            if (paragraphIdentifier != null) {
                break;
            }
        }
        if (paragraphIdentifier == null || (!useHiddenSegments() && paragraphIdentifier.getParagraphPosition().areAllSegmentsHidden())) {
            if (_logger.isInfoEnabled()) {
                _logger.info(String.format(Messages.getString("XliffDocument.33"), paragraphId)); //$NON-NLS-1$
            }

            return null;
        }
        return getParagraph(paragraphIdentifier);
    }

    /**
     * Returns the XliffParagraph with the specified position.
     * 
     * @param paragraphPosition - the position of the paragraph to be returned
     * 
     * @return the XliffParagraph
     * 
     * @throws TemporaryDataException
     */
    public XliffParagraph getParagraphByPosition(int paragraphPosition) throws TemporaryDataException {
        // Validates the 1-based position against getParagraphCount, then walks the paragraphs with
        // findParagraphPosition, so hidden paragraphs are skipped by the same rule in both steps.
        initializeInternal();
        if (!isValidParagraphPosition(paragraphPosition)) {
            return null;
        }
        ParagraphIdentifier currentParagraphPosition = findParagraphPosition(paragraphPosition);
        if (currentParagraphPosition != null) {
            return getParagraph(currentParagraphPosition);
        }

        return null;
    }

    /**
     * Returns the number of paragraphs inside the document.
     * 
     * @return the paragraph count
     */
    public int getParagraphCount() {
        // Counts from the flat paragraph map when one exists, otherwise sums the paragraph lists
        // of all pages; with hidden use off, a paragraph is excluded only when all its segments
        // are hidden.
        initializeInternal();
        if (getParagraphIdentifiers() != null) {
            if (useHiddenSegments()) {
                return getParagraphIdentifiers().size();
            }
            return getParagraphIdentifiers().stream().filter(x -> !x.getParagraphPosition().areAllSegmentsHidden())
                    .collect(Collectors.toList()).size();
        }
        int paragraphCount = 0;
        for (PagePosition pagePosition : getPagePositions().values()) {
            if (useHiddenSegments()) {
                paragraphCount += pagePosition.getParagraphIdentifiers().size();
                continue;
            }
            paragraphCount += pagePosition.getParagraphIdentifiers().stream()
                    .filter(x -> !x.getParagraphPosition().areAllSegmentsHidden()).collect(Collectors.toList()).size();
        }

        return paragraphCount;
    }

    /**
     * Returns the paragraph id of the XliffParagraph.
     * 
     * @param paragraphPosition - the position of the paragraph to be returned
     * 
     * @return the paragraph id
     */
    public String getParagraphIdByPosition(int paragraphPosition) {
        initializeInternal();
        if (!isValidParagraphPosition(paragraphPosition)) {
            return null;
        }
        ParagraphIdentifier currentParagraphIdentifier = findParagraphPosition(paragraphPosition);
        if (currentParagraphIdentifier != null) {
            return currentParagraphIdentifier.getParagraphId();
        }

        return null;
    }

    /**
     * Returns the XliffParagraphIterator, which iterates over the paragraphs inside the XliffDocument.
     * 
     * @return the XliffParagraphIterator
     */
    public XliffParagraphIterator getParagraphIterator() {
        initializeInternal();
        return new XliffParagraphIterator();
    }

    /**
     * Returns the XliffParagraphIterator, which iterates over the paragraphs inside the XliffDocument starting from the specified paragraph id.
     * 
     * @param startsPosition - the paragraph id where the paragraph iteration should start
     * 
     * @return the XliffParagraphIterator
     */
    public XliffParagraphIterator getParagraphIterator(String startsPosition) {
        initializeInternal();
        return new XliffParagraphIterator(startsPosition);
    }

    /**
     * Returns the PlaceableManager attached to the XliffDocument.
     * 
     * @return the PlaceableManager
     */
    public PlaceableManager getPlaceableManager() {
        // Does not trigger initialization; the manager is created in the constructor and can be
        // replaced with setPlaceableManager.
        return _placeableManager;
    }

    /**
     * Returns the QAModel.
     * 
     * @return the QAModel
     */
    public QAModel getQaModel() {
        // The QA model is stored as an XML string and is converted into a new object on each call,
        // so changes to the returned object are not kept unless passed back through setQaModel.
        quickInitializeInternal();
        return QAModelHelper.getObjectFromXML(_qaModel);
    }

    /**
     * Returns the XliffSegment of the segment with the specified ordinal number.
     * 
     * If hidden segments are not used, only visible segments are counted.
     * 
     * @param segmentOrdinalNumber - the ordinal number of the segment
     * 
     * @return the XliffSegment
     * 
     * @throws TemporaryDataException
     */
    public XliffSegment getSegment(int segmentOrdinalNumber) throws TemporaryDataException {
        // The temporary data is checked first, and when hidden segments are excluded the visible
        // ordinal is shifted by the hidden-segment count that the order map reports up to it.
        // Example: if that count is 1, ordinal 3 is looked up as 4. The whole owning paragraph is
        // then built and the segment is picked out by id, so an edited paragraph version is
        // honoured.
        initializeInternal();

        getTemporaryDataHandler().checkTemporaryData();

        segmentOrdinalNumber += getOffset(segmentOrdinalNumber);

        final TempSegmentPosition tempSegmentPosition = getSegmentOrderPositionMap()
                .getByOrdinalNumber(segmentOrdinalNumber);

        if (tempSegmentPosition == null) {
            throw new RuntimeException(String.format(Messages.getString("XliffDocument.56"), segmentOrdinalNumber)); //$NON-NLS-1$
        }

        ParagraphIdentifier paragraphIdentifier;
        String segmentId;

        // An order entry carries either the SegmentPosition recorded by the pre-parse or, after
        // updateOrderSegPosition rebuilt that paragraph, a SegmentInfo; both expose the paragraph
        // and segment id needed here.
        if (tempSegmentPosition.getSegmentPosition() != null) {
            paragraphIdentifier = tempSegmentPosition.getSegmentPosition().getParagraphIdentifier();
            segmentId = tempSegmentPosition.getSegmentPosition().getSegmentId();
        } else {
            paragraphIdentifier = tempSegmentPosition.getSegmentInfo().getParagraphIdentifier();
            segmentId = tempSegmentPosition.getSegmentInfo().getSegmentId();
        }

        XliffParagraph xliffParagraph = getParagraph(paragraphIdentifier);

        return xliffParagraph.getSegmentById(segmentId);
    }

    /**
     * Returns the XliffSegmentIterator, which iterates over the segments inside the XliffDocument.
     * 
     * @return the XliffSegmentIterator
     */
    public XliffSegmentIterator getSegmentIterator() {
        initializeInternal();
        return new XliffSegmentIterator();
    }

    /**
     * Returns the XliffSegmentIterator, which iterates over the segments inside the XliffDocument, optionally starting from the last segment.
     * 
     * @param fromLast whether to start with the last segment.
     * 
     * @return the XliffSegmentIterator.
     */
    public XliffSegmentIterator getSegmentIterator(boolean fromLast) {
        initializeInternal();
        return new XliffSegmentIterator(fromLast);
    }

    /**
     * Returns all segments concatenated to transUnit string which ordinal numbers are specified.
     * 
     * @param segmentsOrdinalNumber positions of the segment
     * 
     * @return segments concatenated to transUnit string
     * 
     * @throws IOException
     * @throws TemporaryDataException
     */
    public String getSegments(int[] segmentsOrdinalNumber) throws IOException, TemporaryDataException {
        // Passes the whole array as an inclusive range; an empty array yields an empty string
        // since the end index becomes -1.
        return getSegments(segmentsOrdinalNumber, 0, segmentsOrdinalNumber.length - 1);
    }

    /**
     * Returns all segments concatenated to transUnit string which ordinal numbers are specified.
     * 
     * @param segmentsOrdinalNumber positions of the segments
     * 
     * @param start starting index of the ordinal number array
     * 
     * @param end ending index of the ordinal number array
     * 
     * @return segments concatenated to transUnit string
     * 
     * @throws IOException
     * @throws TemporaryDataException
     */
    public String getSegments(int[] segmentsOrdinalNumber, int start, int end) throws IOException, TemporaryDataException {
        // The range is inclusive at both ends and uses raw ordinals, without the hidden-segment
        // offset applied by getSegment(int). Hidden segments contribute an empty string. A
        // TemporaryDataException gets this document attached before rethrowing, while IOExceptions
        // pass through unchanged.
        initializeInternal();

        StringBuilder segments = new StringBuilder();
        try {
            for (int i = start; i <= end; i++) {
                segments.append(getSegmentByPosition(segmentsOrdinalNumber[i]));
            }
        } catch (TemporaryDataException e) {
            e.setXliffDocumentInError(this);
            throw e;
        }

        return segments.toString();
    }

    /**
     * Returns the segtype.
     * 
     * @return the segtype
     */
    public XliffSegtypeEnum getSegtype() {
        quickInitializeInternal();
        return _segtype;
    }

    /**
     * Returns the simplifier.
     * 
     * @return the simplifier
     */
    public String getSimplifier() {
        return _simplifier;
    }

    /**
     * Returns the XliffSkeleton of the XliffDocument.
     * 
     * @return the XliffSkeleton
     */
    public XliffSkeleton getSkeleton() {
        // A found skeleton is cached in the field, but a null result is not, so a document without
        // a skeleton is searched again on every call. An external skeleton takes priority over an
        // internal one.
        if (_skeleton != null) {
            return _skeleton;
        }

        initializeInternal();

        XliffHeader header = getHeader();
        Element headerElement = header.getHeaderElement();
        if (headerElement == null) {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffDocument.5")); //$NON-NLS-1$
            }

            return null;
        }

        // check for the external reference
        Element externalSkeletonElement = XliffUtils.selectSingleNode(headerElement, XliffTag.SKELETON.tag(), XliffTag.EXTERNAL_FILE.tag());
        if (externalSkeletonElement != null) {
            Attribute hrefAttribute = externalSkeletonElement.attribute(XliffAttribute.SKELETON_HREF_ATTRIBUTE.attribute());
            if (hrefAttribute != null) {
                // The href must be an absolute file URI for the File constructor; a malformed URI
                // is rethrown as RuntimeException, and the File constructor throws
                // IllegalArgumentException for URIs that are not hierarchical file URIs.
                String href = hrefAttribute.getValue();

                File skeletonFile = null;
                try {
                    URI skeletonURI = new URI(href);
                    skeletonFile = new File(skeletonURI);
                } catch (URISyntaxException e) {
                    throw new RuntimeException(Messages.getString("XliffDocument.21"), e); //$NON-NLS-1$
                }

                _skeleton = new XliffSkeleton(externalSkeletonElement, skeletonFile);
                return _skeleton;
            } else {
                throw new RuntimeException(Messages.getString("XliffDocument.20")); //$NON-NLS-1$
            }
        }

        // check for the internal reference
        Element internalSkeletonElement = XliffUtils.selectSingleNode(headerElement, XliffTag.SKELETON.tag(), XliffTag.INTERNAL_FILE.tag());
        if (internalSkeletonElement != null) {
            _skeleton = new XliffSkeleton(internalSkeletonElement, this);
            return _skeleton;
        }

        if (_logger.isInfoEnabled()) {
            _logger.info(Messages.getString("XliffDocument.5")); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Returns the source locale of the XliffDocument.
     * 
     * @return the source locale
     */
    public Locale getSourceLocale() {
        quickInitializeInternal();
        return _sourceLocale;
    }

    /**
     * Returns the absolute pathname string of this document's source file
     * 
     * @return the path of the xliff document
     */
    public String getSourceXliffAbsolutePath() {
        // Only uses the file passed to the constructor, so it needs no initialization.
        return _sourceXliffFile.getAbsolutePath();
    }

    /**
     * Returns the split-file attribute for element.
     * 
     * @return the split-file
     */
    public String getSplitFile() {
        quickInitializeInternal();
        return _splitFile;
    }

    /**
     * Returns the split-file-sequence attribute for element.
     * 
     * @return the split-file-sequence
     */
    public String getSplitFileSequence() {
        quickInitializeInternal();
        return _splitFileSequence;
    }

    /**
     * Returns the system attributes for element.
     * 
     * @return the System attributes as a Map
     */
    public Map<String, String> getSystemAttributes() {
        return getSystemAttributeHelper().getSystemAttributes();
    }

    /**
     * Returns the target encoding attribute for element.
     * 
     * @return the target encoding
     */
    public String getTargetEncoding() {
        quickInitializeInternal();
        return _targetEncoding;
    }

    /**
     * @return the target EOL format attribute
     */
    public String getTargetEol() {
        quickInitializeInternal();
        return _targetEol;
    }

    /**
     * Returns the target locale of the XliffDocument.
     * 
     * @return the target locale
     */
    public Locale getTargetLocale() {
        quickInitializeInternal();
        return _targetLocale;
    }

    /**
     * Returns the temporary data last modified time.
     * 
     * @return the time
     */
    public Date getTemproraryDataLastModifiedTime() throws TemporaryDataException {
        // The file name comes from the same tempFileName rule used by initTemporaryData; a missing
        // file gives lastModified 0, which becomes the epoch Date rather than an error.
        try {
            return new Date(new File(getTempDirectory(), XliffUtils.tempFileName(getSourceXliffFile())).lastModified());
        } catch (IOException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
        }
    }

    /**
     * Returns the total amount of hidden segments.
     * 
     * @return the total hidden segment count
     */
    public int getTotalHiddenSegmentCount() {
        quickInitializeInternal();
        return _totalHiddenSegmentCount;
    }

    /**
     * Returns the word count of hidden segment words.
     * 
     * @return the total hidden segment word count
     */
    public int getTotalHiddenSegmentWordCount() {
        quickInitializeInternal();
        return _totalHiddenSegmentWordCount;
    }

    /**
     * Returns the number of the segments inside the document.
     * 
     * @return the segment count
     */
    public int getTotalSegmentCount() {
        quickInitializeInternal();
        return _totalSegmentCount;
    }

    /**
     * Returns the amount of translated hidden segments.
     * 
     * @return the total translated hidden segment count
     */
    public int getTotalTranslatedlHiddenSegmentCount() {
        quickInitializeInternal();
        return _totalTranslatedHiddenSegmentCount;
    }

    /**
     * Returns the number of translated visible segments.
     * 
     * @return the translated segment count.
     */
    public int getTranslatedSegmentCount() {
        quickInitializeInternal();
        return _translatedSegmentCount;
    }

    /**
     * Returns the uuid for element.
     * 
     * @return the uuid
     */
    public String getUUID() {
        quickInitializeInternal();
        return _uuid;
    }

    /**
     * Returns the user attributes for element.
     * 
     * @return the user attributes as a Map
     */
    public Map<String, String> getUserAttributes() {
        return getUserAttributeHelper().getUserAttributes();
    }

    /**
     * Returns the total word count of the document.
     * 
     * @return the word count
     */
    public int getWordCount() {
        quickInitializeInternal();
        return _wordCount;
    }

    /**
     * Returns the version of the Xliff Module.
     *
     * @return Version String
     */
    public String getXliffModuleVersion() {
        quickInitializeInternal();
        return _xliffModuleVersion;
    }

    /**
     * Initializes the XliffDocument. This method parses the XliffDocument file and does some initializations.
     */
    public void initialize() {
        // Not guarded against repeated calls; initializeInternal is the guarded entry point. The
        // working copy is created first so all byte offsets recorded by the pre-parse refer to it,
        // never to the source file, which stays untouched until save.
        XliffPreParseHandler xliffHandler = new XliffPreParseHandler();
        RandomAccessInputStream inputStream = null;
        try {
            setXliffWorkingCopyFile(createXliffWorkingCopy(getSourceXliffFile(), getTempDirectory()));
            inputStream = new RandomAccessInputStream(getXliffWorkingCopyFile(), RandomAccessInputStreamType.PRE_PARSE);
            inputStream.setNotificationSupport(getNotificationSupport());

            try {
                // Failures of listeners at start and end are only logged, so a misbehaving
                // listener cannot abort initialization.
                XliffNotificationUtils.notifyStart(getNotificationSupport());
            } catch (Exception e) {
                _logger.error(e);
            }

            _logger.info(String.format(Messages.getString("XliffDocument.7"), getXliffWorkingCopyFile().getAbsoluteFile())); //$NON-NLS-1$
            parse(inputStream, xliffHandler);

            _pagePositions = inputStream.getPagePositions();

            // Chooses the layout: pages when any exist, otherwise a flat paragraph map, and only
            // when that is also empty the flat segment positions. Pages without any paragraph also
            // fall back to flat segment positions.
            if (_pagePositions.isEmpty()) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffDocument.8")); //$NON-NLS-1$
                }
                _paragraphIdentifiersMap = inputStream.getParagraphIdentifiersMap();
                _paragraphPositionInList = inputStream.getParagraphPositionInList();
                if (_paragraphIdentifiersMap.isEmpty()) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("XliffDocument.9")); //$NON-NLS-1$
                    }
                    _segmentPositions = inputStream.getSegmentPositions();
                }
            } else {
                boolean paragraphExists = false;
                for (PagePosition pagePosition : _pagePositions.values()) {
                    if (!pagePosition.getParagraphIdentifiers().isEmpty()) {
                        paragraphExists = true;
                    }
                }
                if (!paragraphExists) {
                    _segmentPositions = inputStream.getSegmentPositions();
                }
            }
            setEndOfOpenFileTag(inputStream.getEndOfOpenFileTag());
            initHeader(xliffHandler, inputStream);

            try {
                XliffNotificationUtils.notifyEnd(getNotificationSupport());
            } catch (Exception e) {
                _logger.error(e);
            }
        } catch (Exception e) {
            IOUtils.closeQuietly(inputStream);
            deleteWorkingCopy();
            throw new RuntimeException(Messages.getString("XliffDocument.27"), e); //$NON-NLS-1$
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        // These steps run in dependency order: attributes feed the field values, the temporary
        // data handler needs the position maps, and the paragraph list and segment order map need
        // both. The flag is set last, so an exception in any step leaves the document
        // uninitialized.
        _attributes = xliffHandler.getAttributes();
        initVariablesFromAttributes();
        initTemporaryData();
        initParagraphPositionList();
        setInitialized(true);
    }

    /**
     * Returns whether the document is changed or not.
     * 
     * @return the flag
     */
    public boolean isDirty() {
        return _dirty;
    }

    /**
     * Returns if the document is in a review.
     * 
     * @return the flag is the document is in a review
     */
    public boolean isOutForReview() {
        quickInitializeInternal();
        return _outForReview;
    }

    /**
     * Pops the last set state when pushUseHiddenSegment was called. Called with the pushUseHiddenSegments method.
     */
    public void popUseHiddenSegments() {
        // Without a matching push this only logs an error and leaves the current flag unchanged.
        if (getPushedUseHiddenSegments()) {
            setUseHiddenSegments(useHiddenSegmentsReplica());
            setPushedUseHiddenSegments(false);
        } else {
            _logger.error(Messages.getString("XliffDocument.66")); //$NON-NLS-1$
        }
    }

    /**
     * Saves the current hidden segment state and enables the use of hidden segments.
     */
    public void pushUseHiddenSegments() {
        // Only one level is supported: a second push while one is active logs an error and keeps
        // the first saved value.
        if (getPushedUseHiddenSegments()) {
            _logger.error(Messages.getString("XliffDocument.65")); //$NON-NLS-1$
        } else {
            setUseHiddenSegmentsReplica(useHiddenSegments());
            setUseHiddenSegments(true);
            setPushedUseHiddenSegments(true);
        }
    }

    @Override
    public void registerListener(XliffNotificationListener listener) {
        getNotificationSupport().registerListener(listener);
    }

    /**
     * Removes a system attribute.
     * 
     * @param key the system attribute key to remove
     */
    public void removeSystemAttribute(String key) {
        // Write-back follows addSystemAttribute: the remaining set is serialized, or the attribute
        // removed when nothing is left.
        XliffSystemAttributeHelper helper = getSystemAttributeHelper();
        helper.removeUserAttribute(key);
        if (helper.getSystemAttributes().isEmpty()) {
            getAttributes().remove(XliffAttribute.SYSTEM_ATTRIBUTES.attribute());
        } else {
            getAttributes().put(XliffAttribute.SYSTEM_ATTRIBUTES.attribute(), helper.serialize());
        }
    }

    /**
     * Removes a user attribute.
     * 
     * @param key the user attribute key to remove
     */
    public void removeUserAttribute(String key) {
        // Removing the last user attribute drops the attribute from the map so no empty value is
        // written on save.
        XliffUserAttributeHelper helper = getUserAttributeHelper();
        helper.removeUserAttribute(key);
        if (helper.getUserAttributes().isEmpty()) {
            getAttributes().remove(XliffAttribute.USER_ATTRIBUTES.attribute());
        } else {
            getAttributes().put(XliffAttribute.USER_ATTRIBUTES.attribute(), helper.serialize());
        }
    }

    /**
     * Saves the XliffDocument to the specified target XliffDocument file. The XliffDocument must be disposed after this method is called so that system resources allocated during
     * the lifetime of the XliffDocument are released. The temporary differential data file is also deleted from the file system.
     * 
     * @param targetFile - the target XliffDocument file to save to
     * 
     * @throws TemporaryDataException
     */
    public void save(File targetFile) throws TemporaryDataException {
        // Steps run in a fixed order: full initialization, stamping the module version if
        // requested, moving an external skeleton beside the target and updating its href in the
        // header, and only then the temporary data handler's write.
        initializeInternal();

        checkXliffModuleVersion();

        saveSkeleton(targetFile);

        XliffTemporaryDataHandler tempDataHandler = getTemporaryDataHandler();
        try {
            XliffNotificationUtils.notifyStartSave(getNotificationSupport());
        } catch (Exception e) {
            _logger.error(e);
        }
        try {
            tempDataHandler.save(this, targetFile, getNotificationSupport());
        } catch (IOException ex) {
            throw new RuntimeException(Messages.getString("XliffDocument.2"), ex); //$NON-NLS-1$
        } catch (XliffNotificationException ex) {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffDocument.4")); //$NON-NLS-1$
            }
        } catch (TemporaryDataException e) {
            _logger.error(e, e);
            dispose();
            e.setXliffDocumentInError(this);
            throw e;
        }
        setDirty(false);

        try {
            XliffNotificationUtils.notifyEndSave(getNotificationSupport());
        } catch (Exception e) {
            _logger.error(e);
        }
    }

    /**
     * Saves the XliffDocument to the current XliffDocument file directly.
     */
    public void save() {
        // Writes to the source file given at construction, replacing its content with the merged
        // result.
        save(getSourceXliffFile());
    }

    /**
     * Sets the editor options for this XliffDocument as EDITOR_OPTIONS attribute.
     * 
     * @param provider the allowed MT provider.
     */
    public void setAllowedMTProvider(EditorOptions.MTProviderEnum provider) {
        // Full initialization first replaces the editor options with those parsed from the
        // attributes; the changed options are then persisted back into one attribute, which is
        // removed when persistToAttribute returns null.
        initializeInternal();
        _editorOptions.setAllowedMTProvider(provider);

        String value = _editorOptions.persistToAttribute();
        if (value == null) {
            getAttributes().remove(XliffAttribute.EDITOR_OPTIONS.attribute());
        } else {
            getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), value);
        }
    }

    /**
     * Sets if the text formatting can be modified.
     * 
     * @param canAddFormatting - the boolean value if the document formatting can be modified
     */
    public void setCanAddFormatting(boolean canAddFormatting) {
        // Same persist-or-remove write-back as setAllowedMTProvider.
        initializeInternal();
        _editorOptions.setCanAddFormatting(canAddFormatting);

        String value = _editorOptions.persistToAttribute();
        if (value == null) {
            getAttributes().remove(XliffAttribute.EDITOR_OPTIONS.attribute());
        } else {
            getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), value);
        }
    }

    /**
     * Sets the source of the paragraph is allowed to be edited in the Visual Component.
     * 
     * @param canEditSource - the flag if the document source content can be modified
     */
    public void setCanEditSource(boolean canEditSource) {
        initializeInternal();
        _editorOptions.setCanEditSource(canEditSource);

        String value = _editorOptions.persistToAttribute();
        if (value == null) {
            getAttributes().remove(XliffAttribute.EDITOR_OPTIONS.attribute());
        } else {
            getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), value);
        }
    }

    /**
     * Sets if the segments can be merged.
     * 
     * @param canMerge - the flag if the document segments can be merged
     */
    public void setCanMerge(boolean canMerge) {
        initializeInternal();
        _editorOptions.setCanMerge(canMerge);

        String value = _editorOptions.persistToAttribute();
        if (value == null) {
            getAttributes().remove(XliffAttribute.EDITOR_OPTIONS.attribute());
        } else {
            getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), value);
        }
    }

    /**
     * Sets whether segments can be split or merged or not.
     * 
     * @param canSplitMergeInParagraph - the flag if the document segments can be split
     */
    public void setCanSplitMergeInParagraph(boolean canSplitMergeInParagraph) {
        initializeInternal();
        _editorOptions.setCanSplitMerge(canSplitMergeInParagraph);

        String value = _editorOptions.persistToAttribute();
        if (value == null) {
            getAttributes().remove(XliffAttribute.EDITOR_OPTIONS.attribute());
        } else {
            getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), value);
        }
    }

    /**
     * Sets whether exact segments can be translated or not; unlocked.
     * 
     * @param canUnlockExacts - the flag if the segments marked as exact can be translated
     */
    public void setCanUnlockExacts(boolean canUnlockExacts) {
        initializeInternal();
        _editorOptions.setCanUnlockExacts(canUnlockExacts);

        String value = _editorOptions.persistToAttribute();
        if (value == null) {
            getAttributes().remove(XliffAttribute.EDITOR_OPTIONS.attribute());
        } else {
            getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), value);
        }
    }

    /**
     * Sets the filter configuration for the XliffDocument if none is set yet.
     * 
     * @param configuration - the filter configuration
     * @param configConverter - the converter that converts the configuration to string
     */
    public void setConfiguration(Configuration configuration, XliffConfigurationConverter configConverter) {
        // An existing configuration attribute is never replaced; the converter is only called when
        // none is present. The debug log still reports the passed configuration in both cases.
        initializeInternal();

        String stringConfiguration = getAttributes().get(XliffAttribute.FILTER_CONFIGURATION.attribute());
        if (stringConfiguration == null) {
            getAttributes().put(XliffAttribute.FILTER_CONFIGURATION.attribute(), configConverter.createConfigurationString(configuration));
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.46"), configuration.toString())); //$NON-NLS-1$
        }
    }

    /**
     * Sets the editor options to the XliffDocument.
     * 
     * @param options - the options to be set
     */
    public void setEditorOptions(EditorOptions options) {
        // Replaces the whole options object, then writes it back with the same persist-or-remove
        // rule as the single-option setters.
        initializeInternal();
        _editorOptions = options;

        String value = _editorOptions.persistToAttribute();
        if (value == null) {
            getAttributes().remove(XliffAttribute.EDITOR_OPTIONS.attribute());
        } else {
            getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), value);
        }
    }

    /**
     * Sets the supported translation grading that the editor can support.
     * 
     * @param grading - the grading mode to be set
     */
    public void setGrading(EditorOptions.GradingEnum grading) {
        initializeInternal();
        _editorOptions.setGrading(grading);

        String value = _editorOptions.persistToAttribute();
        if (value == null) {
            getAttributes().remove(XliffAttribute.EDITOR_OPTIONS.attribute());
        } else {
            getAttributes().put(XliffAttribute.EDITOR_OPTIONS.attribute(), value);
        }
    }

    /**
     * Sets the internal glossary contents to this XliffDocument.
     * 
     * @param input - the input stream that contains the glossary contents
     * 
     * @throws TemporaryDataException
     */
    public void setInternalGlossary(InputStream input) throws TemporaryDataException {
        // The glossary stream is handed to the temporary data handler, which keeps it for save; on
        // failure the document is disposed before the exception is rethrown.
        initializeInternal();

        try {
            getTemporaryDataHandler().saveInternalGlossaryToTempData(input);
        } catch (TemporaryDataException e) {
            _logger.error(e, e);
            dispose();
            e.setXliffDocumentInError(this);
            throw e;
        }
    }

    /**
     * Sets the md5checksum.
     * 
     * @param md5checksum - the md5checksum
     */
    public void setMd5checksum(String md5checksum) {
        initializeInternal();

        // A null, empty or whitespace-only checksum removes the attribute, while the field takes
        // the given value as is.
        if (!StringUtils.isNotBlank(md5checksum)) {
            getAttributes().remove(XliffAttribute.MD5CHECKSUM.attribute());
        } else {
            getAttributes().put(XliffAttribute.MD5CHECKSUM.attribute(), md5checksum);
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("XliffDocument.51"), md5checksum)); //$NON-NLS-1$
            }
        }
        _md5checksum = md5checksum;
    }

    /**
     * Sets the offline-tm attribute.
     * 
     * @param offlineTm - flag to set,true indicating offline-tm
     */
    public void setOfflineTm(boolean offlineTm) {
        // Only the field is updated; this setter does not write an attribute into the map.
        initializeInternal();

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.52"), offlineTm)); //$NON-NLS-1$
        }

        _offlineTm = offlineTm;
    }

    /**
     * Sets the original file name.
     * 
     * @param originalFile - the original file name
     */
    public void setOriginalFile(String originalFile) {
        initializeInternal();

        getAttributes().put(XliffAttribute.ORIGINAL_FILE.attribute(), originalFile);
        _originalFile = originalFile;
    }

    /**
     * Sets if the document is out for review.
     * 
     * @param outForReview - the flag if the document is out for review
     */
    public void setOutForReview(boolean outForReview) {
        initializeInternal();

        // False removes the attribute instead of writing false; the reader side only ever treats
        // the exact text true as set.
        if (!outForReview) {
            getAttributes().remove(XliffAttribute.OUT_FOR_REVIEW.attribute());
        } else {
            getAttributes().put(XliffAttribute.OUT_FOR_REVIEW.attribute(), "true"); //$NON-NLS-1$
        }
        _outForReview = outForReview;
    }

    /**
     * Sets the PlaceableManager for the XliffDocument.
     * 
     * @param placeableManager the new PlaceableManager
     */
    public void setPlaceableManager(PlaceableManager placeableManager) {
        _placeableManager = placeableManager;
    }

    /**
     * Sets the QAModel to the XliffDocument.
     * 
     * @param model - the QAModel to be set
     */
    public void setQaModel(QAModel model) {
        initializeInternal();

        // Null clears both the attribute and the stored string; otherwise the model is exported
        // once and the same XML string stored in both places.
        if (model == null) {
            getAttributes().remove(XliffAttribute.QA_MODEL.attribute());
            _qaModel = null;
        } else {
            String temp = QAModelHelper.export(model);
            getAttributes().put(XliffAttribute.QA_MODEL.attribute(), temp);
            _qaModel = temp;
        }
    }

    /**
     * Sets the segtype.
     * 
     * @param segtype - the segtype
     */
    public void setSegtype(XliffSegtypeEnum segtype) {
        initializeInternal();

        // The attribute is written only when the file had none, so an existing segtype in the
        // saved file is kept, while the field returned by getSegtype always takes the new value.
        String segtypeString = getAttributes().get(XliffAttribute.SEGTYPE.attribute());
        if (segtypeString == null) {
            getAttributes().put(XliffAttribute.SEGTYPE.attribute(), segtype.segType());
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.30"), segtype.segType())); //$NON-NLS-1$
        }

        _segtype = segtype;
    }

    /**
     * Sets the simplifier.
     * 
     * @param simplifier - the simplifier
     */
    public void setSimplifier(String simplifier) {
        initializeInternal();

        // Blank values remove the attribute; the field keeps the given value, blank or not.
        if (StringUtils.isBlank(simplifier)) {
            getAttributes().remove(XliffAttribute.SIMPLIFIER.attribute());
        } else {
            getAttributes().put(XliffAttribute.SIMPLIFIER.attribute(), simplifier);
        }

        _simplifier = simplifier;
    }

    /**
     * Sets the source locale to the XliffDocument.
     * 
     * @param sourceLocale the source locale to be set
     */
    public void setSourceLocale(Locale sourceLocale) {
        initializeInternal();

        // Like setSegtype, an existing source-language attribute is kept in the map while the
        // field always takes the new locale.
        String stringSourceLocale = getAttributes().get(XliffAttribute.SOURCE_LOCALE.attribute());
        if (stringSourceLocale == null) {
            getAttributes().put(XliffAttribute.SOURCE_LOCALE.attribute(), sourceLocale.toString());
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.12"), sourceLocale.toString())); //$NON-NLS-1$
        }

        _sourceLocale = sourceLocale;
    }

    /**
     * Sets the split-file attribute.
     * 
     * @param splitFile - the split-file
     */
    public void setSplitFile(String splitFile) {
        initializeInternal();

        if (StringUtils.isBlank(splitFile)) {
            getAttributes().remove(XliffAttribute.SPLIT_FILE.attribute());
        } else {
            getAttributes().put(XliffAttribute.SPLIT_FILE.attribute(), splitFile);
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("XliffDocument.49"), splitFile)); //$NON-NLS-1$
            }
        }
        _splitFile = splitFile;
    }

    /**
     * Sets the split-file-sequence attribute.
     * 
     * @param splitFileSequence - the split-file-sequence
     */
    public void setSplitFileSequence(String splitFileSequence) {
        initializeInternal();

        if (StringUtils.isBlank(splitFileSequence)) {
            getAttributes().remove(XliffAttribute.SPLIT_FILE_SEQUENCE.attribute());
        } else {
            getAttributes().put(XliffAttribute.SPLIT_FILE_SEQUENCE.attribute(), splitFileSequence);

            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("XliffDocument.50"), splitFileSequence)); //$NON-NLS-1$
            }
        }
        _splitFileSequence = splitFileSequence;
    }

    /**
     * Sets the target encoding attribute.
     * 
     * @param encoding - the target encoding
     */
    public void setTargetEncoding(String encoding) {
        // Unlike most setters this one does not force initialization; if the attribute map has not
        // been created yet by full initialization, getAttributes returns null.
        if (StringUtils.isBlank(encoding)) {
            getAttributes().remove(XliffAttribute.TARGETENCODING.attribute());
        } else {
            getAttributes().put(XliffAttribute.TARGETENCODING.attribute(), encoding);
        }
        _targetEncoding = encoding;
    }

    /**
     * Sets the target EOL attribute.
     * 
     * @param eol the target EOL format
     */
    public void setTargetEol(String eol) {
        if (StringUtils.isBlank(eol)) {
            getAttributes().remove(XliffAttribute.TARGETEOL.attribute());
        } else {
            getAttributes().put(XliffAttribute.TARGETEOL.attribute(), eol);
        }
        _targetEol = eol;
    }

    /**
     * Sets the target locale to the XliffDocument.
     * 
     * @param targetLocale the target locale to be set
     */
    public void setTargetLocale(Locale targetLocale) {
        initializeInternal();

        // Unlike the source locale, the target-language attribute is always overwritten.
        getAttributes().put(XliffAttribute.TARGET_LOCALE.attribute(), targetLocale.toString());

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.13"), targetLocale.toString())); //$NON-NLS-1$
        }

        _targetLocale = targetLocale;
    }

    /**
     * Sets the amount of total hidden segments.
     * 
     * @param hiddenSegmentCount the hidden segment count
     */
    public void setTotalHiddenSegmentCount(int hiddenSegmentCount) {
        initializeInternal();

        // Zero removes the attribute instead of writing 0, so documents without hidden segments
        // carry no such attribute.
        if (hiddenSegmentCount == 0) {
            getAttributes().remove(XliffAttribute.TOTAL_HIDDEN_SEGMENT_COUNT.attribute());
        } else {
            getAttributes().put(XliffAttribute.TOTAL_HIDDEN_SEGMENT_COUNT.attribute(), String.valueOf(hiddenSegmentCount));
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.62"), String.valueOf(hiddenSegmentCount))); //$NON-NLS-1$
        }

        _totalHiddenSegmentCount = hiddenSegmentCount;
    }

    /**
     * Sets the word count of hidden segment words.
     * 
     * @param hiddenSegmentWordCount the hidden segment word count
     */
    public void setTotalHiddenSegmentWordCount(int hiddenSegmentWordCount) {
        initializeInternal();

        if (hiddenSegmentWordCount == 0) {
            getAttributes().remove(XliffAttribute.TOTAL_HIDDEN_SEGMENT_WORDCOUNT.attribute());
        } else {
            getAttributes().put(XliffAttribute.TOTAL_HIDDEN_SEGMENT_WORDCOUNT.attribute(), String.valueOf(hiddenSegmentWordCount));
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.63"), String.valueOf(hiddenSegmentWordCount))); //$NON-NLS-1$
        }

        _totalHiddenSegmentWordCount = hiddenSegmentWordCount;
    }

    /**
     * Sets the total amount of segments.
     * 
     * @param totalSegmentCount - the total segment count
     */
    public void setTotalSegmentCount(int totalSegmentCount) {
        initializeInternal();

        getAttributes().put(XliffAttribute.TOTAL_SEGMENT_COUNT.attribute(), String.valueOf(totalSegmentCount));

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.47"), String.valueOf(totalSegmentCount))); //$NON-NLS-1$
        }

        _totalSegmentCount = totalSegmentCount;
    }

    /**
     * Sets the amount of translated hidden segments.
     * 
     * @param hiddenTranslatedSegmentCount the hidden translated segment count
     */
    public void setTotalTranslatedlHiddenSegmentCount(int hiddenTranslatedSegmentCount) {
        initializeInternal();

        if (hiddenTranslatedSegmentCount == 0) {
            getAttributes().remove(XliffAttribute.TOTAL_TRANSLATED_HIDDEN_SEGMENT_COUNT.attribute());
        } else {
            getAttributes().put(XliffAttribute.TOTAL_TRANSLATED_HIDDEN_SEGMENT_COUNT.attribute(), String.valueOf(hiddenTranslatedSegmentCount));

        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.64"), String.valueOf(hiddenTranslatedSegmentCount))); //$NON-NLS-1$
        }

        _totalTranslatedHiddenSegmentCount = hiddenTranslatedSegmentCount;
    }

    /**
     * Sets the count of translated visible segments.
     * 
     * @param translatedSegmentCount - the translated segments count
     */
    public void setTranslatedSegmentCount(int translatedSegmentCount) {
        initializeInternal();

        getAttributes().put(XliffAttribute.TRANSLATED_SEGMENT_COUNT.attribute(), String.valueOf(translatedSegmentCount));

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.48"), String.valueOf(translatedSegmentCount))); //$NON-NLS-1$
        }

        _translatedSegmentCount = translatedSegmentCount;
    }

    /**
     * Sets whether hidden segments are included when accessing the document.
     * 
     * @param useHiddenSegments the flag for using hidden segments
     */
    public void setUseHiddenSegments(boolean useHiddenSegments) {
        _useHiddenSegments = useHiddenSegments;
    }

    /**
     * Sets the total word count of the document.
     * 
     * @param wordCount - the word count to be set
     */
    public void setWordCount(int wordCount) {
        // Negative counts are rejected before any initialization or file access takes place.
        if (wordCount < 0) {
            throw new RuntimeException(Messages.getString("XliffDocument.17")); //$NON-NLS-1$
        }

        initializeInternal();

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.18"), wordCount)); //$NON-NLS-1$
        }

        getAttributes().put(XliffAttribute.WORDCOUNT.attribute(), String.valueOf(wordCount));
        _wordCount = wordCount;
    }

    /**
     * Checks if the document has temporary data.
     * 
     * @return the flag
     */
    public boolean temporaryDataExists() {
        try {
            return XliffUtils.temporaryDataExists(getTempDirectory(), getSourceXliffFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void unregisterListener(XliffNotificationListener listener) {
        getNotificationSupport().unregisterListener(listener);
    }

    /**
     * Read by every filtering iterator, count and position lookup at the moment they run.
     */
    public boolean useHiddenSegments() {
        return _useHiddenSegments;
    }

    /**
     * The validator visits this document and its errors are collected afterwards.
     */
    public List<TranslatableError> validate(Validator validator) {
        validator.visit(this);
        return validator.getTranslatableErrors();
    }

    /**
     * The working copy name joins the source file name with a checksum of its content, shortened
     * by createLimitedFileName, so the same content in the same temporary directory always maps to
     * the same file and an existing copy is overwritten.
     */
    protected File createXliffWorkingCopy(File sourceFile, File tempDirectory) throws Exception {
        String md5checksum = Md5Checksum.createChecksum(sourceFile.getAbsolutePath());
        String workingCopyName = XliffUtils.createLimitedFileName(sourceFile.getName(), "working-", "-" + md5checksum); //$NON-NLS-1$ //$NON-NLS-2$
        File workingCopy = new File(tempDirectory, workingCopyName);

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.28"), workingCopy.getAbsoluteFile())); //$NON-NLS-1$
        }

        FileUtils.copyFile(sourceFile, workingCopy);

        return workingCopy;
    }

    protected String[] getAdditionalNamespaces() {
        return _additionalNamespaces;
    }

    protected Map<String, String> getAttributes() {
        return _attributes;
    }

    protected long getEndOfOpenFileTag() {
        return _endOfOpenFileTag;
    }

    /**
     * Returns null when the temporary data has no entry for the paragraph or no next version. When
     * a version is found, the segment order map entries for that paragraph are rebuilt from its
     * segments, because that version may hold a different number of segments than before.
     */
    protected XliffParagraph getNextParagraphVersion(ParagraphIdentifier paragraphIdentifier) throws TemporaryDataException {
        XliffTemporaryDataHandler tempDataHandler = getTemporaryDataHandler();
        String paragraphId = paragraphIdentifier.getParagraphId();

        if (tempDataHandler.containsParagraph(paragraphIdentifier)) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("XliffDocument.15"), paragraphId)); //$NON-NLS-1$
            }

            XliffTempParagraphHandler.TempParagraphData paragraphData = null;
            try {
                paragraphData = tempDataHandler.getNextParagraphAsArray(paragraphIdentifier);
            } catch (TemporaryDataException e) {
                _logger.error(e, e);
                dispose();
                e.setXliffDocumentInError(this);
                throw e;
            }

            if (paragraphData != null) {
                XliffParagraph xliffParagraph = createXliffParagraph(paragraphData, paragraphIdentifier);
                updateOrderSegPosition(paragraphIdentifier, xliffParagraph.getSegmentsIterator());

                return xliffParagraph;
            }
        }

        return null;
    }

    protected XliffNotificationSupport getNotificationSupport() {
        return _notificationSupport;
    }

    protected Map<String, PagePosition> getPagePositions() {
        return _pagePositions;
    }

    /**
     * Edited data takes precedence; when the temporary data has the paragraph but returns no
     * bytes, it falls back to the working copy like an unedited paragraph.
     */
    protected XliffParagraph getParagraph(ParagraphIdentifier paragraphIdentifier) throws TemporaryDataException {
        XliffTemporaryDataHandler tempDataHandler = getTemporaryDataHandler();
        String paragraphId = paragraphIdentifier.getParagraphId();
        if (tempDataHandler.containsParagraph(paragraphIdentifier)) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("XliffDocument.15"), paragraphId)); //$NON-NLS-1$
            }

            XliffTempParagraphHandler.TempParagraphData paragraphData;
            try {
                paragraphData = tempDataHandler.getParagraphAsArray(paragraphIdentifier);
            } catch (TemporaryDataException e) {
                _logger.error(e, e);
                dispose();
                e.setXliffDocumentInError(this);
                throw e;
            }
            if (paragraphData != null) {
                return createXliffParagraph(paragraphData, paragraphIdentifier);
            }
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.16"), paragraphId)); //$NON-NLS-1$
        }

        return createXliffParagraph(paragraphIdentifier);
    }

    protected Collection<ParagraphIdentifier> getParagraphIdentifiers() {
        return getParagraphIdentifiersMap() == null ? null : getParagraphIdentifiersMap().values();
    }

    protected Map<String, ParagraphIdentifier> getParagraphIdentifiersMap() {
        return _paragraphIdentifiersMap;
    }

    protected Map<String, Integer> getParagraphPositionInList() {
        return _paragraphPositionInList;
    }

    /**
     * A returned entry can be either an older stored version or a marker that the previous version
     * is the unedited text, in which case the paragraph is rebuilt from the working copy. Either
     * way the segment order map is rebuilt for that paragraph.
     */
    protected XliffParagraph getPreviousParagraphVersion(ParagraphIdentifier paragraphIdentifier) throws TemporaryDataException {
        XliffTemporaryDataHandler tempDataHandler = getTemporaryDataHandler();
        String paragraphId = paragraphIdentifier.getParagraphId();
        XliffParagraph previousParagraph = null;

        if (tempDataHandler.containsParagraph(paragraphIdentifier)) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("XliffDocument.15"), paragraphId)); //$NON-NLS-1$
            }

            XliffTempParagraphHandler.TempParagraphData paragraphData = null;
            try {
                paragraphData = tempDataHandler.getPreviousParagraphAsArray(paragraphIdentifier);
            } catch (TemporaryDataException e) {
                _logger.error(e, e);
                dispose();
                e.setXliffDocumentInError(this);
                throw e;
            }

            if (paragraphData != null) {
                if (paragraphData.isPreviousVersion()) {
                    previousParagraph = createXliffParagraph(paragraphData, paragraphIdentifier);
                } else {
                    previousParagraph = createXliffParagraph(paragraphIdentifier);
                }
                updateOrderSegPosition(paragraphIdentifier, previousParagraph.getSegmentsIterator());
            }
        }

        return previousParagraph;
    }

    protected XliffSegment getSegment(SegmentPosition segmentPosition) throws TemporaryDataException {
        XliffTemporaryDataHandler tempDataHandler = getTemporaryDataHandler();
        String segmentId = segmentPosition.getSegmentId();
        try {
            // Segments stored in temporary data are parsed from their bytes and wrapped as a
            // segment with an XliffSource and no target element, unlike the working-copy path
            // below.
            if (tempDataHandler.containsSegment(segmentPosition)) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format(Messages.getString("XliffDocument.25"), segmentId)); //$NON-NLS-1$
                }

                byte[] byteArrayFromTempData = tempDataHandler.getSegmentAsArray(segmentPosition);
                ByteArrayInputStream streamFromArray = new ByteArrayInputStream(byteArrayFromTempData);
                XliffElementHandler handler = new XliffElementHandler();

                parse(streamFromArray, handler);

                Element element = handler.getParsedElement();
                element.normalize();

                streamFromArray.close();

                XliffSegment segment = new XliffSegment(new XliffSource(element, null), null);
                segment.setSegmentPosition(segmentPosition);
                segment.setXliffDocument(this);
                return segment;
            }
        } catch (IOException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
        } catch (TemporaryDataException e) {
            _logger.error(e, e);
            dispose();
            e.setXliffDocumentInError(this);
            throw e;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.26"), segmentId)); //$NON-NLS-1$
        }

        long segmentStart = segmentPosition.getSegmentStart();
        int segmentLength = segmentPosition.getSegmentLength();
        RandomAccessInputStream inputStream = null;
        XliffElementHandler handler = new XliffElementHandler();
        try {
            // Only the recorded byte range of the trans-unit is copied into memory and fed to the
            // parser through the random access stream.
            inputStream = new RandomAccessInputStream(getXliffWorkingCopyFile(), RandomAccessInputStreamType.PARSE);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(inputStream.getByteArrayFromCoordinates(segmentStart, segmentLength));
            inputStream.setByteArrayInputStream(byteStream);

            parse(inputStream, handler);
            inputStream.close();
        } catch (FileNotFoundException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.FILE_NOT_FOUND);
        } catch (IOException e) {
            throw new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
        }

        Element segmentElement = handler.getParsedElement();
        segmentElement.normalize();
        Element targetElement = segmentElement.element(XliffTag.TARGET.tag());

        XliffSegment segment = null;
        // A trans-unit without a target element yields a segment holding only its source.
        if (targetElement == null) {
            segment = new XliffSegment(new XliffSegmentSource(segmentElement, null), null);
        } else {
            segment = new XliffSegment(new XliffSegmentSource(segmentElement, null), new XliffSegmentTarget(targetElement, null), null);
        }
        segment.setSegmentPosition(segmentPosition);
        segment.setXliffDocument(this);

        return segment;
    }

    protected Map<String, SegmentPosition> getSegmentPositions() {
        return _segmentPositions;
    }

    protected File getSourceXliffFile() {
        return _sourceXliffFile;
    }

    /**
     * Resolves the default directory on first access, so every path built from it uses the same
     * directory.
     */
    protected File getTempDirectory() {
        initTempDirectory();
        return _tempDirectory;
    }

    protected XliffTemporaryDataHandler getTemporaryDataHandler() {
        return _temporaryDataHandler;
    }

    protected File getXliffWorkingCopyFile() {
        return _xliffWorkingCopyFile;
    }

    /**
     * The temporary data file name is derived from the source file, so a later document for the
     * same source in the same directory finds earlier edits. A null flat segment map is replaced
     * by an empty one before being handed to the handler.
     */
    protected void initTemporaryData() throws TemporaryDataException {
        File diffFile = null;
        try {
            diffFile = new File(getTempDirectory(), XliffUtils.tempFileName(getSourceXliffFile()));
        } catch (IOException e) {
            throw new RuntimeException(Messages.getString("XliffDocument.3"), e); //$NON-NLS-1$
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffDocument.14"), diffFile.getName())); //$NON-NLS-1$
        }

        Map<String, SegmentPosition> segmentPositionMap = new HashMap<String, SegmentPosition>();
        if (getSegmentPositions() != null) {
            segmentPositionMap = getSegmentPositions();
        }
        setTemporaryDataHandler(new XliffTemporaryDataHandler(diffFile, getPagePositions(), getParagraphIdentifiers(), segmentPositionMap, this));
    }

    protected boolean isInitialized() {
        return _initialized;
    }

    protected boolean isQuickInitialized() {
        return _quickInitialized;
    }

    /**
     * Every parse in this class goes through here so the XXE-preventing parser features are always
     * applied.
     */
    protected void parse(InputStream inputStream, DefaultHandler xliffHandler) throws IOException {
        XmlSAXParser parser = XmlSAXParser.getInstance();
        parser.parse(inputStream, xliffHandler, XliffConstants.XXE_PREVENTING_FEATURES_MAP);
    }

    protected void setConfigurationInternal(String configurtaionString) {
        _filterConfigurationString = configurtaionString;
    }

    protected void setDirty(boolean dirty) {
        _dirty = dirty;
    }

    protected void setHeader(XliffHeader header) {
        _header = header;
    }

    protected void setInitialized(boolean initialized) {
        _initialized = initialized;
    }

    protected void setMd5checksumInternal(String md5checksum) {
        _md5checksum = md5checksum;
    }

    protected void setOfflineTmInternal(boolean offlineTm) {
        _offlineTm = offlineTm;
    }

    protected void setPagePositions(Map<String, PagePosition> pagePositions) {
        _pagePositions = pagePositions;
    }

    protected void setParagraphPositionInList(Map<String, Integer> paragraphPositionInList) {
        _paragraphPositionInList = paragraphPositionInList;
    }

    protected void setQuickInitialized(boolean quickInitialized) {
        _quickInitialized = quickInitialized;
    }

    protected void setSegtypeInternal(XliffSegtypeEnum segtype) {
        _segtype = segtype;
    }

    protected void setSourceLocaleInternal(Locale sourceLocale) {
        _sourceLocale = sourceLocale;
    }

    protected void setSplitFileInternal(String splitFile) {
        _splitFile = splitFile;
    }

    protected void setSplitFileSequenceInternal(String splitFileSequence) {
        _splitFileSequence = splitFileSequence;
    }

    protected void setTargetLocaleInternal(Locale targetLocale) {
        _targetLocale = targetLocale;
    }

    protected void setTotalSegmentCountInternal(int totalSegmentCount) {
        _totalSegmentCount = totalSegmentCount;
    }

    protected void setTranslatedSegmentCountInternal(int translatedSegmentCount) {
        _translatedSegmentCount = translatedSegmentCount;
    }

    protected void setWordCountInternal(int wordCount) {
        _wordCount = wordCount;
    }

    protected void setXliffWorkingCopyFile(File xliffWorkingCopyFile) {
        _xliffWorkingCopyFile = xliffWorkingCopyFile;
    }

    /**
     * The paragraph's order entries are cleared and replaced by one SegmentInfo entry per segment,
     * in list order. The id list and hidden-flag list must be index-aligned and equally long; a
     * shorter hidden list throws IndexOutOfBoundsException.
     */
    protected void updateOrderSegPosition(ParagraphIdentifier paragraphIdentifier, SegmentData segmentData) {
        String paragraphId = paragraphIdentifier.getParagraphId();

        int currentSegmentCount = segmentData.getSegmentIds().size();
        SegmentOrderPositionMap segmentOrderPositionMap = getSegmentOrderPositionMap();
        segmentOrderPositionMap.clearValues(paragraphId);

        for (int i = 0; i < currentSegmentCount; i++) {
            segmentOrderPositionMap.putValue(paragraphId, new TempSegmentPosition(null, new SegmentInfo(segmentData.getSegmentIds().get(i), paragraphIdentifier, segmentData.getSegmentHiddenAttributes().get(i))));
        }
    }

    protected void updateOrderSegPosition(ParagraphIdentifier paragraphIdentifier, XliffParagraph.XliffSegmentIterator segmentIterator) {
        updateOrderSegPosition(paragraphIdentifier, createSegmentData(segmentIterator));
    }

    /**
     * Reads the source file, not the working copy, as UTF-8 in chunks of 1024 characters until the
     * file tag pattern matches. Example: a tag ending near character 3000 needs three reads. Once
     * 16384 characters have accumulated without a match, a RuntimeException is thrown, as it is
     * for an empty file or end of file before a match.
     */
    String getFileTagAsString() {
        char[] chars = new char[1024];
        int readLimit = 16384;
        File file = getSourceXliffFile();
        try (
            InputStream fileInputStream = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
        ) {
            int read = reader.read(chars, 0, 1024);
            if (read <= 0) {
                throw new RuntimeException(Messages.getString("XliffDocument.53")); //$NON-NLS-1$
            }

            StringBuilder builder = new StringBuilder(read);
            builder.append(chars, 0, read);

            Matcher firstMatcher = FILE_TAG_PATTERN.matcher(builder.toString());
            while (!firstMatcher.find()) {
                if (builder.length() >= readLimit) {
                    throw new RuntimeException(String.format(Messages.getString("XliffDocument.61"), builder.length())); //$NON-NLS-1$
                }

                read = reader.read(chars, 0, 1024);
                if (read <= 0) {
                    throw new RuntimeException(Messages.getString("XliffDocument.54")); //$NON-NLS-1$
                }
                builder = builder.append(chars, 0, read);
                firstMatcher = FILE_TAG_PATTERN.matcher(builder.toString());
            }

            // Returns the whole match, from the tag start up to its closing bracket, which
            // quickInitialize then scans attribute by attribute.
            return firstMatcher.group();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Marks the document so that the module version attribute is written on the next save.
    void setPopulateXliffModuleVersion() {
        // The field is set immediately as well, so getXliffModuleVersion reports the marker value
        // even before the attribute is written on save.
        _populateXliffModuleVersion = true;
        _xliffModuleVersion = "<5.7.0"; //$NON-NLS-1$
    }

    protected interface NotificationCallback {
        boolean notifyListenersInternal(XliffNotificationInfo notificationInfo);
    }

    /**
     * Runs the stamp once per request: the flag is reset right after the attribute is written.
     */
    private void checkXliffModuleVersion() {
        if (populateXliffModuleVersion()) {
            setXliffModuleVersion();
            resetPopulateXliffModuleVersion();
        }
    }

    /**
     * A null iterator yields two empty lists, which clears the paragraph's order entries in
     * updateOrderSegPosition.
     */
    private SegmentData createSegmentData(XliffParagraph.XliffSegmentIterator segmentIterator) {
        List<String> list = new ArrayList<String>();
        List<Boolean> segmentHiddenValues = new ArrayList<Boolean>();
        if (segmentIterator != null) {
            for (XliffSegment segment : segmentIterator) {
                list.add(segment.getId());
                segmentHiddenValues.add(segment.isHidden());
            }
        }
        return new SegmentData(list, segmentHiddenValues);
    }

    /**
     * Reads only the paragraph's recorded byte range from the working copy and parses it; an
     * IOException disposes the whole document before the unchecked rethrow.
     */
    private XliffParagraph createXliffParagraph(ParagraphIdentifier paragraphIdentifier) {
        long paragraphStart = paragraphIdentifier.getParagraphStart();
        int paragraphLength = paragraphIdentifier.getParagraphLength();
        RandomAccessInputStream inputStream = null;
        XliffElementHandler handler = new XliffElementHandler();
        try {
            inputStream = new RandomAccessInputStream(getXliffWorkingCopyFile(), RandomAccessInputStreamType.PARSE);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(inputStream.getByteArrayFromCoordinates(paragraphStart, paragraphLength));
            inputStream.setByteArrayInputStream(byteStream);

            parse(inputStream, handler);
        } catch (IOException e) {
            IOUtils.closeQuietly(inputStream);
            dispose();
            throw new RuntimeException(Messages.getString("XliffDocument.57"), e); //$NON-NLS-1$
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        Element paragraphElement = handler.getParsedElement();
        paragraphElement.normalize();

        return new XliffParagraph(paragraphElement, paragraphIdentifier, this);
    }

    private XliffParagraph createXliffParagraph(XliffTempParagraphHandler.TempParagraphData paragraphData, ParagraphIdentifier paragraphIdentifier) {
        ByteArrayInputStream streamFromArray = null;
        XliffElementHandler handler = new XliffElementHandler();

        try {
            streamFromArray = new ByteArrayInputStream(paragraphData.getParagraph());
            parse(streamFromArray, handler);
        } catch (IOException e) {
            IOUtils.closeQuietly(streamFromArray);
            dispose();
            throw new RuntimeException(Messages.getString("XliffDocument.58"), e); //$NON-NLS-1$
        } finally {
            IOUtils.closeQuietly(streamFromArray);
        }

        Element element = handler.getParsedElement();
        element.normalize();

        XliffParagraph paragraph = new XliffParagraph(element, paragraphIdentifier, this);
        // Temporary data can link this paragraph to another one; that link is carried over to the
        // built paragraph.
        paragraph.setRelatedParagraphIdentifier(paragraphData.getRelatedParagraphIdentifier());

        return paragraph;
    }

    /**
     * Deletes the internal working copy file.
     */
    private boolean deleteWorkingCopy() {
        // Returns false both when no working copy was ever created and when deletion fails; the
        // field keeps the path either way.
        if (getXliffWorkingCopyFile() != null) {
            try {
                if (_logger.isInfoEnabled()) {
                    _logger.info(String.format(Messages.getString("XliffDocument.40"), getXliffWorkingCopyFile().getAbsolutePath())); //$NON-NLS-1$
                }

                FileUtils.forceDelete(getXliffWorkingCopyFile());
                return true;
            } catch (IOException e) {
                if (_logger.isInfoEnabled()) {
                    _logger.info(String.format(Messages.getString("XliffDocument.37"), getXliffWorkingCopyFile().getAbsolutePath())); //$NON-NLS-1$
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Walks paragraphs in document order with a 1-based counter that advances only for counted
     * paragraphs. Example: A, B (all hidden), C with hidden use off gives position 2 as C. Returns
     * null when the position is beyond the last counted paragraph.
     */
    private ParagraphIdentifier findParagraphPosition(int paragraphPosition) {
        Collection<ParagraphIdentifier> paragraphIdentifiers = getParagraphIdentifiers();
        Map<String, PagePosition> pagePositions = getPagePositions();
        int position = 1;
        if (paragraphIdentifiers != null) {
            for (ParagraphIdentifier currentParagraphIdentifier : paragraphIdentifiers) {
                if (useHiddenSegments() || !currentParagraphIdentifier.getParagraphPosition().areAllSegmentsHidden()) {
                    if (position == paragraphPosition) {
                        return currentParagraphIdentifier;
                    }
                    position++;
                }
            }
        } else {
            for (PagePosition pagePosition : pagePositions.values()) {
                Collection<ParagraphIdentifier> paragraphPositionsValues = pagePosition.getParagraphIdentifiers();
                for (ParagraphIdentifier currentParagraphIdentifier : paragraphPositionsValues) {
                    if (useHiddenSegments() || !currentParagraphIdentifier.getParagraphPosition().areAllSegmentsHidden()) {
                        if (position == paragraphPosition) {
                            return currentParagraphIdentifier;
                        }
                        position++;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds with the given pattern in the given file tag the corresponding group value.
     * 
     * @param fileTag - the file tag
     * 
     * @param pattern - the pattern
     * 
     * @param attribute the attribute name; only for better error reporting
     * 
     * @return the corresponding group value
     */
    private String getFileTagAttributeValueAsString(String fileTag, Pattern pattern, String attribute) {
        // A missing attribute throws only when an attribute name is given, marking it as required.
        // Optional lookups return an empty string, which callers treat as blank and skip.
        String value = ""; //$NON-NLS-1$

        Matcher matcher = pattern.matcher(fileTag);
        if (matcher.find()) {
            value = matcher.group(1);
        } else if (StringUtils.isNotEmpty(attribute)) {
            throw new RuntimeException(String.format(Messages.getString("XliffDocument.44"), attribute)); //$NON-NLS-1$
        }

        return value;
    }

    private String getFilterConfigurationString() {
        return _filterConfigurationString;
    }

    private int getOffset(int segmentOrdinalNumber) {
        return useHiddenSegments() ? 0 : getSegmentOrderPositionMap().countHiddenUpTo(segmentOrdinalNumber);
    }

    /**
     * With temporary data present, the page is merged with edits; a null merge result means no
     * edits for this page and the raw byte range is used. IO failures are converted into
     * TemporaryDataException, the file-not-found case also recording the working copy path.
     */
    private XliffPage getPage(PagePosition pagePosition) throws TemporaryDataException {
        XliffElementHandler handler = new XliffElementHandler();
        XliffTemporaryDataHandler tempDataHandler = getTemporaryDataHandler();
        String pageId = pagePosition.getPageId();
        RandomAccessInputStream inputStream = null;
        try {
            inputStream = new RandomAccessInputStream(getXliffWorkingCopyFile(), RandomAccessInputStreamType.PARSE);
            long pageStart = pagePosition.getPageStart();
            int pageLength = pagePosition.getPageLength();
            ByteArrayInputStream byteStream = null;

            // Check if temporary data exists
            if (tempDataHandler.temporaryDataExists()) {
                byte[] byteArray = tempDataHandler.mergePageWithTempData(pagePosition, inputStream, true);
                // If merging returns null, use the working copy
                if (byteArray != null) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(String.format(Messages.getString("XliffDocument.10"), pageId)); //$NON-NLS-1$
                    }

                    byteStream = new ByteArrayInputStream(byteArray);
                } else {
                    byteStream = new ByteArrayInputStream(inputStream.getByteArrayFromCoordinates(pageStart, pageLength));
                }
            } else {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format(Messages.getString("XliffDocument.11"), pageId)); //$NON-NLS-1$
                }

                byteStream = new ByteArrayInputStream(inputStream.getByteArrayFromCoordinates(pageStart, pageLength));
            }
            inputStream.setByteArrayInputStream(byteStream);

            parse(inputStream, handler);
        } catch (FileNotFoundException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.FILE_NOT_FOUND);
            exception.setCorruptedFilePath(getXliffWorkingCopyFile().getAbsolutePath());
            exception.setXliffDocumentInError(this);
            throw exception;
        } catch (IOException e) {
            TemporaryDataException exception = new TemporaryDataException(e, TemporaryDataException.CauseTypeEnum.IO);
            exception.setXliffDocumentInError(this);
            throw exception;
        } catch (TemporaryDataException e) {
            _logger.error(e, e);
            IOUtils.closeQuietly(inputStream);
            dispose();
            e.setXliffDocumentInError(this);
            throw e;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        Element pageElement = handler.getParsedElement();
        pageElement.normalize();

        return new XliffPage(pageElement, pagePosition, this);
    }

    private List<ParagraphIdentifier> getParagraphIdentifiersList() {
        return _paragraphIdentifiersList;
    }

    private boolean getPushedUseHiddenSegments() {
        return _pushedUseHiddenSegments;
    }

    /**
     * Returns the raw XML text of one trans-unit, not a parsed segment. Hidden segments yield an
     * empty string. For an edited paragraph, the text is cut from the paragraph string; otherwise
     * the segment's byte range is read from the working copy.
     */
    private String getSegmentByPosition(int ordinal) throws TemporaryDataException {
        getTemporaryDataHandler().checkTemporaryData();

        final TempSegmentPosition tempSegmentPosition = getSegmentOrderPositionMap().getByOrdinalNumber(ordinal);

        if (tempSegmentPosition == null) {
            throw new RuntimeException(String.format(Messages.getString("XliffDocument.56"), ordinal)); //$NON-NLS-1$
        }

        ParagraphIdentifier paragraphIdentifier;
        String segmentId;
        String segment = ""; //$NON-NLS-1$

        if (tempSegmentPosition.getSegmentPosition() == null) {
            SegmentInfo segmentInfo = tempSegmentPosition.getSegmentInfo();
            if (segmentInfo.isSegmentHidden()) {
                return segment;
            }

            paragraphIdentifier = segmentInfo.getParagraphIdentifier();
            segmentId = segmentInfo.getSegmentId();
        } else {
            SegmentPosition segmentPosition = tempSegmentPosition.getSegmentPosition();
            if (segmentPosition.isSegmentHidden()) {
                return segment;
            }

            paragraphIdentifier = segmentPosition.getParagraphIdentifier();
            segmentId = segmentPosition.getSegmentId();
        }

        XliffTemporaryDataHandler dataHandler = getTemporaryDataHandler();

        boolean paragraphFound = false;
        if (dataHandler.containsParagraph(paragraphIdentifier)) {
            XliffTempParagraphHandler.TempParagraphData paragraphData = getTemporaryDataHandler().getParagraphAsArray(paragraphIdentifier);
            if (paragraphData != null) {
                paragraphFound = true;

                byte[] paragraph = dataHandler.getParagraphAsArray(paragraphIdentifier).getParagraph();
                String paragraphString = new String(paragraph, StandardCharsets.UTF_8);

                try {
                    // The id is quoted so regex metacharacters in it match literally. The result
                    // runs from the start of the first match up to and including the next closing
                    // trans-unit tag; without a closing tag the rest of the paragraph string is
                    // returned.
                    String segmentStart = "<trans-unit.+id=\"" + Pattern.quote(segmentId) + "\"[^>]*>"; //$NON-NLS-1$ //$NON-NLS-2$
                    Pattern segmentStartPattern = Pattern.compile(segmentStart);
                    Matcher segmentStartMatcher = segmentStartPattern.matcher(paragraphString);

                    if (segmentStartMatcher.find()) {
                        segment = paragraphString.substring(segmentStartMatcher.start());
                        Matcher segmentEndMatcher = END_SEGMENT_REGEX.matcher(segment);

                        if (segmentEndMatcher.find()) {
                            segment = segment.substring(0, segmentEndMatcher.end());
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(String.format(Messages.getString("XliffDocument.60"), segmentId)); //$NON-NLS-1$
                }
            }
        }

        if (!paragraphFound) {
            SegmentPosition segmentPosition = tempSegmentPosition.getSegmentPosition();
            segment = getSegmentFromRAIS(segmentPosition);
        }

        return segment;
    }

    /**
     * Decodes the recorded byte range as UTF-8 without parsing it; the stream is closed in every
     * case.
     */
    private String getSegmentFromRAIS(SegmentPosition segmentPosition) {
        long segmentStart = segmentPosition.getSegmentStart();
        int segmentLength = segmentPosition.getSegmentLength();
        RandomAccessInputStream inputStream = null;

        try {
            inputStream = new RandomAccessInputStream(getXliffWorkingCopyFile(), RandomAccessInputStreamType.PARSE);
            byte[] byteStream = inputStream.getByteArrayFromCoordinates(segmentStart, segmentLength);

            return new String(byteStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    private SegmentOrderPositionMap getSegmentOrderPositionMap() {
        return _segmentOrderPositionMap;
    }

    /**
     * Forces full initialization because the helper is replaced there from the parsed attributes.
     */
    private XliffSystemAttributeHelper getSystemAttributeHelper() {
        initializeInternal();

        return _systemAttributeHelper;
    }

    private XliffUserAttributeHelper getUserAttributeHelper() {
        initializeInternal();

        return _userAttributeHelper;
    }

    /**
     * The glossary and skeleton offsets come from the pre-parse stream, so getInternalGlossary can
     * later read the glossary range directly from the working copy.
     */
    private void initHeader(XliffPreParseHandler xliffHandler, RandomAccessInputStream inputStream) {
        XliffHeader header = new XliffHeader(xliffHandler.getHeader());
        header.setInternalGlossaryStarts(inputStream.getInternalGlossaryStarts());
        header.setInternalGlossaryEnds(inputStream.getInternalGlossaryEnds());
        header.setInternalSkeletonStarts(inputStream.getInternalSkeletonStarts());
        header.setInternalSkeletonEnds(inputStream.getInternalSkeletonEnds());

        setHeader(header);
    }

    /**
     * Flattens the layout into the ordered paragraph list and seeds the segment order map with one
     * entry per segment, also back-linking each segment position to its paragraph. In the flat-map
     * case the stream's paragraph index map is kept; in the page case a new index map is built.
     * Example: pages holding A, B and C give indexes 0, 1 and 2.
     */
    private void initParagraphPositionList() {
        _paragraphIdentifiersList = new ArrayList<ParagraphIdentifier>();
        _segmentOrderPositionMap = new SegmentOrderPositionMap();

        if (getParagraphIdentifiers() != null) {
            getParagraphIdentifiersList().addAll(getParagraphIdentifiersMap().values());
            for (ParagraphIdentifier paragraphIdentifier : getParagraphIdentifiers()) {
                for (SegmentPosition segmentPosition : paragraphIdentifier.getSegmentPositions().values()) {
                    segmentPosition.setParagraphIdentifier(paragraphIdentifier);
                    getSegmentOrderPositionMap().putValue(paragraphIdentifier.getParagraphId(), new TempSegmentPosition(segmentPosition, null));
                }
            }
        } else {
            _paragraphPositionInList = new LinkedHashMap<String, Integer>();
            int i = 0;
            for (PagePosition pagePosition : getPagePositions().values()) {
                for (ParagraphIdentifier paragraphIdentifier : pagePosition.getParagraphIdentifiers()) {
                    getParagraphIdentifiersList().add(paragraphIdentifier);
                    getParagraphPositionInList().put(paragraphIdentifier.getParagraphId(), i);
                    i++;

                    for (SegmentPosition segmentPosition : paragraphIdentifier.getSegmentPositions().values()) {
                        segmentPosition.setParagraphIdentifier(paragraphIdentifier);
                        getSegmentOrderPositionMap().putValue(paragraphIdentifier.getParagraphId(), new TempSegmentPosition(segmentPosition, null));
                    }
                }
            }
        }
    }

    private void initTempDirectory() {
        if (_tempDirectory == null) {
            setTempDirectory(XliffUtils.TEMPORARY_XLIFF_DIR);
        }
    }

    /**
     * Values that are blank leave the quick-initialization or default values in place, except
     * target encoding and line ending, which are always replaced, even by null. Counts are parsed
     * with Integer.parseInt, so a non-numeric value throws NumberFormatException. Editor options,
     * both attribute helpers and the QA model string are always rebuilt from these attributes.
     */
    private void initVariablesFromAttributes() {
        String source = getAttributes().get(XliffAttribute.SOURCE_LOCALE.attribute());
        String target = getAttributes().get(XliffAttribute.TARGET_LOCALE.attribute());
        String originalFile = getAttributes().get(XliffAttribute.ORIGINAL_FILE.attribute());
        String datatype = getAttributes().get(XliffAttribute.DATATYPE.attribute());
        String totalSegmentCount = getAttributes().get(XliffAttribute.TOTAL_SEGMENT_COUNT.attribute());
        String translatedSegmentCount = getAttributes().get(XliffAttribute.TRANSLATED_SEGMENT_COUNT.attribute());
        String translatedHiddenSegmentCount = getAttributes().get(XliffAttribute.TOTAL_TRANSLATED_HIDDEN_SEGMENT_COUNT.attribute());
        String hiddenSegmentWordCount = getAttributes().get(XliffAttribute.TOTAL_HIDDEN_SEGMENT_WORDCOUNT.attribute());
        String hiddenSegmentCount = getAttributes().get(XliffAttribute.TOTAL_HIDDEN_SEGMENT_COUNT.attribute());
        String segtypeString = getAttributes().get(XliffAttribute.SEGTYPE.attribute());
        String simplifierString = getAttributes().get(XliffAttribute.SIMPLIFIER.attribute());
        String splitFile = getAttributes().get(XliffAttribute.SPLIT_FILE.attribute());
        String splitFileSequence = getAttributes().get(XliffAttribute.SPLIT_FILE_SEQUENCE.attribute());
        String md5checksum = getAttributes().get(XliffAttribute.MD5CHECKSUM.attribute());
        String offlineTm = getAttributes().get(XliffAttribute.OFFLINE_TM.attribute());
        String targetEncoding = getAttributes().get(XliffAttribute.TARGETENCODING.attribute());
        String targetEol = getAttributes().get(XliffAttribute.TARGETEOL.attribute());
        String wordCount = getAttributes().get(XliffAttribute.WORDCOUNT.attribute());
        String configuration = getAttributes().get(XliffAttribute.FILTER_CONFIGURATION.attribute());
        String filtersVersion = getAttributes().get(XliffAttribute.FILTERS_VERSION.attribute());
        String editorOptions = getAttributes().get(XliffAttribute.EDITOR_OPTIONS.attribute());
        String outForReview = getAttributes().get(XliffAttribute.OUT_FOR_REVIEW.attribute());
        String qaModel = getAttributes().get(XliffAttribute.QA_MODEL.attribute());
        String userAttributes = getAttributes().get(XliffAttribute.USER_ATTRIBUTES.attribute());
        String systemAttributes = getAttributes().get(XliffAttribute.SYSTEM_ATTRIBUTES.attribute());
        String uuid = getAttributes().get(XliffAttribute.UUID.attribute());
        String xliffModuleVersion = getAttributes().get(XliffAttribute.XLIFF_MODULE_VERSION.attribute());

        if (StringUtils.isNotBlank(filtersVersion)) {
            _filtersVersion = filtersVersion;
        }

        if (StringUtils.isNotBlank(source)) {
            _sourceLocale = Locale.makeLocale(source);
        }

        if (StringUtils.isNotBlank(target)) {
            _targetLocale = Locale.makeLocale(target);
        }

        if (StringUtils.isNotBlank(originalFile)) {
            _originalFile = originalFile;
        }

        if (StringUtils.isNotBlank(datatype)) {
            _datatype = datatype;
        }

        if (StringUtils.isNotBlank(totalSegmentCount)) {
            _totalSegmentCount = Integer.parseInt(totalSegmentCount);
        }

        if (StringUtils.isNotBlank(translatedSegmentCount)) {
            _translatedSegmentCount = Integer.parseInt(translatedSegmentCount);
        }

        if (StringUtils.isNotBlank(translatedHiddenSegmentCount)) {
            _totalTranslatedHiddenSegmentCount = Integer.parseInt(translatedHiddenSegmentCount);
        }

        if (StringUtils.isNotBlank(hiddenSegmentWordCount)) {
            _totalHiddenSegmentWordCount = Integer.parseInt(hiddenSegmentWordCount);
        }

        if (StringUtils.isNotBlank(hiddenSegmentCount)) {
            _totalHiddenSegmentCount = Integer.parseInt(hiddenSegmentCount);
        }

        if (StringUtils.isNotBlank(splitFile)) {
            _splitFile = splitFile;
        }

        if (StringUtils.isNotBlank(splitFileSequence)) {
            _splitFileSequence = splitFileSequence;
        }

        if (StringUtils.isNotBlank(md5checksum)) {
            _md5checksum = md5checksum;
        }

        if (StringUtils.isNotBlank(offlineTm)) {
            _offlineTm = Boolean.parseBoolean(offlineTm);
        }

        if (StringUtils.isNotBlank(uuid)) {
            _uuid = uuid;
        }

        if (StringUtils.isNotBlank(xliffModuleVersion)) {
            _xliffModuleVersion = xliffModuleVersion;
        }

        _targetEncoding = targetEncoding;
        _targetEol = targetEol;

        if (StringUtils.isNotBlank(wordCount)) {
            _wordCount = Integer.parseInt(wordCount);
        }

        if (StringUtils.isNotBlank(configuration)) {
            _filterConfigurationString = configuration;
        }

        // An unrecognised segtype string is only logged, keeping the previous segtype.
        if (segtypeString != null) {
            XliffSegtypeEnum segtype = XliffSegtypeEnum.getSegtype(segtypeString);
            if (segtype == null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffDocument.29")); //$NON-NLS-1$
                }
            } else {
                _segtype = segtype;
            }
        }

        if (StringUtils.isNotBlank(simplifierString)) {
            _simplifier = simplifierString;
        }

        // Only the exact text true sets the flag; any other value leaves it as it was, never
        // resetting it to false.
        if ("true".equals(outForReview)) { //$NON-NLS-1$
            _outForReview = true;
        }

        _editorOptions = EditorOptions.readFromAttribute(editorOptions);
        _userAttributeHelper = new XliffUserAttributeHelper(userAttributes);
        _systemAttributeHelper = new XliffSystemAttributeHelper(systemAttributes);
        _qaModel = qaModel;
    }

    /**
     * The guarded entry point used by nearly every structural method; a failure inside initialize
     * leaves the flag false, so the next call tries again from scratch.
     */
    private void initializeInternal() {
        if (!isInitialized()) {
            _logger.info(Messages.getString("XliffDocument.19")); //$NON-NLS-1$
            initialize();
        }
    }

    /**
     * Valid positions are 1 through getPageCount inclusive, under the current hidden-segment rule.
     */
    private boolean isValidPagePosition(int pagePosition) {
        if (pagePosition <= 0) {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffDocument.34")); //$NON-NLS-1$
            }
            return false;
        }
        if (pagePosition > getPageCount()) {
            if (_logger.isInfoEnabled()) {
                _logger.info(String.format(Messages.getString("XliffDocument.35"), pagePosition)); //$NON-NLS-1$
            }
            return false;
        }

        return true;
    }

    /**
     * Valid positions are 1 through getParagraphCount inclusive, under the current hidden-segment
     * rule.
     */
    private boolean isValidParagraphPosition(int paragraphPosition) {
        if (paragraphPosition <= 0) {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffDocument.38")); //$NON-NLS-1$
            }

            return false;
        }

        int paragraphCount = getParagraphCount();

        if (paragraphPosition > paragraphCount) {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffDocument.39")); //$NON-NLS-1$
            }

            return false;
        }

        return true;
    }

    private boolean populateXliffModuleVersion() {
        return _populateXliffModuleVersion;
    }

    /**
     * The data type, original file name and source language are required and throw when missing
     * from the tag text. Values are read from raw XML text, so attributes that may contain
     * entities are decoded here. Counts are parsed with Integer.parseInt, and editor options and
     * both attribute helpers are built even when their attribute is absent.
     */
    private void quickInitialize(String fileTag) {
        _datatype = getFileTagAttributeValueAsString(fileTag, DATA_TYPE, XliffAttribute.DATATYPE.attribute());
        _originalFile = XmlUtils.decodeXmlEntities(getFileTagAttributeValueAsString(fileTag, ORIGINAL_FILE_NAME, XliffAttribute.ORIGINAL_FILE.attribute()));

        String temp = getFileTagAttributeValueAsString(fileTag, SOURCE_LANGUAGE, XliffAttribute.SOURCE_LOCALE.attribute());
        _sourceLocale = Locale.makeLocale(temp);

        temp = getFileTagAttributeValueAsString(fileTag, FILTERS_VERSION, null);
        if (StringUtils.isNotBlank(temp)) {
            _filtersVersion = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, XLIFF_MODULE_VERSION, null);
        if (StringUtils.isNotBlank(temp)) {
            _xliffModuleVersion = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, TARGET_LANGUAGE, null);
        if (StringUtils.isNotBlank(temp)) {
            _targetLocale = Locale.makeLocale(temp);
        }

        temp = getFileTagAttributeValueAsString(fileTag, UUID, null);
        if (StringUtils.isNotBlank(temp)) {
            _uuid = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, TOTAL_SEGMENT_COUNT, null);
        if (StringUtils.isNotBlank(temp)) {
            _totalSegmentCount = Integer.parseInt(temp);
        }

        temp = getFileTagAttributeValueAsString(fileTag, TRANSLATED_SEGMENT_COUNT, null);
        if (StringUtils.isNotBlank(temp)) {
            _translatedSegmentCount = Integer.parseInt(temp);
        }

        temp = getFileTagAttributeValueAsString(fileTag, TRANSLATED_HIDDEN_SEGMENT_COUNT, null);
        if (StringUtils.isNotBlank(temp)) {
            _totalTranslatedHiddenSegmentCount = Integer.parseInt(temp);
        }

        temp = getFileTagAttributeValueAsString(fileTag, HIDDEN_SEGMENT_WORD_COUNT, null);
        if (StringUtils.isNotBlank(temp)) {
            _totalHiddenSegmentWordCount = Integer.parseInt(temp);
        }

        temp = getFileTagAttributeValueAsString(fileTag, HIDDEN_SEGMENT_COUNT, null);
        if (StringUtils.isNotBlank(temp)) {
            _totalHiddenSegmentCount = Integer.parseInt(temp);
        }

        temp = getFileTagAttributeValueAsString(fileTag, SPLIT_FILE, null);
        if (StringUtils.isNotBlank(temp)) {
            _splitFile = XmlUtils.decodeXmlEntities(temp);
        }

        temp = getFileTagAttributeValueAsString(fileTag, SPLIT_FILE_SEQUENCE, null);
        if (StringUtils.isNotBlank(temp)) {
            _splitFileSequence = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, MD5CHECKSUM, null);
        if (StringUtils.isNotBlank(temp)) {
            _md5checksum = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, OFFLINE_TM, null);
        if (StringUtils.isNotBlank(temp)) {
            _offlineTm = Boolean.parseBoolean(temp);
        }

        temp = getFileTagAttributeValueAsString(fileTag, TARGETENCODING, null);
        if (StringUtils.isNotBlank(temp)) {
            _targetEncoding = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, TARGETEOL, null);
        if (StringUtils.isNotBlank(temp)) {
            _targetEol = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, WORDCOUNT, null);
        if (StringUtils.isNotBlank(temp)) {
            _wordCount = Integer.parseInt(temp);
        }

        temp = getFileTagAttributeValueAsString(fileTag, CONFIGURATION, null);
        if (StringUtils.isNotBlank(temp)) {
            temp = XmlUtils.decodeXmlEntities(temp);
            _filterConfigurationString = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, SEGTYPE, null);
        if (StringUtils.isNotBlank(temp)) {
            XliffSegtypeEnum segtype = XliffSegtypeEnum.getSegtype(temp);
            if (segtype == null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("XliffDocument.29")); //$NON-NLS-1$
                }
            } else {
                _segtype = segtype;
            }
        }

        temp = getFileTagAttributeValueAsString(fileTag, SIMPLIFIER, null);
        if (StringUtils.isNotBlank(temp)) {
            _simplifier = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, EDITOR_OPTIONS, null);
        _editorOptions = EditorOptions.readFromAttribute(temp);

        temp = getFileTagAttributeValueAsString(fileTag, OUT_FOR_REVIEW, null);
        if ("true".equals(temp)) { //$NON-NLS-1$
            _outForReview = true;
        }

        temp = getFileTagAttributeValueAsString(fileTag, QA_MODEL, null);
        if (StringUtils.isNotBlank(temp)) {
            temp = XmlUtils.decodeXmlEntities(temp);
            _qaModel = temp;
        }

        temp = getFileTagAttributeValueAsString(fileTag, USER_ATTRIBUTES, null);
        temp = XmlUtils.decodeXmlEntities(temp);
        _userAttributeHelper = new XliffUserAttributeHelper(temp);

        temp = getFileTagAttributeValueAsString(fileTag, SYSTEM_ATTRIBUTES, null);
        temp = XmlUtils.decodeXmlEntities(temp);
        _systemAttributeHelper = new XliffSystemAttributeHelper(temp);
    }

    /**
     * The flag is set only after parsing succeeds, so an exception leaves quick initialization
     * pending for the next getter.
     */
    private void quickInitializeInternal() {
        if (!isQuickInitialized()) {
            _logger.info(Messages.getString("XliffDocument.45")); //$NON-NLS-1$

            String fileTag = getFileTagAsString();
            quickInitialize(fileTag);

            setQuickInitialized(true);
        }
    }

    private void resetPopulateXliffModuleVersion() {
        _populateXliffModuleVersion = false;
    }

    /**
     * Moves an external skeleton file into the directory of the target file, or of the working
     * copy when the target is null, by copying it and deleting the original. Nothing happens when
     * there is no skeleton file, when it already sits at the destination or when it does not
     * exist. Afterwards the href in the header is rewritten to the new file URI.
     */
    private void saveSkeleton(File targetFile) {
        File oldSkeleton = getSkeleton() != null ? getSkeleton().getSkeletonFile() : null;
        if (oldSkeleton == null) {
            return;
        }

        // determine the destination skeleton directory
        File destinationSkeletonDirectory = null;
        if (targetFile != null) {
            destinationSkeletonDirectory = targetFile.getAbsoluteFile().getParentFile();
        } else {
            destinationSkeletonDirectory = getXliffWorkingCopyFile().getAbsoluteFile().getParentFile();
        }

        File destinationSkeleton = new File(destinationSkeletonDirectory, oldSkeleton.getName());
        if (oldSkeleton.equals(destinationSkeleton)) {
            return; // The skeleton file is already at the destination
        }

        if (!oldSkeleton.exists()) {
            return; // can't copy a not-existing file
        }

        // Move the skeleton file to the final destination
        try {
            FileUtils.copyFileToDirectory(oldSkeleton, destinationSkeletonDirectory);
            FileUtils.forceDelete(oldSkeleton);
        } catch (IOException e) {
            throw new RuntimeException(Messages.getString("XliffDocument.22"), e); //$NON-NLS-1$
        }

        // Update the skeleton href in the XliffHeader to the new destination
        URI skeletonURI = destinationSkeleton.toURI();
        Element externalSkeletonElement = XliffUtils.selectSingleNode(getHeader().getHeaderElement(), XliffTag.SKELETON.tag(), XliffTag.EXTERNAL_FILE.tag());

        if (externalSkeletonElement == null) {
            throw new RuntimeException(Messages.getString("XliffDocument.23")); //$NON-NLS-1$
        }

        Attribute hrefAttribute = externalSkeletonElement.attribute(XliffAttribute.SKELETON_HREF_ATTRIBUTE.attribute());
        if (hrefAttribute != null) {
            hrefAttribute.setValue(skeletonURI.toString());
        } else {
            throw new RuntimeException(Messages.getString("XliffDocument.24")); //$NON-NLS-1$
        }
    }

    private void setEndOfOpenFileTag(long endOfOpenFileTag) {
        _endOfOpenFileTag = endOfOpenFileTag;
    }

    private void setNotificationSupport(XliffNotificationSupport notificationSupport) {
        _notificationSupport = notificationSupport;
    }

    private void setPushedUseHiddenSegments(boolean pushedUseHiddenSegments) {
        _pushedUseHiddenSegments = pushedUseHiddenSegments;
    }

    private void setTempDirectory(File tempDirectory) {
        _tempDirectory = tempDirectory;
    }

    private void setTemporaryDataHandler(XliffTemporaryDataHandler temporaryDataHandler) {
        _temporaryDataHandler = temporaryDataHandler;
    }

    private void setUseHiddenSegmentsReplica(boolean useHiddenSegmentsReplica) {
        _useHiddenSegmentsReplica = useHiddenSegmentsReplica;
    }

    /**
     * Forces full initialization so the attribute map exists, then stores the fixed marker value
     * both as the attribute written on save and in the field.
     */
    private void setXliffModuleVersion() {
        initializeInternal();

        getAttributes().put(XliffAttribute.XLIFF_MODULE_VERSION.attribute(), "<5.7.0"); //$NON-NLS-1$
        _xliffModuleVersion = "<5.7.0"; //$NON-NLS-1$
    }

    private boolean useHiddenSegmentsReplica() {
        return _useHiddenSegmentsReplica;
    }
}
