/*
 * Wraps one dom4j segment element of an XLIFF document and keeps cached Java fields (flags, id,
 * word count, maxlen, alt translations, notes, whitespace, review, temp attributes) in step with
 * it; the attribute setters write both the field and the matching attribute or child element. The
 * constructor reads the element once to fill those caches, later edits go through this class's
 * methods, and update() serialises the element into the document's temporary data. Split and merge
 * rework the source text holders, hand them to a SimplifierCallback, write the simplified parts
 * back into source, target and whitespace, and insert or remove neighbouring segments through the
 * paragraph. The paragraph's translated and hidden counters are adjusted whenever target emptiness
 * or the hidden flag changes.
 */
package org.brarimex.foundation3.xliff.model;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.crypt.Md5Checksum;
import org.brarimex.foundation3.placeables.MergedParagraphPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.TemporaryDataException;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xliff.splitmerge.AlteredParagraphs;
import org.brarimex.foundation3.xliff.splitmerge.MergeAcrossParagraphHelper;
import org.brarimex.foundation3.xliff.splitmerge.PlaceableUtils;
import org.brarimex.foundation3.xliff.splitmerge.SimplifiedSegments;
import org.brarimex.foundation3.xliff.splitmerge.SimplifierCallback;
import org.brarimex.tm3.segmenter.splitmerge.SplitMergeException;
import org.brarimex.foundation3.xliff.splitmerge.SplitPosition;
import org.brarimex.foundation3.xliff.splitmerge.Utils;

/**
 * Xliff object that describes {@code <segment>} with all children objects
 */
public class XliffSegment {

    /**
     * Public constant -1 for a translation memory id default; the instance field _tmId below
     * starts as an empty string, not as this value.
     */
    public final static long DEFAULT_TM_ID = -1;

    /**
     * Matches a run of one or more whitespace characters or no-break spaces (U+00A0), which \s
     * alone does not match in Java's default mode; used to collapse such runs to a single space
     * before hashing.
     */
    private final static Pattern MD5_CHECKSUM_NORMALIZER = Pattern.compile("[\\s\u00A0]+");

    private final static Log _logger = LogFactory.getLog(XliffSegment.class);

    /**
     * Wrapper for the whitespace child found with the AFTER position; null when the segment has
     * none, and reset to null when it is removed.
     */
    private XliffWhitespace _afterWhitespace;

    /**
     * All alt-trans children, kept newest first for entries added through this class; revisions
     * and match alternatives share this list and are told apart by their alt-trans type.
     */
    private List<XliffAltTranslation> _altTranslations;

    /**
     * Cached approved value; stays null when the attribute is absent or its value is not
     * recognised by XliffConfirmEnum.
     */
    private String _approved;

    private XliffWhitespace _beforeWhitespace;

    private XliffSegmentEditStatus _editStatus;

    /**
     * Read once from the id attribute; the same value is pushed into source and target as their
     * index.
     */
    private String _id;

    private boolean _locked;

    private boolean _markedForMT = false;

    /**
     * 0 when the maxlen attribute is absent or has been cleared by setMaxlen.
     */
    private int _maxlen;

    /**
     * Source hash filled on the first getMd5Checksum call and reused after that; nothing in this
     * class resets it.
     */
    private String _md5Checksum;

    /**
     * Set by initMergeAcrossParagraphHelper: null when the merge partner is the next segment in
     * the same paragraph, non-null when it is the first segment of another paragraph; merge() and
     * its helpers branch on it.
     */
    private MergeAcrossParagraphHelper _mergeAcrossParagraphHelper;

    /**
     * Neighbour links set from outside through setNextSegment and setPreviousSegment; here they
     * are only used to fetch neighbouring checksums.
     */
    private XliffSegment _nextSegment;

    private XliffParagraph _paragraph;

    private XliffSegment _previousSegment;

    private boolean _repetition;

    /**
     * The element that all attribute and child edits in this class are applied to; taken as the
     * parent of the source element.
     */
    private Element _segmentElement;

    private List<XliffSegmentNote> _segmentNotes;

    private SegmentPosition _segmentPosition;

    private XliffReview _segmentReview;

    private XliffSource _source;

    private XliffTarget _target;

    /**
     * Cached temp-attributes child element or null; created lazily by setTempAttribute(s) and
     * detached by clearTempAttributes.
     */
    private Element _tempAttributes;

    /**
     * Empty string until setTmId is called; this class never writes it to the element.
     */
    private String _tmId = "";

    private String _translate;

    private boolean _unconfirmed;

    /**
     * Null means the wordcount attribute is absent; getWordCount maps that to 0 and wordCountExist
     * reports it.
     */
    private Short _wordCount;

    /**
     * Set through setXliffDocument, like the position through setSegmentPosition; update() needs
     * both to persist the segment and returns early without a position.
     */
    private XliffDocument _xliffDocument;

    /**
     * Mirrors the hidden attribute; changes go through updateHidden so the paragraph's hidden
     * counters move with it.
     */
    private boolean _hidden;

    /**
     * Source-only segment; the target stays null until updateTarget creates one.
     */
    public XliffSegment(XliffSource segmentSource, XliffParagraph paragraph) {
        this(segmentSource, null, paragraph);
    }

    /**
     * Construct {@code <segment>} from {@code <source>} element and
     * {@code <target>} element(optional)
     *
     * @param segmentSource
     *            {@code <source>} element
     * @param segmentTarget
     *            {@code <target>} element(optional)
     * @param paragraph
     *            parent object
     * @throws RuntimeException
     *             if the given target element belongs to another segment
     */
    public XliffSegment(XliffSource segmentSource, XliffTarget segmentTarget, XliffParagraph paragraph) {

        // The segment element is not passed in: it is the parent of the source element, so the
        // source must already sit under a segment element for the calls below to work.
        _segmentElement = segmentSource.provideXliffContent().getParent();
        _paragraph = paragraph;
        _source = segmentSource;
        _target = segmentTarget;

        // A detached target is appended to this segment element, one already under this segment is
        // left where it is, and one under a different element is refused with a RuntimeException.
        if (segmentTarget != null) {
            Element targetElement = _target.provideXliffContent();
            Element parentOfTarget = targetElement.getParent();

            if (parentOfTarget == null) {
                _segmentElement.add(targetElement);
            } else if (parentOfTarget != _segmentElement) { // defensive
                throw new RuntimeException(Messages.getString("XliffSegment.23"));
            }
        }

        // Source and target are assigned before this so initSegmentAttributes can push the id into
        // them; notes come after because their debug log uses the id.
        initSegmentAttributes(_segmentElement);
        initAltTranslations(_segmentElement);
        initSegmentNotes(_segmentElement);

        // Finds the whitespace child whose pos attribute equals the BEFORE position value; the
        // after whitespace is found the same way below.
        Element beforeWhitespace = XliffUtils.selectSingleNode(_segmentElement,
                XliffTag.WHITESPACE.tag(),
                XliffAttribute.POS.attribute(),
                XliffWhitespacePositionEnum.BEFORE.position(),
                true);

        if (beforeWhitespace != null) {
            _beforeWhitespace = new XliffWhitespace(beforeWhitespace, paragraph);
        }

        Element afterWhitespace = XliffUtils.selectSingleNode(_segmentElement,
                XliffTag.WHITESPACE.tag(),
                XliffAttribute.POS.attribute(),
                XliffWhitespacePositionEnum.AFTER.position(),
                true);
        if (afterWhitespace != null) {
            _afterWhitespace = new XliffWhitespace(afterWhitespace, paragraph);
        }

        // Only a direct child is taken; null when absent.
        _tempAttributes = _segmentElement.element(XliffTag.TEMP_ATTRIBUTES.tag());

        // At most one review is wrapped; addSegmentReview refuses to add a second one.
        Element review = XliffUtils.selectSingleNode(getSegmentElement(), XliffTag.REVIEW.tag());
        if (review != null) {
            _segmentReview = new XliffReview(review);
        }
    }

    /**
     * Package-private overloads take the segment-specific source and target types, cast them and
     * delegate to the public constructor.
     */
    XliffSegment(XliffSegmentSource segmentSource, XliffParagraph paragraph) {
        this(segmentSource, null, paragraph);
    }

    XliffSegment(XliffSegmentSource segmentSource, XliffSegmentTarget segmentTarget, XliffParagraph paragraph) {

        this((XliffSource) segmentSource, (XliffTarget) segmentTarget, paragraph);
    }

    /**
     * Adds <code>{@value XliffTag#ALT_TRANS}</code> on
     * <code>{@value #_segmentElement}</code>'s.
     *
     * @param sourceContent
     *            source content that will go in <code>{@value XliffTag#SOURCE}</code>
     *            xml element(optional)
     * @param targetContent
     *            target content that will go in <code>{@value XliffTag#TARGET}</code>
     *            xml element
     * @param matchQuality
     *            value of {@link XliffAttribute#MATCH_QUALITY} in range 0-100
     *
     * @throws RuntimeException
     *             if the {@code matchQuality} not in range 0-100
     */
    public XliffAltTranslation addAltTranslation(TranslatableContent sourceContent,
            TranslatableContent targetContent, int matchQuality) {
        // Accepts 0 to 100 inclusive; for example 100 passes while 101 or -1 throw before anything
        // is created or attached.
        boolean matchQualityOutOfRange = !(matchQuality >= 0 && matchQuality <= 100);
        if (matchQualityOutOfRange) {
            throw new RuntimeException(String.format(Messages.getString("XliffSegmet.0"), matchQuality));
        }

        XliffAltTranslation xliffAltTranslation;
        // sourceContent will only be provided if alt-trans is of type
        // previous-source-version
        if (sourceContent != null) {
            xliffAltTranslation = new XliffAltTranslation(sourceContent, targetContent, getParagraph());
        } else {
            xliffAltTranslation = new XliffAltTranslation(targetContent, getParagraph());
        }
        xliffAltTranslation.updateMatchQuality(matchQuality);
        // The element is inserted right after the target (or source) and the object is put first
        // in the list, so both orders show the newest alt-trans first.
        addAltElementOnSegmentElement(xliffAltTranslation);
        addAltTranslationOnList(xliffAltTranslation);
        return xliffAltTranslation;
    }

    /**
     * Adds <code>{@value XliffTag#SEGMENT_NOTE}</code> on
     * <code>{@value #_segmentElement}</code>'s.
     * <p>
     * {@code note} value can be null.
     *
     * @param from
     *            value of {@link XliffAttribute#FROM}
     * @param timeStamp
     *            value of {@link XliffAttribute#TIMESTAMP}
     * @param noteType
     *            value from {@link XliffSegmentNoteType} enum
     * @param note
     *            text that will go in <code>{@value XliffTag#SEGMENT_NOTE}</code>
     *            xml element
     * @return {@link XliffSegmentNote} object
     * @throws RuntimeException
     *             if the given parameters are wrong
     */
    public XliffSegmentNote addSegmentNote(String from, Date timeStamp, XliffSegmentNoteType noteType, String note) {

        // Rejects a blank from, a null timestamp or a null note type before the element tree
        // changes, so a failed call leaves no half-built note.
        checkAttributes(from, timeStamp, noteType);

        Element segmentElement = getSegmentElement();

        Element segmentNoteElement = segmentElement.addElement(new QName(XliffTag.SEGMENT_NOTE.tag()));

        // The note id is one more than the highest numeric id among cached notes, or 0 when there
        // are none; see getNextNoteId.
        segmentNoteElement.addAttribute(XliffAttribute.SEGMENT_NOTE_ID.attribute(),
                String.format("%d", getNextNoteId()));
        segmentNoteElement.addAttribute(XliffAttribute.FROM.attribute(), from);

        // Stored in the compact UTC form produced by UTC.valueOfNoSeparators.
        String timeStampAsString = UTC.valueOfNoSeparators(timeStamp);
        segmentNoteElement.addAttribute(XliffAttribute.TIMESTAMP.attribute(), timeStampAsString);

        segmentNoteElement.addAttribute(XliffAttribute.SEGMENT_NOTE_TYPE.attribute(), noteType.segmentNoteType());

        // A null, empty or whitespace-only note leaves the element without text.
        if (StringUtils.isNotBlank(note)) {
            segmentNoteElement.addText(note);
        }

        XliffSegmentNote xliffSegmentNote = new XliffSegmentNote(segmentNoteElement);
        // The new wrapper joins the cached list so getSegmentNoteCount and the iterator see it
        // without re-reading the element.
        getSegmentNotes().add(xliffSegmentNote);

        return xliffSegmentNote;
    }

    /**
     * Delegates to the five-argument overload; noteFrom and noteTimestamp are not passed on.
     */
    public XliffReview addSegmentReview(String reviewFrom,
            Date reviewTimestamp,
            Map<String, String> gradesMap,
            String noteFrom,
            Date noteTimestamp,
            XliffSegmentNoteType noteType,
            String note) {
        return addSegmentReview(reviewFrom, reviewTimestamp, gradesMap, noteType, note);
    }

    public XliffReview addSegmentReview(String reviewFrom,
            Date reviewTimestamp,
            Map<String, String> gradesMap,
            XliffSegmentNoteType noteType,
            String note) {
        // Only one review is allowed: when one is already cached the call throws and the element
        // tree is left untouched.
        XliffReview review = getSegmentReview();
        if (review == null) {
            Element segmentElement = getSegmentElement();
            Element reviewElement = segmentElement.addElement(new QName(XliffTag.REVIEW.tag()));
            reviewElement.addAttribute(XliffAttribute.FROM.attribute(), reviewFrom);
            reviewElement.addAttribute(XliffAttribute.TIMESTAMP.attribute(), UTC.valueOfNoSeparators(reviewTimestamp));

            review = new XliffReview(reviewElement);
            // Cached right away, ahead of adding grades and note.
            _segmentReview = review;

            // A null grades map skips grades; a blank note skips the note, and noteType is only
            // used together with a non-blank note.
            if (gradesMap != null) {
                review.addGrades(gradesMap);
            }
            if (StringUtils.isNotBlank(note)) {
                review.setNote(noteType, note);
            }
        } else {
            throw new RuntimeException(Messages.getString("XliffSegment.33"));
        }
        return review;
    }

    /**
     * Adds <code>{@value XliffTag#ALT_TRANS}</code> that represents segment's
     * revision
     *
     * @param userName
     *            value of {@link XliffAttribute#ALT_TRANS_USERNAME}
     * @param timeStamp
     *            value of {@link XliffAttribute#ALT_TRANS_TIMESTAMP}
     * @param sourceContent
     *            source content that will go in <code>{@value XliffTag#SOURCE}</code>
     *            xml element(optional)
     * @param targetContent
     *            target content that will go in <code>{@value XliffTag#TARGET}</code>
     *            xml element
     * @param phaseName
     *            phase {@code name} that will be saved in {@link XliffAttribute#PHASE_NAME}
     */
    public XliffAltTranslation addSegmentRevision(String userName,
            Date timeStamp,
            TranslatableContent sourceContent,
            TranslatableContent targetContent,
            String phaseName) {
        // A blank user name becomes "unknown"; a null timestamp throws before any alt-trans is
        // built.
        userName = fillUsernameIfBlank(userName);
        checkTimestamp(timeStamp);

        XliffAltTranslation xliffAltTranslation;
        // With source content the revision records a source change (previous-source-version,
        // sourceRevision true); without it only the target changed (previous-version,
        // sourceRevision false). getSourceRevisions and getTargetRevisions filter on these types.
        if (sourceContent != null) {
            xliffAltTranslation = new XliffAltTranslation(sourceContent, targetContent, getParagraph());
            xliffAltTranslation.updateAltTransType(XliffAltTransTypeEnum.PREVIOUS_SOURCE_VERSION.getType());
            xliffAltTranslation.setSourceRevision(true);
        } else {
            xliffAltTranslation = new XliffAltTranslation(targetContent, getParagraph());
            xliffAltTranslation.updateAltTransType(XliffAltTransTypeEnum.PREVIOUS_VERSION.getType());
            xliffAltTranslation.setSourceRevision(false);
        }

        xliffAltTranslation.updatePhaseName(phaseName);
        xliffAltTranslation.updateUserName(userName);
        xliffAltTranslation.updateTimestamp(timeStamp);

        addAltElementOnSegmentElement(xliffAltTranslation);
        addAltTranslationOnList(xliffAltTranslation);
        return xliffAltTranslation;
    }

    /**
     * Adds <code>{@value XliffTag#ALT_TRANS}</code> that represents segment's
     * revision
     *
     * @param userName
     *            value of {@link XliffAttribute#ALT_TRANS_USERNAME}
     * @param timeStamp
     *            value of {@link XliffAttribute#ALT_TRANS_TIMESTAMP}
     * @param sourceContent
     *            source content that will go in <code>{@value XliffTag#SOURCE}</code>
     *            xml element(optional)
     * @param targetContent
     *            target content that will go in <code>{@value XliffTag#TARGET}</code>
     *            xml element
     * @param phaseName
     *            phase {@code name} that will be saved in {@link XliffAttribute#PHASE_NAME}
     * @param review
     *            revision review
     */
    public XliffAltTranslation addSegmentRevision(String userName,
            Date timeStamp,
            TranslatableContent sourceContent,
            TranslatableContent targetContent,
            String phaseName,
            XliffReview review) {
        // Builds the revision as the five-argument overload does and then attaches the review; a
        // null review gives the same result as that overload.
        XliffAltTranslation xliffAltTranslation = addSegmentRevision(userName,
                timeStamp,
                sourceContent,
                targetContent,
                phaseName);
        if (review != null) {
            xliffAltTranslation.addReview(review);
        }
        return xliffAltTranslation;
    }

    /**
     * Add alt-trans review
     */
    public XliffAltTranslation addSegmentRevision(XliffReview review) {
        // The alt-trans content comes from an empty segment builder, so this revision carries only
        // the review and the previous-review-version type.
        XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
        XliffAltTranslation altTranslation = new XliffAltTranslation(builder.getTranslatableContent(),
                getParagraph());

        altTranslation.addReview(review);
        altTranslation.updateAltTransType(XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType());

        addAltElementOnSegmentElement(altTranslation);
        addAltTranslationOnList(altTranslation);

        return altTranslation;
    }

    /**
     * @return value of {@link XliffAttribute#APPROVED}
     */
    public String approved() {
        return _approved;
    }

    /**
     * Removes segment's target xml element. If <code>{@value XliffTag#TARGET}
     * </code> is not present on <code>{@value #_segmentElement}</code>, does nothing.
     */
    public void clearTarget() {

        // Looks at the element, not at _target, so a target child without a wrapper is still
        // removed.
        Element segmentElement = getSegmentElement();
        Element targetElement = segmentElement.element(XliffTag.TARGET.tag());
        if (targetElement != null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffSegment.13"));
            }
            segmentElement.remove(targetElement);

            XliffParagraph paragraph = getParagraph();
            // The translated count drops when no wrapper existed or the wrapper held content,
            // matching updateTarget, which counts a new target only when it gets content; a hidden
            // segment also lowers the hidden translated count.
            if (paragraph != null && (_target == null || !_target.isEmpty())) {
                paragraph.decrementTranslatedSegment();
                if (isHidden()) {
                    paragraph.decrementHiddenTranslatedSegmentCount();
                }
            }

            // Cleared only after the counter logic, which reads _target.
            _target = null;
        } else if (_logger.isDebugEnabled()) {
            _logger.debug(Messages.getString("XliffSegment.14"));
        }
    }

    /**
     * Removes <code>{@value XliffTag#TEMP_ATTRIBUTES}</code> xml element if exists
     */
    public void clearTempAttributes() {
        // Detaching removes the element from the segment; the cache is reset so the next setter
        // creates a fresh element.
        Element tempAttributes = getTempAttributesInternal();
        if (tempAttributes != null) {
            tempAttributes.detach();
            setTempAttributesInternal(null);
        }
    }

    /**
     * Source and target revisions are not counted.
     *
     * @return {@code true} if this segment contains alt translations
     */
    public boolean containsAltTrans() {
        // Uses getAltTranslations, which drops previous-version and previous-source-version
        // entries but keeps other types, previous-review-version included.
        return !getAltTranslations().isEmpty();
    }

    /**
     * @return {@link #_afterWhitespace}
     */
    public XliffWhitespace getAfterWhitespace() {
        return _afterWhitespace;
    }

    /**
     * @return all alt translition objects
     */
    public List<XliffAltTranslation> getAllAltTranslations() {
        // Returns the live cached list; changes made by callers affect this cache but not the
        // element.
        return _altTranslations;
    }

    /**
     * @return List<XliffAltTranslation> representing segment's revision
     *         <code>alt-trans</code> (with value of {@link XliffAttribute#ALT_TRANS_TYPE}
     *         == {@link XliffAltTransTypeEnum#PREVIOUS_VERSION},
     *         {@link XliffAltTransTypeEnum#PREVIOUS_SOURCE_VERSION value of }
     *         or {@link XliffAltTransTypeEnum#PREVIOUS_REVIEW_VERSION value of }
     */
    public List<XliffAltTranslation> getAllSegmentRevision() {
        // Keeps entries whose alt-trans type is one of the three revision types; match
        // alternatives and entries with another or no type are left out, and the list order
        // (newest first) is kept.
        List<XliffAltTranslation> allSegmentRevisions = new ArrayList<>();
        for (XliffAltTranslation xliffAltTranslation : getAllAltTranslations()) {
            String altTransType = xliffAltTranslation.getAltTransType();
            if (XliffAltTransTypeEnum.PREVIOUS_VERSION.getType().equals(altTransType)
                    || XliffAltTransTypeEnum.PREVIOUS_SOURCE_VERSION.getType().equals(altTransType)
                    || XliffAltTransTypeEnum.PREVIOUS_REVIEW_VERSION.getType().equals(altTransType)) {
                allSegmentRevisions.add(xliffAltTranslation);
            }
        }
        return allSegmentRevisions;
    }

    /**
     * Excludes target revisions and source revisions
     *
     * @return Iterator<XliffAltTranslation> of {@link #getAltTranslations()} List
     */
    public Iterator<XliffAltTranslation> getAltTranslationIterator() {
        // Iterates a freshly filtered list, so removing through the iterator does not change the
        // segment.
        return getAltTranslations().iterator();
    }

    /**
     * @return {@link #_beforeWhitespace}
     */
    public XliffWhitespace getBeforeWhitespace() {
        return _beforeWhitespace;
    }

    /**
     * @return value of {@link XliffAttribute#EDIT_STATUS}
     */
    public XliffSegmentEditStatus getEditStatus() {
        return _editStatus;
    }

    /**
     * @return value of {@link XliffAttribute#ID_ATTRIBUTE}
     */
    public String getId() {
        return _id;
    }

    /**
     * @return value of {@link XliffAttribute#MAXLEN}
     */
    public int getMaxlen() {
        return _maxlen;
    }

    /**
     * Creates md5 checksum from {@link #getSource()} textWithWhite, lower cased,
     * with all whitespace runs converted to single space.
     *
     * @return md5 checksum tag
     * @throws RuntimeException
     *             if the md5 checksum cannot be created
     */
    public String getMd5Checksum() {

        // Computed once per object and kept for its lifetime.
        if (_md5Checksum == null) {

            try {
                String input = getMd5ChecksumInput();
                // Hashes the UTF-8 bytes of the normalised input; any exception from reading or
                // hashing is wrapped in a RuntimeException.
                _md5Checksum =
                        Md5Checksum.createChecksum(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(Messages.getString("XliffSegment.18"), e);
            }
        }
        return _md5Checksum;
    }

    /**
     * @return md5 checksum tag of the next segment, or 0 in case there is no
     *         next segment.
     */
    public String getNextMd5Checksum() {
        // Falls back to the string "0" when no next segment is linked; getPreviousMd5Checksum does
        // the same for the previous one.
        if (_nextSegment != null) {
            return _nextSegment.getMd5Checksum();
        }

        return "0";

    }

    /**
     * @return object following this one; null if last
     */
    public XliffSegment getNextSegment() {
        return _nextSegment;
    }

    /**
     * @return {@link #_paragraph}
     */
    public XliffParagraph getParagraph() {
        return _paragraph;
    }

    /**
     * @return md5 checksum tag of the previous segment, or 0 in case there is
     *         no previous segment.
     */
    public String getPreviousMd5Checksum() {
        if (_previousSegment != null) {
            return _previousSegment.getMd5Checksum();
        }

        return "0";

    }

    /**
     * @return object preceding this one; null if first
     */
    public XliffSegment getPreviousSegment() {
        return _previousSegment;
    }

    public Element getSegmentElement() {
        return _segmentElement;
    }

    /**
     * @param segmentNoteId
     *            value of {@link XliffAttribute#SEGMENT_NOTE_ID}
     * @return {@link XliffSegmentNote} object with the given id or
     *         <code>null</code> if no such note exists.
     */
    public XliffSegmentNote getSegmentNote(String segmentNoteId) {
        // Null or empty ids and ids with no matching note all return null; a found note is
        // returned as a new wrapper over its element, not as the cached instance.
        Element noteElement = getSegmenNoteElement(segmentNoteId);
        if (noteElement == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(Messages.getString("XliffSegment.25"), segmentNoteId, getId()));
            }
            return null;
        }

        return new XliffSegmentNote(noteElement);
    }

    /**
     * @return number of <code>{@value XliffTag#SEGMENT_NOTE}</code> children of
     *         <code>{@value #_segmentElement}</code>'s.
     */
    public int getSegmentNoteCount() {
        // Size of the cached list, which follows notes added and removed through this class.
        return getSegmentNotes().size();
    }

    /**
     * @return {@code ArrayList<XliffSegmentNote>} that represents all segment
     *         notes
     */
    public List<XliffSegmentNote> getSegmentNotes() {
        return _segmentNotes;
    }

    /**
     * @return Iterator&lt;XliffSegmentNote&gt; of
     *         <code>{@value #_segmentElement}</code>'s
     *         <code>{@value XliffTag#SEGMENT_NOTE}</code> elements.
     */
    public Iterator<XliffSegmentNote> getSegmentNotesIterator() {
        return getSegmentNotes().iterator();
    }

    /**
     * @return segment review object or <code>null</code> if not exists.
     */
    public XliffReview getSegmentReview() {
        return _segmentReview;
    }

    /**
     * @return {@link #_source}
     */
    public XliffSource getSource() {
        return _source;
    }

    public Locale getSourceLocale() {
        Locale sourceLocale = null;
        // Walks paragraph to document and returns null when either link is missing;
        // getMd5ChecksumInput then falls back to US.
        XliffParagraph paragraph = getParagraph();
        if (paragraph != null) {
            XliffDocument document = paragraph.getDocument();
            if (document != null) {
                sourceLocale = document.getSourceLocale();
            }
        }
        return sourceLocale;
    }

    public List<XliffAltTranslation> getSourceRevisions() {
        // Keeps only previous-source-version entries, newest first.
        List<XliffAltTranslation> sourceRevisions = new ArrayList<>();
        for (XliffAltTranslation xliffAltTranslation : getAllAltTranslations()) {
            if (XliffAltTransTypeEnum.PREVIOUS_SOURCE_VERSION.getType().equals(xliffAltTranslation.getAltTransType())) {
                sourceRevisions.add(xliffAltTranslation);
            }
        }

        return sourceRevisions;
    }

    /**
     * Concatenates parts in a fixed order, each on its own line: opening tag, source, target,
     * alt-trans entries, before and after whitespace, notes, temp attributes, review, closing tag,
     * whatever their order inside the element.
     */
    public String getStringRepresentation() {
        StringBuilder builder = new StringBuilder();

        builder.append(XliffUtils.getOpenStringRepresentation(getSegmentElement()));
        builder.append('\n');

        builder.append(getSource().getStringRepresentation());

        XliffTarget target = getTarget();
        if (target != null) {
            builder.append('\n');
            builder.append(target.getStringRepresentation());
        }

        Iterator<XliffAltTranslation> altTranslationIterator = getAllAltTranslations().iterator();
        while (altTranslationIterator.hasNext()) {
            XliffAltTranslation altTranslation = altTranslationIterator.next();
            builder.append('\n');
            builder.append(altTranslation.getStringRepresentation());
        }

        XliffWhitespace beforeWhitespace = getBeforeWhitespace();
        if (beforeWhitespace != null) {
            builder.append('\n');
            builder.append(beforeWhitespace.getStringRepresentation());
        }

        XliffWhitespace afterWhitespace = getAfterWhitespace();
        if (afterWhitespace != null) {
            builder.append('\n');
            builder.append(afterWhitespace.getStringRepresentation());
        }

        Iterator<XliffSegmentNote> segmentNoteIterator = getSegmentNotesIterator();
        while (segmentNoteIterator.hasNext()) {
            XliffSegmentNote segmentNote = segmentNoteIterator.next();
            builder.append('\n');
            builder.append(segmentNote.getXmlElement().asXML());
        }

        Element tempAttribsuteElement = getTempAttributesInternal();
        if (tempAttribsuteElement != null) {
            builder.append('\n');
            builder.append(tempAttribsuteElement.asXML());
        }

        XliffReview review = getSegmentReview();
        if (review != null) {
            builder.append('\n');
            builder.append(review.getXmlElement().asXML());
        }

        builder.append('\n');

        builder.append(XliffUtils.getCloseStringRepresentation(getSegmentElement()));

        return builder.toString();
    }

    /**
     * @return {@link #_target}
     */
    public XliffTarget getTarget() {
        return _target;
    }

    /**
     * Same null-tolerant walk as getSourceLocale, returning the document's target locale.
     */
    public Locale getTargetLocale() {
        Locale targetLocale = null;
        XliffParagraph paragraph = getParagraph();
        if (paragraph != null) {
            XliffDocument document = paragraph.getDocument();
            if (document != null) {
                targetLocale = document.getTargetLocale();
            }
        }

        return targetLocale;
    }

    public List<XliffAltTranslation> getTargetRevisions() {
        // Keeps only previous-version entries, newest first.
        List<XliffAltTranslation> targetRevisions = new ArrayList<>();
        for (XliffAltTranslation xliffAltTranslation : getAllAltTranslations()) {
            if (XliffAltTransTypeEnum.PREVIOUS_VERSION.getType().equals(xliffAltTranslation.getAltTransType())) {
                targetRevisions.add(xliffAltTranslation);
            }
        }

        return targetRevisions;
    }

    /**
     * Attribute values are obtained from
     * <code>{@value XliffTag#TEMP_ATTRIBUTES}</code> element if exists
     *
     * @param name
     *            attribute name
     * @return attribute value or <code>null</code> if no such attribute exists (or
     * no <code>{@value XliffTag#TEMP_ATTRIBUTES}</code> element exists) in
     * <code>{@value XliffTag#TEMP_ATTRIBUTES}</code> element
     */
    public String getTempAttribute(String name) {
        // Null when either the temp-attributes element or the named attribute is missing.
        String value = null;

        Element tempAttributeElement = getTempAttributesInternal();
        if (tempAttributeElement != null) {
            value = tempAttributeElement.attributeValue(name);
        }

        return value;
    }

    /**
     * Attribute values are obtained from
     * <code>{@value XliffTag#TEMP_ATTRIBUTES}</code> element if exists. If
     * <code>{@value XliffTag#TEMP_ATTRIBUTES}</code> element does not exist, the
     * method returns an empty map
     *
     * @return a Map instance containing attribute names as keys and attribute
     *         values as values.
     */
    public Map<String, String> getTempAttributes() {
        // A new map filled from the element's attributes; edits to it are not written back, and it
        // is empty when no temp-attributes element exists.
        Map<String, String> tempAttributes = new HashMap<>();
        Element tempAttributeElement = getTempAttributesInternal();
        if (tempAttributeElement != null) {
            @SuppressWarnings("unchecked")
            List<Attribute> attributes = tempAttributeElement.attributes();
            for (Attribute attribute : attributes) {
                tempAttributes.put(attribute.getName(), attribute.getValue());
            }
        }

        return tempAttributes;
    }

    /**
     * @return {@link #_tmId} (empty string if not set)
     */
    public String getTmId() {
        return _tmId;
    }

    /**
     * @return {@link #_wordCount} or <code>0</code> if {@link #_wordCount} is
     *         <code>null</code>
     */
    public int getWordCount() {
        // Unboxes the cached Short; 0 when the attribute was absent.
        return _wordCount != null ? _wordCount : 0;
    }

    public String getXml() {
        // Serialises the live segment element with all its children.
        return getSegmentElement().asXML();
    }

    public boolean isHidden() {
        return _hidden;
    }

    /**
     * @return {@link #_locked}
     */
    public boolean isLocked() {
        return _locked;
    }

    public boolean isMarkedForMT() {
        return _markedForMT;
    }

    /**
     * A segment is merged across paragraph if {@code XliffSource} or
     * {@code XliffTarget} of this segment contains
     * {@code MergedParagraphPlaceable}.
     *
     * @return {@code true} when this segment is merged across paragraphs,
     *         {@code false} otherwise.
     */
    public boolean isMergedAcrossParagraph() {
        // Without a target only the source is checked; otherwise a merged-paragraph placeable on
        // either side is enough.
        XliffTarget target = getTarget();
        XliffSource source = getSource();
        return (target == null) ? source.hasMergedParagraphPlaceable()
                : source.hasMergedParagraphPlaceable() || target.hasMergedParagraphPlaceable();
    }

    public boolean isRepetition() {
        return _repetition;
    }

    /**
     * @return value of {@link XliffAttribute#UNCONFIRMED}
     */
    public boolean isUnconfirmed() {
        return _unconfirmed;
    }

    /**
     * Merges this segment with the next one; if this is the last segment of
     * its paragraph, merges with the first segment of the next paragraph.
     *
     * @param simplifierCallback
     *            callback responsible for simplification of content
     * @return AlteredParagraphs
     * @throws SplitMergeException
     *             if this segment has no paragraph or the paragraph for merge
     *             cannot be merged
     */
    public AlteredParagraphs merge(SimplifierCallback simplifierCallback) throws SplitMergeException {

        // Checks run in order: a missing paragraph throws SplitMergeException, a missing callback
        // IllegalArgumentException.
        XliffParagraph paragraph = getParagraph();
        XliffParagraph nextParagraph = null;
        if (paragraph == null) {
            throw new SplitMergeException(Messages.getString("SplitMerger.0"));
        }
        if (simplifierCallback == null) {
            throw new IllegalArgumentException(Messages.getString("XliffSegment.29"));
        }

        // The before-whitespace of this segment and the after-whitespace of the partner are each
        // split into tags that move into the merged source and the rest, which stays as
        // whitespace.
        List<TextHolder> openingBeforeWsTags = new ArrayList<>();
        List<TextHolder> nonOpeningBeforeWsTags = new ArrayList<>();
        List<TextHolder> closingAfterWsTags = new ArrayList<>();
        List<TextHolder> nonClosingAfterWsTags = new ArrayList<>();
        List<TextHolder> mergedSourceContent = new ArrayList<>();
        List<TextHolder> mergedTargetContent = new ArrayList<>();

        // before merging, first and second part of content is gathered
        gatherFirstPartOfMergedContent(openingBeforeWsTags,
                nonOpeningBeforeWsTags,
                mergedSourceContent,
                mergedTargetContent);

        // Must run between the two gather steps: it decides whether the partner is the next
        // segment here or the first segment of the next paragraph, and
        // gatherSecondPartOfMergedContent and removeSegmentMergedWithThisOne branch on the field
        // it sets.
        initMergeAcrossParagraphHelper();
        MergeAcrossParagraphHelper mergeAcrossParagraphHelper = getMergeAcrossParagraphHelper();

        gatherSecondPartOfMergedContent(closingAfterWsTags,
                nonClosingAfterWsTags,
                mergedSourceContent,
                mergedTargetContent);

        // The combined source is cleaned before simplification; the target list is cleaned
        // separately just before it is written.
        mergedSourceContent = PlaceableUtils.removeUnnecessaryPlaceables(mergedSourceContent);

        // Only one list is passed, and the result is read by index below: 0 leading whitespace, 1
        // source, 2 trailing whitespace.
        SimplifiedSegments simplifiedSegments = simplifyContents(simplifierCallback, mergedSourceContent, null);

        List<List<TextHolder>> segmentsAndWhitespaces = simplifiedSegments.getSegmentsAndWhitespaces();

        // first part of simplified segment content - whitespace - update
        // whitespace before of this segment
        nonOpeningBeforeWsTags.addAll(segmentsAndWhitespaces.get(0));
        // Leftover non-opening tags from the original before-whitespace come first, followed by
        // the leading whitespace the simplifier split off.
        updateBeforeWhitespace(Utils.getWhitespaceTranslatableContentFromTextHolders(nonOpeningBeforeWsTags));

        // second part of simplified segment content - source - update source of
        // this segment
        List<TextHolder> mergedSourceTextHolders = segmentsAndWhitespaces.get(1);
        // Placeable ids and rids are renumbered over the combined holders before they replace the
        // source.
        PlaceableUtils.recalculatePlaceablesIdsAndRids(mergedSourceTextHolders);
        getSource().update(Utils.getSegmentTranslatableContentFromTextHolders(mergedSourceTextHolders));

        // third part of simplified segment content - whitespace - update
        // whitespace after of this segment
        nonClosingAfterWsTags.addAll(segmentsAndWhitespaces.get(2));
        // Trailing whitespace is the partner's non-closing tags followed by the simplifier's
        // trailing whitespace.
        updateAfterWhitespace(Utils.getWhitespaceTranslatableContentFromTextHolders(nonClosingAfterWsTags));

        // if target existed - update target of this segment
        if (!mergedTargetContent.isEmpty()) {
            // Target placeables are renumbered using the merged source holders; when neither
            // segment had a target this is skipped and no target is created.
            PlaceableUtils.recalculateMergedTargetPlaceablesIdsAndRids(mergedTargetContent, mergedSourceTextHolders);
            updateTarget(Utils.getSegmentTranslatableContentFromTextHolders(PlaceableUtils
                    .removeUnnecessaryPlaceables(mergedTargetContent)));
        }

        // The partner is removed only after this segment has taken over its content.
        removeSegmentMergedWithThisOne();

        // Across paragraphs the partner paragraph is marked as merged and returned as the second
        // altered paragraph; within a paragraph that value stays null.
        if (mergeAcrossParagraphHelper != null) {
            mergeAcrossParagraphHelper.markThisSegmentsParagraphAsMerged();
            nextParagraph = mergeAcrossParagraphHelper.getParagraphForMerge();
        }
        return new AlteredParagraphs(paragraph, nextParagraph, null);
    }

    public void removeReview() {
        // Only the first direct review child is removed; with none the call throws.
        Element reviewElement = getSegmentElement().element(new QName(XliffTag.REVIEW.tag()));

        if (reviewElement == null) {
            throw new RuntimeException(Messages.getString("XliffSegment.34"));
        }

        Element reviewElementParent = reviewElement.getParent();
        reviewElementParent.remove(reviewElement);

        _segmentReview = null;
    }

    /**
     * Removes <code>{@value XliffTag#SEGMENT_NOTE}</code> with given id from
     * <code>{@value #_segmentElement}</code>. If
     * <code>{@value XliffTag#SEGMENT_NOTE}</code> with given id is not present the
     * method does nothing.
     *
     * @param segmentNoteId
     *            value of {@link XliffAttribute#SEGMENT_NOTE_ID}
     * @return <code>true</code> if <code>{@value XliffTag#SEGMENT_NOTE}</code> with
     *         given id was removed, <code>false</code> otherwise
     */
    public boolean removeSegmentNote(String segmentNoteId) {
        // Blank ids are rejected before any lookup, logged at info level, and give false.
        boolean blankSegmentNoteId = StringUtils.isBlank(segmentNoteId);
        if (blankSegmentNoteId) {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffSegment.20"));
            }
            return false;
        }
        Element noteElement = getSegmenNoteElement(segmentNoteId);
        if (noteElement != null) {
            // Removed from the cached list first, then from the element tree.
            removeSegmentNoteFromList(segmentNoteId);
            Element noteParent = noteElement.getParent();
            noteParent.remove(noteElement);
            return true;
        } else {
            return false;
        }
    }

    /**
     * dom4j's addAttribute removes the attribute when given a null value; without a
     * temp-attributes element nothing happens.
     */
    public void removeTempAttribte(String name) {
        Element tempAttributes = getTempAttributesInternal();
        if (tempAttributes != null) {
            tempAttributes.addAttribute(name, null);
        }
    }

    public void setEditStatus(XliffSegmentEditStatus editStatus) {
        // Null is rejected; otherwise the cache and the attribute are both set, creating the
        // attribute when missing.
        if (editStatus == null) {
            throw new RuntimeException(Messages.getString("XliffSegment.17"));
        }

        _editStatus = editStatus;
        String editStatusValue = editStatus.value();
        Element segmentElement = getSegmentElement();
        Attribute editStatusAttribute = segmentElement.attribute(XliffAttribute.EDIT_STATUS.attribute());

        if (editStatusAttribute == null) {
            segmentElement.addAttribute(XliffAttribute.EDIT_STATUS.attribute(), editStatusValue);
        } else {
            editStatusAttribute.setValue(editStatusValue);
        }
    }

    public void setMarkedForMT(boolean markedForMT) {
        _markedForMT = markedForMT;
        Element segmentElement = getSegmentElement();
        // True writes "true"; false passes null, which removes the attribute, so only marked
        // segments carry it.
        segmentElement.addAttribute(XliffAttribute.MARKED_FOR_MT.attribute(),
                (markedForMT ? Boolean.TRUE.toString() : null));
    }

    /**
     * Updates <code>{@value XliffAttribute#MAXLEN}</code>'s on
     * <code>{@value #_segmentElement}</code>'s.
     *
     * @param maxlen
     *            value for {@value XliffAttribute#MAXLEN}
     */
    public void setMaxlen(int maxlen) {

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffSegment.27"), maxlen));
        }

        Element segmentElement = getSegmentElement();

        // Positive values other than XliffConstants.DEFAULT_MAXLEN are stored; setMaxlen(0) or
        // setMaxlen(-5) removes the attribute and getMaxlen then returns 0.
        if (maxlen > 0 && maxlen != XliffConstants.DEFAULT_MAXLEN) {
            segmentElement.addAttribute(XliffAttribute.MAXLEN.attribute(), String.valueOf(maxlen));
            _maxlen = maxlen;
        } else {
            segmentElement.addAttribute(XliffAttribute.MAXLEN.attribute(), null);
            _maxlen = 0;
        }

    }

    /**
     * Only this side of the link changes; the neighbour's previous link is not touched.
     */
    public void setNextSegment(XliffSegment nextSegment) {
        _nextSegment = nextSegment;
    }

    public void setPreviousSegment(XliffSegment previousSegment) {
        _previousSegment = previousSegment;
    }

    /**
     * The temp-attributes element is created on first use and cached; a null value removes the
     * attribute through dom4j's addAttribute.
     */
    public void setTempAttribute(String name, String value) {
        Element tempAttributes = getTempAttributesInternal();
        if (tempAttributes == null) {
            Element segmentElement = getSegmentElement();
            tempAttributes = segmentElement.addElement(XliffTag.TEMP_ATTRIBUTES.tag());
            setTempAttributesInternal(tempAttributes);
        }

        tempAttributes.addAttribute(name, value);
    }

    /**
     * Attributes not in the map are kept; map entries with null values remove the named attribute.
     */
    public void setTempAttributes(Map<String, String> attributes) {
        Element tempAttributes = getTempAttributesInternal();
        if (tempAttributes == null) {
            Element segmentElement = getSegmentElement();
            tempAttributes = segmentElement.addElement(XliffTag.TEMP_ATTRIBUTES.tag());
            setTempAttributesInternal(tempAttributes);
        }

        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            tempAttributes.addAttribute(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only the field changes; nothing is written to the element.
     */
    public void setTmId(String tmId) {
        _tmId = tmId;
    }

    public void setTranslate(XliffConfirmEnum translate) {
        // Cache and attribute both get the enum's string value; the attribute is created when
        // missing, otherwise overwritten.
        String translateAsString = translate.getValue();
        _translate = translateAsString;
        Element segment = getSegmentElement();
        Attribute translateAttribute = segment.attribute(XliffAttribute.TRANSLATE.attribute());
        if (translateAttribute == null) {
            segment.addAttribute(XliffAttribute.TRANSLATE.attribute(), translateAsString);
        } else {
            translateAttribute.setValue(translateAsString);
        }
    }

    /**
     * Updates <code>{@value XliffAttribute#UNCONFIRMED}</code>'s on
     * <code>{@value #_segmentElement}</code>'s.
     *
     * @param unconfirmed
     *            value for {@link XliffAttribute#UNCONFIRMED}
     */
    public void setUnconfirmed(boolean unconfirmed) {
        // Unlike locked and hidden, the attribute is kept with "false" rather than removed.
        _unconfirmed = unconfirmed;
        Element segmentElement = getSegmentElement();
        Attribute unconfirmedAttribute = segmentElement.attribute(XliffAttribute.UNCONFIRMED.attribute());
        if (unconfirmedAttribute == null) {
            segmentElement.addAttribute(XliffAttribute.UNCONFIRMED.attribute(), String.valueOf(unconfirmed));
        } else {
            unconfirmedAttribute.setValue(String.valueOf(unconfirmed));
        }
    }

    /**
     * Sets new word count value.
     *
     * @param wordCount
     *            new word count value
     * @throws RuntimeException
     *             if {@code wordCount} is < 0
     */
    public void setWordCount(int wordCount) {
        // Negative counts throw before anything changes.
        if (wordCount < 0) {
            throw new RuntimeException(Messages.getString("XliffSegment.6"));
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffSegment.7"), wordCount));
        }

        String wordCountAsString = String.valueOf(wordCount);
        Element segmentElement = getSegmentElement();
        Attribute wordCountAttribute = segmentElement.attribute(XliffAttribute.WORDCOUNT.attribute());
        if (wordCountAttribute == null) {
            segmentElement.addAttribute(XliffAttribute.WORDCOUNT.attribute(), wordCountAsString);
        } else {
            wordCountAttribute.setValue(wordCountAsString);
        }
        // Parsed as a Short, so the cache holds counts up to 32767; larger ones raise
        // NumberFormatException at this step.
        _wordCount = Short.valueOf(wordCountAsString);
    }

    /**
     * Split at given position.
     *
     * @param splitPosition
     *            position where the segment will be split
     * @param simplifierCallback
     *            callback responsible for simplification of content
     * @return AlteredParagraphs
     * @throws SplitMergeException
     *             if this segment has no paragraph, is hidden while hidden
     *             segments are not used, or the content cannot be split at
     *             {@code splitPosition}
     */
    public AlteredParagraphs split(SplitPosition splitPosition, SimplifierCallback simplifierCallback)
            throws SplitMergeException {

        // Checks run in order: missing paragraph, hidden segment in a document that does not use
        // hidden segments, null or invalid position, missing callback.
        XliffParagraph paragraph = getParagraph();
        if (paragraph == null) {
            throw new SplitMergeException(Messages.getString("SplitMerger.2"));
        }
        if (isHidden() && !paragraph.getDocument().useHiddenSegments()) {
            throw new SplitMergeException(Messages.getString("MergeAcrossParagraphHelper.2"));
        }
        if (splitPosition == null || !splitPosition.isValid()) {
            throw new IllegalArgumentException(Messages.getString("XliffSegment.28"));
        }
        if (simplifierCallback == null) {
            throw new IllegalArgumentException(Messages.getString("XliffSegment.29"));
        }

        ArrayList<TextHolder> firstSplitSegmentContent = new ArrayList<>();
        ArrayList<TextHolder> secondSplitSegmentContent = new ArrayList<>();

        // Alias for the first list; splitContent switches its own copy of this reference to the
        // second list at the split point, so firstSplitSegmentContent keeps only the content
        // before it.
        ArrayList<TextHolder> targetSplitSegmentContent = firstSplitSegmentContent;

        splitContent(splitPosition, secondSplitSegmentContent, targetSplitSegmentContent);

        // Two lists are passed; indices 1 to 3 of the result are used below: 1 this segment's new
        // source, 2 whitespace after it, 3 content for the new segment.
        SimplifiedSegments simplifiedSegments = simplifyContents(simplifierCallback,
                firstSplitSegmentContent,
                secondSplitSegmentContent);

        List<List<TextHolder>> segmentsAndWhitespaces = simplifiedSegments.getSegmentsAndWhitespaces();

        // second part of simplified segment content - source
        getSource().update(Utils.getSegmentTranslatableContentFromTextHolders(segmentsAndWhitespaces.get(1)));

        // The original trailing whitespace is copied before it is overwritten below, so the new
        // segment receives it as its own.
        XliffWhitespace afterWhitespace = getAfterWhitespace();
        Element afterWhitespaceElementCopy = null;
        if (afterWhitespace != null) {
            afterWhitespaceElementCopy = afterWhitespace.getElementCopy();
        }

        // third part of simplified segment content - whitespace
        updateAfterWhitespace(Utils.getWhitespaceTranslatableContentFromTextHolders(segmentsAndWhitespaces.get(2)));

        // fourth part of simplified segment content - add after this segment
        String newSegmentId = paragraph.insertNewSegment(segmentsAndWhitespaces.get(3),
                getId(),
                afterWhitespaceElementCopy);
        // The new segment is looked up by the id the paragraph returned.
        XliffSegment addedSegment = paragraph.getSegmentById(newSegmentId);

        PhantomTagConverter converter = new PhantomTagConverter();
        // Phantom tag pairs that the split point separated are repaired across this segment and
        // the new one.
        converter.fixBrokenPairs(this, addedSegment);

        // Only this paragraph is altered; the added segment is reported as the third value.
        return new AlteredParagraphs(paragraph, null, addedSegment);
    }

    /**
     * @return value of {@link XliffAttribute#TRANSLATE}
     */
    public String translate() {
        return _translate;
    }

    public void unsimplify() {
        XliffUtils.unsimplify(getSegmentElement());
    }

    /**
     * Updates segment in temporary data. Segment temporary data is updated with
     * the XML of <code>{@value #_segmentElement}</code>.
     *
     * @throws TemporaryDataException
     *             if methods of {@link XliffTemporaryDataHandler} fails to invoke
     */
    public void update() throws TemporaryDataException {
        // Without a position the call logs and returns, leaving the document unchanged and not
        // dirty.
        SegmentPosition segmentPosition = getSegmentPosition();

        if (segmentPosition == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffSegment.21"));
            }
            return;
        }

        XliffDocument document = getXliffDocument();

        if (document != null) {

            // The whole segment element is serialised and stored as UTF-8 bytes at the segment's
            // position.
            String segmentAsString = getSegmentElement().asXML();
            byte[] segmentAsArray = segmentAsString.getBytes(StandardCharsets.UTF_8);

            XliffTemporaryDataHandler tempDataHandler = document.getTemporaryDataHandler();

            try {
                tempDataHandler.saveSegmentToTempData(segmentPosition, segmentAsArray);
            } catch (TemporaryDataException e) {
                // On failure the document is disposed and attached to the exception before it is
                // rethrown, so the dirty flag is not set.
                _logger.error(e, e);

                document.dispose();

                e.setXliffDocumentInError(document);
                throw e;
            }

            // Marked dirty only after a successful save.
            document.setDirty(true);
        } else {
            if (_logger.isInfoEnabled()) {
                _logger.info(Messages.getString("XliffSegment.24"));
            }
        }

    }

    /**
     * @param content
     *            WhiteSpaceTranslatableContent
     */
    public void updateAfterWhitespace(TranslatableContent content) {
        // Three cases: empty content removes an existing after-whitespace element, non-empty
        // content with none creates and appends one, otherwise the existing one is updated in
        // place.
        if (content.isEmpty()) {
            if (getAfterWhitespace() != null) {
                removeAfterWhitespace();
            }
        }

        else if (getAfterWhitespace() == null) {
            Element segmentElement = getSegmentElement();
            XliffParagraph paragraph = getParagraph();

            Element whitespaceElement = XliffUtils
                    .createWhitespaceElement(content.getContent(), XliffWhitespacePositionEnum.AFTER.position());

            // Appended at the end of the segment's children, so its place among them depends on
            // call order.
            segmentElement.content().add(whitespaceElement);
            _afterWhitespace = new XliffWhitespace(whitespaceElement, paragraph);
        }

        else {
            getAfterWhitespace().update(content);
        }
    }

    /**
     * Updates <code>{@value XliffAttribute#APPROVED}</code>'s on
     * <code>{@value #_segmentElement}</code>'s.
     *
     * @param approved
     *            value for {@link XliffAttribute#APPROVED}
     */
    public void updateApproved(XliffConfirmEnum approved) {
        // Same pattern as setTranslate, for the approved attribute.
        String approveAsString = approved.getValue();
        _approved = approveAsString;
        Element segment = getSegmentElement();
        Attribute approveAttribute = segment.attribute(XliffAttribute.APPROVED.attribute());
        if (approveAttribute == null) {
            segment.addAttribute(XliffAttribute.APPROVED.attribute(), approveAsString);
        } else {
            approveAttribute.setValue(approveAsString);
        }
    }

    /**
     * @param content
     *            WhiteSpaceTranslatableContent
     */
    public void updateBeforeWhitespace(TranslatableContent content) {

        // Mirrors updateAfterWhitespace for the before position.
        if (content.isEmpty()) {
            if (getBeforeWhitespace() != null) {
                removeBeforeWhitespace();
            }
        }

        else if (getBeforeWhitespace() == null) {

            Element segmentElement = getSegmentElement();
            XliffParagraph paragraph = getParagraph();

            Element whitespaceElement = XliffUtils
                    .createWhitespaceElement(content.getContent(), XliffWhitespacePositionEnum.BEFORE.position());

            segmentElement.content().add(whitespaceElement);
            _beforeWhitespace = new XliffWhitespace(whitespaceElement, paragraph);
        }

        else {
            getBeforeWhitespace().update(content);
        }
    }

    public void updateHidden(boolean hidden) {
        // Counters are updated first, while isHidden() still gives the old value; updateCounters
        // does nothing when the flag is unchanged.
        updateCounters(isHidden(), hidden);

        _hidden = hidden;
        Element segment = getSegmentElement();
        Attribute hiddenAttribute = segment.attribute(XliffAttribute.GS4TR_HIDDEN.attribute());
        // The attribute exists only while hidden: absent plus true adds "true", present plus false
        // is removed, so setValue before remove leaves no trace when hidden is false.
        if (hiddenAttribute == null) {
            if (hidden) {
                segment.addAttribute(XliffAttribute.GS4TR_HIDDEN.attribute(), Boolean.TRUE.toString());
            }
        } else {
            hiddenAttribute.setValue(String.valueOf(hidden));
            if (!hidden) {
                segment.remove(hiddenAttribute);
            }
        }
    }

    /**
     * Updates <code>{@value XliffAttribute#LOCKED}</code>'s on
     * <code>{@value #_segmentElement}</code>'s.
     *
     * @param locked
     *            value for {@link XliffAttribute#LOCKED}
     */
    public void updateLocked(boolean locked) {
        // Same presence rule as updateHidden: the attribute is written only while locked is true
        // and removed when false.
        _locked = locked;
        Element segment = getSegmentElement();
        Attribute lockedAttribute = segment.attribute(XliffAttribute.LOCKED.attribute());
        if (lockedAttribute == null) {
            if (locked) {
                segment.addAttribute(XliffAttribute.LOCKED.attribute(), String.valueOf(locked));
            }
        } else {
            lockedAttribute.setValue(String.valueOf(locked));
            if (!locked) {
                segment.remove(lockedAttribute);
            }
        }
    }

    public void updateRepetition(boolean repeated) {
        _repetition = repeated;
        // Null removes the attribute through dom4j, so only repeated segments carry it.
        String val = repeated ? Boolean.toString(repeated) : null;
        getSegmentElement().addAttribute(XliffAttribute.REPETITION.attribute(), val);
    }

    /**
     * If segment does not have target element new one is created and inserted
     * at index 1 of segment's content.
     *
     * @param content
     *            new target content of the segment
     */
    public void updateTarget(TranslatableContent content) {
        // Emptiness of the new content decides the counter changes in both branches.
        boolean hasNewContent = !content.isEmpty();
        XliffParagraph paragraph = getParagraph();
        if (_target == null) {
            Element segmentElement = getSegmentElement();
            Element targetSegmentElement = XliffUtils.createTargetElement(content.getContent());
            // The new target is given the segment element's namespace so it matches its sibling
            // elements.
            XliffUtils.setNamespaceLocally(targetSegmentElement, getSegmentElement().getNamespace());

            // A new non-empty target counts as a translated segment, and for a hidden segment also
            // as a hidden translated one; an empty new target changes no counter.
            if (hasNewContent && paragraph != null) {
                paragraph.incrementTranslatedSegment();

                if (isHidden()) {
                    paragraph.incrementTotalHiddenTranslatedSegmentCount();
                }
            }
            // Inserted at content index 1, directly after the first child node.
            segmentElement.content().add(1, targetSegmentElement);

            _target = new XliffTarget(targetSegmentElement, paragraph);
        } else {
            XliffTarget existingTarget = getTarget();
            boolean targetWasEmpty = existingTarget.isEmpty();
            boolean targetWillBeEmpty = !hasNewContent;
            // XOR is true only when emptiness changes: empty to non-empty raises the hidden
            // translated count, non-empty to empty lowers it. Only hidden segments with a
            // paragraph are touched, and the general translated count is not changed in this
            // branch.
            if (isHidden() && paragraph != null && (targetWasEmpty ^ targetWillBeEmpty)) {
                if (targetWasEmpty) {
                    paragraph.incrementTotalHiddenTranslatedSegmentCount();
                } else {
                    paragraph.decrementHiddenTranslatedSegmentCount();
                }
            }
            existingTarget.update(content);
        }
    }

    /**
     * @return
     *         <ul>
     *         <li><code>true</code> if {@link #_wordCount} is not null,
     *         <li><code>false</code> otherwise
     *         </ul>
     */
    public boolean wordCountExist() {
        // Tells an absent wordcount attribute apart from an explicit 0, which getWordCount does
        // not.
        return _wordCount != null;
    }

    /**
     * @return {@link #_segmentPosition}
     */
    protected SegmentPosition getSegmentPosition() {
        return _segmentPosition;
    }

    /**
     * @return {@link #_xliffDocument}
     */
    protected XliffDocument getXliffDocument() {
        return _xliffDocument;
    }

    protected void setSegmentPosition(SegmentPosition segmentPosition) {
        _segmentPosition = segmentPosition;
    }

    protected void setXliffDocument(XliffDocument xliffDocument) {
        _xliffDocument = xliffDocument;
    }

    /**
     * @return the last number of this segment's id
     */
    int getLastPartOfId() {
        // Takes the third hyphen-separated part as an integer: for an id like a-b-12 it returns
        // 12; fewer than three parts throw ArrayIndexOutOfBoundsException, a non-numeric part
        // NumberFormatException.
        return Integer.parseInt(getId().split("-")[2]);
    }

    /**
     * Method adds {@code xliffAltTranslation} on
     * <code>{@value #_segmentElement}</code>'s at proper position.
     *
     * @param xliffAltTranslation
     *            xliff alt-trans to add
     */
    private void addAltElementOnSegmentElement(XliffAltTranslation xliffAltTranslation) {
        Element segmentElement = getSegmentElement();
        List<Node> elements = segmentElement.content();
        int insertIndex;
        Element target = segmentElement.element(XliffTag.TARGET.tag());
        Element source = segmentElement.element(XliffTag.SOURCE.tag());

        // Inserted after the target, or after the source when there is no target, so each new
        // alt-trans becomes the first one after them and older ones move down.
        if (target != null) {
            insertIndex = elements.indexOf(target);
        } else {
            insertIndex = elements.indexOf(source);
        }
        segmentElement.content().add(insertIndex + 1, xliffAltTranslation.getAltTransElement());
    }

    /**
     * New alternative translations are always added first in list.
     *
     * @param altTranslation
     *            {@link XliffAltTranslation} altTranslation
     *
     */
    private void addAltTranslationOnList(XliffAltTranslation altTranslation) {
        // Index 0 keeps the list newest first, matching the element insertion point.
        getAllAltTranslations().add(0, altTranslation);
    }

    /**
     * Checked in order from, timestamp, note type, each with its own message.
     */
    private void checkAttributes(String from, Date timestamp, XliffSegmentNoteType noteType) {
        if (StringUtils.isBlank(from)) {
            throw new RuntimeException(Messages.getString("XliffSegment.0"));
        }

        if (timestamp == null) {
            throw new RuntimeException(Messages.getString("XliffSegment.1"));
        }

        if (noteType == null) {
            throw new RuntimeException(Messages.getString("XliffSegment.32"));
        }
    }

    private void checkTimestamp(Date timeStamp) {
        if (timeStamp == null) {
            throw new RuntimeException(Messages.getString("XliffSegment.26"));
        }
    }

    private String fillUsernameIfBlank(String userName) {
        if (StringUtils.isBlank(userName)) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(Messages.getString("XliffSegment.3"));
            }
            // Literal fallback stored as the revision's user name.
            userName = "unknown";
        }
        return userName;
    }

    /**
     * Collects this segment's share of a merge: opening phantom tags from the before-whitespace go
     * to the merged source while the rest stay as leading whitespace, then the source and this
     * segment's after-whitespace follow as inner source content, and the target, when present,
     * fills the target list.
     */
    private void gatherFirstPartOfMergedContent(List<TextHolder> openingBeforeWsTags,
            List<TextHolder> nonOpeningBeforeWsTags,
            List<TextHolder> mergedSourceContent,
            List<TextHolder> mergedTargetContent) {
        // FIRST LET'S SEPARATE OPENING/NON-OPENING PHANTOM TAGS PAIRS FROM
        // THE "BEFORE" WHITESPACE TEXT HOLDERS
        PlaceableUtils
                .separateOpeningNonOpeningTags(XliffUtils.getContentAsList(getBeforeWhitespace()),
                        openingBeforeWsTags,
                        nonOpeningBeforeWsTags);

        mergedSourceContent.addAll(openingBeforeWsTags);

        mergedSourceContent.addAll(XliffUtils.getContentAsList(getSource()));

        XliffWhitespace afterWhitespace = getAfterWhitespace();

        if (afterWhitespace != null) {
            mergedSourceContent.addAll(XliffUtils.getContentAsList(afterWhitespace));
        }

        XliffTarget target = getTarget();

        if (target != null) {
            mergedTargetContent.addAll(XliffUtils.getContentAsList(target));
        }
    }

    /**
     * Adds the partner's share. Within a paragraph the partner is the next segment: its
     * before-whitespace and source go to the source list, its target to the target list, and its
     * after-whitespace is split into closing tags, appended to the source at the end, and the
     * rest. Across paragraphs the helper supplies source and target lists and the closing-tag list
     * stays empty.
     */
    private void gatherSecondPartOfMergedContent(List<TextHolder> closingAfterWsTags,
            List<TextHolder> nonClosingAfterWsTags,
            List<TextHolder> mergedSourceContent,
            List<TextHolder> mergedTargetContent) throws SplitMergeException {
        MergeAcrossParagraphHelper mergeAcrossParagraphHelper = getMergeAcrossParagraphHelper();

        if (mergeAcrossParagraphHelper == null) {

            XliffParagraph paragraph = getParagraph();
            XliffSegment segmentAfter = paragraph.getSegmentAfter(getId());
            // A hidden partner is refused unless the document uses hidden segments; this throws
            // UnsupportedOperationException, not SplitMergeException.
            if (segmentAfter.isHidden() && !paragraph.getDocument().useHiddenSegments()) {
                throw new UnsupportedOperationException(Messages.getString("XliffSegment.36"));
            }

            XliffWhitespace beforeWhitespace = segmentAfter.getBeforeWhitespace();

            if (beforeWhitespace != null) {
                mergedSourceContent.addAll(XliffUtils.getContentAsList(beforeWhitespace));
            }

            mergedSourceContent.addAll(XliffUtils.getContentAsList(segmentAfter.getSource()));

            // if segment to merge with has target, merged target should have
            // space between contents
            if (segmentAfter.getTarget() != null) {
                // Targets "Hello." and "World." join as "Hello.", " ", "World."; when this segment
                // had no target only the partner's target is taken, with no leading space.
                if (!mergedTargetContent.isEmpty()) {
                    mergedTargetContent.add(new TextHolder(" "));
                }
                mergedTargetContent.addAll(XliffUtils.getContentAsList(segmentAfter.getTarget()));
            }

            // NOW LET'S SEPARATE CLOSING/NON-CLOSING PHANTOM TAGS FROM
            // THE "AFTER" WHITESPACE TEXT HOLDERS OF THE SEGMENT THAT WILL BE
            // MERGED
            PlaceableUtils
                    .separateClosingNonClosingTags(XliffUtils.getContentAsList(segmentAfter.getAfterWhitespace()),
                            closingAfterWsTags,
                            nonClosingAfterWsTags);

        }
        // special treatment in case we are merging across paragraphs
        else {
            List<List<TextHolder>> segmentForMergeContent = mergeAcrossParagraphHelper.getSegmentForMerge();
            mergedSourceContent.addAll(segmentForMergeContent.get(0));

            List<TextHolder> segmentForMergeTargetContent = segmentForMergeContent.get(1);
            if (CollectionUtils.isNotEmpty(segmentForMergeTargetContent)) {
                // No separating space when the partner's target is nothing but a merged-paragraph
                // placeable, so the placeable directly follows this segment's target.
                boolean hasMergedParagraphPlaceableOnly = (segmentForMergeTargetContent.size() == 1)
                        && (segmentForMergeTargetContent.get(0) instanceof MergedParagraphPlaceable);
                if (!mergedTargetContent.isEmpty() && !hasMergedParagraphPlaceableOnly) {
                    mergedTargetContent.add(new TextHolder(" "));
                }
                mergedTargetContent.addAll(segmentForMergeTargetContent);
            }
        }

        // APPEND CLOSING PHANTOM TAGS FROM THE "AFTER" WHITESPACE OF THE MERGED SEGMENT
        mergedSourceContent.addAll(closingAfterWsTags);
    }

    /**
     * Excludes previous-version and previous-source-version entries; previous-review-version
     * entries and match alternatives are kept.
     */
    private List<XliffAltTranslation> getAltTranslations() {
        List<XliffAltTranslation> altTranslation = new ArrayList<>(getAllAltTranslations().size());
        for (XliffAltTranslation xliffAltTranslation : getAllAltTranslations()) {
            if (!XliffAltTransTypeEnum.PREVIOUS_SOURCE_VERSION.getType().equals(xliffAltTranslation.getAltTransType())
                    && !XliffAltTransTypeEnum.PREVIOUS_VERSION.getType()
                            .equals(xliffAltTranslation.getAltTransType())) {
                altTranslation.add(xliffAltTranslation);
            }
        }
        return altTranslation;
    }

    private String getMd5ChecksumInput() {
        String result = getSource().getTextWithWhite();

        Locale locale = getSourceLocale();
        if (locale == null) {
            locale = Locale.US;
        }

        result = result.toLowerCase(locale.getJdkLocale());

        return MD5_CHECKSUM_NORMALIZER.matcher(result).replaceAll(" ");
    }

    private MergeAcrossParagraphHelper getMergeAcrossParagraphHelper() {
        return _mergeAcrossParagraphHelper;
    }

    /**
     * Returns one more than the largest numeric id, or 0 with no notes: ids 0, 3, 1 give 1 after
     * the first, 4 after the second, and stay 4. A non-numeric id throws NumberFormatException.
     */
    private int getNextNoteId() {

        List<XliffSegmentNote> notes = getSegmentNotes();

        int id = 0;

        for (XliffSegmentNote xliffSegmentNote : notes) {
            int tempId = Integer.parseInt(xliffSegmentNote.getId());
            if (tempId >= id) {
                tempId++;

                id = tempId;
            }

        }

        return id;
    }

    /**
     * @param segmentNoteId
     *            value of {@link XliffAttribute#SEGMENT_NOTE_ID}
     * @return <code>{@value XliffTag#SEGMENT_NOTE}</code> element with given id
     *         or <code>null</code> if no such <code>{@value XliffTag#SEGMENT_NOTE}</code>
     *         element exists.
     */
    private Element getSegmenNoteElement(String segmentNoteId) {
        // Searches the element tree rather than the cached list, comparing the id attribute
        // exactly.
        if (segmentNoteId == null || segmentNoteId.length() == 0) {
            return null;
        }

        Element segmentElement = getSegmentElement();
        // get all segment notes
        @SuppressWarnings("unchecked")
        List<Element> noteElements = segmentElement.elements(new QName(XliffTag.SEGMENT_NOTE.tag()));

        // find the one with given id
        for (Element el : noteElements) {
            Attribute snid = el.attribute(XliffAttribute.SEGMENT_NOTE_ID.attribute());
            if (snid != null && segmentNoteId.equals(snid.getValue())) {
                return el;
            }
        }

        return null;
    }

    /**
     * Does not clone or copy contents!
     *
     * @return <code>{@value XliffTag#TEMP_ATTRIBUTES}</code> element if exists,
     *         <code>null</code> otherwise
     */
    private Element getTempAttributesInternal() {
        return _tempAttributes;
    }

    /**
     * Only direct alt-trans children are wrapped, in document order.
     */
    @SuppressWarnings("unchecked")
    private void initAltTranslations(Element translationUnitElement) {
        // also handle 'alt-trans' if any
        List<Element> altTranslationsList = translationUnitElement.elements(XliffTag.ALT_TRANS.tag());
        _altTranslations = new ArrayList<>(altTranslationsList.size());
        for (Element altTranslationElement : altTranslationsList) {
            _altTranslations.add(new XliffAltTranslation(altTranslationElement, getParagraph()));
        }
    }

    /**
     * The helper is reset first so one left from an earlier merge is not reused. Only when this
     * segment is the last in its paragraph is a helper created; it locates the partner in the next
     * paragraph, and a paragraph that cannot merge makes the call throw.
     */
    private void initMergeAcrossParagraphHelper() throws SplitMergeException {
        XliffParagraph paragraph = getParagraph();
        XliffSegment segmentAfter = paragraph.getSegmentAfter(getId());
        setMergeAcrossParagraphHelper(null);

        if (segmentAfter == null) {
            setMergeAcrossParagraphHelper(new MergeAcrossParagraphHelper(paragraph));
            MergeAcrossParagraphHelper mergeAcrossParagraphHelper = getMergeAcrossParagraphHelper();
            mergeAcrossParagraphHelper.initializeSegmentForMerge();

            if (!mergeAcrossParagraphHelper.getParagraphForMerge().canMerge()) {
                throw new SplitMergeException(Messages.getString("XliffSegment.30"));
            }
        }

    }

    private void initSegmentAttributes(Element segmentElement) {

        // Unrecognised approved or translate values leave those fields null; boolean attributes
        // use Boolean.parseBoolean, so anything but a case-insensitive "true" reads as false.
        Attribute approvedAttribute = segmentElement.attribute(XliffAttribute.APPROVED.attribute());
        if (approvedAttribute != null) {
            XliffConfirmEnum approved = XliffConfirmEnum.getConfirmType(approvedAttribute.getValue());
            if (approved != null) {
                _approved = approved.getValue();
            }
        }

        Attribute lockedAttribute = segmentElement.attribute(XliffAttribute.LOCKED.attribute());
        if (lockedAttribute != null) {
            _locked = Boolean.parseBoolean(lockedAttribute.getValue());
        }

        Attribute hiddenAttribute = segmentElement.attribute(XliffAttribute.GS4TR_HIDDEN.attribute());
        if (hiddenAttribute != null) {
            _hidden = Boolean.parseBoolean(hiddenAttribute.getValue());
        }

        Attribute repetitionAttribute = segmentElement.attribute(XliffAttribute.REPETITION.attribute());
        if (repetitionAttribute != null) {
            _repetition = Boolean.parseBoolean(repetitionAttribute.getValue());
        }

        Attribute translateAttribute = segmentElement.attribute(XliffAttribute.TRANSLATE.attribute());
        if (translateAttribute != null) {
            XliffConfirmEnum translate = XliffConfirmEnum.getConfirmType(translateAttribute.getValue());
            if (translate != null) {
                _translate = translate.getValue();
            }
        }

        Attribute editStatus = segmentElement.attribute(XliffAttribute.EDIT_STATUS.attribute());
        if (editStatus != null) {
            _editStatus = XliffSegmentEditStatus.get(editStatus.getValue());
        }

        Attribute unconfirmed = segmentElement.attribute(XliffAttribute.UNCONFIRMED.attribute());
        if (unconfirmed != null) {
            _unconfirmed = Boolean.parseBoolean(unconfirmed.getValue());
        }

        Attribute markedForMT = segmentElement.attribute(XliffAttribute.MARKED_FOR_MT.attribute());
        if (markedForMT != null) {
            _markedForMT = Boolean.parseBoolean(markedForMT.getValue());
        }

        // Without an id attribute _id stays null and source and target get no index.
        Attribute idAttribute = segmentElement.attribute(XliffAttribute.ID_ATTRIBUTE.attribute());
        if (idAttribute != null) {
            _id = idAttribute.getValue();

            // set index
            getSource().setIndex(_id);
            if (getTarget() != null) {
                getTarget().setIndex(_id);
            }
        }

        Attribute wordCountAttribute = segmentElement.attribute(XliffAttribute.WORDCOUNT.attribute());
        // Parsed as a short; an absent attribute leaves null, which differs from an explicit 0.
        _wordCount = wordCountAttribute != null ? Short.valueOf(Short.parseShort(wordCountAttribute.getValue())) : null;

        Attribute maxlenAttribute = segmentElement.attribute(XliffAttribute.MAXLEN.attribute());
        // Absent maxlen reads as 0, the same value setMaxlen caches when clearing it.
        _maxlen = maxlenAttribute != null ? Integer.parseInt(maxlenAttribute.getValue()) : 0;
    }

    private void initSegmentNotes(Element segmentElement) {

        // Notes are wrapped in document order.
        _segmentNotes = new ArrayList<>();

        @SuppressWarnings("unchecked")
        List<Element> noteElements = segmentElement.elements(new QName(XliffTag.SEGMENT_NOTE.tag()));

        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(Messages.getString("XliffSegment.8"), noteElements.size(), getId()));
        }

        for (Element noteElement : noteElements) {
            XliffSegmentNote note = new XliffSegmentNote(noteElement);
            getSegmentNotes().add(note);
        }
    }

    /**
     * Detaches the element and clears the cache; callers check for an existing whitespace first.
     */
    private void removeAfterWhitespace() {
        XliffWhitespace whitespace = getAfterWhitespace();
        Element whitespaceElement = whitespace.provideXliffContent();
        whitespaceElement.detach();
        _afterWhitespace = null;

    }

    private void removeBeforeWhitespace() {

        XliffWhitespace whitespace = getBeforeWhitespace();
        Element whitespaceElement = whitespace.provideXliffContent();
        whitespaceElement.detach();
        _beforeWhitespace = null;
    }

    /**
     * Removes the segment merged into this one by
     * {@link XliffSegment#merge(SimplifierCallback)}: either the next segment of
     * {@link #getParagraph()} or the first segment of the paragraph for merge.
     */
    private void removeSegmentMergedWithThisOne() {

        // Reads the same helper state as gatherSecondPartOfMergedContent, so the segment removed
        // is the one whose content was merged.
        MergeAcrossParagraphHelper mergeAcrossParagraphHelper = getMergeAcrossParagraphHelper();

        // segment is merged within the paragraph
        if (mergeAcrossParagraphHelper == null) {
            getParagraph().removeSegmentAfter(getId());
        }
        // special treatment in case we are merging across paragraphs
        else {
            mergeAcrossParagraphHelper.getParagraphForMerge().removeFirstSegment();
        }
    }

    private boolean removeSegmentNoteFromList(String noteId) {
        List<XliffSegmentNote> notes = getSegmentNotes();
        // Returns right after removing, so the loop never continues over the changed list and no
        // ConcurrentModificationException arises; only the first note with the id is removed.
        for (XliffSegmentNote xliffSegmentNote : notes) {
            if (noteId.equals(xliffSegmentNote.getId())) {
                notes.remove(xliffSegmentNote);
                return true;
            }
        }
        return false;
    }

    private void setMergeAcrossParagraphHelper(MergeAcrossParagraphHelper mergeAcrossParagraphHelper) {
        _mergeAcrossParagraphHelper = mergeAcrossParagraphHelper;
    }

    /**
     * Sets <code>{@value XliffTag#TEMP_ATTRIBUTES}</code> element.
     *
     * @param tempAttributes
     *            <code>{@value XliffTag#TEMP_ATTRIBUTES}</code> element to set
     */
    private void setTempAttributesInternal(Element tempAttributes) {
        _tempAttributes = tempAttributes;
    }

    /**
     * Given contents are wrapped in {@link SimplifiedSegments} and passed to
     * {@code simplifierCallback} for simplification.
     *
     * @param simplifierCallback
     *            The called code adjust the text segment in whatever way needed.
     * @param firstSegmentContent
     *            first segment content
     * @param secondSegmentContent
     *            second segment content or <code>null</code> if no content
     * @return SimplifiedSegments
     */
    private SimplifiedSegments simplifyContents(SimplifierCallback simplifierCallback,
            List<TextHolder> firstSegmentContent,
            ArrayList<TextHolder> secondSegmentContent) {

        // Wraps one or two lists; the callback changes the wrapper in place and the same object is
        // returned for the caller to read by index.
        List<List<TextHolder>> temp = new ArrayList<>();
        temp.add(firstSegmentContent);

        if (secondSegmentContent != null) {
            temp.add(secondSegmentContent);
        }

        SimplifiedSegments simplifiedSegments = new SimplifiedSegments(temp);
        simplifierCallback.simplifySegments(simplifiedSegments);

        return simplifiedSegments;
    }

    private void splitContent(SplitPosition splitPosition,
            ArrayList<TextHolder> secondSplitSegmentContent,
            List<TextHolder> targetSplitSegmentContent) throws SplitMergeException {
        // Walks the source holders: tags are counted up to numberOfTags, and characters only after
        // that many tags were seen. Example with 1 tag and 3 characters over [tag A, "Hello"]: A
        // raises the tag counter to 1 and goes first; "Hello" passes 3, so "Hel" goes to the first
        // list and "lo" to the second.
        int tagCounter = 0, characterCounter = 0;
        int numberOfTags = splitPosition.getNumberOfTags(), numberOfCharacters = splitPosition.getNumberOfCharacters();
        for (TextHolder textOrTag : getSource().getTextHolderIterator()) {
            if (textOrTag instanceof TypedPlaceable) {
                if (tagCounter < numberOfTags) {
                    tagCounter++;
                } else if (characterCounter < numberOfCharacters) {
                    throw new SplitMergeException(Messages.getString("XliffSegment.28"));
                }

                targetSplitSegmentContent.add(textOrTag);

                // if counters equal the split position, at next iteration
                // the content should be added in the second group
                if (tagCounter == numberOfTags && characterCounter == numberOfCharacters) {
                    targetSplitSegmentContent = secondSplitSegmentContent;
                }

            }
            // TextHolder
            else {
                // Text met before all tags are counted goes to the current list without being
                // counted.
                if (tagCounter == numberOfTags) {
                    String text = textOrTag.getText();
                    // A holder that straddles the split point is cut into two holders; one that
                    // ends exactly on the point is kept whole and the check below switches lists.
                    if (characterCounter + text.length() > numberOfCharacters) {
                        targetSplitSegmentContent
                                .add(new TextHolder(text.substring(0, numberOfCharacters - characterCounter)));
                        targetSplitSegmentContent = secondSplitSegmentContent;
                        targetSplitSegmentContent
                                .add(new TextHolder(text.substring(numberOfCharacters - characterCounter, text.length())));

                        characterCounter = numberOfCharacters;
                    } else {
                        targetSplitSegmentContent.add(textOrTag);
                        characterCounter += text.length();
                    }
                } else {
                    targetSplitSegmentContent.add(textOrTag);
                }
            }

            // once the split position is reached, the remaining content goes
            // to the second group
            if (tagCounter == numberOfTags && characterCounter == numberOfCharacters) {
                targetSplitSegmentContent = secondSplitSegmentContent;
            }

        }
    }

    /**
     * Runs only when the hidden flag changes: hidden segment count, hidden word count and, for a
     * non-empty target, hidden translated count move together up or down.
     */
    private void updateCounters(boolean wasHidden, boolean willBeHidden) {
        if (wasHidden ^ willBeHidden) {
            XliffParagraph paragraph = getParagraph();
            boolean translated = getTarget() == null ? false : !getTarget().isEmpty();
            if (wasHidden) {
                paragraph.decrementHiddenSegmentCount();
                paragraph.decrementHiddenSegmentWordCount(getWordCount());
                if (translated) {
                    paragraph.decrementHiddenTranslatedSegmentCount();
                }
            } else {
                paragraph.incrementTotalHiddenSegmentCount();
                paragraph.incrementTotalHiddenSegmentWordcount(getWordCount());
                if (translated) {
                    paragraph.incrementTotalHiddenTranslatedSegmentCount();
                }
            }
        }
    }
}
