package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;

/**
 * Java representation of the <b>\<review></b> tag.
 * 
 * The \<review> tag provides information about a review action performed on the segment to which it is attached. It is 
 * used to store grades from different reviews.
 * 
 */
public class XliffReview
	extends XliffElement {

	private Element _xliffReviewElement;

	private String _from;
	private Date _timestamp;
	private XliffReviewNote _note;
	private List<XliffReviewGrade> _grades;
	/**
	 * Starts at -1 so the first id handed out by getNextGradeId is "0". When parsing, initGrades
	 * raises it to the highest existing id, so new grades never reuse one. For example, ids "0"
	 * and "3" give 3, and the next grade gets "4".
	 */
	private int _lastGradeId = -1;
	private String _toolName;
	private String _toolVersion;
	private String _phaseName;
	
	/**
	 * The constructor obtains from an XlfReview Element object all the attributes of the <b>\<review></b> tag and its
	 * <b>\<grade></b> tags.
	 * 
	 * @param xliffReviewElement The DOM4J parsed <b>\<review></b> element, as processed by a parser.
	 */
	public XliffReview(Element xliffReviewElement) {
		// The element is held by reference, and every setter writes its attribute into it, so this
		// object and the XML stay in step.
		_xliffReviewElement = xliffReviewElement;
		initAttributes(xliffReviewElement);
		initComment(xliffReviewElement);
		initGrades(xliffReviewElement);
	}

	/**
	 * The constructor builds a new <b>\<review></b> tag.
	 * 
	 * @param from The name of the entity which issues the review. This can be a specific entity, such as a user name, 
	 *             or a general entity, such as “LSP”.
	 * 
	 * @param timestamp The timestamp attribute provides the time at which the review was created.
	 * 
	 */
	public XliffReview(String from, Date timestamp) {
		// A new review starts as a detached element. Going through the setters applies their
		// checks, so a blank issuer or a null timestamp throws here. _grades stays null until
		// addGrades is first called.
		_xliffReviewElement = DocumentHelper.createElement(XliffTag.REVIEW.tag());
		this.setFrom(from);
		this.setTimestamp(timestamp);
	}

	/**
	 * Used for deep cloning of a <b>\<review></b> tag with its subelements and attributes.
	 * 
	 * @param toBeCloned The XliffReview object to be cloned.
	 * 
	 * @throws java.lang.CloneNotSupportedException If the object's class does not support the Cloneable interface.
	 */
	public XliffReview(XliffReview toBeCloned) throws CloneNotSupportedException {
		// The element is deep-copied with its children and parsed again, so the copy's note,
		// grades and last grade id are rebuilt from the XML and share no state with the source.
		this((Element) toBeCloned.getXmlElement().clone());
	}

	/**
	 * Creates and adds new Grade objects to the Review object. Only the attributes of the <b>\<grade></b> tag are
	 * provided; its subelements are not created.
	 * 
	 * @param gradesMap A map of grade names to their scores for the current XLIFF segment.
	 */
	public void addGrades(Map<String, String> gradesMap) {
		// A null map is rejected. An empty map adds no grades but still creates the grade list if
		// it was null.
		if (gradesMap == null) {
			throw new RuntimeException(Messages.getString("XliffReview.2"));
		}
		Set<String> grades = gradesMap.keySet();
		if (_grades == null) {
			_grades = new ArrayList<XliffReviewGrade>(grades.size());
		}
		// Grade ids are assigned in the iteration order of the map's key set.
		for (String grade : grades) {
			Element gradeElement = getXmlElement().addElement(new QName(XliffTag.GRADE.tag()));
			gradeElement.addAttribute(XliffAttribute.REVIEW_GRADE_ID.attribute(), getNextGradeId());
			gradeElement.addAttribute(XliffAttribute.REVIEW_GRADE.attribute(), grade);
			gradeElement.addAttribute(XliffAttribute.REVIEW_SCORE.attribute(), gradesMap.get(grade));

			// The wrapper is built on the element just added under the review, so the list and the
			// XML describe the same grade.
			XliffReviewGrade newGrade = new XliffReviewGrade(gradeElement);
			_grades.add(newGrade);
		}
	}

	/**
	 * Adds a new Note object to the Review object.
	 * 
	 * @param from        Needs to be provided, but is not used in the current reference implementation.
	 * @param timestamp   Needs to be provided, but is not used in the current reference implementation.
	 * @param noteType    The type of comment attached to the segment. Types can be "instruction", for information to be 
	 *                    considered during the translation process, "generic" for any general information or  
	 *                    notification, "modification" for commenting on a change made to the content during the 
	 *                    translation process, "query" for communicating a question to the translator or another entity 
	 *                    in translation process, or "response" for answering a query.
	 * @param note        Can include any textual information that cannot be recorded in the <b>\<target></b> element.
	 * 
	 */
	public void addNote(String from, Date timestamp, XliffSegmentNoteType noteType, String note) {
		// from and timestamp are ignored; only the type and the text are stored.
		addNote(noteType, note);
	}

	/**
	 * Adds a new Note object to the Review object.
	 * 
	 * @param noteType The type of comment attached to the segment. Types can be "instruction", for information to be 
	 *                 considered during the translation process, "generic" for any general information or notification,
	 *                 "modification" for commenting on a change made to the content during the translation process, 
	 *                 "query" for communicating a question to the translator or another entity in translation process, 
	 *                 or "response" for answering a query.
	 *               
	 * @param note Can include any textual information that cannot be recorded in the <b>\<target></b> element.
	 */
	public void addNote(XliffSegmentNoteType noteType, String note) {
		// Input is checked before the XML is touched, so a rejected call leaves the review
		// unchanged.
		if (StringUtils.isBlank(note) || noteType == null) {
			throw new RuntimeException(Messages.getString("XliffReview.4"));
		}
		// A review holds at most one note, which is why its id is always "0". A second add throws,
		// so call removeNote first to replace a note.
		if (_note == null) {
			Element noteElement = getXmlElement().addElement(new QName(XliffTag.REVIEW_NOTE.tag()));
			noteElement.addAttribute(XliffAttribute.SEGMENT_NOTE_ID.attribute(), "0");
			noteElement.addAttribute(XliffAttribute.SEGMENT_NOTE_TYPE.attribute(), noteType.segmentNoteType());
			noteElement.setText(note);

			XliffReviewNote reviewNote = new XliffReviewNote(noteElement);
			_note = reviewNote;
		} else {
			throw new RuntimeException(Messages.getString("XliffReview.6"));
		}
	}

	/**
	 * Gets the name of the entity that has issued the review.
	 * 
	 * @return String The name of the entity that has issued the review.
	 */
	public String getFrom() {
		return _from;
	}

	/**
	 * Gets the Grade object with the given identifier.
	 * 
	 * @param gradeId The unique identifier of a grade in the set of grades of the review.
	 * 
	 * @return XliffReviewGrade The Grade object with the given identifier, or <b>null</b> if there is none.
	 */
	public XliffReviewGrade getGrade(String gradeId) {
		// Looks the grade up in the XML and returns a fresh wrapper each call, not the instance
		// held in the grade list.
		Element gradeElement = getReviewGradeElementById(gradeId);
		if (gradeElement == null) {
			return null;
		}
		return new XliffReviewGrade(gradeElement);
	}

	/**
	 * Gets a list of Grade objects.
	 * 
	 * @return List A list of Grade objects.
	 */
	public List<XliffReviewGrade> getGrades() {
		// Returns the internal list itself. It is null for a review built from an issuer and a
		// timestamp until addGrades is called.
		return _grades;
	}

	/**
	 * Gets the Note object added to the review action.
	 * 
	 * @return XliffReviewNote The type of comment attached to the segment. Types can be "instruction", for information 
	 *                         to be considered during the translation process, "generic" for any general information or
	 *                         notification, "modification" for commenting on a change made to the content during the  
	 *                         translation process, "query" for communicating a question to the translator or another  
	 *                         entity in translation process, or "response" for answering a query.
	 */
	public XliffReviewNote getNote() {
		return _note;
	}

	/**
	 * Gets the phase name from XLIFF the <b>phase-name</b> attribute. (Obligatory if the file includes <b>\<phase></b>
	 * tags.)
	 * 
	 * @return String The name of the phase in which the information was created.
	 */
	public String getPhaseName() {
		return _phaseName;
	}

	/**
	 * Gets the date and time at which the review entry was created.
	 * 
	 * @return Date The date and time at which the review entry was created.
	 */
	public Date getTimestamp() {
		return _timestamp;
	}

	/**
	 * Gets the name from the <b>tool</b> attribute, the name of the tool used to create the <b>\<review></b> entry.
	 * 
	 * @return String The name of the tool used to create the <b>\<review></b> entry.
	 */
	public String getToolName() {
		return _toolName;
	}

	/**
	 * Gets the version of the tool used to create the review.
	 * 
	 * @return String The version of the tool used to create the review.
	 */
	public String getToolVersion() {
		return _toolVersion;
	}

	/**
	 * Deletes all the Grade objects.
	 * 
	 * @return boolean <b>true</b> if the Grade objects are successfully deleted; <b>false</b> if the list is empty.
	 */
	public boolean removeAllGrades() {
		// The last grade id is not reset, so grades added afterwards continue numbering after the
		// highest id already handed out.
		boolean removed = false;

		List<Element> elements = getReviewElements();

		if (elements != null && !elements.isEmpty()) {
			// elements() returns only direct children, so every grade shares the review element as
			// parent.
			Element parent = (elements.get(0)).getParent();

			for (Element e : elements) {
				parent.remove(e);
			}

			removed = true;

			this.getGrades().clear();
		}

		return removed;
	}

	/**
	 * Deletes a specific Grade object.
	 * 
	 * @param gradeId The identifier of the Grade object to be removed.
	 * 
	 * @return boolean <b>true</b> if the Grade object is successfully deleted; <b>false</b> if there is no grade with
	 *                 the given identifier.
	 */
	public boolean removeGrade(String gradeId) {
		// A blank id throws instead of returning false.
		if (StringUtils.isBlank(gradeId)) {
			throw new RuntimeException(Messages.getString("XliffReview.3"));
		}
		Element gradeElement = getReviewGradeElementById(gradeId);
		if (gradeElement != null) {
			// Both the list entry and the XML element are matched by the same id string.
			removeGadeFromList(gradeId);
			gradeElement.getParent().remove(gradeElement);
			return true;
		}
		return false;
	}

	/**
	 * Deletes the Note subelement of the <b>\<review></b> tag.
	 */
	public void removeNote() {
		// Checks the XML rather than _note, and throws if no note element is present.
		Element noteElement = getXmlElement().element(new QName(XliffTag.REVIEW_NOTE.tag()));
		if (noteElement == null) {
			throw new RuntimeException(Messages.getString("XliffReview.5"));
		}
		noteElement.getParent().remove(noteElement);
		_note = null;
	}

	/**
	 * Stores the name of the review issuer.
	 * 
	 * @param from The name of the review issuer; must not be blank.
	 */
	public void setFrom(String from) {
		if (StringUtils.isBlank(from)) {
			throw new RuntimeException(Messages.getString("XliffReview.0"));
		}
		_from = from;
		// addAttribute replaces any existing from value on the element.
		getXmlElement().addAttribute(XliffAttribute.FROM.attribute(), from);
	}

	/**
	 * Adds a Note object to the current XLIFF document.  
	 * 
	 * @param from       Needs to be provided, but is not used in the current reference implementation.
	 * @param timestamp  Needs to be provided, but is not used in the current reference implementation.
	 * @param noteType   The type of comment attached to the segment. Types can be "instruction", for information to be 
	 *                   considered during the translation process, "generic" for any general information or 
	 *                   notification, "modification" for commenting on a change made to the content during the 
	 *                   translation process, "query" for communicating a question to the translator or another entity
	 *                   in translation process, or "response" for answering a query.
	 * @param note       Can include any textual information that cannot be recorded in the <b>\<target></b> element.
	 * 
	 */
	public void setNote(String from, Date timestamp, XliffSegmentNoteType noteType, String note) {
		setNote(noteType, note);
	}

	/**
	 * Adds a Note object to the current XLIFF document.  
	 * 
	 * @param noteType  The type of comment attached to the segment. Types can be "instruction", for information to be
	 *                  considered during the translation process, "generic" for any general information or notification
	 *                  "modification" for commenting on a change made to the content during the translation process, 
	 *                  "query" for communicating a question to the translator or another entity in translation process, 
	 *                  or "response" for answering a query. 
	 *               
	 * @param note      Can include any textual information that cannot be recorded in the <b>\<target></b> element.
	 */
	public void setNote(XliffSegmentNoteType noteType, String note) {
		// Same rules as addNote: an existing note is not overwritten, and a second call throws.
		if (StringUtils.isBlank(note) || noteType == null) {
			throw new RuntimeException(Messages.getString("XliffReview.4"));
		}
		if (_note == null) {
			Element noteElement = getXmlElement().addElement(new QName(XliffTag.REVIEW_NOTE.tag()));
			noteElement.addAttribute(XliffAttribute.SEGMENT_NOTE_ID.attribute(), "0");
			noteElement.addAttribute(XliffAttribute.SEGMENT_NOTE_TYPE.attribute(), noteType.segmentNoteType());
			noteElement.setText(note);

			XliffReviewNote reviewNote = new XliffReviewNote(noteElement);
			_note = reviewNote;
		} else {
			throw new RuntimeException(Messages.getString("XliffReview.6"));
		}
	}

	/**
	 * Sets the name of the phase to which the review information belongs. (Obligatory if the file contains 
	 * <b>\<phase></b> tags.)
	 * 
	 * @param phaseName The name of the phase to which the review information belongs.
	 */
	public void setPhaseName(String phaseName) {
		_phaseName = phaseName;
		// In dom4j, a null value passed to addAttribute removes the attribute instead of writing
		// an empty one. The same holds for the tool setters.
		getXmlElement().addAttribute(XliffAttribute.PHASE_NAME.attribute(), phaseName);
	}

	/**
	 * Sets the date and time at which the review entry was created.
	 * 
	 * @param creationDate The date and time at which the review entry was created.
	 */
	public void setTimestamp(Date creationDate) {
		if (creationDate == null) {
			throw new RuntimeException(Messages.getString("XliffReview.1"));
		}
		_timestamp = creationDate;
		// Written in the no-separator UTC form, which is the first format initAttributes tries
		// when reading.
		String timestampStringValue = UTC.valueOfNoSeparators(creationDate);
		getXmlElement().addAttribute(XliffAttribute.TIMESTAMP.attribute(), timestampStringValue);
	}

	/**
	 * Sets the name of the tool used to create the <b>\<review></b> entry.
	 * 
	 * @param toolName The name of the tool used to create the <b>\<review></b> entry.
	 */
	public void setToolName(String toolName) {
		_toolName = toolName;
		getXmlElement().addAttribute(XliffAttribute.TOOL_NAME.attribute(), toolName);
	}

	/**
	 * Stores the version of the tool used to create the review.
	 * 
	 * @param toolVersion The version of the tool used to create the review.
	 */
	public void setToolVersion(String toolVersion) {
		_toolVersion = toolVersion;
		getXmlElement().addAttribute(XliffAttribute.TOOL_VERSION.attribute(), toolVersion);
	}

	private int getLastGradeId() {
		return this._lastGradeId;
	}

	/**
	 * Increments before converting, so -1 becomes "0", and each call uses up one id.
	 */
	private String getNextGradeId() {
		this._lastGradeId++;
		return Integer.toString(this._lastGradeId);
	}

	@SuppressWarnings("unchecked")
	private List<Element> getReviewElements() {
		return getXmlElement().elements(new QName(XliffTag.GRADE.tag()));
	}

	@SuppressWarnings("unchecked")
	private Element getReviewGradeElementById(String gradeId) {
		List<Element> gradeElements = getXmlElement().elements(new QName(XliffTag.GRADE.tag()));
		for (Element gradeElement : gradeElements) {
			Attribute gradeIdAttribute = gradeElement.attribute(XliffAttribute.REVIEW_GRADE_ID.attribute());
			// gradeId must be non-null. The match is an exact string match, so "01" does not find
			// "1".
			if (gradeIdAttribute != null && gradeId.equals(gradeIdAttribute.getValue())) {
				return gradeElement;
			}
		}
		return null;
	}

	private void initAttributes(Element element) {
		// Read as-is, with no blank check unlike setFrom. A missing attribute leaves null.
		this._from = element.attributeValue(XliffAttribute.FROM.attribute());

		Attribute timestampAttribute = element.attribute(XliffAttribute.TIMESTAMP.attribute());

		if (timestampAttribute != null) {
			String timestampAttributeValue = timestampAttribute.getValue();

			// Tries three formats in turn, and the first non-null result wins. If none parses, or
			// the attribute is missing, the timestamp stays null.
			this._timestamp = UTC.parseNoSeparators(timestampAttributeValue);

			if (this._timestamp == null) {
				this._timestamp = UTC.parse(timestampAttributeValue);
			}

			if (_timestamp == null) {
				this._timestamp = UTC.parseNoTimezone(timestampAttributeValue);
			}
		}

		this._toolName = element.attributeValue(XliffAttribute.TOOL_NAME.attribute());
		this._toolVersion = element.attributeValue(XliffAttribute.TOOL_VERSION.attribute());
		this._phaseName = element.attributeValue(XliffAttribute.PHASE_NAME.attribute());
	}

	private void initComment(Element element) {
		// Only the first note child is taken into account.
		Element noteElement = element.element(new QName(XliffTag.REVIEW_NOTE.tag()));
		if (noteElement != null) {
			this._note = new XliffReviewNote(noteElement);
		}
	}

	@SuppressWarnings("unchecked")
	private void initGrades(Element element) {
		// Reset so the counter reflects only the grades in this element.
		this._lastGradeId = -1;
		List<Element> gradeElements = element.elements(new QName(XliffTag.GRADE.tag()));

		this._grades = new ArrayList<XliffReviewGrade>(gradeElements.size());

		for (Element gradeElement : gradeElements) {
			XliffReviewGrade grade = new XliffReviewGrade(gradeElement);

			int gradeId;
			// Each grade id must be a decimal integer, or parseInt throws NumberFormatException.
			// For example, ids "2", "0", "5" leave the counter at 5.
			gradeId = Integer.parseInt(grade.getId());

			if (gradeId > this.getLastGradeId()) {
				this._lastGradeId = gradeId;
			}

			this._grades.add(grade);
		}
	}

	private void removeGadeFromList(String gradeId) {
		List<XliffReviewGrade> grades = getGrades();
		for (XliffReviewGrade grade : grades) {
			if (gradeId.equals(grade.getId())) {
				// Returning right after the removal keeps the loop from continuing over the
				// changed list, which would throw ConcurrentModificationException.
				grades.remove(grade);
				return;
			}
		}
	}

	/**
	 * Returns the <b>\<review></b> tag as a DOM4J Element object.
	 * 
	 * @return Element A DOM4J Element object representing the <b>\<review></b> tag.
	 */
	@Override
	protected Element getXmlElement() {
		return this._xliffReviewElement;
	}

}
