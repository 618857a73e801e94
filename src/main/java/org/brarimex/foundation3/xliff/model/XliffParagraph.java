package org.brarimex.foundation3.xliff.model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.TemporaryDataException;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.XliffListIteratorImpl;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.splitmerge.Utils;
import org.brarimex.foundation3.xliff.whitespacefixing.WhitespaceFixer;

/**
 * A Xliff Paragraph within a Xliff Document. Usually associated with one group
 * element. Contains one or more segments.
 */
public class XliffParagraph {
	/**
	 * Read-only list iterator over a list of segments built once at construction, so later changes
	 * to the group are not seen. iterator() returns this, so a second for-each over the same
	 * object continues where the first one stopped instead of starting over.
	 */
	public class XliffSegmentIterator implements Iterable<XliffSegment>, ListIterator<XliffSegment> {
		private ListIterator<XliffSegment> _iterator;
		private List<XliffSegment> _xliffSegments;
		
		public XliffSegmentIterator(Element paragraphElement) {
			// Fetch all the segment nodes under the group element
			_xliffSegments = findSegments(paragraphElement);
			_iterator = new XliffListIteratorImpl<XliffSegment>(_xliffSegments);
		}
		
		public XliffSegmentIterator(Element paragraphElement, boolean fromLast) {
			// Fetch all the segment nodes under the group element
			_xliffSegments = findSegments(paragraphElement);
			_iterator = new XliffListIteratorImpl<XliffSegment>(_xliffSegments, fromLast);
		}
		
		@Override
		public void add(XliffSegment e) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean hasNext() {
			return getIterator().hasNext();
		}
		
		@Override
		public boolean hasPrevious() {
			return getIterator().hasPrevious();
		}
		
		@Override
		public ListIterator<XliffSegment> iterator() {
			return this;
		}
		
		@Override
		public XliffSegment next() {
			return getIterator().next();
		}
		
		@Override
		public int nextIndex() {
			return getIterator().nextIndex();
		}
		
		@Override
		public XliffSegment previous() {
			return getIterator().previous();
		}
		
		@Override
		public int previousIndex() {
			return getIterator().previousIndex();
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void set(XliffSegment e) {
			throw new UnsupportedOperationException();
		}
		
		private ListIterator<XliffSegment> getIterator() {
			return _iterator;
		}
	}
	
	private static final Log _logger = LogFactory.getLog(
		XliffParagraph.class);
	
	private int _hiddenSegmentCount;
	private int _hiddenTranslatedSegmentCount;
	private int _hiddenSegmentWordCount;
	private int _initialHiddenSegmentCount;
	private int _initialHiddenTranslatedSegmentCount;
	private int _initialHiddenSegmentWordcount;
	private boolean _canMerge;
	private String _datatype;
	private boolean _empty;
	private String _extradata;
	private String _extype;
	private String _id;
	private int _initialSegmentCount;
	private int _initialTranslatedSegmentCount;
	private int _maxlen;
	private boolean _merged;
	private String _mifNonParaId;
	private String _mifParaId;
	private String _mifParaPlaceableStart;
	private String _mifParaSplit;
	private String _mifParaStringEnd;
	private String _mifParaStringStart;
	private boolean _modified = false;
	private String _originalBlock;
	private ParagraphIdentifier _paragraphIdentifier;
	private ParagraphIdentifier _relatedParagraphIdentifier;
	private String _restype;
	private boolean _segmented;
	private int _translatedParagraphSegmentCount;
	private XliffUserAttributeHelper _userAttributeHelper;
	private int _wordCount;
	private XliffDocument _xliffDocument;
	private Element _xliffTranslatableElement; // <group/>
	
	/**
	 * Construct a Xliff Paragraph using a group element. This is used when
	 * parsing a document.
	 *
	 * @param translatableElement
	 *            The group element
	 * @param paragraphIdentifier
	 *            The associated paragraph id (if any)
	 * @param xliffDocument
	 *            The associated xliff document. May be null (eg. during
	 *            import/creation).
	 */
	protected XliffParagraph(Element translatableElement,
	                      ParagraphIdentifier paragraphIdentifier,
	                      XliffDocument xliffDocument) {
		_xliffTranslatableElement = translatableElement;
		_xliffDocument = xliffDocument;
		_userAttributeHelper = new XliffUserAttributeHelper(
		getXmlElement());
		_paragraphIdentifier = paragraphIdentifier;
		
		// Fetch the id attribute
		Attribute idAttr = _xliffTranslatableElement.attribute(
		XliffAttribute.ID_ATTRIBUTE.attribute());
		// The "N/A" placeholder is later passed to getSecondPartOfParagraphId when segment ids are
		// generated.
		_id = (idAttr != null) ? idAttr.getValue() : "N/A";
		
		// Fetch the modified attribute
		Attribute modified = _xliffTranslatableElement.attribute(
		XliffAttribute.MODIFIED.attribute());
		_modified = (modified != null) ? Boolean.parseBoolean(
		modified.getValue()) : false;
		
		// Fetch the merged attribute
		Attribute merged = _xliffTranslatableElement.attribute(
		XliffAttribute.MERGED.attribute());
		_merged = (merged != null) ? Boolean.parseBoolean(
		merged.getValue()) : false;
		
		Attribute canMerge = _xliffTranslatableElement.attribute(
		XliffAttribute.CAN_MERGE.attribute());
		// An explicit attribute wins. Otherwise the document's setting applies, and with no
		// document merging is allowed.
		_canMerge = (canMerge != null) ? Boolean.parseBoolean(canMerge.getValue())
		: (xliffDocument == null) ? true : xliffDocument.canMerge();
		
		// Fetch the empty attribute
		Attribute empty = _xliffTranslatableElement.attribute(
		XliffAttribute.EMPTY.attribute());
		_empty = (empty != null) ? Boolean.parseBoolean(
		empty.getValue()) : false;
		
		Attribute wordCountAttribute = _xliffTranslatableElement.attribute(
		XliffAttribute.WORDCOUNT.attribute());
		// A non-numeric wordcount or maxlen attribute makes the constructor throw
		// NumberFormatException.
		_wordCount = (wordCountAttribute != null) ? Integer.parseInt(
		wordCountAttribute.getValue()) : 0;

		Attribute datatypeAttribute = _xliffTranslatableElement.attribute(
		XliffAttribute.DATATYPE.attribute());
		_datatype = (datatypeAttribute != null) ? datatypeAttribute.getValue()
		: null;

		Attribute restypeAttribute = _xliffTranslatableElement.attribute(
		XliffAttribute.RESOURCE_TYPE.attribute());
		_restype = (restypeAttribute != null) ? restypeAttribute.getValue()
		: null;

		Attribute extradataAttribute = _xliffTranslatableElement.attribute(
		XliffAttribute.EXTRADATA.attribute());
		_extradata = (extradataAttribute != null) ? extradataAttribute.getValue()
		: null;

		Attribute maxlenAttribute = _xliffTranslatableElement.attribute(
		XliffAttribute.MAXLEN.attribute());
		_maxlen = (maxlenAttribute != null) ? Integer.parseInt(
		maxlenAttribute.getValue()) : XliffConstants.DEFAULT_MAXLEN;

		Attribute segmentedAttribute = _xliffTranslatableElement.attribute(
		XliffAttribute.SEGMENTED.attribute());
		_segmented = (segmentedAttribute != null) ? Boolean.parseBoolean(
		segmentedAttribute.getValue()) : false;
		
		Attribute extypeAttribute = _xliffTranslatableElement.attribute(
		XliffAttribute.EXTYPE.attribute());
		_extype = (extypeAttribute != null) ? extypeAttribute.getValue()
		: null;
		
		// MIF specific stuff
		_mifParaId = translatableElement.attributeValue(
		XliffAttribute.MIF_PARAID.attribute());
		_mifNonParaId = translatableElement.attributeValue(
		XliffAttribute.MIF_NONPARAID.attribute());
		_mifParaStringStart = translatableElement.attributeValue(
		XliffAttribute.MIF_PARASTRINGSTART.attribute());
		_mifParaStringEnd = translatableElement.attributeValue(
		XliffAttribute.MIF_PARASTRINGEND.attribute());
		_mifParaSplit = translatableElement.attributeValue(
		XliffAttribute.MIF_PARASPLIT.attribute());
		_mifParaPlaceableStart = translatableElement.attributeValue(
		XliffAttribute.MIF_PARAPLACEABLESTART.attribute());
		// EMS/FrameMaker specific/extra stuff
		_originalBlock = translatableElement.attributeValue(
		XliffAttribute.ORIGINALBLOCK.attribute());
		
		// This will count the segments and words
		findVariousCounts(translatableElement);
		// Initial values have to be set *after* findVariousCounts() !
		// so that we can save the initial values at the document level
		// at any time.
		setVariousInitialCounts();
	}
	
	/**
	 * Construct a Xliff Paragraph using a TranslatableContent object. This is
	 * used during XML creation.
	 *
	 * @param content
	 *            The TranslatableContent object.
	 */
	public XliffParagraph(TranslatableContentBuilder.TranslatableContent content) {
		// With no document, merging defaults to true and the identifier is null, so update() will
		// not save this paragraph.
		this(XliffUtils.createParagraphElement(content), null, null);
	}
	
	/**
	 * Construct a Xliff Paragraph using a TranslatableContent object. This is
	 * used during XML creation.
	 *
	 * @param content
	 *            The TranslatableContent object.
	 * @param document
	 * 		   The parent document.
	 */
	public XliffParagraph(TranslatableContentBuilder.TranslatableContent content,
	                   XliffDocument document) {
		this(XliffUtils.createParagraphElement(content), null, document);
	}
	
	/**
	 * Creates an empty paragraph to be filled with real content. It holds a
	 * single segment with an empty source.
	 *
	 * @return An xliff paragraph object with <group/> (paragraph) containing
	 *         one <trans-unit/> (segment) with an empty <source/>.
	 */
	public static XliffParagraph createEmptyXliffParagraph() {
		// Initialize <group>
		Element xliffParagraph = DocumentHelper.createElement(
		XliffTag.GROUP.tag());
		
		// Add default empty segment
		Element transUnit = DocumentHelper.createElement(
		XliffTag.SEGMENT.tag());
		transUnit.add(DocumentHelper.createElement(
		XliffTag.SOURCE.tag()));
		xliffParagraph.add(transUnit);
		
		// The group has no id attribute, so getId() returns "N/A".
		return new XliffParagraph(xliffParagraph, null, null);
	}
	
	public void addUserAttribute(String key, String value) {
		getUserAttributeHelper().addUserAttribute(key, value);
	}
	
	public void addUserAttributes(Map<String, String> customAttributes) {
		getUserAttributeHelper().addUserAttributes(customAttributes);
	}
	
	public boolean canMerge() {
		return _canMerge;
	}
	
	public XliffParagraph copyParagraph() {
		// The copy gets a deep copy of the group but shares the identifier and the document. Its
		// counts are recomputed from the copy, and the related identifier is not carried over.
		return new XliffParagraph(getXmlElement().createCopy(),
		getParagraphIdentifier(),
		getDocument());
	}
	
	public String getDatatype() {
		return _datatype;
	}
	
	/**
	 * @return The Xliff Document this paragraph is associated with, may be null.
	 */
	public XliffDocument getDocument() {
		return _xliffDocument;
	}
	
	public String getExtradata() {
		return _extradata;
	}
	
	public String getExtype() {
		return _extype;
	}
	
	/**
	 * Get the first segment in this Xliff Paragraph
	 *
	 * @return The first segment within this paragraph
	 */
	public XliffSegment getFirstSegment() {
		List<Element> segments = getXmlElement().elements(
		XliffTag.SEGMENT.tag());
		// Throws IndexOutOfBoundsException when the group has no trans-unit. The hidden flag is
		// not checked.
		return getSegment(segments.get(0));
	}
	
	public String getId() {
		return _id;
	}
	
	public int getInitialHiddenSegmentCount() {
		return _initialHiddenSegmentCount;
	}
	
	public int getInitialHiddenSegmentWordcount() {
		return _initialHiddenSegmentWordcount;
	}
	
	public int getInitialHiddenTranslatedSegmentCount() {
		return _initialHiddenTranslatedSegmentCount;
	}
	
	public int getMaxlen() {
		return _maxlen;
	}
	
	/**
	 * @return Returns the mifNonParaId.
	 */
	public String getMifNonParaId() {
		return _mifNonParaId;
	}
	
	/**
	 * @return Returns the mifParaId.
	 */
	public String getMifParaId() {
		return _mifParaId;
	}
	
	/**
	 * @return Returns the mifParaPlaceableStart.
	 */
	public String getMifParaPlaceableStart() {
		return _mifParaPlaceableStart;
	}
	
	/**
	 * @return Returns the mifParaSplit.
	 */
	public String getMifParaSplit() {
		return _mifParaSplit;
	}
	
	/**
	 * @return Returns the mifParaStringEnd.
	 */
	public String getMifParaStringEnd() {
		return _mifParaStringEnd;
	}
	
	/**
	 * @return Returns the mifParaStringStart.
	 */
	public String getMifParaStringStart() {
		return _mifParaStringStart;
	}
	
	public XliffParagraph getNextVersion() throws TemporaryDataException {
		XliffParagraph nextParagraph = null;
		
		XliffDocument document = getDocument();
		
		try {
		if (document == null) {
			if (_logger.isDebugEnabled()) _logger.debug(
			Messages.getString(
			"XliffParagraph.1"));
		} else {
			// The push happens only when there is a document, and the matching pop below is
			// guarded the same way.
			document.pushUseHiddenSegments();
			// Request the next paragraph from the given document
			nextParagraph = document.getNextParagraphVersion(
			getParagraphIdentifier());
		}
		// Update the table with count and wordcount
		if (nextParagraph != null) {
			
			// The related identifier is read from the incoming version. Its related paragraph is
			// moved forward as well; the returned paragraph is not used, only the change to the
			// document totals.
			if (nextParagraph.getRelatedParagraphIdentifier() != null) {
				// Update the associated source
				XliffParagraph paragraph = document.getParagraph(
				nextParagraph.getRelatedParagraphIdentifier());
				paragraph.getNextVersion();
			}
			
			// In case of a move, the segment counts have to be updated, too
			updateTotalSegmentCount(nextParagraph);
			updateTranslatedSegmentCount(nextParagraph);
			
			updateTotalHiddenSegmentCount(nextParagraph);
			updateTranslatedHiddenSegmentCount(nextParagraph);
			
			updateTotalHiddenSegmentWordCount(nextParagraph);
		}
		} finally {
		if (document != null) {
			document.popUseHiddenSegments();
		}
		}
		
		return nextParagraph;
	}
	
	/**
	 * Return an iterator for all the notes at the paragraph level and the
	 * segment level.
	 *
	 * @return An iterator for notes.
	 */
	public XliffNoteUtils.XliffNoteIterator getNoteIterator() {
		return XliffNoteUtils.getNoteIterator(getXmlElement());
	}
	
	/**
	 * @return Returns the originalBlock.
	 */
	public String getOriginalBlock() {
		return _originalBlock;
	}
	
	/**
	 * Get the original DATAS from the Xliff Paragraph SOURCE
	 *
	 * @return The original DATAS within this paragraph
	 */
	public XliffTranslatedParagraphContent getOriginalParagraphContent() {
		return new XliffTranslatedParagraphContent(this, false);
	}
	
	/**
	 * Get the original DATAS from the Xliff Paragraph SOURCE with substitutions
	 *
	 * @return The Xliff Paragraph Content with substitutions held as DATAS and
	 *         RECORDS
	 */
	public XliffTranslatedParagraphContent2 getOriginalParagraphContentWithSubs() {
		return new XliffTranslatedParagraphContent2(this, false);
	}
	
	/**
	 * The unique ParagraphIdentifier associated with this Xliff Paragraph. This
	 * might be null in the case where a Xliff Paragraph was created from a
	 * TranslatableContent object.
	 *
	 * @return The paragraph identifier.
	 */
	public ParagraphIdentifier getParagraphIdentifier() {
		return _paragraphIdentifier;
	}
	
	/**
	 * @deprecated use getParagraphIdentifier() instead.
	 */
	@Deprecated
	public ParagraphPosition getParagraphPosition() {
		return null;
	}
	
	public XliffParagraph getPreviousVersion() throws TemporaryDataException {
		XliffParagraph previousParagraph = null;
		
		XliffDocument document = getDocument();
		
		try {
		if (document == null) {
			if (_logger.isDebugEnabled()) _logger.debug(
			Messages.getString(
			"XliffParagraph.2"));
		} else {
			document.pushUseHiddenSegments();
			// Request the previous paragraph from the given document
			previousParagraph = document.getPreviousParagraphVersion(
			getParagraphIdentifier());
		}
		
		// Update the table with count and wordcount
		if (previousParagraph != null) {
			
			// Here the related identifier is read from this outgoing version before moving the
			// related paragraph back.
			if (getRelatedParagraphIdentifier() != null) {
				XliffParagraph paragraph = document.getParagraph(
				getRelatedParagraphIdentifier());
				paragraph.getPreviousVersion();
			}
			
			// In case of a move, the segment counts have to be updated, too
			updateTotalSegmentCount(previousParagraph);
			updateTranslatedSegmentCount(previousParagraph);
			
			updateTotalHiddenSegmentCount(previousParagraph);
			updateTranslatedHiddenSegmentCount(previousParagraph);
			
			updateTotalHiddenSegmentWordCount(previousParagraph);
		}
		} finally {
		if (document != null) {
			document.popUseHiddenSegments();
		}
		}
		
		return previousParagraph;
	}
	
	public ParagraphIdentifier getRelatedParagraphIdentifier() {
		return _relatedParagraphIdentifier;
	}
	
	/**
	 * @deprecated Use getRelatedParagraphIdentifier() instead
	 */
	@Deprecated
	public ParagraphPosition getRelatedParagraphPosition() {
		return null;
	}
	
	public String getRestype() {
		return _restype;
	}
	
	/**
	 * Retrieve segment by id from this paragraph
	 *
	 * @param segmentId
	 *            The id of the segment
	 * @return The segment or null if no segment exists with the given id.
	 */
	public XliffSegment getSegmentById(String segmentId) {
		Element paragraphElement = getXmlElement();
		Element segmentElement = XliffUtils.selectSingleNode(paragraphElement,
		XliffTag.SEGMENT.tag(),
		XliffAttribute.ID_ATTRIBUTE.attribute(),
		segmentId,
		true);
		
		if (segmentElement != null) {
			// if the document is null (e.g. create new empty XliffSource)
			if (getDocument() == null || getDocument().useHiddenSegments()) {
				return getSegment(segmentElement);
			} else {
				// only return unhidden segments
				Attribute hiddenAttribute = segmentElement.attribute(
				XliffAttribute.GS4TR_HIDDEN.attribute());
				if (hiddenAttribute == null ||
				!Boolean.TRUE.toString().equals(hiddenAttribute.getValue())) {
					return getSegment(segmentElement);
				}
			}
		} else {
			if (_logger.isInfoEnabled()) _logger.info(String.format(
			Messages.getString(
			"XliffParagraph.17"),
			segmentId));
			return null;
		}
		
		return null;
	}
	
	/**
	 * Gets the number of segments in the paragraph.
	 *
	 * @return The number of segments in the paragraph
	 */
	public int getSegmentCount() {
		int count = 0;
		
		XliffDocument document = getDocument();
		
		List<Element> segments = getXmlElement().elements(
		XliffTag.SEGMENT.tag());
		// Here a segment counts only if its hidden flag is missing or exactly "false"; any other
		// value is treated as hidden. findSegments and getSegmentById exclude only the exact value
		// "true".
		if (document == null || document.useHiddenSegments()) {
			count = segments.size();
			
		} else {
			for (Element segment : segments) {
				Attribute hiddenAttribute = segment.attribute(
				XliffAttribute.GS4TR_HIDDEN.attribute());
				if (hiddenAttribute == null ||
				Boolean.FALSE.toString().equals(hiddenAttribute.getValue())) {
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Get a segment iterator.
	 *
	 * @param fromLast
	 *            true - the iterator will start from the last XliffSegment, otherwise from the first
	 * @return A segment iterator for this Xliff Paragraph. If XliffDocument is null, all segments, even the ones with "gs4tr:hidden" attribute set to "true" are iterated.  If XliffDocument is set and XliffDocument's _useHiddenSegments is false, only segments without "gs4tr:hidden" attribute set to "true" can be iterated over.
	 */
	public XliffSegmentIterator getSegmentIterator(boolean fromLast) {
		return new XliffSegmentIterator(getXmlElement(), fromLast);
	}
	
	/**
	 * Get a segment iterator.
	 *
	 * @return A segment iterator for this Xliff Paragraph. If XliffDocument is null, all segments, even the ones with "gs4tr:hidden" attribute set to "true" are iterated.  If XliffDocument is set and XliffDocument's _useHiddenSegments is false, only segments without "gs4tr:hidden" attribute set to "true" can be iterated over.
	 */
	public XliffSegmentIterator getSegmentsIterator() {
		return new XliffSegmentIterator(getXmlElement());
	}
	
	/**
	 * Get the String representation of this Xliff Paragraph. Useful for
	 * debugging, logging. WARNING: Not guaranteed to produce valid Xliff
	 * output!!
	 *
	 * @return Get the String content of this Xliff Paragraph.
	 */
	public String getStringRepresentation() {
		// Only the group's open and close tags and its segments are written. Whether hidden
		// segments appear follows the iterator's hidden-segment setting.
		StringBuilder builder = new StringBuilder();
		builder.append(XliffUtils.getOpenStringRepresentation(getXmlElement()));
		XliffSegmentIterator iterator = getSegmentsIterator();
		for (XliffSegment segment : iterator) {
			builder.append('\n');
			builder.append(segment.getStringRepresentation());
		}
		
		builder.append('\n');
		builder.append(XliffUtils.getCloseStringRepresentation(getXmlElement()));
		return builder.toString();
	}
	
	/**
	 * Get the translated DATAS from the Xliff Paragraph TARGET
	 *
	 * @return The translated DATAS from within this paragraph's TARGET
	 */
	public XliffTranslatedParagraphContent getTranslatedParagraphContent() {
		return new XliffTranslatedParagraphContent(this);
	}
	
	/**
	 * Get the translated DATAS from the Xliff Paragraph TARGET with
	 * substitutions
	 *
	 * @return The Xliff Paragraph Content with substitutions held as DATAS and
	 *         RECORDS
	 */
	public XliffTranslatedParagraphContent2 getTranslatedParagraphContentWithSubs() {
		return new XliffTranslatedParagraphContent2(this);
	}
	
	/**
	 * Gets the number of translated segments in the paragraph. A translated
	 * segment has a TARGET element with content.
	 *
	 * @return The number of translated segments in the paragraph.
	 */
	public int getTranslatedParagraphSegmentCount() {
		return _translatedParagraphSegmentCount;
	}
	
	/**
	 * Get all user attributes.
	 *
	 * @return All the user attributes held for this xliff paragraph.
	 */
	public Map<String, String> getUserAttributes() {
		return getUserAttributeHelper().getUserAttributes();
	}
	
	/**
	 * @return the wordCount
	 */
	public int getWordCount() {
		return _wordCount;
	}
	
	/**
	 * Get the string representation of the paragraph.
	 *
	 * @return String representation of the paragraph.
	 */
	public String getXml() {
		return getStringRepresentation();
	}
	
	/**
	 * Fetch the group element representing this Xliff Paragraph
	 *
	 * @return Returns the xliff group element.
	 */
	public Element getXmlElement() {
		return _xliffTranslatableElement;
	}
	
	/**
	 * True if segment from next paragraph has been merged on this segment,
	 * otherwise false.
	 *
	 * @return True in case of a merged segment, otherwise false.
	 */
	public boolean hasMergedParagraphPlaceable() {
		// Only segments the iterator yields are checked, so hidden ones are skipped unless the
		// document uses hidden segments.
		for (XliffSegment segment : getSegmentsIterator()) {
			if (segment.isMergedAcrossParagraph()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Indicates an empty paragraph. By default a paragraph is not empty.
	 *
	 * @return True if this is an empty paragraph (no segments associated to
	 *         it).
	 * @see #setEmpty(boolean)
	 */
	public boolean isEmpty() {
		return _empty;
	}
	
	public boolean isMerged() {
		return _merged;
	}
	
	/**
	 * Note that this modified flag of XliffParagraph does not get updated
	 * automatically if the underlying DOM model is changed!!
	 *
	 * @return Returns the modified.
	 */
	public boolean isModified() {
		return _modified;
	}
	
	public boolean isSegmented() {
		return _segmented;
	}
	
	/**
	 * Regenerates all segment ids. needed when segments are removed from
	 * paragraph
	 *
	 */
	public void recalculateSegmentIDs() {
		Element currentParagraphElement = getXmlElement();
		
		String paragraphPart = XliffUtils.getSecondPartOfParagraphId(getId()); //after first hyphen
		
		//Update segment IDs
		List<Element> segments = currentParagraphElement.elements(
		XliffTag.SEGMENT.tag());
		
		int n = 1;
		for (Element segment : segments) {
			// Every trans-unit is renumbered, hidden or not, in document order, and existing ids
			// are overwritten. If the id part is X, the ids become, and so on.
			String sid = paragraphPart.concat("-").concat(String.valueOf(n++));
			segment.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), sid);
		}
	}
	
	public void removeUserAttribute(String key) {
		getUserAttributeHelper().removeUserAttribute(key);
	}
	
	public void replaceSegment(XliffSegment segment) throws IllegalArgumentException {
		if (segment != null) {
			String id = segment.getId();
			// A segment without an id is ignored without any message; an unknown id is only
			// logged.
			if (id != null) {
				Element currentParagraphElement = getXmlElement();
				
				// elements() here returns every child element, not only trans-units, and changes
				// to this list change the group itself. n is the position among all child
				// elements.
				List<Element> segments = (List<Element>) currentParagraphElement.elements();
				Iterator<Element> i = segments.iterator();
				int n = 0;
				boolean found = false;
				while (i.hasNext() == true) {
					Element elem = i.next();
					
					if (id.equals(elem.attributeValue(
					XliffAttribute.ID_ATTRIBUTE.attribute())) == true) {
						// The loop breaks right after the list is changed, so the iterator is
						// never advanced over the modified list.
						segments.remove(n);
						// A clone is inserted, so the caller's element is not moved into this
						// paragraph. The translated and hidden counts are left unchanged.
						segments.add(n, (Element) segment.getSegmentElement().clone());
						found = true;
						break;
					}
					
					n++;
				}
				if (!found) {
					if (_logger.isInfoEnabled()) _logger.info(String.format(
					Messages.getString(
					"XliffParagraph.17"),
					id));
				}
			}
		} else {
			throw new IllegalArgumentException(Messages.getString(
			"XliffParagraph.18"));
		}
	}
	
	public void setCanMerge(boolean canMerge) {
		_canMerge = canMerge;
		
		Element paragraphElement = getXmlElement();
		// Only the false state is stored. With the attribute removed, a later parse falls back to
		// the document's setting, which need not be true.
		if (canMerge) {
			Attribute canMergeAttribute = paragraphElement.attribute(
			XliffAttribute.CAN_MERGE.attribute());
			if (canMergeAttribute != null) {
				paragraphElement.remove(canMergeAttribute);
			}
		} else {
			// False means it can *not* be merged
			paragraphElement.addAttribute(
			XliffAttribute.CAN_MERGE.attribute(),
			Boolean.FALSE.toString());
		}
	}
	
	public void setDatatype(String datatype) {
		// Null or blank input is ignored, keeping both the field and the attribute as they were.
		if (StringUtils.isNotBlank(datatype)) {
			// The normalized form is what goes into both the attribute and the field.
			datatype = XliffDatatypeEnum.normalizeDatatype(datatype);
			Element paragraphElement = getXmlElement();
			Attribute datatypeAttribute = paragraphElement.attribute(
			XliffAttribute.DATATYPE.attribute());
			if (datatypeAttribute == null) {
				paragraphElement.addAttribute(
				XliffAttribute.DATATYPE.attribute(),
				datatype);
			} else {
				datatypeAttribute.setValue(datatype);
			}
			_datatype = datatype;
		}
	}
	
	public void setExtradata(String extradata) {
		if (StringUtils.isNotBlank(extradata)) {
			_extradata = extradata;
			Element paragraphElement = getXmlElement();
			Attribute extradataAttribute = paragraphElement.attribute(
			XliffAttribute.EXTRADATA.attribute());
			if (extradataAttribute == null) {
				paragraphElement.addAttribute(
				XliffAttribute.EXTRADATA.attribute(),
				extradata);
			} else {
				extradataAttribute.setValue(extradata);
			}
		}
	}
	
	
	public void setExtype(String extype) {
		if (StringUtils.isNotBlank(extype)) {
			_extype = extype;
			
			Element element = getXmlElement();
			Attribute extypeAttribute = element.attribute(
			XliffAttribute.EXTYPE.attribute());
			if (extypeAttribute == null) {
				element.addAttribute(
				XliffAttribute.EXTYPE.attribute(),
				extype);
			} else {
				extypeAttribute.setValue(extype);
			}
		}
	}
	
	public void setId(String id) {
		this._id = id;
		Element paragraph = getXmlElement();
		Attribute attribute = paragraph.attribute(XliffAttribute.ID_ATTRIBUTE.attribute());
		if (attribute != null) {
			attribute.setValue(id);
		} else {
			paragraph.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), id);
		}
	}
	
	public void setMaxlen(int maxlen) {
		_maxlen = maxlen;
		Element paragraphElement = getXmlElement();
		Attribute maxlenAttribute = paragraphElement.attribute(
		XliffAttribute.MAXLEN.attribute());
		
		String maxlenString = String.valueOf(maxlen);
		if (maxlenAttribute == null) {
			// The attribute is always written, even for zero or negative values.
			paragraphElement.addAttribute(
			new QName(XliffAttribute.MAXLEN.attribute()),
			maxlenString);
		} else {
			maxlenAttribute.setValue(maxlenString);
		}
	}
	
	public void setMerged(boolean merged) {
		_merged = merged;
		
		Element paragraphElement = getXmlElement();
		if (isMerged()) {
			paragraphElement.addAttribute(
			XliffAttribute.MERGED.attribute(), Boolean.TRUE.toString());
		} else {
			Attribute mergedAttribute = paragraphElement.attribute(
			XliffAttribute.MERGED.attribute());
			if (mergedAttribute != null) {
				paragraphElement.remove(mergedAttribute);
			}
		}
	}
	
	/**
	 * @param mifNonParaId
	 *            The mifNonParaId to set.
	 */
	public void setMifNonParaId(String mifNonParaId) {
		_mifNonParaId = mifNonParaId;
		// defaultString with a null default returns the argument unchanged, so a null value
		// reaches dom4j, which then removes the attribute.
		getXmlElement().addAttribute(
		XliffAttribute.MIF_NONPARAID.attribute(),
		StringUtils.defaultString(mifNonParaId,
		                          null));
	}
	
	/**
	 * @param mifParaId
	 *            The mifParaId to set.
	 */
	public void setMifParaId(String mifParaId) {
		_mifParaId = mifParaId;
		getXmlElement().addAttribute(
		XliffAttribute.MIF_PARAID.attribute(),
		StringUtils.defaultString(mifParaId,
		                          null));
	}
	
	/**
	 * @param mifParaPlaceableStart
	 *            The mifParaPlaceableStart to set.
	 */
	public void setMifParaPlaceableStart(String mifParaPlaceableStart) {
		_mifParaPlaceableStart = mifParaPlaceableStart;
		getXmlElement().addAttribute(
		XliffAttribute.MIF_PARAPLACEABLESTART.attribute(),
		StringUtils.defaultString(mifParaPlaceableStart,
		                          null));
	}
	
	/**
	 * @param mifParaSplit
	 *            The mifParaSplit to set.
	 */
	public void setMifParaSplit(String mifParaSplit) {
		_mifParaSplit = mifParaSplit;
		getXmlElement().addAttribute(
		XliffAttribute.MIF_PARASPLIT.attribute(),
		StringUtils.defaultString(mifParaSplit,
		                          null));
	}
	
	/**
	 * @param mifParaStringEnd
	 *            The mifParaStringEnd to set.
	 */
	public void setMifParaStringEnd(String mifParaStringEnd) {
		_mifParaStringEnd = mifParaStringEnd;
		getXmlElement().addAttribute(
		XliffAttribute.MIF_PARASTRINGEND.attribute(),
		StringUtils.defaultString(mifParaStringEnd,
		                          null));
	}
	
	/**
	 * @param mifParaStringStart
	 *            The mifParaStringStart to set.
	 */
	public void setMifParaStringStart(String mifParaStringStart) {
		_mifParaStringStart = mifParaStringStart;
		getXmlElement().addAttribute(
		XliffAttribute.MIF_PARASTRINGSTART.attribute(),
		StringUtils.defaultString(
		mifParaStringStart,
		null));
	}
	
	public void setModified(boolean modified) {
		_modified = modified;
		
		Element paragraphElement = getXmlElement();
		if (_modified) {
			paragraphElement.addAttribute(
			XliffAttribute.MODIFIED.attribute(),
			Boolean.TRUE.toString());
		} else {
			Attribute modifiedAttribute = paragraphElement.attribute(
			XliffAttribute.MODIFIED.attribute());
			if (modifiedAttribute != null) {
				paragraphElement.remove(modifiedAttribute);
			}
		}
	}
	
	/**
	 * @param originalBlock
	 *            The originalBlock to set.
	 */
	public void setOriginalBlock(String originalBlock) {
		_originalBlock = originalBlock;
		getXmlElement().addAttribute(
		XliffAttribute.ORIGINALBLOCK.attribute(),
		StringUtils.defaultString(originalBlock,
		                          null));
	}
	
	/**
	 * Associate this Xliff Paragraph with a related ParagraphIdentifier.
	 *
	 * @param relatedParagraphIdentifier
	 *            The related paragraph identifier
	 */
	public void setRelatedParagraphIdentifier(ParagraphIdentifier relatedParagraphIdentifier) {
		_relatedParagraphIdentifier = relatedParagraphIdentifier;
	}

	/**
	 * @see #setRelatedParagraphIdentifier(ParagraphIdentifier)
	 * @deprecated Use setRelatedParagraphIdentifier() instead.
	 */
	@Deprecated
	public void setRelatedParagraphPosition(ParagraphPosition relatedParagraphPosition) {}
	
	public void setRestype(String restype) {
		if (StringUtils.isNotBlank(restype)) {
			this._restype = restype;
			
			Element paragraphElement = getXmlElement();
			Attribute restypeAttribute = paragraphElement.attribute(
			XliffAttribute.RESOURCE_TYPE.attribute());
			if (restypeAttribute == null) {
				paragraphElement.addAttribute(
				XliffAttribute.RESOURCE_TYPE.attribute(), restype);
			} else {
				restypeAttribute.setValue(restype);
			}
		}
	}
	
	public void setWordCount(int wordCount) {
		// Rejected before the XML is touched, so a negative count leaves both the attribute and
		// the field unchanged.
		if (wordCount < 0) {
			throw new RuntimeException(Messages.getString(
			"XliffParagraph.6"));
		}
		
		if (_logger.isDebugEnabled()) _logger.debug(String.format(
		Messages.getString(
		"XliffParagraph.7"),
		wordCount));
		
		String wordCountAsString = String.valueOf(wordCount);

		Element paragraphElement = getXmlElement();
		Attribute wordCountAttribute = paragraphElement.attribute(
		XliffAttribute.WORDCOUNT.attribute());
		if (wordCountAttribute == null) {
			paragraphElement.addAttribute(
			XliffAttribute.WORDCOUNT.attribute(), wordCountAsString);
		} else {
			wordCountAttribute.setValue(wordCountAsString);
		}
		_wordCount = wordCount;
	}
	
	/**
	 * Update the XliffParagraph representation in the temporary data.
	 */
	public void update() throws TemporaryDataException {
		XliffDocument document = getDocument();
		
		ParagraphIdentifier paragraphId = getParagraphIdentifier();
		
		if (paragraphId == null) {
			if (_logger.isDebugEnabled()) _logger.debug(
			Messages.getString(
			"XliffParagraph.11"));
			// Without an identifier there is no place to save, so nothing is written and no
			// document counts are synced.
			return;
		}
		
		// Only save to Xliff doc if this paragraph still "belongs" to xliff document
		if (document != null) {
			// Pushed before the counts and the serialized string are built so both use the same
			// hidden-segment setting. It is popped only after a successful save.
			document.pushUseHiddenSegments();
			// Document totals are synced before the save, so they already include this paragraph's
			// changes when the temporary data is written.
			updateVariousCounts();
			
			// Delegate to XliffDocument/XliffTemporaryDataHandler
			String xliffStr = getStringRepresentation();
			
			// Utf8 encode the string
			byte[] utf8Bytes = xliffStr.getBytes(StandardCharsets.UTF_8);
			
			// Save to the temporary data
			XliffTemporaryDataHandler tempDataHandler = document.getTemporaryDataHandler();
			
			try {
				// The segment count passed here covers every trans-unit, hidden or not.
				tempDataHandler.saveParagraphToTempData(paragraphId,
				utf8Bytes,
				getSegmentCountInternal(),
				getRelatedParagraphIdentifier());
				
				document.updateOrderSegPosition(paragraphId,
				getSegmentsIterator());
			} catch (TemporaryDataException e) {
				// On failure the document is disposed and attached to the exception before it is
				// rethrown. The pop and setDirty below are not reached in that case.
				_logger.error(e, e);
				document.dispose();
				e.setXliffDocumentInError(document);
				throw e;
			}
			
			document.popUseHiddenSegments();
			
			// Mark the document as changed
			document.setDirty(true);
		} else {
			if (_logger.isInfoEnabled()) _logger.info(
			Messages.getString(
			"XliffParagraph.3"));
		}
	}
	
	/**
	 * This will remove extra whitespaces at the start/end of paragraph,
	 * segment, whitespace; order the whitespaces adjacent to the INLINE/DATA ,
	 * and splitters or normalize the whitespaces (merging multiple whitespaces)
	 * in the paragraph.
	 */
	public void updateFEWhitespace() {
		// Fix the paragraph content
		WhitespaceFixer.fixWhitespace(this);
	}
	
	/**
	 * Update the paragraph segmentation by remaking the paragraph from the
	 * TranslatableContent[] object
	 *
	 * @param content
	 *            The paragraph content, in the case of no segmentation, just
	 *            one item in this array.
	 */
	public void updateSegmentation(TranslatableContentBuilder.TranslatableContent[] content) {
		updateSegmentation(content, (false));
	}
	
	public void updateSegmentation(
	TranslatableContentBuilder.TranslatableContent[] content,
	boolean allowEmptySegmentWhenContentIsEmpty) {
		
		Element paragraphElement = getXmlElement();
		
		// Clear the paragraph contents
		paragraphElement.clearContent();
		// Cleared before addSegments, which may set it again when the content array is empty.
		setEmpty(false);
		// The rebuilt segments have no targets, so the translated count restarts at zero. The
		// hidden counts are not reset here.
		setTranslatedParagraphSegmentCount(0);
		addSegments(content,
		paragraphElement,
		allowEmptySegmentWhenContentIsEmpty);
		// Runs after all segments exist so they are numbered 1..n in their final order.
		recalculateSegmentIDs();
		
		// Set even when the content was empty.
		setSegmented(true);
	}
	
	protected void decrementTranslatedSegment() {
		int temp = getTranslatedParagraphSegmentCount();
		
		if (temp > 0) {
			temp--;
			setTranslatedParagraphSegmentCount(temp);
		}
	}
	
	protected void incrementTranslatedSegment() {
		int temp = getTranslatedParagraphSegmentCount();
		
		temp++;
		
		setTranslatedParagraphSegmentCount(temp);
	}
	
	/**
	 * Sets the number of translated segments in the paragraph. A translated
	 * segment has translated content for the TARGET element.
	 */
	protected void setTranslatedParagraphSegmentCount(int translatedParagraphCount) {
		_translatedParagraphSegmentCount = translatedParagraphCount;
	}
	
	void decrementHiddenSegmentCount() {
		int temp = getHiddenSegmentCount();
		
		// The count never goes below zero; a decrement at zero is ignored.
		if (temp > 0) {
			temp--;
			setHiddenSegmentCount(temp);
		}
	}
	
	void decrementHiddenSegmentWordCount(int wordsLess) {
		int temp = getHiddenSegmentWordCount();
		// If the subtraction would drop below zero the count is left unchanged rather than
		// clamped. For example, 5 minus 7 keeps 5.
		if (temp - wordsLess >= 0) {
			temp -= wordsLess;
			setHiddenSegmentWordCount(temp);
		}
	}
	
	void decrementHiddenTranslatedSegmentCount() {
		int temp = getHiddenTranslatedSegmentCount();
		
		if (temp > 0) {
			temp--;
			setHiddenTranslatedSegmentCount(temp);
		}
	}
	
	String getNextAvailableSegmentId() {
		// find the highest segment id in the paragraph
		int highestId = 1; // we go with the smallest segment id, and move till end
		for (XliffSegment segment : getSegmentsIterator()) {
			int last = segment.getLastPartOfId();
			if (highestId < last) {
				highestId = last;
			}
		}
		//SegID is based on paragID. The paragraphTag details are in the second part, the first part is to identify the parent document.
		String segmentIDPart = XliffUtils.getSecondPartOfParagraphId(
		getId()).concat("-");
		segmentIDPart = segmentIDPart.concat(Integer.toString(++highestId));
		
		return segmentIDPart;
	}
	
	XliffSegment getSegmentAfter(String segmentId) {
		XliffSegment result = null;
		Element currentParagraphElement = getXmlElement();
		List<Element> segments = currentParagraphElement.elements(
		XliffTag.SEGMENT.tag());
		
		Element foundSegment = null;
		for (Iterator<Element> i = segments.iterator(); i.hasNext(); ) {
			Element s = i.next();
			
			if (segmentId.equals(s.attributeValue(
			XliffAttribute.ID_ATTRIBUTE.attribute())) == true) {
				// Hidden segments are not filtered here. The result is null for an unknown id or
				// when the match is the last segment.
				if (i.hasNext()) {
					foundSegment = i.next();
				}
				break;
			}
		}
		
		if (foundSegment != null) {
			result = getSegment(foundSegment);
		}
		
		return result;
	}
	
	void incrementTotalHiddenSegmentCount() {
		int temp = getHiddenSegmentCount();
		temp++;
		
		setHiddenSegmentCount(temp);
	}
	
	void incrementTotalHiddenSegmentWordcount(int wordsMore) {
		int temp = getHiddenSegmentWordCount();
		temp += wordsMore;
		
		setHiddenSegmentWordCount(temp);
	}
	
	void incrementTotalHiddenTranslatedSegmentCount() {
		int temp = getHiddenTranslatedSegmentCount();
		temp++;
		
		setHiddenTranslatedSegmentCount(temp);
	}
	
	String insertNewSegment(List<TextHolder> newPSegmentContent,
	                    String afterSegmentId,
	                    Element afterEs) {
		// The id is computed from the segments present before the new one is inserted.
		String newSegId = getNextAvailableSegmentId();
		//Create new Segment
		Element newSegmentEl = XliffUtils.createSegmentElement(Utils.getSegmentTranslatableContentFromTextHolders(
		newPSegmentContent).getContent());
		newSegmentEl.addAttribute(
		XliffAttribute.ID_ATTRIBUTE.attribute(), newSegId);
		
		//if the S2 is being split
		//then (at least one of the new splits will) be the final split
		//and thus needs any Es following S2 to be attached
		if (afterEs != null) {
			// Attached before insertSegmentAfter clones the new segment, so the inserted clone
			// carries these elements too.
			newSegmentEl.add(afterEs);
		}
		
		//New segment information is in place. Let's move on with the actual replaces
		insertSegmentAfter(afterSegmentId, newSegmentEl);
		
		return newSegId;
	}
	
	/**
	 * Remove the first segment from this paragraph
	 */
	void removeFirstSegment() {
		List<Element> segments = getXmlElement().elements(
		XliffTag.SEGMENT.tag());
		if (!segments.isEmpty()) {
			// Check if segment has target
			Element segment = segments.get(0);
			Element target = segment.element(XliffTag.TARGET.tag());
			// A target with any content counts as translated, the same rule findVariousCounts
			// uses.
			if (target != null && !target.content().isEmpty()) {
				decrementTranslatedSegment();
			}
			
			// Remove the segment
			segments.remove(0);
		}
		
		if (segments.isEmpty()) {
			// This also runs when the paragraph had no trans-unit to begin with.
			setEmpty(true); // Set the change into the Xml
		}
	}
	
	void removeSegmentAfter(String segmentId) {
		
		Element currentParagraphElement = getXmlElement();
		
		List<Element> segments = currentParagraphElement.elements(
		XliffTag.SEGMENT.tag());
		
		// n ends as the index of the segment after the match. If the match is last, or no id
		// matches (n ends at size + 1), nothing is removed.
		int n = 1;
		for (Element elem : segments) {
			if (segmentId.equals(elem.attributeValue(
			XliffAttribute.ID_ATTRIBUTE.attribute()))) {
				// the matching segment may be the last one
				if (n < segments.size()) {
					Element segToRemove = segments.get(n);
					
					Element targetElem = segToRemove.element(
					XliffTag.TARGET.tag());
					
					if (targetElem != null && !targetElem.content().isEmpty()) {
						decrementTranslatedSegment();
					}
				}
				
				break;
			}
			
			n++;
		}
		
		// n is below size only when a match was found and it has a successor. Hidden counts are
		// not adjusted.
		if (n < segments.size()) {
			segments.remove(n);
		}
	}
	
	private void addSegments(TranslatableContentBuilder.TranslatableContent[] content,
	                     Element paragraphElement,
	                     boolean allowEmptySegmentWhenContentIsEmpty) {
		
		// Keep track of the segment we are adding data to
		Element currentSegment = null;
		
		// The position of a XliffWhitespace within a segment.
		
		// If is has not yet been set it is created as a BEFORE
		// whitespace and then switched to AFTER
		XliffWhitespacePositionEnum whitespacePosition = null;
		
		// The previous segment type is used to determine what needs to happen
		// at each step.
		TranslatableContentBuilder.TranslatableContentType previousSegmentType = null;
		
		// Empty content either gives one trans-unit with an empty source or marks the paragraph
		// empty with no trans-unit at all.
		if (content.length == 0) {
			// There is no content add a single empty segment, if allowed
			if (allowEmptySegmentWhenContentIsEmpty) {
				currentSegment = createEmptySegment(paragraphElement);
				Element emptySource = XliffUtils.createSourceElement("");
				XliffUtils.setNamespaceLocally(emptySource, paragraphElement.getNamespace());
				currentSegment.content().add(0, emptySource);
				paragraphElement.add(currentSegment);
				
				if (_logger.isDebugEnabled()) _logger.debug(
				Messages.getString(
				"XliffParagraph.5"));
			} else {
				// Content length is 0! Mark empty
				if (_logger.isDebugEnabled()) _logger.debug(
				Messages.getString(
				"XliffParagraph.12"));
				setEmpty(true);
			}
			return;
		}
		
		// Example: WHITESPACE " ", SEGMENT "A", WHITESPACE " ", SEGMENT "B" gives a first
		// trans-unit holding source A, a BEFORE and an AFTER whitespace, and a second trans-unit
		// holding only source B.
		for (TranslatableContentBuilder.TranslatableContent segmentData : content) {
			TranslatableContentBuilder.TranslatableContentType type = segmentData.getTranslatableContentType();
			
			switch (type) {
				case SEGMENT:
					// If the previous segment type was SEGMENT, we need to
					// create a new segment
					// Also, if the previous segment type was an ignored
					// whitespace, and we *do* have a parent segment element, then
					// we *have to* create a new segment.
					if (previousSegmentType == null ||
					previousSegmentType == TranslatableContentBuilder.TranslatableContentType.SEGMENT ||
					(previousSegmentType == TranslatableContentBuilder.TranslatableContentType.WHITESPACE &&
					 currentSegment.getParent() != null)) {
						// We need to create the new segment
						currentSegment = createEmptySegment(paragraphElement);
					}
					// For this segment. We now need the source element.
					Element sourceElement = XliffUtils.createSourceElement(segmentData.getContent());
					XliffUtils.setNamespaceLocally(sourceElement, paragraphElement.getNamespace());
					// Source element is always the first element in the segment
					currentSegment.content().add(0,
					sourceElement);
					// Every segment reaching this line is still unattached, because it is either
					// new or the leading-whitespace segment not yet added. Later WHITESPACE items
					// keep going into it through currentSegment.
					paragraphElement.add(currentSegment);
					if (_logger.isDebugEnabled()) _logger.debug(String.format(
					Messages.getString(
					"XliffParagraph.8"),
					segmentData.getContent()));
					break;
				
				case WHITESPACE:
					// If there is no previous segment and no current segment
					// then we have to create an empty segment.
					if (previousSegmentType == null) {
						currentSegment = createEmptySegment(paragraphElement);
					}
					// If no whitespace position has been set then the whitespace is BEFORE
					if (whitespacePosition == null) {
						// whitespacePosition is never reset, so only the first whitespace of the
						// whole content is BEFORE and every later one is AFTER, across segment
						// boundaries.
						whitespacePosition = XliffWhitespacePositionEnum.BEFORE;
					} else {
						// Whitespace position has been set to BEFORE, therefore the this whitespace is AFTER
						whitespacePosition = XliffWhitespacePositionEnum.AFTER;
					}
					
					// Only add whitespace if there is some, allows for empty segments to exist
					String whitespaceText = segmentData.getContent();
					// An empty whitespace item still flips the position above but adds no element.
					if (StringUtils.isNotEmpty(whitespaceText)) {
						Element whitespaceElement = XliffUtils.createWhitespaceElement(segmentData.getContent(), whitespacePosition.position());
						currentSegment.add(whitespaceElement);
						if (_logger.isDebugEnabled()) _logger.debug(String.format(
						Messages.getString(
						"XliffParagraph.9"),
						segmentData.getContent()));
					}
					break;
				
				default:
					// Any type other than SEGMENT or WHITESPACE ends the build with an exception,
					// leaving the segments added so far in the group.
					throw new RuntimeException(Messages.getString(
					"XliffParagraph.10"));
			}
			
			// Remember the last handled type
			previousSegmentType = type;
		}
	}
	
	private Element createEmptySegment(Element paragraphElement) {
		Element segmentElement = XliffUtils.createEmptySegment();
		XliffUtils.setNamespaceLocally(segmentElement, paragraphElement.getNamespace());
		return segmentElement;
	}
	
	/**
	 * Find the segments
	 *
	 * @param translatableElement
	 *            Element which should be group element.
	 * @return List of segments
	 */
	private List<XliffSegment> findSegments(Element translatableElement) {
		
		// A trans-unit skipped below is absent from the list entirely, so iterator indices count
		// only the segments included.
		List<XliffSegment> segmentList = new ArrayList<XliffSegment>();
		
		// WARNING
		// Please assume that nothing else except trans-unit is within group
		// element
		// For now, we can't handle other stuff (which is invalid Xliff anyway)
		List<Element> segments = translatableElement.elements(
		XliffTag.SEGMENT.tag());
		
		// Add a segment for each trans-unit
		for (Element segment : segments) {
			// do not add segment to the ListIterator if gs4tr:hidden="true" and hidden segments are not used
			XliffDocument document = getDocument();
			if (document == null || document.useHiddenSegments()) {
				// do not skip this segment,
				// this `if` is only for readability purposes
			} else {
				// only return unhidden segments
				// check gs4tr:hidden attribute of the segment
				Attribute hiddenAttribute = segment.attribute(
				XliffAttribute.GS4TR_HIDDEN.attribute());
				if (hiddenAttribute != null &&
				Boolean.TRUE.toString().equals(hiddenAttribute.getValue())) {
					// gs4tr:hidden=true
					// continue moves to the next iteration
					continue;
				}
			}
			
			Element targetElement = segment.element(XliffTag.TARGET.tag());
			// Segments here wrap XliffSource and XliffTarget, while getSegment uses
			// XliffSegmentSource and XliffSegmentTarget.
			XliffSource xliffSource = new XliffSource(segment, this);
			if (targetElement != null) {
				XliffTarget xliffTarget = new XliffTarget(targetElement, this);
				segmentList.add(new XliffSegment(xliffSource,
				xliffTarget,
				this));
			} else {
				// No target element exists in this case
				segmentList.add(new XliffSegment(xliffSource, this));
			}
		}
		
		return segmentList;
	}
	
	/**
	 * Set the translated and hidden segment counts and the hidden segment
	 * word count.
	 *
	 * @param paragraphElement
	 *            The paragraph element
	 */
	private void findVariousCounts(Element paragraphElement) {
		// Fetch the segment nodes
		List<Element> segments = paragraphElement.elements(
		XliffTag.SEGMENT.tag());
		
		// Handle segments
		int translatedSegmentsCount = getTranslatedParagraphSegmentCount();
		// The running totals start from the current field values, not from zero. This only gives
		// the right result because the constructor calls it once while every count is still zero;
		// a second call would add the same segments again.
		int hiddenSegmentCount = getHiddenSegmentCount();
		int translatedHiddenSegmentCount = getHiddenTranslatedSegmentCount();
		int hiddenSegmentWordCount = getHiddenSegmentWordCount();
		
		for (Element segment : segments) {
			// Check if hidden
			Attribute hiddenAttribute = segment.attribute(
			XliffAttribute.GS4TR_HIDDEN.attribute());
			boolean hidden = hiddenAttribute != null && Boolean.TRUE.toString().equals(
			hiddenAttribute.getValue());
			if (hidden) {
				hiddenSegmentCount++;
				
				Attribute wordcountAttribute = segment.attribute(
				XliffAttribute.WORDCOUNT.attribute());
				// Short.parseShort limits each hidden segment's word count to 32767; a larger or
				// non-numeric value throws NumberFormatException out of the constructor.
				hiddenSegmentWordCount += (wordcountAttribute != null) ? Short.parseShort(
				wordcountAttribute.getValue())
				: 0;
			}
			
			// Check if the segment is translated
			Element targetElement = segment.element(XliffTag.TARGET.tag());
			// Any content in the target, even a whitespace-only text node, counts as translated.
			if (targetElement != null && !targetElement.content().isEmpty()) {
				translatedSegmentsCount++;
				
				if (hidden) {
					translatedHiddenSegmentCount++;
				}
			}
		}
		
		// Save paragraph segment and word counts
		setTranslatedParagraphSegmentCount(translatedSegmentsCount);
		setHiddenSegmentCount(hiddenSegmentCount);
		setHiddenSegmentWordCount(hiddenSegmentWordCount);
		setHiddenTranslatedSegmentCount(translatedHiddenSegmentCount);
	}
	
	/**
	 * Gets the number of hidden segments in the paragraph.
	 *
	 * @return The number of hidden segments in the paragraph
	 */
	private int getHiddenSegmentCount() {
		return _hiddenSegmentCount;
	}
	
	/**
	 * Gets the number of words in the hidden segments of the paragraph.
	 *
	 * @return The number of words in the hidden segments of the paragraph.
	 */
	private int getHiddenSegmentWordCount() {
		return _hiddenSegmentWordCount;
	}
	
	/**
	 * Gets the number of hidden translated segments in the paragraph. A
	 * translated segment has a TARGET element with content.
	 *
	 * @return The number of hidden translated segments in the paragraph.
	 */
	private int getHiddenTranslatedSegmentCount() {
		return _hiddenTranslatedSegmentCount;
	}
	
	private int getInitialSegmentCount() {
		return _initialSegmentCount;
	}
	
	/**
	 * Gets the initial number of translated segments in the paragraph. A
	 * translated segment has a TARGET element with content.
	 *
	 * @return The initial number of translated segments in the paragraph.
	 */
	private int getInitialTranslatedSegmentCount() {
		return _initialTranslatedSegmentCount;
	}
	
	private XliffSegment getSegment(Element segmentElement) {
		XliffSegmentSource segmentSource = new XliffSegmentSource(segmentElement,
		this);
		// Target will not always be available
		Element segmentTargetElement = segmentElement.element(
		XliffTag.TARGET.tag());
		if (segmentTargetElement != null) {
			XliffSegmentTarget segmentTarget = new XliffSegmentTarget(segmentTargetElement,
			this);
			
			return new XliffSegment(segmentSource,
			segmentTarget,
			this);
		}
		return new XliffSegment(segmentSource, this);
	}
	
	private int getSegmentCountInternal() {
		// Counts every trans-unit, hidden or not, unlike getSegmentCount().
		return getXmlElement().elements(XliffTag.SEGMENT.tag())
			.size();
	}
	
	private XliffUserAttributeHelper getUserAttributeHelper() {
		return _userAttributeHelper;
	}
	
	private void insertSegmentAfter(String segmentId, Element replacingSegment) {
		Element currentParagraphElement = getXmlElement();
		
		List<Element> segments = (List<Element>) currentParagraphElement.elements();
		Iterator<Element> i = segments.iterator();
		// n starts at 1 so the clone lands right after the matching element, counted among all
		// child elements. If no element has the id, nothing is inserted.
		int n = 1;
		while (i.hasNext() == true) {
			Element elem = i.next();
			
			if (segmentId.equals(elem.attributeValue(
			XliffAttribute.ID_ATTRIBUTE.attribute())) == true) {
				segments.add(n, (Element) replacingSegment.clone());
				break;
			}
			
			n++;
		}
	}
	
	private void setEmpty(boolean empty) {
		_empty = empty;
		
		Element paragraphElement = getXmlElement();
		// The flag is stored only when true; false removes the attribute.
		if (isEmpty()) {
			paragraphElement.addAttribute(
			XliffAttribute.EMPTY.attribute(),
			Boolean.TRUE.toString());
		} else {
			Attribute emptyAttribute = paragraphElement.attribute(
			XliffAttribute.EMPTY.attribute());
			if (emptyAttribute != null) {
				paragraphElement.remove(emptyAttribute);
			}
		}
	}
	
	private void setHiddenSegmentCount(int hiddenSegmentCount) {
		_hiddenSegmentCount = hiddenSegmentCount;
	}
	
	/**
	 * Set the number of words in the hidden segments of the paragraph.
	 */
	private void setHiddenSegmentWordCount(int hiddenSegmentWordCount) {
		_hiddenSegmentWordCount = hiddenSegmentWordCount;
	}
	
	private void setHiddenTranslatedSegmentCount(int translatedHiddenSegmentsCount) {
		_hiddenTranslatedSegmentCount = translatedHiddenSegmentsCount;
	}
	
	private void setInitialHiddenSegmentCount(int initialParagraphHiddenSegmentCount) {
		_initialHiddenSegmentCount = initialParagraphHiddenSegmentCount;
	}
	
	private void setInitialHiddenSegmentWordcount(int initialParagraphHiddenSegmentWordcount) {
		_initialHiddenSegmentWordcount = initialParagraphHiddenSegmentWordcount;
	}
	
	private void setInitialHiddenTranslatedSegmentCount(int initialParagraphHiddenTranslatedSegmentCount) {
		_initialHiddenTranslatedSegmentCount = initialParagraphHiddenTranslatedSegmentCount;
	}
	
	private void setInitialSegmentCount(int initialSegmentCount) {
		_initialSegmentCount = initialSegmentCount;
	}
	
	private void setInitialTranslatedSegmentCount(int initialTranslatedSegmentCount) {
		_initialTranslatedSegmentCount = initialTranslatedSegmentCount;
	}
	
	private void setSegmented(boolean segmented) {
		_segmented = segmented;
		Element paragraphElement = getXmlElement();
		if (_segmented) {
			paragraphElement.addAttribute(
			XliffAttribute.SEGMENTED.attribute(),
			Boolean.TRUE.toString());
		} else {
			Attribute segmentedAttribute = paragraphElement.attribute(
			XliffAttribute.SEGMENTED.attribute());
			if (segmentedAttribute != null) {
				paragraphElement.remove(segmentedAttribute);
			}
		}
	}
	
	private void setVariousInitialCounts() {
		// These initial values are the baseline the update methods subtract when syncing document
		// totals, so they must be taken after the counts are filled in.
		setInitialSegmentCount(getSegmentCountInternal());
		setInitialTranslatedSegmentCount(getTranslatedParagraphSegmentCount());
		
		setInitialHiddenSegmentCount(getHiddenSegmentCount());
		setInitialHiddenTranslatedSegmentCount(getHiddenTranslatedSegmentCount());
		setInitialHiddenSegmentWordcount(getHiddenSegmentWordCount());
	}
	
	private void updateHiddenSegmentCount() {
		XliffDocument document = getDocument();
		if (document != null) {
			int currentHiddenSegmentCount = getHiddenSegmentCount();
			// Applies only the change since the last sync: the total plus current minus initial,
			// after which initial is moved to current so a repeated call adds nothing. Example: a
			// document total of 40, initial 3 and current 5 gives 42, and a second call leaves 42.
			int newHiddenSegmentCount = document.getTotalHiddenSegmentCount() + currentHiddenSegmentCount - getInitialHiddenSegmentCount();
			document.setTotalHiddenSegmentCount(newHiddenSegmentCount);
			setInitialHiddenSegmentCount(currentHiddenSegmentCount);
		}
	}
	
	private void updateHiddenSegmentWordcount() {
		XliffDocument document = getDocument();
		if (document != null) {
			int currentHiddenSegmentWordCount = getHiddenSegmentWordCount();
			int newHiddenSegmentWordCount = document.getTotalHiddenSegmentWordCount() + currentHiddenSegmentWordCount -
			                                getInitialHiddenSegmentWordcount();
			document.setTotalHiddenSegmentWordCount(newHiddenSegmentWordCount);
			setInitialHiddenSegmentWordcount(currentHiddenSegmentWordCount);
		}
	}
	
	private void updateHiddenTranslatedSegmentCount() {
		XliffDocument document = getDocument();
		if (document != null) {
			int currentHiddenTranslatedSegmentCount = getHiddenTranslatedSegmentCount();
			int newHiddenTranslatedSegmentCount = document.getTotalTranslatedlHiddenSegmentCount() + currentHiddenTranslatedSegmentCount -
			                                      getInitialHiddenTranslatedSegmentCount();
			document.setTotalTranslatedlHiddenSegmentCount(newHiddenTranslatedSegmentCount);
			setInitialHiddenTranslatedSegmentCount(currentHiddenTranslatedSegmentCount);
		}
	}
	
	private void updateSegmentCount() {
		XliffDocument document = getDocument();
		if (document != null) {
			int currentSegmentCount = getSegmentCountInternal();
			// Same delta rule, counting every trans-unit, hidden or not. With a document total of
			// 100, an initial 6 and 4 trans-units now, the total becomes 98 and the initial
			// becomes 4.
			int newTotalSegmentCount = document.getTotalSegmentCount() +
			                           currentSegmentCount -
			                           getInitialSegmentCount();
			document.setTotalSegmentCount(newTotalSegmentCount);
			setInitialSegmentCount(currentSegmentCount);
		}
	}
	
	private void updateTotalHiddenSegmentCount(XliffParagraph upcomingParagraph) {
		XliffDocument document = getDocument();
		if (document != null) {
			int totalHiddenSegmentCount = document.getTotalHiddenSegmentCount();
			// Swaps this version's contribution for the upcoming one's. With a document total of
			// 10, 2 here and 5 in the upcoming paragraph, the total becomes 13. The initial counts
			// are left as they are.
			totalHiddenSegmentCount -= getHiddenSegmentCount();
			totalHiddenSegmentCount += upcomingParagraph.getHiddenSegmentCount();
			document.setTotalHiddenSegmentCount(totalHiddenSegmentCount);
		}
	}
	
	private void updateTotalHiddenSegmentWordCount(XliffParagraph upcomingParagraph) {
		XliffDocument document = getDocument();
		if (document != null) {
			int totalHiddenSegmentWordCount = document.getTotalHiddenSegmentWordCount();
			totalHiddenSegmentWordCount -= getHiddenSegmentWordCount();
			totalHiddenSegmentWordCount += upcomingParagraph.getHiddenSegmentWordCount();
			document.setTotalHiddenSegmentWordCount(totalHiddenSegmentWordCount);
		}
	}
	
	private void updateTotalSegmentCount(XliffParagraph upcomingParagraph) {
		XliffDocument document = getDocument();
		if (document != null) {
			int totalSegmentCount = document.getTotalSegmentCount();
			// Both sides count every trans-unit, including hidden ones, whatever the document's
			// hidden-segment setting.
			totalSegmentCount -= getSegmentCountInternal();
			totalSegmentCount += upcomingParagraph.getSegmentCountInternal();
			document.setTotalSegmentCount(totalSegmentCount);
		}
	}
	
	private void updateTranslatedHiddenSegmentCount(XliffParagraph upcomingParagraph) {
		XliffDocument document = getDocument();
		if (document != null) {
			int totalTranslatedHiddenSegmentCount = document.getTotalTranslatedlHiddenSegmentCount();
			totalTranslatedHiddenSegmentCount -= getHiddenTranslatedSegmentCount();
			totalTranslatedHiddenSegmentCount += upcomingParagraph.getHiddenTranslatedSegmentCount();
			document.setTotalTranslatedlHiddenSegmentCount(totalTranslatedHiddenSegmentCount);
		}
	}
	
	private void updateTranslatedSegmentCount(XliffParagraph upcomingParagraph) {
		XliffDocument document = getDocument();
		if (document != null) {
			int translatedSegmentCount = document.getTranslatedSegmentCount();
			translatedSegmentCount -= getTranslatedParagraphSegmentCount();
			translatedSegmentCount += upcomingParagraph.getTranslatedParagraphSegmentCount();
			document.setTranslatedSegmentCount(translatedSegmentCount);
		}
	}
	
	private void updateTranslatedSegmentCount() {
		XliffDocument document = getDocument();
		if (document != null) {
			int currentTranslatedSegmentCount = getTranslatedParagraphSegmentCount();
			int newTranslatedSegmentCount = document.getTranslatedSegmentCount() + currentTranslatedSegmentCount - getInitialTranslatedSegmentCount();
			document.setTranslatedSegmentCount(newTranslatedSegmentCount);
			setInitialTranslatedSegmentCount(currentTranslatedSegmentCount);
		}
	}
	
	private void updateVariousCounts() {
		updateSegmentCount();
		updateTranslatedSegmentCount();
		
		updateHiddenTranslatedSegmentCount();
		updateHiddenSegmentWordcount();
		updateHiddenSegmentCount();
	}
}
