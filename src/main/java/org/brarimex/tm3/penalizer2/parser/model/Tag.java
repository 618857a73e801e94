/*
 * Holds one placeable tag: name, raw markup, attribute map and the id, rid and xid values taken
 * out of that map. setContent stores the markup, lets TagUtils.extractAttributesFromTag work on
 * this tag, then moves the ids out of the map and reads the equivalent text and fake flag.
 * isPaired, isOpenTag and isClosedTag classify the tag by rid, name and, for it tags, the pos
 * attribute. Position, matched state and the before and after strings are mutable fields that
 * callers set.
 */
package org.brarimex.tm3.penalizer2.parser.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.tm3.penalizer2.parser.util.TagUtils;

/**
 * A placeable tag parsed from segment markup. equals compares compare value, name, equivalent
 * text, attributes and the three ids, and hashCode uses the same fields.
 */
public class Tag {

	/**
	 * Values of the pos attribute that tell an it tag's role: open or close.
	 */
	private static final String IT_CLOSE = "close";

	private static final String IT_OPEN = "open";

	private static final String IT_POSITION = "pos";

	/**
	 * After setContent the map no longer holds id, rid or xid; those live in their own fields.
	 */
	private Map<String, String> _attributes;

	private String _compareValue;

	private String _name;

	private String _content;

	private String _id;

	private String _rid;

	private String _xid;

	private String _equivText;

	/**
	 * Stays false unless setContent finds a non-empty fake attribute; Boolean.valueOf gives true
	 * only for "true" in any letter case.
	 */
	private boolean _isFake = false;

	private PlaceableTagName _type;

	private int _position = -1;

	private boolean _matched = false;

	/**
	 * Empty by default, so getReplacementContent adds nothing around the content unless these are
	 * set.
	 */
	private String _afterTag = "";

	private String _beforeTag = "";

	public Tag() {
		setAttributes(new HashMap<>());
	}

	public Tag(String name) {
		this();
		setName(name);
	}

	public Tag(String name, Map<String, String> attributes) {
		this(name);
		setAttributes(attributes);
	}

	public void addAttribute(String key, String value) {
		getAttributes().put(key, value);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if (object == null || getClass() != object.getClass()) {
			return false;
		}

		Tag other = (Tag) object;
		return Objects.equals(_compareValue, other.getCompareValue()) &&
				Objects.equals(_name, other.getName()) &&
				Objects.equals(_equivText, other.getEquivalentText()) &&
				Objects.equals(_attributes, ((Tag) object)
						.getAttributes()) &&
						Objects.equals(_id, other.getId()) &&
						Objects.equals(_rid, other.getRid()) &&
						Objects.equals(_xid, other.getXid());
	}

	/**
	 * Because setContent removes id, rid and xid from the map, comparing the maps here ignores all
	 * three ids. other must not be null.
	 */
	public boolean equalsWithoutIDs(Tag other) {
		return Objects.equals(_compareValue, other.getCompareValue()) &&
				Objects.equals(_name, other.getName()) &&
				Objects.equals(_equivText, other.getEquivalentText()) &&
				Objects.equals(_attributes, other.getAttributes());
	}

	public String getAfterTag() {
		return _afterTag;
	}

	public Map<String, String> getAttributes() {
		return _attributes;
	}

	public String getBeforeTag() {
		return _beforeTag;
	}

	public String getCompareValue() {
		return _compareValue;
	}

	public String getContent() {
		return _content;
	}

	public String getEquivalentText() {
		return _equivText;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public int getPosition() {
		return _position;
	}

	public String getReplacementContent() {
		return getBeforeTag() + _content + getAfterTag();
	}

	public String getRid() {
		return _rid;
	}

	public PlaceableTagName getType() {
		return _type;
	}

	public String getXid() {
		return _xid;
	}

	@Override
	public int hashCode() {
		return Objects.hash(_attributes, _compareValue, _name, _id, _rid, _xid, _equivText);
	}

	/**
	 * && binds tighter than ||, so the pos check applies only to it; names matching EPT or EX
	 * count as closing by name alone. Every case needs a rid. Example: a name matching IT's
	 * tagName, rid "1" and pos "Close" give true; without a pos attribute the result is false.
	 */
	public boolean isClosedTag() {
		return isPaired() && Objects.nonNull(getName()) &&
				(getName().equalsIgnoreCase(PlaceableTagName.EPT.tagName()) || getName().equalsIgnoreCase(PlaceableTagName.EX.tagName()) ||
						getName().equalsIgnoreCase(PlaceableTagName.IT.tagName()) &&
						getAttributes().containsKey(IT_POSITION) &&
						getAttributes().get(IT_POSITION).equalsIgnoreCase(IT_CLOSE));
	}

	public boolean isFake() {
		return _isFake;
	}

	public boolean isMatched() {
		return _matched;
	}

	/**
	 * Mirrors isClosedTag: BPT and BX names open by name alone, while an it tag opens only when
	 * pos equals open, ignoring case.
	 */
	public boolean isOpenTag() {
		return isPaired() && Objects.nonNull(getName()) &&
				(getName().equalsIgnoreCase(PlaceableTagName.BPT.tagName()) || getName().equalsIgnoreCase(PlaceableTagName.BX.tagName()) ||
						getName().equalsIgnoreCase(PlaceableTagName.IT.tagName()) &&
						getAttributes().containsKey(IT_POSITION) &&
						getAttributes().get(IT_POSITION).equalsIgnoreCase(IT_OPEN));
	}

	public boolean isPaired() {
		return _rid != null;
	}

	public void setAfterTag(String afterTag) {
		_afterTag = afterTag;
	}

	public void setAttributes(Map<String, String> attributes) {
		_attributes = attributes;
	}

	public void setBeforeTag(String beforeTag) {
		_beforeTag = beforeTag;
	}

	public void setCompareValue(String value) {
		_compareValue = value;
	}

	public void setContent(String content) {
		_content = content;
		TagUtils.extractAttributesFromTag(this);
		// These lines must run after the extraction call. remove returns null when an id is
		// absent, so each call overwrites earlier ids, including a rid set through setRid. With
		// neither fake attribute present, the flag keeps its previous value.
		_id = _attributes.remove(XliffAttribute.ID_ATTRIBUTE.attribute());
		_rid = _attributes.remove(XliffAttribute.REFERENCE_ID.attribute());
		_xid = _attributes.remove(XliffAttribute.SUBID.attribute());
		// Read with get, so the equiv-text attribute stays in the map and takes part in map
		// comparisons as well.
		_equivText = _attributes.get(XliffAttribute.EQUIVALENT_TEXT.attribute());

		// The GS4TR_PLACEABLE_FAKE attribute wins; the PLACEABLE_FAKE one is read only when the
		// first is missing or empty.
		String fake = _attributes.get(XliffAttribute.GS4TR_PLACEABLE_FAKE.attribute());
		if (StringUtils.isEmpty(fake)) {
			fake = _attributes.get(XliffAttribute.PLACEABLE_FAKE.attribute());
		}

		if (StringUtils.isNotEmpty(fake)) {
			_isFake = Boolean.valueOf(fake);
		}
	}

	public void setMatched(boolean matched) {
		_matched = matched;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setPosition(int position) {
		_position = position;
	}

	public void setRid(String rid) {
		_rid = rid;
	}

	public void setType(PlaceableTagName type) {
		_type = type;
	}

	@Override
	public String toString() {
		return "Tag{" + "_attributes=" + _attributes + ", _compareValue='" + _compareValue + '\'' + ", _name='" + _name +
				'\'' + ", _content='" + _content + '\'' + ", _id='" + _id + '\'' + ", _rid='" + _rid + '\'' +
				", _xid='" + _xid + '\'' + ", _equivText='" + _equivText + '\'' + ", _isFake=" + _isFake + ", _type=" +
				_type + ", _position=" + _position + ", _matched=" + _matched + ", _afterTag='" + _afterTag + '\'' +
				", _beforeTag='" + _beforeTag + '\'' + '}';
	}

}
